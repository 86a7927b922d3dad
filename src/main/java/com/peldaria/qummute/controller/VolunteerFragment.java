/*
 * Shows the user's volunteer profiles in a pull-to-refresh list and sends them to
 * VolunteerProfileFragment to view, edit or create one. Profiles come from the VolunteerProfiles
 * singleton: a fetch runs on each qualifying resume or pull, and EventBus success or failure
 * messages stop the spinners and rebuild the list. A tap opens a reusable bottom sheet, and a left
 * swipe opens a delete confirmation. Both record the target row in mSelectedVolunteerProfile,
 * which the navigation and deletion methods then read. List rebuilds requested while an enter or
 * exit animation runs are deferred until it ends. EventBus registration is tied to the view's
 * lifetime.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.VolunteerProfile;
import com.peldaria.qummute.model.VolunteerProfiles;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VolunteerFragment extends BaseFragment {

    private static final String TAG = "QM_VolTripProfilesFragment";

    /**
     * Row kinds stored in the adapter's mViewTypes list. Only their distinctness matters, and
     * onCreateViewHolder maps FOOTER and any unknown value to a footer row.
     */
    private static final int RECYCLER_VIEW_TYPE_EXISTING_PROFILES_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_NO_PROFILES_HEADER = 2;
    private static final int RECYCLER_VIEW_TYPE_PROFILE = 3;
    private static final int RECYCLER_VIEW_TYPE_NEW_PROFILE_HEADER = 4;
    private static final int RECYCLER_VIEW_TYPE_NEW_PROFILE = 5;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 6;

    /**
     * Bundle keys written by newInstance and read back once in onCreate.
     */
    private static final String ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID = "preselected_volunteer_ride_profile_id";
    private static final String ARGUMENT_SELECTED_VOLUNTEER_PROFILE = "selected_volunteer_profile";
    private static final String ARGUMENT_EDIT_VOLUNTEER_PROFILE = "edit_volunteer_profile";

    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;

    private BottomSheetDialog mVolunteerProfileOptionsDialog;
    private TextView mVolunteerProfileOptionsDialogTextView;

    private AlertDialog mConfirmDeletionDialog;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private VolunteerAdapter mAdapter;

    /**
     * mFragmentAnimating is true between a fragment animation's start and end. mRefreshAdapter
     * remembers a list rebuild skipped during that window. mRefreshing blocks overlapping
     * pull-to-refresh requests.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshing;
    private boolean mRefreshAdapter;

    /**
     * A positive id makes the next successful load open that profile automatically. It is then set
     * to -1 so it fires at most once, and zero or negative means nothing is preselected.
     */
    private int mPreselectedVolunteerRideProfileId;
    /**
     * Profile targeted by the options sheet, delete confirmation and navigation. It is set by a
     * row tap, a swipe or a preselection match, and cleared when deletion is cancelled.
     */
    private VolunteerProfile mSelectedVolunteerProfile;
    /**
     * Passed to VolunteerProfileFragment.newInstance and reset to false right after, so an edit
     * request applies to exactly one navigation.
     */
    private boolean mEditVolunteerProfile;

    /**
     * Captured in onCreateMenu so updateOptionsMenu can rebuild the menu again from onResume.
     */
    private Menu mOptionsMenu;
    private MenuItem mAddVolunteerMenuItem;

    /**
     * The profile goes in through putSerializable and may be null. Together with a zero id and
     * false, that yields a plain list with no preselection or edit.
     */
    public static VolunteerFragment newInstance(int preselectedVolunteerRideProfileId, VolunteerProfile volunteerProfile, boolean editProfile) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID, preselectedVolunteerRideProfileId);
        args.putSerializable(ARGUMENT_SELECTED_VOLUNTEER_PROFILE, volunteerProfile);
        args.putBoolean(ARGUMENT_EDIT_VOLUNTEER_PROFILE, editProfile);

        VolunteerFragment fragment = new VolunteerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: id 0 (no preselection), null profile
        // and no edit.
        if (args != null) {
            mPreselectedVolunteerRideProfileId = args.getInt(ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID);
            mSelectedVolunteerProfile = (VolunteerProfile) args.getSerializable(ARGUMENT_SELECTED_VOLUNTEER_PROFILE);
            mEditVolunteerProfile = args.getBoolean(ARGUMENT_EDIT_VOLUNTEER_PROFILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so the message handlers below only run while
        // mSwipeRefreshLayout and mRecyclerView exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.recycler_view_layout, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Repeated pulls are ignored until a GotVolunteerProfilesMessage or
                // FailedToGetVolunteerProfilesMessage clears mRefreshing.
                if (!mRefreshing) {
                    mRefreshing = true;
                    // If a fetch is already running, or there is no activity, the spinner stops at
                    // once. mRefreshing stays true, though, so further pulls do nothing until one
                    // of the two profile messages clears it.
                    if (!VolunteerProfiles.get().isGettingProfiles() && getActivity() != null) {
                        VolunteerProfiles.get().fetchProfiles(getActivity(), true, null);
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // Zero drag flags and LEFT only: rows cannot be reordered and can only be swiped toward
        // the left.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only profile rows trigger deletion. The swiped row stays slid away until the
                // confirmation's cancel path or the delete callback calls updateUI, which rebuilds
                // every row.
                if (viewHolder instanceof TitleSubtitleViewHolder) {
                    mSelectedVolunteerProfile = ((TitleSubtitleViewHolder)viewHolder).mVolunteerProfile;
                    confirmVolunteerProfileDeletion();
                }
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

            // This and the three draw or clear overrides below act only on profile rows, and only
            // on their foreground child. The rest of the item stays in place and is uncovered as
            // the foreground slides, while other row kinds get no swipe drawing at all.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder instanceof  TitleSubtitleViewHolder) {
                    getDefaultUIUtil().onSelected(((TitleSubtitleViewHolder)viewHolder).mForegroundView);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof  TitleSubtitleViewHolder) {
                    getDefaultUIUtil().onDraw(c, recyclerView, ((TitleSubtitleViewHolder)viewHolder).mForegroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof  TitleSubtitleViewHolder) {
                    getDefaultUIUtil().onDrawOver(c, recyclerView, ((TitleSubtitleViewHolder)viewHolder).mForegroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof  TitleSubtitleViewHolder) {
                    getDefaultUIUtil().clearView(((TitleSubtitleViewHolder)viewHolder).mForegroundView);
                }
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle at CREATED, so the provider is removed when the view is
        // destroyed and re-added with the next view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Compared by identity with the item found by the latest updateOptionsMenu, which
                // replaces mAddVolunteerMenuItem on every reinflation.
                if (menuItem == mAddVolunteerMenuItem) {
                    addNewVolunteerProfile();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clearing before inflating keeps the add item from being duplicated when this runs
            // from both onCreateMenu and onResume.
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_volunteer, mOptionsMenu);
            mAddVolunteerMenuItem = mOptionsMenu.findItem(R.id.menu_volunteer_action_add);
            if (mAddVolunteerMenuItem != null) {
                mAddVolunteerMenuItem.setTitle(getString(R.string.volunteer_add_volunteer_title));
                mAddVolunteerMenuItem.setIcon(R.drawable.ic_menu_add_24);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero nextAnim means no animation resource, so super handles it. mFragmentAnimating is
        // then never set and list updates apply immediately.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Replays a rebuild that updateAdapter deferred while the animation was
                    // running.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title, menu and a fresh fetch are set up only when updateMeFragment() returns true. Each
        // such resume shows the loading dialog and reloads profiles.
        if (updateMeFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();
            fetchVolunteerProfiles();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden on pause but only dismissed in onDestroyView, so the same dialog instance is
        // reused across resumes.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
        EventBus.getDefault().unregister(this);
    }

    private void fetchVolunteerProfiles() {
        mSystemActivityDialog.showLoading(false);
        if (getActivity() != null) {
            VolunteerProfiles.get().fetchProfiles(getActivity(), true, null);
        }
    }

    /**
     * MAIN delivery lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVolunteerProfilesMessage(VolunteerProfiles.GotVolunteerProfilesMessage gotVolunteerProfilesMessage) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        mRefreshing = false;
        // The list is rebuilt before any preselected profile is opened, so it is current when the
        // user navigates back.
        updateUI();

        /*
        Show the preselected profile if it exists, and prevent showing it again in the future.
         */
        if (mPreselectedVolunteerRideProfileId > 0) {
            // Linear search by id. With no match the id stays positive, and the search is retried
            // on the next successful load.
            for (VolunteerProfile volunteerProfile : VolunteerProfiles.get().getProfiles()) {
                if (volunteerProfile.getProfileId() == mPreselectedVolunteerRideProfileId) {
                    mPreselectedVolunteerRideProfileId = -1;
                    mSelectedVolunteerProfile = volunteerProfile;
                    showVolunteerProfile();
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVolunteerProfilesMessage(VolunteerProfiles.FailedToGetVolunteerProfilesMessage failedToGetVolunteerProfilesMessage) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        mRefreshing = false;

        if (getActivity() != null) {
            // A new dialog is built for each failure, and confirming it calls dismissFragment.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.error_title));
            builder.setMessage(getString(R.string.volunteer_failed_to_get_profiles_message));

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissFragment());

            builder.show();
        }
    }

    private void explainVolunteering() {
        showOKAlert(getString(R.string.volunteer_volunteering_title),
                getString(R.string.volunteer_volunteering_message));
    }

    private void showVolunteerProfileOptions() {
        if (mSelectedVolunteerProfile != null) {
            // The sheet and its listeners are built once and reused. Later calls only change the
            // title, and the listeners read mSelectedVolunteerProfile at click time.
            if (mVolunteerProfileOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.layout_request_view_options, mRecyclerView, false);

                LinearLayout viewLinearLayout = view.findViewById(R.id.view_linear_layout);
                LinearLayout editLinearLayout = view.findViewById(R.id.edit_linear_layout);
                LinearLayout deleteLinearLayout = view.findViewById(R.id.delete_linear_layout);

                viewLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide rather than dismiss keeps the sheet for reuse.
                        mVolunteerProfileOptionsDialog.hide();
                        showVolunteerProfile();
                    }
                });

                editLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVolunteerProfileOptionsDialog.hide();
                        // Set just before showVolunteerProfile, which reads it and resets it to
                        // false.
                        mEditVolunteerProfile = true;
                        showVolunteerProfile();
                    }
                });

                deleteLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVolunteerProfileOptionsDialog.hide();
                        confirmVolunteerProfileDeletion();
                    }
                });

                mVolunteerProfileOptionsDialogTextView = view.findViewById(R.id.dialog_title_text_view);

                TextView viewTextView = view.findViewById(R.id.view_text_view);
                TextView editTextView = view.findViewById(R.id.edit_text_view);
                TextView deleteTextView = view.findViewById(R.id.delete_text_view);

                ImageView viewIconImageView = view.findViewById(R.id.view_icon_image_view);
                ImageView editIconImageView = view.findViewById(R.id.edit_icon_image_view);
                ImageView deleteIconImageView = view.findViewById(R.id.delete_icon_image_view);

                viewTextView.setText(getString(R.string.volunteer_profile_view_title));
                editTextView.setText(getString(R.string.volunteer_profile_edit_title));
                deleteTextView.setText(getString(R.string.volunteer_profile_delete_title));

                int iconColor = ResourcesCompat.getColor(getResources(), R.color.colorIcon, null);

                viewIconImageView.setImageResource(R.drawable.ic_outline_info_24);
                viewIconImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                editIconImageView.setImageResource(R.drawable.ic_outline_edit_24);
                editIconImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                deleteIconImageView.setImageResource(R.drawable.ic_outline_delete_24);
                deleteIconImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mVolunteerProfileOptionsDialog = new BottomSheetDialog(getActivity());
                    mVolunteerProfileOptionsDialog.setContentView(view);
                    FrameLayout bottomSheet = mVolunteerProfileOptionsDialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        // Opens the sheet fully expanded instead of at its default peek height.
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            if (mVolunteerProfileOptionsDialogTextView != null) {
                // Wraps the name in literal double quotes; a profile named Morning Run shows as
                // "Morning Run".
                String volunteerProfileName = "\"" + mSelectedVolunteerProfile.getName() + "\"";
                mVolunteerProfileOptionsDialogTextView.setText(volunteerProfileName);
            }

            mVolunteerProfileOptionsDialog.show();
        }
    }

    private void confirmVolunteerProfileDeletion() {
        // Built once and reused. Only the message, which embeds the selected name, is refreshed on
        // each call.
        if (mConfirmDeletionDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.volunteer_profile_delete_volunteer_title));

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cancel button and a back or outside cancel both clear the selection and
                    // rebuild the list, which puts a swiped row back in place.
                    mSelectedVolunteerProfile = null;
                    updateUI();
                }
            });

            builder.setOnCancelListener(dialog -> {
                mSelectedVolunteerProfile = null;
                updateUI();
            });

            builder.setPositiveButton(getString(R.string.volunteer_profile_delete_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteVolunteerProfile();
                }
            });

            mConfirmDeletionDialog = builder.create();
        }

        // With no selection the message from the previous showing is left unchanged.
        if (mSelectedVolunteerProfile != null) {
            mConfirmDeletionDialog.setMessage(getString(R.string.volunteer_profile_delete_volunteer_message, mSelectedVolunteerProfile.getName()));
        }

        mConfirmDeletionDialog.show();
    }

    private void deleteVolunteerProfile() {
        // The deleting dialog covers the request until the callback hides it.
        if (mSelectedVolunteerProfile != null && getActivity() != null) {
            mSystemActivityDialog.showDeleting(true);

            VolunteerProfiles.get().deleteVolunteerProfile(getActivity(), mSelectedVolunteerProfile, new VolunteerProfiles.VolunteerProfilesCallbackInterface() {
                @Override
                public void doneUpdatingProfiles(Exception e) {
                    if (getActivity() != null) {
                        // The callback's work is posted to the UI thread because it touches the
                        // dialog and the RecyclerView.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSystemActivityDialog.hide();

                                // Runs on success and on failure alike. After a failure, the
                                // rebuild redraws a row that was swiped away, and an alert
                                // follows.
                                updateUI();

                                if (e != null) {
                                    showOKAlert(null, getString(R.string.volunteer_profile_delete_failed_message));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void addNewVolunteerProfile() {
        // Opens the profile screen with no profile and the edit flag set.
        VolunteerProfileFragment profileFragment = VolunteerProfileFragment.newInstance(null, true);

        // The host activity must be a BottomNavActivity for this cast to succeed. A missing
        // activity simply skips navigation.
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        if (activity != null) {
            activity.changeFragment(profileFragment);
        }
    }

    private void showVolunteerProfile() {
        if (mSelectedVolunteerProfile != null) {
            VolunteerProfileFragment volunteerProfileFragment = VolunteerProfileFragment.newInstance(mSelectedVolunteerProfile, mEditVolunteerProfile);

            // Reset right after use so a later plain view does not open in edit mode.
            mEditVolunteerProfile = false;

            BottomNavActivity activity = (BottomNavActivity) getActivity();

            if (activity != null) {
                activity.changeFragment(volunteerProfileFragment);
            }
        }
    }

    /**
     * Base holder that inflates the given layout and registers itself as the item's click
     * listener. The default onClick does nothing, so subclasses override it or turn clicks off.
     */
    private abstract static class VolunteerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private VolunteerHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResourceId) {
            super(layoutInflater.inflate(layoutResourceId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class HeaderViewHolder extends VolunteerHolder {

        private final TextView mTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_header_layout);

            // Must come after the base constructor, because setOnClickListener there made the item
            // clickable again.
            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.header_text_view);
            mTextView.setClickable(false);
        }

        private void bind(String text) {
            mTextView.setText(text);
        }
    }

    private class HeaderTextViewViewHolder extends VolunteerHolder {

        private HeaderTextViewViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_header_textview_layout);

            TextView textView = itemView.findViewById(R.id.header_text_view);
            // Without a movement method the ClickableSpan set below would not receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            itemView.setClickable(false);
            textView.setClickable(false);

            // Make the link text inside the message open the volunteering explanation.
            String linkText = getString(R.string.volunteer_volunteering_link_title);
            String text = getString(R.string.volunteer_new_profile_message, linkText);
            SpannableString ss = new SpannableString(text);

            // The formatted message must contain the link text. Otherwise indexOf returns -1 and
            // setSpan rejects the negative start. If the link text is 11 characters found at index
            // 20, the span covers 20 to 31.
            int nStartPos = text.indexOf(linkText);
            int nEndPos = nStartPos + linkText.length();

            ss.setSpan(explainVolunteeringClickableSpan(), nStartPos, nEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
        }
    }

    private class TitleViewHolder extends VolunteerHolder {

        private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_title_layout);
            itemView.setOnClickListener(this);
            TextView titleTextView = itemView.findViewById(R.id.item_title_text_view);
            // The title is chosen once when the holder is created, not on each bind: one wording
            // when profiles exist, another for the first profile.
            if (!VolunteerProfiles.get().getProfiles().isEmpty()) {
                titleTextView.setText(getString(R.string.volunteer_add_a_volunteer_title));
            } else {
                titleTextView.setText(getString(R.string.volunteer_create_volunteer_profile_title));
            }
        }

        @Override
        public void onClick(View v) {
            addNewVolunteerProfile();
        }
    }

    private class TitleSubtitleViewHolder extends VolunteerHolder {

        private VolunteerProfile mVolunteerProfile;

        private final TextView mTitleTextView;
        private final TextView mSubtitletextView;

        private final View mForegroundView;

        private TitleSubtitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_title_subtitle_layout);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mSubtitletextView = itemView.findViewById(R.id.subtitle_text_view);

            mForegroundView = itemView.findViewById(R.id.foreground_view);
        }

        private void bind(VolunteerProfile volunteerProfile) {
            mVolunteerProfile = volunteerProfile;

            String title = "";
            String subtitle = "";

            // A null profile gives empty title and subtitle. The subtitle appears only when both
            // pickup and dropoff are set, as "<pickup> <to> <dropoff>".
            if (mVolunteerProfile != null) {
                title = mVolunteerProfile.getName();
                if (mVolunteerProfile.getPickup() != null && mVolunteerProfile.getDropoff() != null) {
                    subtitle = mVolunteerProfile.getPickup().displayName() + " " + getString(R.string.to) + " " + mVolunteerProfile.getDropoff().displayName();
                }
            }

            mTitleTextView.setText(title);
            mSubtitletextView.setText(subtitle);
        }

        @Override
        public void onClick(View v) {
            // Rows without a positive profile id ignore taps.
            if (mVolunteerProfile != null && mVolunteerProfile.getProfileId() > 0) {
                mSelectedVolunteerProfile = mVolunteerProfile;
                showVolunteerProfileOptions();
            }
        }
    }

    private class FooterViewHolder extends  VolunteerHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_view_footer_layout);
            itemView.setClickable(false);
        }
    }

    /**
     * mViewTypes alone decides the row count and the kind of each position. Profile rows index
     * into mProfiles with an offset of one.
     */
    private class VolunteerAdapter extends RecyclerView.Adapter<VolunteerHolder> {

        private List<VolunteerProfile> mProfiles;

        private final List<Integer> mViewTypes = new ArrayList<>();

        private VolunteerAdapter() {
            updateProfiles();
        }

        @NonNull
        @Override
        public VolunteerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_EXISTING_PROFILES_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_NO_PROFILES_HEADER:
                    return new HeaderTextViewViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_PROFILE:
                    return new TitleSubtitleViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_NEW_PROFILE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_NEW_PROFILE:
                    return new TitleViewHolder(layoutInflater, parent);
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull VolunteerHolder holder, int position) {
            // New-profile and footer rows need no binding; their text is fixed when the holder is
            // created.
            int viewType = mViewTypes.get(position);
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_EXISTING_PROFILES_HEADER:
                    ((HeaderViewHolder)holder).bind(getString(R.string.volunteer_existing_volunteers_title));
                    break;
                case RECYCLER_VIEW_TYPE_PROFILE:
                    // Row 0 is the existing-profiles header, so positions shift by one. With 3
                    // profiles, positions 1 to 3 map to indexes 0 to 2, and an out-of-range index
                    // binds an empty row.
                    int index = position - 1;
                    VolunteerProfile volunteerProfile = null;
                    if (index >= 0 && index < mProfiles.size()) {
                        volunteerProfile = mProfiles.get(index);
                    }
                    ((TitleSubtitleViewHolder)holder).bind(volunteerProfile);
                    break;
                case RECYCLER_VIEW_TYPE_NEW_PROFILE_HEADER:
                    ((HeaderViewHolder)holder).bind("");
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
         * Rebuilds the row plan from the singleton. With nothing loaded it is no-profiles header,
         * new-profile row, footer (3 rows). With 2 profiles it is existing header, 2 profile rows,
         * new-profile header, new-profile row, footer (6 rows).
         */
        void updateProfiles() {
            mProfiles = new ArrayList<>();
            mViewTypes.clear();
            // A null updated date counts as never loaded and gets the same layout as an empty
            // list.
            if (VolunteerProfiles.get().getUpdatedDate() == null ||
                    VolunteerProfiles.get().getProfiles() == null ||
                    VolunteerProfiles.get().getProfiles().isEmpty()) {
                mViewTypes.add(RECYCLER_VIEW_TYPE_NO_PROFILES_HEADER);
            } else {
                mProfiles = VolunteerProfiles.get().getProfiles();
                mViewTypes.add(RECYCLER_VIEW_TYPE_EXISTING_PROFILES_HEADER);
                if (mProfiles != null && !mProfiles.isEmpty()) {
                    for (VolunteerProfile profile : mProfiles) {
                        mViewTypes.add(RECYCLER_VIEW_TYPE_PROFILE);
                    }
                }
                mViewTypes.add(RECYCLER_VIEW_TYPE_NEW_PROFILE_HEADER);
            }
            mViewTypes.add(RECYCLER_VIEW_TYPE_NEW_PROFILE);
            mViewTypes.add(RECYCLER_VIEW_TYPE_FOOTER);
        }
    }

    private BaseClickableSpan explainVolunteeringClickableSpan() {
        // A new span is created for each holder; tapping the link text opens the volunteering
        // explanation alert.
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                explainVolunteering();
            }
        };
    }

    private void setTitle() {
        // Repeats the updateMeFragment check, so the title is only changed under the same
        // condition as the rest of onResume.
        if (updateMeFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.volunteer_title));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // Skipped when the fragment is not attached. During an animation it only sets
        // mRefreshAdapter, and onAnimationEnd performs the rebuild.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new VolunteerAdapter();
                } else {
                    mAdapter.updateProfiles();
                }
                // Setting the adapter again, even the same instance, makes the RecyclerView rebind
                // every row against the new row plan.
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }
}
