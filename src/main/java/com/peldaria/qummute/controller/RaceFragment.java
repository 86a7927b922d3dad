/*
 * Shows a pull-to-refresh list of race events split into active and past sections, and opens an
 * event's detail screen when it is tapped or preselected through the fragment arguments. onResume
 * calls fetchRaceEvents and a swipe calls refreshRaceEvents; the RaceEvents singleton answers by
 * posting GotRaceEventsMessage or FailedToGetRaceEventsMessage on the default EventBus, and the
 * main-thread handlers here either navigate or rebuild the list. RaceAdapter flattens the
 * singleton's active and past lists into a list of view-type codes that sets both the row count
 * and each row's kind. Event rows are mapped back to list indexes by subtracting the rows above
 * them. Adapter rebuilds requested during a fragment transition animation are held back and run
 * when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.RaceEvent;
import com.peldaria.qummute.model.RaceEvents;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RaceFragment extends BaseFragment {

    private static final String TAG = "QM_RaceFragment";

    private RecyclerView mRecyclerView;
    private RaceAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True while a swipe refresh is in flight, so repeated swipes start no new request; both
     * EventBus handlers reset it.
     */
    private boolean mRefreshing;
    /**
     * Set between the start and end of the transition animation built in onCreateAnimation;
     * updateAdapter defers its work while this is true.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that updateAdapter was called during an animation, so onAnimationEnd knows to run it
     * again.
     */
    private boolean mRefreshAdapter;
    /**
     * Created lazily on the first bind of an event with an icon URL, and shut down in onDestroy.
     */
    private Picasso mPicasso;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * One-shot navigation flags read from the arguments; mGoToRace is cleared once the preselected
     * event is shown, and the individual and team flags are cleared once passed to
     * RaceEventFragment.
     */
    private boolean mGoToRace;
    private boolean mGotoRaceIndividual;
    private boolean mGotoRaceTeam;
    /**
     * Event to open automatically; the handler only acts on it when it is greater than zero, so
     * the default 0 means none.
     */
    private int mPreselectedEventId;
    private Menu mOptionsMenu;

    /**
     * Row kinds in display order: text header, active section header, active events or a 'none
     * active' row, past section header, past events, then footer.
     */
    private final static int RECYCLER_VIEW_TYPE_HEADER = 1;
    private final static int RECYCLER_VIEW_TYPE_ACTIVE_EVENTS_HEADER = 2;
    private final static int RECYCLER_VIEW_TYPE_ACTIVE_EVENT = 3;
    private final static int RECYCLER_VIEW_TYPE_NO_ACTIVE_EVENTS = 4;
    private final static int RECYCLER_VIEW_TYPE_PAST_EVENTS_HEADER = 5;
    private final static int RECYCLER_VIEW_TYPE_PAST_EVENT = 6;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 7;

    private static final String ARGUMENT_GOTO_RACE = "goto_race";
    private static final String ARGUMENT_GOTO_RACE_INDIVIDUAL = "goto_race_individual";
    private static final String ARGUMENT_GOTO_RACE_TEAM = "goto_race_team";
    private static final String ARGUMENT_PRESELECTED_EVENT_ID = "preselect_event_id";

    /**
     * Stores the navigation options in the arguments Bundle rather than in fields, so the fragment
     * framework can restore them when it recreates the fragment.
     */
    public static RaceFragment newInstance(boolean gotoRace, boolean gotoRaceIndividual, boolean gotoRaceTeam, int preselectedEventId) {

        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_RACE, gotoRace);
        args.putBoolean(ARGUMENT_GOTO_RACE_INDIVIDUAL, gotoRaceIndividual);
        args.putBoolean(ARGUMENT_GOTO_RACE_TEAM, gotoRaceTeam);
        args.putInt(ARGUMENT_PRESELECTED_EVENT_ID, preselectedEventId);

        RaceFragment fragment = new RaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every flag stays false and the event id stays 0, so no automatic
        // navigation happens.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mGoToRace = arguments.getBoolean(ARGUMENT_GOTO_RACE);
            mGotoRaceIndividual = arguments.getBoolean(ARGUMENT_GOTO_RACE_INDIVIDUAL);
            mGotoRaceTeam = arguments.getBoolean(ARGUMENT_GOTO_RACE_TEAM);
            mPreselectedEventId = arguments.getInt(ARGUMENT_PRESELECTED_EVENT_ID);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so each view lifetime registers once;
        // greenrobot EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_collection_recycler_view_container, container, false);
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.race_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = v.findViewById(R.id.refresh_race_events_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a swipe while a refresh is already running; the flag is cleared only
                // when a success or failure message arrives.
                if (!mRefreshing) {
                    mRefreshing = true;
                    refreshRaceEvents();
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is bound to the view lifecycle, so it is removed with the view;
        // onCreateMenu keeps the menu so updateOptionsMenu can empty it, and returning false from
        // onMenuItemSelected leaves item handling to other providers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears every item so this screen shows no options; it does nothing until the menu has been
     * created.
     */
    private void updateOptionsMenu() {

        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim greater than zero is an animation resource id; only then is an animation
        // built whose listener tracks the animating state.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replays an adapter rebuild that was skipped while the transition ran, so
                    // data that arrived mid-animation is still shown.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar, menu, title and fetch are all skipped when updateMeFragment() returns
        // false.
        if (updateMeFragment()) {
            showActionBar();

            //Menu
            updateOptionsMenu();

            //Title
            setTitle();

            fetchRaceEvents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the loading dialog while the fragment is paused; it is dismissed for good in
        // onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the dialog and stops the spinner before unregistering from EventBus, which
        // ends delivery of further result messages to this fragment.
        mSystemActivityDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Picasso was built by this fragment, so it is shut down here and the field nulled; a
        // later bind would build a new instance.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }
    
    /**
     * Shows the loading dialog before asking RaceEvents for events; the result arrives as an
     * EventBus message that hides it.
     */
    private void fetchRaceEvents() {

        mSystemActivityDialog.showLoading(false);
        RaceEvents.get().fetchEvents(getActivity());
    }

    /**
     * Used by swipe refresh, which shows the layout's own spinner instead of the loading dialog.
     */
    private void refreshRaceEvents() {

        RaceEvents.get().refreshEvents(getActivity());
    }

    /**
     * Runs on the main thread because it touches views and may replace the fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRaceEventsMessage(RaceEvents.GotRaceEventsMessage message) {

        mSystemActivityDialog.hide();

        mRefreshing = false;

        // Selects the preselected event whenever any navigation flag is set, so RaceEventFragment
        // finds it selected even when only the individual or team flag was given.
        if (mPreselectedEventId > 0 && (mGoToRace || mGotoRaceTeam || mGotoRaceIndividual)) {
            RaceEvents.get().selectEvent(mPreselectedEventId);
        }
        
        // Navigates only when the selected event matches the preselected id and mGoToRace is still
        // set; clearing mGoToRace first means later fetches show the list instead of navigating
        // again.
        if (RaceEvents.get().selectedEvent() != null && RaceEvents.get().selectedEvent().getEventId() == mPreselectedEventId && mGoToRace) {
            mGoToRace = false;
            showEvent(RaceEvents.get().selectedEvent());
        }
        else {
            // Otherwise the spinner is stopped and the list rebuilt from the singleton's current
            // data.
            mSwipeRefreshLayout.setRefreshing(false);

            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRaceEventsMessage(RaceEvents.FailedToGetRaceEventsMessage message) {

        // Resets the refresh guard so another swipe can retry, then shows an error alert.
        mRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.network_error_title));
        alert.setMessage(getString(R.string.activities_couldnt_update_message));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Pressing OK closes this screen rather than leaving an empty list.
                dismissFragment();
            }
        });

        alert.show();
    }

    /**
     * Checks the account in a fixed order: expired password, expired profile, email to verify,
     * then unfinished account setup; the first match shows a non-cancelable alert that leads to
     * the Me screen, and the event opens only when none match or the user is not logged in. A null
     * event does nothing.
     */
    private void showEvent(RaceEvent event) {

        if (event != null) {

            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {

                AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());
                mAlert.setCancelable(false);
                mAlert.setTitle(getString(R.string.general_password_expired_title));
                mAlert.setMessage(getString(R.string.general_password_expired_message));
                mAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        showPassword();
                    }
                });
                mAlert.show();
            }
            else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {

                AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());
                mAlert.setCancelable(false);
                mAlert.setTitle(getString(R.string.general_profile_expired_title));
                mAlert.setMessage(getString(R.string.general_profile_expired_message));
                mAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showProfile();
                    }
                });
                mAlert.show();
            }
            else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {

                AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());
                mAlert.setCancelable(false);
                mAlert.setTitle(getString(R.string.general_verify_email_title));
                mAlert.setMessage(getString(R.string.general_verify_email_message));
                mAlert.setPositiveButton(R.string.button_update_profile, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showProfile();
                    }
                });
                mAlert.show();
            }
            else if (User.get(getActivity()).isLoggedIn() && !User.get(getActivity()).isAccountSetup()) {

                AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity());
                mAlert.setCancelable(false);
                mAlert.setTitle(getString(R.string.general_company_registration_title));
                mAlert.setMessage(getString(R.string.general_company_registration_message));
                mAlert.setPositiveButton(getString(R.string.button_update_profile), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showProfile();
                    }
                });
                mAlert.show();
            }
            else {

                // Marks the event as selected in the singleton, where RaceEventFragment is
                // expected to read it.
                RaceEvents.get().selectEvent(event.getEventId());

                // The individual and team flags are passed once and then cleared, so a later tap
                // on any event opens it without those options.
                RaceEventFragment newFragment = RaceEventFragment.newInstance(mGotoRaceIndividual, mGotoRaceTeam);
                mGotoRaceIndividual = false;
                mGotoRaceTeam = false;

                if (mSystemActivityDialog != null) {
                    mSystemActivityDialog.hide();
                }

                showFragment(newFragment, false);
            }

        }
    }

    /**
     * Builds MeFragment with a single flag set and swaps it into the bottom navigation after
     * clearing the back stack; the cast is checked for null before use.
     */
    private void showProfile() {

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(meFragment);
        }
    }

    /**
     * Same as showProfile but with a different single flag set in the MeFragment arguments.
     */
    private void showPassword() {

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false,
                true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(meFragment);
        }
    }

    /**
     * Sets the activity title only under the same updateMeFragment() condition as onResume.
     */
    private void setTitle() {

        if (updateMeFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle(getString(R.string.nav_race));
            }
        }
    }

    private void updateUI() {

        updateAdapter();
    }

    /**
     * While animating, only mRefreshAdapter is set and the rebuild runs from onAnimationEnd;
     * otherwise the adapter is created once, then reloaded on later calls, and reattached each
     * time. Calls made while the fragment is not added are ignored.
     */
    private void updateAdapter() {

        if (isAdded()) {

            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new RaceAdapter();
                }
                else {
                    mAdapter.updateEvents();
                }
                mRecyclerView.setAdapter(mAdapter);
            }
            else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Base holder that inflates the row layout and makes the whole row its own click listener; the
     * empty onClick leaves non-event rows inert unless a subclass overrides it.
     */
    private abstract static class RaceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RaceHolder(LayoutInflater inflater, ViewGroup parent, @LayoutRes int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class HeaderViewHolder extends RaceHolder {

        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_collection_header);

            mTitleTextView = itemView.findViewById(R.id.collection_list_header_textview);

            // Header rows are made non-clickable so taps on them produce no touch feedback.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {

            mTitleTextView.setText(title);
        }
    }

    private class HeaderTextViewHolder extends RaceHolder {

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_collection_header_text);

            TextView titleTextView = itemView.findViewById(R.id.collection_list_header_textview);

            itemView.setClickable(false);
            titleTextView.setClickable(false);

            // The text is built once when the holder is created, not on bind; the tap hint is
            // appended only when active events exist at that moment.
            String headerString = getString(R.string.race_events_title);
            if (RaceEvents.get().getActiveEvents() != null && !RaceEvents.get().getActiveEvents().isEmpty()) {
                headerString += (" " + getString(R.string.race_click_for_details));
            }

            titleTextView.setText(headerString);
        }
    }

    /**
     * Row shown when there are no active events; it reuses the footer layout to display a fixed
     * message.
     */
    private class TitleViewHolder extends RaceHolder {

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_collection_footer);

            TextView titleTextView = (TextView) itemView.findViewById(R.id.collection_list_footer_textview);

            titleTextView.setText(getString(R.string.race_none_active_events_title));
        }
    }

    private class TitleIconDetailViewHolder extends RaceHolder {

        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private RaceEvent mEvent;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_collection_title_detail);

            mIconImageView = itemView.findViewById(R.id.collection_list_icon_imageview);

            mTitleTextView = itemView.findViewById(R.id.collection_list_title_textview);
            mDetailTextView = itemView.findViewById(R.id.collection_list_detail_textview);
        }

        /**
         * Binding a null event blanks all three views so a recycled row shows no leftover data.
         */
        private void bind(RaceEvent event) {

            mEvent = event;

            if (mEvent != null) {

                // With no icon URL, any pending Picasso load on this ImageView is cancelled first,
                // so a load started for a previous event in a recycled row cannot overwrite the
                // default icon.
                if (mEvent.getIconURLString() == null || mEvent.getIconURLString().isEmpty()) {
                    if (mPicasso != null) {
                        mPicasso.cancelRequest(mIconImageView);
                    }
                    mIconImageView.setImageResource(mEvent.getDefaultIcon());
                }
                else {

                    // Picasso is built only when an icon URL is first needed and an activity is
                    // attached; without an activity no image is loaded.
                    if (mPicasso == null) {
                        if (getActivity() != null) {
                            mPicasso = new Picasso.Builder(getActivity()).build();
                        }
                    }

                    if (mPicasso != null) {

                        mPicasso.load(mEvent.getIconURLString()).into(mIconImageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                // A failed download falls back to the event's default icon.
                                mIconImageView.setImageResource(mEvent.getDefaultIcon());
                            }
                        });
                    }
                }

                //Title
                mTitleTextView.setText(mEvent.getName());

                //Detail
                String detailString = "";
                // The detail line is the abbreviated month, a space, an apostrophe and the
                // two-letter year of the start date; it stays empty when there is no start date.
                if (mEvent.getStartDate() != null) {
                    detailString += (Calendar.get().monthAbbreviated(mEvent.getStartDate()) + " \'" + Calendar.get().year2Letter(mEvent.getStartDate()));
                }
                mDetailTextView.setText(detailString);

            }
            else {

                // Resource id 0 clears the image.
                mIconImageView.setImageResource(0);
                mTitleTextView.setText("");
                mDetailTextView.setText("");
            }
        }

        @Override
        public void onClick(View v) {

            // Delegates to showEvent, which runs the account checks before opening the event.
            showEvent(mEvent);
        }
    }

    private class FooterViewHolder extends RaceHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_collection_footer_nil);

            itemView.setClickable(false);
        }
    }

    /**
     * Keeps its own references to the active and past lists plus mViewTypes, which decides the row
     * count, each row's kind and the offsets used to find an event's index.
     */
    private class RaceAdapter extends RecyclerView.Adapter<RaceHolder> {

        private List<RaceEvent> mActiveEvents;
        private List<RaceEvent> mPastEvents;
        private final List<Integer> mViewTypes = new ArrayList<>();

        private RaceAdapter() {
            super();

            updateEvents();
        }

        @NonNull
        @Override
        public RaceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflates with the activity's context; the view type picks the holder, with both
            // event kinds sharing one holder and both section headers sharing another.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:

                    return new HeaderTextViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_ACTIVE_EVENTS_HEADER:
                case RECYCLER_VIEW_TYPE_PAST_EVENTS_HEADER:

                    return new HeaderViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_ACTIVE_EVENT:
                case RECYCLER_VIEW_TYPE_PAST_EVENT:

                    return new TitleIconDetailViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_NO_ACTIVE_EVENTS:

                    return new TitleViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_FOOTER:

                    return new FooterViewHolder(inflater, parent);

                // Any unknown type falls back to the 'none active' row.
                default:

                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RaceHolder holder, int position) {

            // Reads the stored type rather than the holder class, and casts the holder to the
            // class onCreateViewHolder made for that type.
            int type = mViewTypes.get(position);

            switch (type) {
                case RECYCLER_VIEW_TYPE_ACTIVE_EVENTS_HEADER:

                    String activeTitleString = getString(R.string.race_active_events_title);
                    ((HeaderViewHolder) holder).bind(activeTitleString);
                    break;

                case RECYCLER_VIEW_TYPE_PAST_EVENTS_HEADER:

                    String pastTitleString = "\n" + getString(R.string.race_past_events_title);
                    ((HeaderViewHolder) holder).bind(pastTitleString);
                    break;

                case RECYCLER_VIEW_TYPE_ACTIVE_EVENT:

                    // Active events start after the text header and the active section header, so
                    // position 2 maps to index 0.
                    position -= 2;

                    if (position < mActiveEvents.size()) {
                        RaceEvent activeEvent = mActiveEvents.get(position);
                        ((TitleIconDetailViewHolder) holder).bind(activeEvent);
                    }
                    break;

                case RECYCLER_VIEW_TYPE_PAST_EVENT:

                    // With no active events the rows above the past list are header, active
                    // header, 'none active' and past header, so position 4 is index 0; with 2
                    // active events the rows above are 3 + 2 = 5, so position 5 is index 0.
                    if (mActiveEvents.isEmpty()) {
                        position -= 4;
                    }
                    else {
                        position -= (3 + mActiveEvents.size());
                    }

                    RaceEvent pastEvent = mPastEvents.get(position);
                    ((TitleIconDetailViewHolder) holder).bind(pastEvent);
                    break;

                case RECYCLER_VIEW_TYPE_NO_ACTIVE_EVENTS:
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {

            return mViewTypes.size();
        }

        @Override
        public int getItemViewType(int position) {

            return mViewTypes.get(position);
        }

        /**
         * Rebuilds the row list from the RaceEvents singleton; the caller must reattach or notify
         * the adapter for the RecyclerView to show the change.
         */
        void updateEvents() {

            mActiveEvents = new ArrayList<>();

            mPastEvents = new ArrayList<>();

            //Add the view types
            mViewTypes.clear();
            // The text header and active section header are always present, even before any data
            // has loaded.
            mViewTypes.add(RECYCLER_VIEW_TYPE_HEADER);
            mViewTypes.add(RECYCLER_VIEW_TYPE_ACTIVE_EVENTS_HEADER);

            // Before the first successful update only the two headers and the footer are shown,
            // with no 'none active' row.
            if (RaceEvents.get().getUpdatedDate() != null) {

                if (RaceEvents.get().getActiveEvents() != null) {

                    mActiveEvents = RaceEvents.get().getActiveEvents();

                    // An empty active list gives one 'none active' row; otherwise there is one row
                    // per active event.
                    if (mActiveEvents == null || mActiveEvents.isEmpty()) {
                        mViewTypes.add(RECYCLER_VIEW_TYPE_NO_ACTIVE_EVENTS);
                    }
                    else {

                        for (RaceEvent event : mActiveEvents) {
                            mViewTypes.add(RECYCLER_VIEW_TYPE_ACTIVE_EVENT);
                        }
                    }
                }
                if (RaceEvents.get().getPastEvents() != null) {

                    mPastEvents = RaceEvents.get().getPastEvents();

                    // The past section header is added only when at least one past event exists,
                    // so an empty past list adds no rows.
                    if (mPastEvents != null && !mPastEvents.isEmpty()) {
                        mViewTypes.add(RECYCLER_VIEW_TYPE_PAST_EVENTS_HEADER);

                        for (RaceEvent event : mPastEvents) {
                            mViewTypes.add(RECYCLER_VIEW_TYPE_PAST_EVENT);
                        }
                    }
                }
            }

            // The footer is always the last row.
            mViewTypes.add(RECYCLER_VIEW_TYPE_FOOTER);
        }
    }
}
