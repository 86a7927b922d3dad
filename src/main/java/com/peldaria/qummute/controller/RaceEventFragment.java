/*
 * Shows the details of the race event currently selected in RaceEvents as a vertical RecyclerView
 * list. The list holds an HTML header with the event text, an options heading, up to three
 * participation rows (organization, team, individual) and a footer. onCreate decides once which
 * rows exist, using each participation status and the event's active flag, and stores the row
 * order in mListItems. The adapter maps each list item constant to a view type and reuses one
 * cached holder per known type. Tapping the team or individual row opens
 * RaceEventParticipationFragment, while the organization row opens a dialog whose links lead to
 * the event, its leaderboard, trip recording or the profile. Arguments from newInstance can make
 * onResume jump straight to the team or individual screen, and an EventBus subscription lets other
 * code request the event screen.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.RaceEvent;
import com.peldaria.qummute.model.RaceEvents;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * dismissFragment, updateMeFragment, showActionBar, clearBackStack and
 * matchActivityBackgroundColor are not declared here, so they come from BaseFragment or its
 * ancestors.
 */
public class RaceEventFragment extends BaseFragment {

    private static final String TAG = "QM_RaceEventFragment";

    /**
     * Argument keys written by newInstance and read back in onCreate, which reads them only when a
     * valid event is selected.
     */
    private static final String ARGUMENT_GOTO_RACE_INDIVIDUAL = "goto_race_individual";
    private static final String ARGUMENT_GOTO_RACE_TEAM = "goto_race_team";

    /**
     * Row identifiers stored in mListItems; their position in that list is the display order. They
     * are kept apart from the view types below and translated by getItemViewType, and every
     * adapter switch matches on these exact values.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_OPTIONS_HEADER = 2;
    private static final int LIST_ITEM_ORGANIZATION = 3;
    private static final int LIST_ITEM_TEAM = 4;
    private static final int LIST_ITEM_INDIVIDUAL = 5;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; each must stay
     * distinct so that every row kind gets its own holder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 7;
    private static final int RECYCLER_VIEW_TYPE_OPTIONS_HEADER = 8;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 9;
    private static final int RECYCLER_VIEW_TYPE_TEAM = 10;
    private static final int RECYCLER_VIEW_TYPE_INDIVIDUAL = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;

    private RecyclerView mRecyclerView;
    private RaceEventAdapter mAdapter;
    /**
     * Snapshot of the selected event taken in onCreate; every holder and the dialog read statuses
     * and names from this object.
     */
    private RaceEvent mEvent;
    /**
     * Built only in onCreate; the adapter keeps the same list object, so getItemCount and
     * getItemViewType read exactly this content.
     */
    private List<Integer> mListItems;
    /**
     * Set by the MenuProvider's onCreateMenu; stays null until the host builds its menu, which is
     * why updateOptionsMenu checks it.
     */
    private Menu mOptionsMenu;
    /**
     * Redirect flags copied from the arguments; each is cleared inside its delayed runnable so
     * that returning to this fragment later shows the list instead of redirecting again.
     */
    private boolean mGoToRaceIndividual;
    private boolean mGoToRaceTeam;

    /**
     * Holders cached by the adapter, one per row kind, so onBindViewHolder can update them through
     * these fields; they are nulled in onDestroyView because they belong to the old view
     * hierarchy.
     */
    private HeaderTextViewHolder mHeaderView;
    private HeaderViewHolder mOptionsHeaderView;
    private TitleIconImageViewHolder mOrganizationView;
    private TitleIconImageViewHolder mIndividualView;
    private TitleIconImageViewHolder mTeamView;
    private FooterViewHolder mFooterView;

    /**
     * Dialog built lazily on the first explainOrganization call and reused afterwards; only the
     * text in mOrganizationDetailsTextView changes between calls.
     */
    private AlertDialog mOrganizationAlertDialog;
    private TextView mOrganizationDetailsTextView;

    /**
     * Example: newInstance(false, true) makes onResume open the team screen after 200 ms. If both
     * flags are true, the team screen wins because onResume tests mGoToRaceTeam first.
     */
    public static RaceEventFragment newInstance(boolean gotoRaceIndividual, boolean gotoRaceTeam) {
        Bundle args = new Bundle();

        args.putBoolean(ARGUMENT_GOTO_RACE_INDIVIDUAL, gotoRaceIndividual);
        args.putBoolean(ARGUMENT_GOTO_RACE_TEAM, gotoRaceTeam);

        RaceEventFragment fragment = new RaceEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event is read once; later changes to the selection are not picked up by this
        // instance.
        mEvent = RaceEvents.get().selectedEvent();

        // Only an event with a positive id is shown; otherwise the fragment dismisses itself and
        // mListItems stays null.
        if (mEvent != null && mEvent.getEventId() > 0) {
            // Arguments are null when the fragment was made without newInstance, and both redirect
            // flags then stay false.
            Bundle arguments = getArguments();
            if (arguments != null) {
                mGoToRaceIndividual = arguments.getBoolean(ARGUMENT_GOTO_RACE_INDIVIDUAL);
                mGoToRaceTeam = arguments.getBoolean(ARGUMENT_GOTO_RACE_TEAM);
            }

            mListItems = new ArrayList<Integer>();

            // The header and options header always come first, and the footer is always added
            // last, after the optional rows.
            mListItems.add(LIST_ITEM_HEADER);
            mListItems.add(LIST_ITEM_OPTIONS_HEADER);

            // Each participation row is added when its status is 3, or when it is 2 and the event
            // is active. Example: team status 2 on an inactive event gives no team row. The checks
            // run in organization, team, individual order, which fixes the row order.
            if (mEvent.getOrgParticipation().getStatus() == 3 ||
                    (mEvent.getOrgParticipation().getStatus() == 2 && mEvent.isActive())) {
                mListItems.add(LIST_ITEM_ORGANIZATION);
            }

            if (mEvent.getTeamParticipation().getStatus() == 3 ||
                    (mEvent.getTeamParticipation().getStatus() == 2 && mEvent.isActive())) {
                mListItems.add(LIST_ITEM_TEAM);
            }

            if (mEvent.getIndParticipation().getStatus() == 3 ||
                    (mEvent.getIndParticipation().getStatus() == 2 && mEvent.isActive())) {
                mListItems.add(LIST_ITEM_INDIVIDUAL);
            }

            mListItems.add(LIST_ITEM_FOOTER);
        } else {
            dismissFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the view and unregistered in onDestroyView, so
        // onGoToSpecialEventFromRaceMessage only runs while this fragment has a view.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_race_event, container, false);

        matchActivityBackgroundColor(view);

        // ************************************************************************************************

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_race_event_swiperefreshlayout);

        // Pull-to-refresh is switched off; the layout is kept only as a container for the list.
        swipeRefreshLayout.setEnabled(false);

        // ************************************************************************************************

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_race_event_recycler_view);
        // A linear manager lays the rows out in one vertical column in mListItems order.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The provider is bound to the view lifecycle owner at CREATED, so it is removed with the
        // view. onCreateMenu stores the menu and empties it, and onMenuItemSelected returns false
        // so that no selection is consumed here.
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

        return view;
    }

    /**
     * Removes every item, leaving this screen with an empty options menu; called from onCreateMenu
     * and onResume. It does nothing while detached or before the menu exists.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything in onResume is skipped when updateMeFragment returns false.
        if (updateMeFragment()) {
            showActionBar();

            updateOptionsMenu();

            // A team redirect takes priority over an individual one. Navigation is posted 200 ms
            // later on the current thread's looper, and in the redirect branches setTitle and
            // updateUI are not run, so the list is not attached on this pass.
            if (mGoToRaceTeam) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mGoToRaceTeam = false;
                        showTeam();
                    }
                }, 200);
            } else if (mGoToRaceIndividual) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mGoToRaceIndividual = false;
                        showIndividual();
                    }
                }, 200);
            } else {
                setTitle();
                updateUI();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed so it does not stay over another screen, but the object is kept
        // for the next explainOrganization call.
        if (mOrganizationAlertDialog != null && mOrganizationAlertDialog.isShowing()) {
            mOrganizationAlertDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        // Clearing the cached holders makes onCreateViewHolder build fresh ones for a recreated
        // view instead of returning views from the destroyed hierarchy.
        mHeaderView = null;
        mOptionsHeaderView = null;
        mOrganizationView = null;
        mIndividualView = null;
        mTeamView = null;
        mFooterView = null;
    }

    // ************************************************************************************************

    private class HeaderViewHolder extends RaceEventHolder {

        /**
         * Fixed, non-clickable label row; its text is set once here and onBindViewHolder never
         * touches it.
         */
        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_item_generic_row_1);

            TextView textView = (TextView) itemView.findViewById(R.id.recycler_view_generic_text_view);

            itemView.setClickable(false);
            textView.setClickable(false);

            textView.setText(getString(R.string.specialevent_options));
        }

    }

    // ************************************************************************************************

    private class HeaderTextViewHolder extends RaceEventHolder {

        /**
         * Shows the event's formatted header text once at creation; LinkMovementMethod lets any
         * clickable spans inside that text receive taps.
         */
        private HeaderTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_item_generic_html);

            TextView textView = (TextView) itemView.findViewById(R.id.recycler_view_generic_text_view);

            itemView.setClickable(false);
            textView.setClickable(false);

            if (mEvent != null) {
                textView.setText(mEvent.formattedHeaderText(getActivity(), false, null));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    // ************************************************************************************************

    private class TitleIconImageViewHolder extends RaceEventHolder {

        /**
         * Kept in a field because updateView sets or clears the check mark on every bind.
         */
        private final ImageView mCheckImageView;
        /**
         * Row kind chosen by the adapter; the constructor, updateView and onClick all switch on
         * it.
         */
        private final int mListItem;

        private TitleIconImageViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.recycler_view_item_generic_form);

            mListItem = listItem;

            ImageView rowImageView = (ImageView) itemView.findViewById(R.id.recycler_view_generic_icon_image_view);
            TextView rowTextView = (TextView) itemView.findViewById(R.id.recycler_view_generic_form_text_view);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.recycler_view_generic_check_image_view);

            // The background color is set only while the fragment is attached, since getActivity
            // is null otherwise.
            if (getActivity() != null) {
                itemView.setBackgroundColor(getActivity().getColor(R.color.primaryColorLight));
            }

            // Sets the icon and title for the row kind and shows the check mark only for status 3;
            // status 2 rows appear without a mark.
            switch (listItem) {
                case LIST_ITEM_ORGANIZATION: {
                    rowImageView.setImageResource(R.drawable.icon);
                    rowTextView.setText(getString(R.string.fragment_organizations_title));

                    if (mEvent.getOrgParticipation().getStatus() == 3) {
                        setCheckMark();
                    }

                    break;
                }
                case LIST_ITEM_TEAM: {
                    rowImageView.setImageResource(R.drawable.icon_teams_v2);
                    rowTextView.setText(getString(R.string.fragment_teams_title));

                    if (mEvent.getTeamParticipation().getStatus() == 3) {
                        setCheckMark();
                    }

                    break;
                }
                case LIST_ITEM_INDIVIDUAL: {
                    rowImageView.setImageResource(R.drawable.icon_independent);
                    rowTextView.setText(getString(R.string.fragment_participation_title));

                    if (mEvent.getIndParticipation().getStatus() == 3) {
                        setCheckMark();
                    }

                    break;
                }
            }
        }

        /**
         * Re-reads the status on every bind so the mark follows the current event state;
         * setImageResource(0) leaves the image view empty.
         */
        public void updateView() {
            switch (mListItem) {
                case LIST_ITEM_ORGANIZATION: {
                    if (mEvent.getOrgParticipation().getStatus() == 3) {
                        setCheckMark();
                    } else {
                        mCheckImageView.setImageResource(0);
                    }

                    break;
                }
                case LIST_ITEM_TEAM: {
                    if (mEvent.getTeamParticipation().getStatus() == 3) {
                        setCheckMark();
                    } else {
                        mCheckImageView.setImageResource(0);
                    }

                    break;
                }
                case LIST_ITEM_INDIVIDUAL: {
                    if (mEvent.getIndParticipation().getStatus() == 3) {
                        setCheckMark();
                    } else {
                        mCheckImageView.setImageResource(0);
                    }

                    break;
                }
            }
        }

        /**
         * Replaces the base class's empty handler; the base constructor already registered this
         * holder as the row's click listener.
         */
        @Override
        public void onClick(View v) {
            switch (mListItem) {
                case LIST_ITEM_ORGANIZATION: {
                    explainOrganization();
                    break;
                }
                case LIST_ITEM_TEAM: {
                    showTeam();
                    break;
                }
                case LIST_ITEM_INDIVIDUAL: {
                    showIndividual();
                    break;
                }
            }
        }

        /**
         * SRC_IN tints only the pixels of the accept icon with the primary text color, keeping its
         * transparent areas.
         */
        private void setCheckMark() {
            mCheckImageView.setImageResource(R.drawable.ic_action_accept);

            Resources resources = getResources();

            int color = ResourcesCompat.getColor(resources, R.color.primaryTextColor, null);
            mCheckImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    // ************************************************************************************************

    private class FooterViewHolder extends RaceEventHolder {

        /**
         * The footer cannot be clicked; its inherited onClick is empty anyway.
         */
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_item_footer);

            itemView.setClickable(false);
        }

    }

    // ************************************************************************************************

    private abstract static class RaceEventHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Inflates the row layout without attaching it, using parent only for layout parameters,
         * and makes the holder its row's click listener; the default onClick ignores taps, so only
         * TitleIconImageViewHolder reacts.
         */
        private RaceEventHolder(LayoutInflater layoutInflater, ViewGroup parent, int resource) {
            super(layoutInflater.inflate(resource, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }

    // ************************************************************************************************

    private void explainOrganization() {

        // The organization name comes first from the user's organization, then from the event's
        // organization participation, and stays empty when neither has a non-empty name.
        String organizationName = "";

        if (User.get(getActivity()).getOrganization() != null &&
                User.get(getActivity()).getOrganization().getName() != null &&
                !User.get(getActivity()).getOrganization().getName().isEmpty()) {
            organizationName = User.get(getActivity()).getOrganization().getName();
        } else if (mEvent.getOrgParticipation() != null &&
                mEvent.getOrgParticipation().getName() != null && !mEvent.getOrgParticipation().getName().isEmpty()) {
            organizationName = mEvent.getOrgParticipation().getName();
        }

        // The event name falls back to a generic string when the event has no name.
        String eventName = getString(R.string.specialevent_name_generic);
        if (mEvent.getName() != null && !mEvent.getName().isEmpty()) {
            eventName = mEvent.getName();
        }

        // Four cases build the message: status 3 on an active event, status 3 on a closed event, a
        // known organization name, or no organization at all.
        SpannableString messageText;

        if (mEvent.getOrgParticipation().getStatus() == 3) {
            if (mEvent.isActive()) {
                String recordTripName = getString(R.string.specialevent_record_trip);
                String leaderboardTitleName = getString(R.string.specialevent_leaderboard_title);

                String message = getString(R.string.specialevent_org_active,
                        organizationName, eventName, recordTripName, leaderboardTitleName);

                messageText = new SpannableString(message);

                if (!eventName.isEmpty()) {
                    // indexOf finds the first occurrence of the name, and the bold span and link
                    // cover exactly that range. Example: "Spring Ride" found at index 10 gives a
                    // span from 10 to 21.
                    int index = message.indexOf(eventName);
                    messageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                            index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    messageText.setSpan(gotoSpecialEventClickableSpan(),
                            index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The record-trip link is always added in the active case, while the leaderboard
                // link is added only when the event allows viewing it.
                int index = message.indexOf(recordTripName);
                messageText.setSpan(gotoRecordTripClickableSpan(),
                        index, index + recordTripName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (mEvent.canViewLeaderboard()) {
                    index = message.indexOf(leaderboardTitleName);
                    messageText.setSpan(gotoSpecialEventLeaderboardClickableSpan(),
                            index, index + leaderboardTitleName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // On a closed event the name is bold but not a link, so nothing in this message
                // navigates.
                String message = getString(R.string.specialevent_org_closed, organizationName, eventName);

                messageText = new SpannableString(message);

                if (!eventName.isEmpty()) {
                    int index = message.indexOf(eventName);
                    messageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                            index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        else if (!organizationName.isEmpty()) {
            String joinName = getString(R.string.specialevent_join_generic);

            String message = getString(R.string.specialevent_org_member, organizationName, eventName, joinName);

            messageText = new SpannableString(message);

            if (!eventName.isEmpty()) {
                int index = message.indexOf(eventName);
                messageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                        index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Links are added only for active events; on an inactive event the member message
                // just bolds the name.
                if (mEvent.isActive()) {
                    messageText.setSpan(gotoSpecialEventClickableSpan(),
                            index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The join text links to the same event screen as the event name.
                    index = message.indexOf(joinName);
                    messageText.setSpan(gotoSpecialEventClickableSpan(),
                            index, index + joinName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            String profileTitleName = getString(R.string.fragment_options_title_profile);

            String message = getString(R.string.specialevent_user_no_org, eventName, profileTitleName);

            messageText = new SpannableString(message);

            if (!eventName.isEmpty()) {
                int index = message.indexOf(eventName);
                messageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                        index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Without an organization, an active event gets a link to the profile section
                // alongside the event link.
                if (mEvent.isActive()) {
                    messageText.setSpan(gotoSpecialEventClickableSpan(),
                            index, index + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    index = message.indexOf(profileTitleName);
                    messageText.setSpan(gotoProfileOrgClickableSpan(),
                            index, index + profileTitleName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Built once and reused; the view is inflated with mRecyclerView only to supply layout
        // parameters, and the OK button has no listener, so it just closes the dialog.
        if (mOrganizationAlertDialog == null && getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_dialog_html, mRecyclerView, false);

            mOrganizationDetailsTextView = (TextView) view.findViewById(R.id.custom_dialog_html_text_view);
            mOrganizationDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());

            dialogBuilder.setTitle(getString(R.string.fragment_organizations_title));

            dialogBuilder.setView(view);

            dialogBuilder.setPositiveButton(android.R.string.ok, null);

            mOrganizationAlertDialog = dialogBuilder.create();
        }

        // The text is replaced on every call, so a reused dialog always shows the current message.
        mOrganizationDetailsTextView.setText(messageText);
        mOrganizationAlertDialog.show();
    }

    /**
     * Each span factory returns a new span that hides the dialog before navigating; hide keeps the
     * dialog object so explainOrganization can show it again.
     */
    private BaseClickableSpan gotoSpecialEventClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View textView) {
                super.onClick(textView);

                mOrganizationAlertDialog.hide();

                showSpecialEvent();
            }
        };
    }

    private BaseClickableSpan gotoSpecialEventLeaderboardClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View textView) {
                super.onClick(textView);

                mOrganizationAlertDialog.hide();

                showSpecialEventLeaderboard();
            }
        };
    }

    private BaseClickableSpan gotoRecordTripClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View textView) {
                super.onClick(textView);

                mOrganizationAlertDialog.hide();

                showRecordTrip();
            }
        };
    }

    private BaseClickableSpan gotoProfileOrgClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View textView) {
                super.onClick(textView);

                mOrganizationAlertDialog.hide();

                showProfileOrg();
            }
        };
    }

    /**
     * Opens the participation screen with changeFragment, without clearing the back stack, unlike
     * the span destinations below. The host must be a BottomNavActivity, or the cast fails.
     */
    private void showTeam() {
        RaceEventParticipationFragment fragment = RaceEventParticipationFragment.newInstance(false, true);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Same flow as showTeam with the two boolean arguments swapped.
     */
    private void showIndividual() {
        RaceEventParticipationFragment fragment = RaceEventParticipationFragment.newInstance(true, false);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Uses the same event check as onCreate and clears the back stack before switching the bottom
     * navigation screen. Only the tenth boolean is true, together with the event id.
     */
    private void showSpecialEvent() {
        if (mEvent != null && mEvent.getEventId() > 0) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            clearBackStack();

            MoreFragment fragment = MoreFragment.newInstance(false,
                    false, false, false, false,
                    false, false, false, false, true,
                    false, false, false, false,
                    -1, -1, -1, -1, mEvent.getEventId(), -1);

            if (bottomNavActivity != null) {
                bottomNavActivity.changeBottomNavFragment(fragment);
            }
        }
    }

    /**
     * Identical to showSpecialEvent except that the eleventh boolean is set instead of the tenth.
     */
    private void showSpecialEventLeaderboard() {
        if (mEvent != null && mEvent.getEventId() > 0) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            clearBackStack();
            MoreFragment fragment = MoreFragment.newInstance(false,
                    false, false, false, false,
                    false, false, false, false, false,
                    true, false, false, false,
                    -1, -1, -1, -1, mEvent.getEventId(), -1);

            if (bottomNavActivity != null) {
                bottomNavActivity.changeBottomNavFragment(fragment);
            }
        }
    }

    /**
     * Clears the back stack and switches to TripsFragment with only the fourth boolean set; no
     * event id is passed.
     */
    private void showRecordTrip() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

        clearBackStack();

        TripsFragment fragment = TripsFragment.newInstance(false, false, false,
                true, false, false, false,
                false, false, false, false,
                false, false, false, -1, -1,
                null, null, null, null, -1);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Clears the back stack and switches to MeFragment with two of the many flags set and every
     * other argument left at its false, zero or null default.
     */
    private void showProfileOrg() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

        clearBackStack();

        MeFragment fragment = MeFragment.newInstance(null,  0, 0, false,
                false, false, false, false, false,
                false, false, false, false, true,
                false, false, false, false, false, false,
                false, true, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Runs on the main thread for any GoToSpecialEventFromRaceMessage posted while this fragment
     * is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToSpecialEventFromRaceMessage(RaceEvent.GoToSpecialEventFromRaceMessage message) {
        showSpecialEvent();
    }

    /**
     * Rechecks updateMeFragment and attachment because setTitle may be called outside onResume's
     * guarded block.
     */
    private void setTitle() {
        if (updateMeFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.specialevent_title_details));
        }
    }

    /**
     * Currently delegates only to updateAdapter.
     */
    private void updateUI() {
        updateAdapter();
    }

    /**
     * The adapter is created once from mListItems and set again on each call, which makes the list
     * lay out and bind again so the check marks are refreshed. The isAdded guard skips this while
     * detached.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RaceEventAdapter(mListItems);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    // ************************************************************************************************

    private class RaceEventAdapter extends RecyclerView.Adapter<RaceEventHolder> {

        /**
         * The same list object as the fragment's mListItems.
         */
        List<Integer> mListItems;

        private RaceEventAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public RaceEventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater comes from the host activity, as the holders also use getActivity for
            // colors.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER: {
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderTextViewHolder(layoutInflater, parent);
                    }

                    return mHeaderView;
                }
                case RECYCLER_VIEW_TYPE_OPTIONS_HEADER: {
                    if (mOptionsHeaderView == null) {
                        mOptionsHeaderView = new HeaderViewHolder(layoutInflater, parent);
                    }

                    return mOptionsHeaderView;
                }
                case RECYCLER_VIEW_TYPE_ORGANIZATION: {
                    if (mOrganizationView == null) {
                        mOrganizationView = new TitleIconImageViewHolder(layoutInflater, parent, LIST_ITEM_ORGANIZATION);
                    }

                    return mOrganizationView;
                }
                case RECYCLER_VIEW_TYPE_TEAM: {
                    if (mTeamView == null) {
                        mTeamView = new TitleIconImageViewHolder(layoutInflater, parent, LIST_ITEM_TEAM);
                    }

                    return mTeamView;
                }
                case RECYCLER_VIEW_TYPE_INDIVIDUAL: {
                    if (mIndividualView == null) {
                        mIndividualView = new TitleIconImageViewHolder(layoutInflater, parent, LIST_ITEM_INDIVIDUAL);
                    }

                    return mIndividualView;
                }
                case RECYCLER_VIEW_TYPE_FOOTER: {
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }

                    return mFooterView;
                }
            }

            // An unknown view type gets a fresh, uncached footer so that a holder is always
            // returned.
            return new FooterViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(RaceEventHolder holder, int position) {
            // The holder argument is ignored and the cached field for that row kind is updated
            // instead; the header, options header and footer need no binding.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_ORGANIZATION: {
                    mOrganizationView.updateView();
                    break;
                }
                case LIST_ITEM_TEAM: {
                    mTeamView.updateView();
                    break;
                }
                case LIST_ITEM_INDIVIDUAL: {
                    mIndividualView.updateView();
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Translates a row identifier into its view type; any unknown identifier falls back to
            // the footer type.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_OPTIONS_HEADER:
                    return RECYCLER_VIEW_TYPE_OPTIONS_HEADER;
                case LIST_ITEM_ORGANIZATION:
                    return RECYCLER_VIEW_TYPE_ORGANIZATION;
                case LIST_ITEM_TEAM:
                    return RECYCLER_VIEW_TYPE_TEAM;
                case LIST_ITEM_INDIVIDUAL:
                    return RECYCLER_VIEW_TYPE_INDIVIDUAL;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
            return RECYCLER_VIEW_TYPE_FOOTER;
        }

    }

    // ************************************************************************************************

}
