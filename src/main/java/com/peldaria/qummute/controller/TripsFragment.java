/*
 * Presents the trips screen as a single RecyclerView list whose rows depend on login state:
 * logged-in users get recording rows, toggles for each configured trip sync service and activity
 * links, while logged-out users get a join prompt and a become-member row. Each onResume rebuilds
 * mListItems with updateSectionsAndTitle, then updateUI sets the activity title and pushes that
 * list into TripsAdapter, and may forward once to a sub-screen chosen by the goto flags read from
 * the arguments. Sync state lives in the TripSyncSettings singleton: the fragment starts fetch,
 * refresh, connect, disconnect and update requests, and reacts to the EventBus messages that come
 * back on the main thread. The subscription is registered in onCreateView and removed in
 * onDestroyView, so handlers only run while the view and its dialogs exist. The adapter hands out
 * one cached view holder per row kind, kept in fragment fields, which is why each row kind appears
 * at most once in the list.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripSyncSetting;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the whole trips list and its dialogs; the inner holder and adapter classes are non-static
 * so they can call the fragment's navigation and sync methods directly.
 */
public class TripsFragment extends BaseFragment {
    /**
     * Used as the logging tag and returned from getTAG, so the hosting activity and the log output
     * share one identifier.
     */
    public static final String TAG = "QM_TripsFragment";

    /**
     * Bundle keys; newInstance writes under these names and onCreate reads the same names back, so
     * a key renamed in one place and not the other silently yields false, 0 or null.
     */
    private static final String ARGUMENT_GOTO_AUTO_RECORDED_TRIPS = "goto_auto_recorded_trips";
    private static final String ARGUMENT_GOTO_EDIT_TRIP = "goto_edit_trip";
    private static final String ARGUMENT_GOTO_EDIT_TRIP_PROFILE = "goto_edit_trip_profile";
    private static final String ARGUMENT_GOTO_RECORD_TRIP = "goto_record_trip";
    private static final String ARGUMENT_GOTO_RECORD_TRIP_PROFILE = "goto_record_trip_profile";
    private static final String ARGUMENT_GOTO_VIEW_TRIP = "goto_view_trip";
    private static final String ARGUMENT_GOTO_VIEW_TRIP_PROFILE = "goto_view_trip_profile";
    private static final String ARGUMENT_GOTO_COMPLETED_TRIPS = "goto_completed_trips";
    private static final String ARGUMENT_GOTO_TRIP_CALENDAR = "goto_trip_calendar";
    private static final String ARGUMENT_GOTO_TRIP_PROFILES = "goto_trip_profiles";
    private static final String ARGUMENT_GOTO_POINTS = "goto_points";
    private static final String ARGUMENT_GOTO_POINTS_AWARDED = "goto_points_awarded";
    private static final String ARGUMENT_GOTO_REWARDS = "goto_rewards";
    private static final String ARGUMENT_GOTO_REWARDS_REDEEMED = "goto_rewards_redeemed";
    private static final String ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID = "preselected_verified_trip_profile_id";
    private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";
    private static final String ARGUMENT_PRESELECTED_CALENDAR_DATE = "preselected_calendar_date";
    private static final String ARGUMENT_PRESELECTED_TRIP = "preselected_trip";
    private static final String ARGUMENT_PRESELECTED_TRIP_PROFILE = "preselected_trip_profile";
    private static final String ARGUMENT_PRESELECTED_TRIP_DATE = "preselected_trip_date";
    private static final String ARGUMENT_TRIP_PROFILE_OPERATION = "trip_profile_operation";

    /**
     * Row identifiers stored in mListItems and set as each row view's tag; the click switch in
     * TripHolder and both adapter switches key on these values, so they must stay distinct from
     * each other, but they need not be consecutive.
     */
    private static final int LIST_ITEM_HEADER_RECORD = 1;
    private static final int LIST_ITEM_RECORD_TRIP = 2;
    private static final int LIST_ITEM_TRACK_TRIPS = 3;
    private static final int LIST_ITEM_HEADER_SYNC = 4;
    private static final int LIST_ITEM_CARMA = 5;
    private static final int LIST_ITEM_FITBIT = 6;
    private static final int LIST_ITEM_GARMIN = 7;
    private static final int LIST_ITEM_LOVE_TO_RIDE = 9;
    private static final int LIST_ITEM_STRAVA = 12;
    private static final int LIST_ITEM_HEADER_ACTIVITY = 15;
    private static final int LIST_ITEM_TRIP_CALENDAR = 16;
    private static final int LIST_ITEM_TRIP_PROFILES = 17;
    private static final int LIST_ITEM_COMPLETED_TRIPS = 18;
    private static final int LIST_ITEM_POINTS_REDEMPTIONS = 19;
    private static final int LIST_ITEM_FOOTER = 20;
    private static final int LIST_ITEM_HEADER_JOIN = 21;
    private static final int LIST_ITEM_BECOME_MEMBER = 22;

    /**
     * RecyclerView view types; getItemViewType maps each row identifier to one of these and
     * onCreateViewHolder switches on them, with any unmatched type falling through to the footer
     * holder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_RECORD = 51;
    private static final int RECYCLER_VIEW_TYPE_RECORD_TRIP = 52;
    private static final int RECYCLER_VIEW_TYPE_TRACK_TRIPS = 53;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SYNC = 54;
    private static final int RECYCLER_VIEW_TYPE_CARMA = 55;
    private static final int RECYCLER_VIEW_TYPE_FITBIT = 56;
    private static final int RECYCLER_VIEW_TYPE_GARMIN = 57;
    private static final int RECYCLER_VIEW_TYPE_LOVE_TO_RIDE = 59;
    private static final int RECYCLER_VIEW_TYPE_STRAVA = 62;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ACTIVITY = 65;
    private static final int RECYCLER_VIEW_TYPE_TRIP_CALENDAR = 66;
    private static final int RECYCLER_VIEW_TYPE_TRIP_PROFILES = 67;
    private static final int RECYCLER_VIEW_TYPE_COMPLETED_TRIPS = 68;
    private static final int RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS = 69;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 70;
    private static final int RECYCLER_VIEW_TYPE_HEADER_JOIN = 71;
    private static final int RECYCLER_VIEW_TYPE_BECOME_MEMBER = 72;

    /**
     * Returned by getFragmentContainerType for the hosting activity to read.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * One-shot navigation requests from the arguments; onResume acts on the first set flag in its
     * own order, and the matching show method clears it so a later resume does not open the same
     * screen again.
     */
    private boolean mGotoAutoRecordedTrips;
    private boolean mGotoEditTrip;
    private boolean mGotoEditTripProfile;
    private boolean mGotoRecordTrip;
    private boolean mGotoRecordTripProfile;
    private boolean mGotoViewTrip;
    private boolean mGotoViewTripProfile;
    private boolean mGotoCompletedTrips;
    private boolean mGotoTripCalendar;
    private boolean mGotoTripProfiles;
    private boolean mGotoPoints;
    private boolean mGotoPointsAwarded;
    private boolean mGotoRewards;
    private boolean mGotoRewardsRedeemed;
    /**
     * Values forwarded to the screen a goto flag opens; each show method hands them over and then
     * resets them, so a later tap on a list row starts from a clean state.
     */
    private int mPreselectedVerifiedTripProfileId;
    private int mPreselectedCompletedTripsMode;
    private Date mPreselectedCalendarDate;
    private Trip mPreselectedTrip;
    private TripProfile mPreselectedTripProfile;
    private Date mPreselectedTripDate;
    private int mTripProfileOperation;
    /**
     * The one list instance shared with TripsAdapter, which keeps a reference instead of a copy;
     * updateSectionsAndTitle therefore clears and refills it in place, and the animation listener
     * snapshots it to detect changes.
     */
    private List<Integer> mListItems;

    /**
     * True between start and end of an enter or exit transition; updateAdapter will not create the
     * adapter while it is set.
     */
    private boolean mFragmentAnimating;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Set when updateAdapter had to postpone creating the adapter during a transition; the
     * animation end callback reads it to decide whether to retry.
     */
    private boolean mRefreshAdapter;
    private RecyclerView mRecyclerView;
    private TripsAdapter mAdapter;
    /**
     * One cached holder per row kind, created lazily by TripsAdapter.onCreateViewHolder and
     * cleared in onDestroyView because they hold views of the layout being destroyed; handlers
     * null-check them since a row may not exist yet.
     */
    private HeaderViewHolder mHeaderRecordView;
    private TitleIconViewHolder mRecordTripView;
    private AutoRecordedTripsViewHolder mTrackTripsView;
    private HeaderViewHolder mHeaderSyncView;
    private TitleIconInfoSwitchViewHolder mCarmaView;
    private TitleIconInfoSwitchViewHolder mFitbitView;
    private TitleIconInfoSwitchViewHolder mGarminView;
    private TitleIconInfoSwitchViewHolder mLoveToRideView;
    private TitleIconInfoSwitchViewHolder mStravaView;
    private HeaderViewHolder mHeaderActivityView;
    private TitleIconViewHolder mTripCalendarView;
    private TitleIconViewHolder mTripProfilesView;
    private TitleIconViewHolder mCompletedTripsView;
    private TitleIconViewHolder mPointsRedemptionsView;
    private HeaderMemberBenefitsViewHolder mHeaderJoinView;
    private TitleViewHolder mBecomeMemberView;
    private FooterViewHolder mFooterView;

    /**
     * Dialogs are built on first use and reused afterwards; several have their title or message
     * replaced before each show, while others keep the text fixed at creation.
     */
    private AlertDialog mAuthorizationDialog;
    private AlertDialog mSyncDetailsDialog;
    /**
     * Message view inside the custom layout of mSyncDetailsDialog; showSyncDetails swaps its text
     * on every call instead of rebuilding the dialog.
     */
    private TextView mSyncDetailsTextView;
    private AlertDialog mConfirmCarmaDisconnectDialog;
    private AlertDialog mConfirmFitbitDisconnectDialog;
    private AlertDialog mConfirmGarminDisconnectDialog;
    private AlertDialog mConfirmLoveToRideDisconnectDialog;
    private AlertDialog mConfirmStravaDisconnectDialog;
    private AlertDialog mUpdatedSyncedTripsDialog;
    private AlertDialog mErrorFetchingTripSyncSettingsDialog;
    private AlertDialog mErrorUpdatingSyncedTripsDialog;
    private AlertDialog mCompleteProfileDialog;
    private AlertDialog mErrorDisconnectingDialog;

    /**
     * Menu handed over by the MenuProvider; updateOptionsMenu clears it, so this screen adds no
     * items of its own.
     */
    private Menu mOptionsMenu;

    /**
     * Packs every navigation request into the argument Bundle so the system can recreate the
     * fragment with the same request; onCreate unpacks them into the matching fields.
     */
    public static TripsFragment newInstance(boolean gotoAutoRecordedTrips,
                                            boolean gotoEditTrip,
                                            boolean gotoEditTripProfile,
                                            boolean gotoRecordTrip,
                                            boolean gotoRecordTripProfile,
                                            boolean gotoViewTrip,
                                            boolean gotoViewTripProfile,
                                            boolean gotoCompletedTrips,
                                            boolean gotoTripCalendar,
                                            boolean gotoTripProfiles,
                                            boolean gotoPoints,
                                            boolean gotoPointsAwarded,
                                            boolean gotoRewards,
                                            boolean gotoRewardsRedeemed,
                                            int preselectedVerifiedTripProfileId,
                                            int preselectedCompletedTripsMode,
                                            Date preselectedCalendarDate,
                                            Trip preselectedTrip,
                                            TripProfile preselectedTripProfile,
                                            Date preselectedTripDate,
                                            int tripProfileOperation) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_AUTO_RECORDED_TRIPS, gotoAutoRecordedTrips);
        args.putBoolean(ARGUMENT_GOTO_EDIT_TRIP, gotoEditTrip);
        args.putBoolean(ARGUMENT_GOTO_EDIT_TRIP_PROFILE, gotoEditTripProfile);
        args.putBoolean(ARGUMENT_GOTO_RECORD_TRIP, gotoRecordTrip);
        args.putBoolean(ARGUMENT_GOTO_RECORD_TRIP_PROFILE, gotoRecordTripProfile);
        args.putBoolean(ARGUMENT_GOTO_VIEW_TRIP, gotoViewTrip);
        args.putBoolean(ARGUMENT_GOTO_VIEW_TRIP_PROFILE, gotoViewTripProfile);
        args.putBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS, gotoCompletedTrips);
        args.putBoolean(ARGUMENT_GOTO_TRIP_CALENDAR, gotoTripCalendar);
        args.putBoolean(ARGUMENT_GOTO_TRIP_PROFILES, gotoTripProfiles);
        args.putBoolean(ARGUMENT_GOTO_POINTS, gotoPoints);
        args.putBoolean(ARGUMENT_GOTO_POINTS_AWARDED, gotoPointsAwarded);
        args.putBoolean(ARGUMENT_GOTO_REWARDS, gotoRewards);
        args.putBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED, gotoRewardsRedeemed);
        args.putInt(ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID, preselectedVerifiedTripProfileId);
        args.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedCompletedTripsMode);
        // Null objects are left out of the Bundle; getSerializable then returns null for the
        // absent key in onCreate, which gives the same field value as passing null.
        if (preselectedCalendarDate != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_CALENDAR_DATE, preselectedCalendarDate);
        }
        if (preselectedTrip != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_TRIP, preselectedTrip);
        }
        if (preselectedTripProfile != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE, preselectedTripProfile);
        }
        if (preselectedTripDate != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_TRIP_DATE, preselectedTripDate);
        }
        args.putInt(ARGUMENT_TRIP_PROFILE_OPERATION, tripProfileOperation);

        TripsFragment fragment = new TripsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Fragment
    // ========
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fragment setup that must happen before the view exists.
        super.onCreate(savedInstanceState);

        // Cache the arguments
        Bundle arguments = getArguments();
        // Without arguments every goto flag stays false, both ints stay 0 and the preselected
        // objects stay null, so onResume only performs its default settings fetch.
        if (arguments != null) {
            mGotoAutoRecordedTrips = arguments.getBoolean(ARGUMENT_GOTO_AUTO_RECORDED_TRIPS);
            mGotoEditTrip = arguments.getBoolean(ARGUMENT_GOTO_EDIT_TRIP);
            mGotoEditTripProfile = arguments.getBoolean(ARGUMENT_GOTO_EDIT_TRIP_PROFILE);
            mGotoRecordTrip = arguments.getBoolean(ARGUMENT_GOTO_RECORD_TRIP);
            mGotoRecordTripProfile = arguments.getBoolean(ARGUMENT_GOTO_RECORD_TRIP_PROFILE);
            mGotoViewTrip = arguments.getBoolean(ARGUMENT_GOTO_VIEW_TRIP);
            mGotoViewTripProfile = arguments.getBoolean(ARGUMENT_GOTO_VIEW_TRIP_PROFILE);
            mGotoCompletedTrips = arguments.getBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS);
            mGotoTripCalendar = arguments.getBoolean(ARGUMENT_GOTO_TRIP_CALENDAR);
            mGotoTripProfiles = arguments.getBoolean(ARGUMENT_GOTO_TRIP_PROFILES);
            mGotoPoints = arguments.getBoolean(ARGUMENT_GOTO_POINTS);
            mGotoPointsAwarded = arguments.getBoolean(ARGUMENT_GOTO_POINTS_AWARDED);
            mGotoRewards = arguments.getBoolean(ARGUMENT_GOTO_REWARDS);
            mGotoRewardsRedeemed = arguments.getBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED);
            mPreselectedVerifiedTripProfileId = arguments.getInt(ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID);
            mPreselectedCompletedTripsMode = arguments.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
            // The casts match the types stored by newInstance; a Bundle written by other code with
            // a different type under these keys would throw ClassCastException here.
            mPreselectedCalendarDate = (Date)arguments.getSerializable(ARGUMENT_PRESELECTED_CALENDAR_DATE);
            mPreselectedTrip = (Trip)arguments.getSerializable(ARGUMENT_PRESELECTED_TRIP);
            mPreselectedTripProfile = (TripProfile)arguments.getSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE);
            mPreselectedTripDate = (Date)arguments.getSerializable(ARGUMENT_PRESELECTED_TRIP_DATE);
            mTripProfileOperation = arguments.getInt(ARGUMENT_TRIP_PROFILE_OPERATION);
        }

        // Created here rather than in onCreateView so the same list survives view recreation and
        // is already present when the adapter or the animation listener reads it.
        mListItems = new ArrayList<Integer>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration is tied to the view: every handler below touches mSwipeRefreshLayout or
        // view holders, and onDestroyView unregisters, so each onCreateView call must be paired
        // with exactly one onDestroyView.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_trips, container, false);

        matchActivityBackgroundColor(view);

        // Vertical list layout; rows come from TripsAdapter once updateAdapter attaches it.
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recynclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Pull-to-refresh gesture, with its trigger distance taken from Device.swipeDistance.
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // If the user is logged out or a settings request is already running, the spinner is
        // stopped at once; otherwise refreshTripSyncSettings runs and the spinner is stopped later
        // by whichever of the three settings result handlers receives the outcome.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignore if not logged in or if the refresh service is running
                if (!User.get(getActivity()).isLoggedIn() ||
                    TripSyncSettings.get().isGettingTripSyncSettings()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    refreshTripSyncSettings();
                }
            }
        });

        // Create dialog
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Setup menu
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // The menu is only captured when updateTripsFragment allows it; until then
                // mOptionsMenu stays null and updateOptionsMenu does nothing.
                if (updateTripsFragment()) {
                    mOptionsMenu = menu;
                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returning false leaves every menu selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        
        return view;
    }

    /**
     * Clears the captured menu so no items remain from an earlier state; it needs both an attached
     * activity and a captured menu and otherwise returns without effect.
     */
    private void updateOptionsMenu() {
        Log.d(TAG, "updateOptionsMenu: ");
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    /**
     * When a transition animation resource is given (nextAnim above 0) it is loaded here so its
     * start and end can be tracked; otherwise the default behaviour is used.
     */
    @Override
    public Animation onCreateAnimation(int transit,
                                       final boolean enter,
                                       int nextAnim) {
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                // Snapshot of mListItems taken when the animation starts, compared with the live
                // list when it ends.
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    // While this flag is set, updateAdapter postpones creating the adapter and
                    // records that in mRefreshAdapter.
                    mFragmentAnimating = true;
                    // Get a copy of items for the comparison after animation ends
                    listItems = new ArrayList<Integer>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the transition, a postponed adapter update runs only if the list
                    // differs from the snapshot by size or by containing an id the snapshot lacks;
                    // for example a snapshot of [21, 22, 20] against a live list of [21, 22, 20]
                    // skips the call, while a login that grows the list to ten ids triggers it.
                    // The check is set-based, so a pure reordering counts as unchanged.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        // Only refresh the adapter if the items changed during the animation
                        if (listItems == null || listItems.size() != mListItems.size() ||
                            !new HashSet<Integer>(listItems).containsAll(mListItems)) {
                            updateAdapter();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        // All resume work is gated on updateTripsFragment; the list is rebuilt before updateUI so
        // the adapter receives the current rows.
        super.onResume();

        if (updateTripsFragment()) {
            // Show the action bar
            showActionBar();

            // Update the options menu
            updateOptionsMenu();
            
            // Update the list items
            updateSectionsAndTitle();

            // Update the ui parameters
            updateUI();

            // Account problems take priority over every goto flag, and only one branch of this
            // chain runs per resume; each of these dialogs is non-cancelable, so the user leaves
            // it only through its button, which opens the matching MeFragment screen.
            if (User.get(getActivity()).isLoggedIn() &&
                User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.password_expired));
                builder.setMessage(getString(R.string.password_expired_message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showPassword();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() &&
                       User.get(getActivity()).isProfileExpired()) {
                // Reached only when the password has not expired; its button opens the profile
                // screen through showProfile.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.profile_expired));
                builder.setMessage(getString(R.string.profile_expired_message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() &&
                       User.get(getActivity()).isVerifyEmail()) {
                // Same non-cancelable pattern, with a button labelled for updating the profile
                // that also goes to showProfile.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.verify_email));
                builder.setMessage(getString(R.string.verify_email_message));
                builder.setPositiveButton(R.string.update_profile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (mGotoAutoRecordedTrips && User.get(getActivity()).isLoggedIn()) {
                showVerifiedTripProfiles();
            } else if (mGotoEditTrip && User.get(getActivity()).isLoggedIn()) {
                showEditTrip();
            } else if (mGotoEditTripProfile && User.get(getActivity()).isLoggedIn()) {
                showEditTripProfile();
            } else if (mGotoRecordTrip && User.get(getActivity()).isLoggedIn()) {
                showRecordTrip();
            } else if (mGotoRecordTripProfile && User.get(getActivity()).isLoggedIn()) {
                showRecordTripProfile();
            } else if (mGotoViewTrip && User.get(getActivity()).isLoggedIn()) {
                showViewTrip();
            } else if (mGotoViewTripProfile && User.get(getActivity()).isLoggedIn()) {
                showViewTripProfile();
            } else if (mGotoCompletedTrips && User.get(getActivity()).isLoggedIn()) {
                showTripsSummary();
            } else if (mGotoTripCalendar && User.get(getActivity()).isLoggedIn()) {
                showTripCalendar();
            } else if (mGotoTripProfiles && User.get(getActivity()).isLoggedIn()) {
                // Three separate flags lead to the same points and redemptions screen;
                // showPointsRedemptions clears all three together.
                showTripProfiles();
            } else if (mGotoPoints && User.get(getActivity()).isLoggedIn()) {
                showPointsRedemptions();
            } else if (mGotoPointsAwarded && User.get(getActivity()).isLoggedIn()) {
                showPointsRedemptions();
            } else if (mGotoRewards && User.get(getActivity()).isLoggedIn()) {
                showRewards();
            } else if (mGotoRewardsRedeemed && User.get(getActivity()).isLoggedIn()) {
                showPointsRedemptions();
            } else if (User.get(getActivity()).isLoggedIn() &&
                TripSyncSettings.get().getOAuthErrorMessage() == null) {
                // Get the latest settings
                fetchTripSyncSettings();
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the loading dialog so it is not left up while the fragment is not in the
        // foreground; a result message may still arrive later and update the list.
        super.onPause();

        // Hide the system activity dialog
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        // Cached holders reference views inflated into the RecyclerView being destroyed; clearing
        // them forces onCreateViewHolder to inflate fresh ones for the next view, while mAdapter
        // is kept and reattached by updateAdapter's detached-adapter branch.
        super.onDestroyView();

        mHeaderRecordView = null;
        mRecordTripView = null;
        mTrackTripsView = null;
        mHeaderSyncView = null;
        mCarmaView = null;
        mFitbitView = null;
        mGarminView = null;
        mLoveToRideView = null;
        mStravaView = null;
        mHeaderActivityView = null;
        mTripCalendarView = null;
        mTripProfilesView = null;
        mCompletedTripsView = null;
        mPointsRedemptionsView = null;
        mHeaderJoinView = null;
        mBecomeMemberView = null;
        mFooterView = null;
        // Detach the adapter from the list view being destroyed
        mRecyclerView.setAdapter(null);
        // Dismiss the dialog
        mSystemActivityDialog.dismiss();

        // Unregisters the subscription made in onCreateView, so no handler runs against a
        // destroyed view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows a non-cancelable loading indicator before asking the singleton for settings; the
     * matching hide comes from whichever of the three settings result handlers runs.
     */
    private void fetchTripSyncSettings() {
        // Show loading
        mSystemActivityDialog.showLoading(false);

        if (getActivity() != null) {
            TripSyncSettings.get().fetchSettings(getActivity());
        }
    }

    /**
     * Unlike fetchTripSyncSettings it shows no loading dialog, because the swipe spinner is
     * already the progress indicator during a pull-to-refresh.
     */
    private void refreshTripSyncSettings() {
        TripSyncSettings.get().refreshSettings(getActivity());
    }

    /**
     * Successful settings load: the list is rebuilt because which sync rows appear depends on each
     * service's client id, and updateUI then rebinds the rows so each switch picks up its
     * connection state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripSyncSettingsMessage(TripSyncSettings.GotTripSyncSettingsMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Stop animations
        mSwipeRefreshLayout.setRefreshing(false);

        // Update the list items
        updateSectionsAndTitle();

        // Update the ui
        updateUI();
    }

    /**
     * Failure path: existing switch rows are refreshed first so a switch the user just flipped
     * returns to the stored state, and updateLayout disables the switches while a fetch error is
     * recorded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripSyncSettingsMessage(TripSyncSettings.FailedToGetTripSyncSettingsMessage message) {
        // Update the views
        if (mCarmaView != null) {
            mCarmaView.updateLayout();
        }
        if (mFitbitView != null) {
            mFitbitView.updateLayout();
        }
        if (mGarminView != null) {
            mGarminView.updateLayout();
        }
        if (mLoveToRideView != null) {
            mLoveToRideView.updateLayout();
        }
        if (mStravaView != null) {
            mStravaView.updateLayout();
        }

        // Hide system dialog
        mSystemActivityDialog.hide();

        // Stop animations
        mSwipeRefreshLayout.setRefreshing(false);

        // Update the list items
        updateSectionsAndTitle();

        // Update the ui
        updateUI();

        // Show error
        if (mErrorFetchingTripSyncSettingsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.no_network_access));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorFetchingTripSyncSettingsDialog = builder.create();
        }
        mErrorFetchingTripSyncSettingsDialog.show();
    }

    /**
     * Authorization failure: the same cleanup as the other settings results, followed by an error
     * dialog whose message is filled in fresh each time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripSyncSettingsAuthorizationFailedMessage(TripSyncSettings.TripSyncSettingsAuthorizationFailedMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Stop animations
        mSwipeRefreshLayout.setRefreshing(false);

        // Update the list items
        updateSectionsAndTitle();

        // Update the ui
        updateUI();

        // Show error
        if (mAuthorizationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setPositiveButton(android.R.string.ok, null);
            mAuthorizationDialog = builder.create();
        }
        // A non-empty OAuth message from the settings is shown and then cleared, which lets the
        // next onResume fetch again; otherwise a generic not-authorized text is used.
        if (TripSyncSettings.get().getOAuthErrorMessage() != null &&
            !TripSyncSettings.get().getOAuthErrorMessage().isEmpty()) {
            mAuthorizationDialog.setMessage(TripSyncSettings.get().getOAuthErrorMessage());
            TripSyncSettings.get().clearOAuthErrorMessage();
        } else {
            mAuthorizationDialog.setMessage(getString(R.string.not_authorized));
        }
        mAuthorizationDialog.show();
    }

    /**
     * Builds the info text for the row of LIST_ITEM_CARMA and opens it in the shared details
     * dialog; the row has nothing to show until the settings hold that service's entry.
     */
    private void showCarmaDetails() {
        if (TripSyncSettings.get().getCarma() == null) {
            return;
        }

        // The service name drives the link span, while the source name becomes the dialog title in
        // showSyncDetails.
        String serviceName = TripSyncSettings.get().getCarma().getServiceName();
        SpannableString spannableString;
        // A connected service gets an extra tappable phrase that starts a manual trip update; the
        // disconnected message has only the web link.
        if (TripSyncSettings.get().getCarma().isConnected()) {
            String carmaTrips = getString(R.string.connected_update_trips_injection, TripSyncSettings.get().getCarma().getServiceName());
            String message = getString(R.string.carma_tracking_info, serviceName, Branding.get(getActivity()).getAppName(), TripSyncSettings.get().getCarma().getServiceName(), carmaTrips);
            spannableString = new SpannableString(message);

            // The link covers the first occurrence of the service name in the formatted message;
            // for example a name of length 5 first found at index 12 gives a span from 12 to 17,
            // with exclusive bounds so text typed at either edge is not included.
            int startIndex = message.indexOf(serviceName);
            int stopIndex = startIndex + serviceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.gocarma.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // lastIndexOf takes the final occurrence of the injected update phrase, so the click
            // span lands on that phrase and not on an earlier match of the same text.
            startIndex = message.lastIndexOf(carmaTrips);
            stopIndex = startIndex + carmaTrips.length();
            spannableString.setSpan(updateCarmaTripsClickableSpan(), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String message = getString(R.string.carma_not_tracking_info, serviceName, TripSyncSettings.get().getCarma().getServiceName(), Branding.get(getActivity()).getAppName(), TripSyncSettings.get().getCarma().getServiceName());
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(serviceName);
            int stopIndex = startIndex + serviceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.gocarma.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showSyncDetails(TripSyncSettings.get().getCarma().getSourceName(), spannableString);
    }

    /**
     * Opens the service's authorization address in an external viewer through ACTION_VIEW; the
     * fragment does not wait for a result, and the switch only reflects the new state once
     * settings are fetched again and the row is rebound.
     */
    private void connectToCarma() {
        if (TripSyncSettings.get().getCarma() == null) {
            return;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getCarma().getUrl(getActivity()))));
    }

    /**
     * The confirmation dialog is built once; its title and message come from the settings entry
     * present at that first build and are reused on later shows.
     */
    private void confirmCarmaDisconnect() {
        if (mConfirmCarmaDisconnectDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getCarma()));
            builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getCarma()));
            // Cancel runs when the user has already turned the switch off, so the row is re-synced
            // to the stored connected state to flip it back on.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the state
                    if (mCarmaView != null) {
                        mCarmaView.updateLayout();
                    }
                }
            });
            // Confirming passes the request to disconnectFromCarma; the switch stays off until a
            // result handler changes it.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectFromCarma();
                }
            });
            mConfirmCarmaDisconnectDialog = builder.create();
        }
        mConfirmCarmaDisconnectDialog.show();
    }

    /**
     * Shows the updating indicator, then asks the singleton to disconnect; one of the two handlers
     * below hides the indicator again.
     */
    private void disconnectFromCarma() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);

        if (getActivity() != null) {
            TripSyncSettings.get().disconnectFromCarma(getActivity());
        }
    }

    /**
     * Success only removes the indicator; the row keeps the off position the user set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedFromCarmaMessage(TripSyncSettings.DisconnectedFromCarmaMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();
    }

    /**
     * Failure rebinds all rows through updateUI so the switch returns to the stored state, then
     * reports which source could not be disconnected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDisconnectFromCarmaMessage(TripSyncSettings.FailedToDisconnectFromCarmaMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Update the ui
        updateUI();

        // Show error dialog
        showDisconnectErrorFromSource(TripSyncSettings.get().getCarma().getSourceName());
    }

    /**
     * Click span for the update phrase in the details text; it hides the details dialog first so
     * the progress indicator and result alert appear on their own.
     */
    private BaseClickableSpan updateCarmaTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                // Dismiss the dialog
                mSyncDetailsDialog.hide();

                // Update trips
                updateCarmaTrips();
            }
        };
    }

    /**
     * Starts a manual trip pull for this service behind the updating indicator; the outcome
     * arrives as one of the two messages below.
     */
    private void updateCarmaTrips() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);
        TripSyncSettings.get().updateCarmaTrips(getActivity());
    }

    /**
     * Shows how many trips the singleton counted for this update, using showUpdatedTripsAlert to
     * pick the wording.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedCarmaTripsMessage(TripSyncSettings.UpdatedCarmaTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();

        showUpdatedTripsAlert(TripSyncSettings.get().getCarma(), TripSyncSettings.get().getCarmaTripsSynced());
    }

    /**
     * Hides the indicator and shows the shared update-failure alert named after this service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUpdateCarmaTripsMessage(TripSyncSettings.FailedToUpdateCarmaTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();
        // Show error dialog
        showErrorUpdatingTripsAlert(TripSyncSettings.get().getCarma());
    }

    /**
     * Same flow as showCarmaDetails for the row of LIST_ITEM_FITBIT, except the source name is
     * used both for the link and inside the injected update phrase.
     */
    private void showFitbitDetails() {
        if (TripSyncSettings.get().getFitbit() == null) {
            return;
        }

        String sourceName = TripSyncSettings.get().getFitbit().getSourceName();
        SpannableString spannableString;
        if (TripSyncSettings.get().getFitbit().isConnected()) {
            String fitbitTrips = getString(R.string.connected_update_trips_injection, sourceName);
            String message = getString(R.string.fitbit_tracking_info, sourceName, Branding.get(getActivity()).getAppName(), fitbitTrips);
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.fitbit.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The last occurrence is taken so the click span covers the injected phrase, which
            // also contains the source name; the link span above uses the first occurrence.
            startIndex = message.lastIndexOf(fitbitTrips);
            stopIndex = startIndex + fitbitTrips.length();
            spannableString.setSpan(updateFitbitTripsClickableSpan(), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String message = getString(R.string.not_connected_tracking_info_alt, sourceName, Branding.get(getActivity()).getAppName());
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.fitbit.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showSyncDetails(TripSyncSettings.get().getFitbit().getSourceName(), spannableString);
    }

    /**
     * Opens the authorization address for this service; any change in connection state is picked
     * up on a later settings fetch.
     */
    private void connectToFitbit() {
        if (TripSyncSettings.get().getFitbit() == null) {
            return;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getFitbit().getUrl(getActivity()))));
    }

    /**
     * Built once, like the other confirmation dialogs; cancel puts the switch back and yes starts
     * disconnectFromFitbit.
     */
    private void confirmFitbitDisconnect() {
        if (mConfirmFitbitDisconnectDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getFitbit()));
            builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getFitbit()));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the state
                    if (mFitbitView != null) {
                        mFitbitView.updateLayout();
                    }
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectFromFitbit();
                }
            });
            mConfirmFitbitDisconnectDialog = builder.create();
        }
        mConfirmFitbitDisconnectDialog.show();
    }

    /**
     * Shows the updating indicator and requests the disconnect; the result handlers below hide it.
     */
    private void disconnectFromFitbit() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);

        if (getActivity() != null) {
            TripSyncSettings.get().disconnectFromFitbit(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedFromFitbitMessage(TripSyncSettings.DisconnectedFromFitbitMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();
    }

    /**
     * On failure the rows are rebound so the switch shows the stored state again, then the error
     * alert names the source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDisconnectFromFitbitMessage(TripSyncSettings.FailedToDisconnectFromFitbitMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Update the ui
        updateUI();

        // Show error dialog
        showDisconnectErrorFromSource(TripSyncSettings.get().getFitbit().getSourceName());
    }

    /**
     * Hides the details dialog before starting the update so only the progress indicator remains
     * visible.
     */
    private BaseClickableSpan updateFitbitTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                // Dismiss the dialog
                mSyncDetailsDialog.hide();

                // Update the trips
                updateFitbitTrips();
            }
        };
    }

    /**
     * Requests a manual trip pull for this service; the outcome comes back as an updated or failed
     * message.
     */
    private void updateFitbitTrips() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);
        TripSyncSettings.get().updateFitbitTrips(getActivity());
    }

    /**
     * Reports the synced trip count held by the singleton after this update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedFitbitTripsMessage(TripSyncSettings.UpdatedFitbitTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();

        showUpdatedTripsAlert(TripSyncSettings.get().getFitbit(), TripSyncSettings.get().getFitbitTripsSynced());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUpdateFitbitTripsMessage(TripSyncSettings.FailedToUpdateFitbitTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();
        // Show error dialog
        showErrorUpdatingTripsAlert(TripSyncSettings.get().getFitbit());
    }

    /**
     * Details for the row of LIST_ITEM_GARMIN; both the connected and disconnected texts carry
     * only a link on the first source-name occurrence, with no update phrase.
     */
    private void showGarminDetails() {
        if (TripSyncSettings.get().getGarmin() == null) {
            return;
        }

        String sourceName = TripSyncSettings.get().getGarmin().getSourceName();
        SpannableString spannableString;
        if (TripSyncSettings.get().getGarmin().isConnected()) {
            String message = getString(R.string.connected_tracking_info, sourceName, Branding.get(getActivity()).getAppName());
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.garmin.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String message = getString(R.string.not_connected_tracking_info, sourceName, Branding.get(getActivity()).getAppName());
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.garmin.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showSyncDetails(TripSyncSettings.get().getGarmin().getSourceName(), spannableString);
    }

    /**
     * Checks the activity, the settings entry and the address before parsing, so an absent address
     * leaves the switch flipped without opening anything until the row is rebound.
     */
    private void connectToGarmin() {
        if (getActivity() == null ||
            TripSyncSettings.get().getGarmin() == null ||
            TripSyncSettings.get().getGarmin().getUrl(getActivity()) == null) {
            return;
        }

        Uri uri = Uri.parse(TripSyncSettings.get().getGarmin().getUrl(getActivity()));
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Built once from the settings entry present at first use; cancel restores the switch and yes
     * starts disconnectFromGarmin.
     */
    private void confirmGarminDisconnect() {
        if (mConfirmGarminDisconnectDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getGarmin()));
            builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getGarmin()));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the state
                    if (mGarminView != null) {
                        mGarminView.updateLayout();
                    }
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectFromGarmin();
                }
            });
            mConfirmGarminDisconnectDialog = builder.create();
        }
        mConfirmGarminDisconnectDialog.show();
    }

    /**
     * Shows the updating indicator and requests the disconnect; the handlers below report the
     * result.
     */
    private void disconnectFromGarmin() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);

        if (getActivity() != null) {
            TripSyncSettings.get().disconnectFromGarmin(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedFromGarminMessage(TripSyncSettings.DisconnectedFromGarminMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();
    }

    /**
     * Failure path: rows are rebound to the stored state and the disconnect error names the
     * source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDisconnectFromGarminMessage(TripSyncSettings.FailedToDisconnectFromGarminMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Update the ui
        updateUI();

        // Show error dialog
        showDisconnectErrorFromSource(TripSyncSettings.get().getGarmin().getSourceName());
    }

    /**
     * Details for the row of LIST_ITEM_LOVE_TO_RIDE; the connected text links only the first
     * source-name occurrence.
     */
    private void showLoveToRideDetails() {
        if (TripSyncSettings.get().getLoveToRide() == null) {
            return;
        }

        String sourceName = TripSyncSettings.get().getLoveToRide().getSourceName();
        SpannableString spannableString;
        if (TripSyncSettings.get().getLoveToRide().isConnected()) {
            String message = getString(R.string.love_to_ride_tracking_info, sourceName, Branding.get(getActivity()).getAppName(), sourceName);
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.lovetoride.net"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // The disconnected message includes the source name several times; both its first and
            // its last occurrence become links, and if the name appears only once both spans cover
            // the same range.
            String message = getString(R.string.love_to_ride_not_tracking_info, sourceName, sourceName, Branding.get(getActivity()).getAppName(), sourceName);
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.lovetoride.net"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = message.lastIndexOf(sourceName);
            stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.lovetoride.net"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showSyncDetails(TripSyncSettings.get().getLoveToRide().getSourceName(), spannableString);
    }

    /**
     * Opens the authorization address in an external viewer; the connection state is read back
     * from settings later.
     */
    private void connectToLoveToRide() {
        if (TripSyncSettings.get().getLoveToRide() == null) {
            return;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getLoveToRide().getUrl(getActivity()))));
    }

    /**
     * Built once; cancel re-syncs the switch and yes starts disconnectFromLoveToRide.
     */
    private void confirmLoveToRideDisconnect() {
        if (mConfirmLoveToRideDisconnectDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getLoveToRide()));
            builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getLoveToRide()));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the state
                    if (mLoveToRideView != null) {
                        mLoveToRideView.updateLayout();
                    }
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectFromLoveToRide();
                }
            });
            mConfirmLoveToRideDisconnectDialog = builder.create();
        }
        mConfirmLoveToRideDisconnectDialog.show();
    }

    /**
     * Shows the updating indicator and requests the disconnect.
     */
    private void disconnectFromLoveToRide() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);

        if (getActivity() != null) {
            TripSyncSettings.get().disconnectFromLoveToRide(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedFromLoveToRideMessage(TripSyncSettings.DisconnectedFromLoveToRideMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();
    }

    /**
     * Rows are rebound so the switch shows the stored state, then the error alert names the
     * source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDisconnectFromLoveToRideMessage(TripSyncSettings.FailedToDisconnectFromLoveToRideMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Update the ui
        updateUI();

        // Show error dialog
        showDisconnectErrorFromSource(TripSyncSettings.get().getLoveToRide().getSourceName());
    }

    /**
     * Details for the row of LIST_ITEM_STRAVA; when connected, the injected update phrase is built
     * from the service name while the link covers the source name.
     */
    private void showStravaDetails() {
        if (TripSyncSettings.get().getStrava() == null) {
            return;
        }

        String sourceName = TripSyncSettings.get().getStrava().getSourceName();
        SpannableString spannableString;
        if (TripSyncSettings.get().getStrava().isConnected()) {
            String stravaTrips = getString(R.string.connected_update_trips_injection, TripSyncSettings.get().getStrava().getServiceName());
            String message = getString(R.string.strava_tracking_info, sourceName, Branding.get(getActivity()).getAppName(), stravaTrips);
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.strava.com/"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = message.lastIndexOf(stravaTrips);
            stopIndex = startIndex + stravaTrips.length();
            spannableString.setSpan(updateStravaTripsClickableSpan(), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // The disconnected text links the first and last occurrences of the source name, which
            // coincide when the name appears once.
            String message = getString(R.string.not_connected_according_to, sourceName, Branding.get(getActivity()).getAppName());
            spannableString = new SpannableString(message);

            int startIndex = message.indexOf(sourceName);
            int stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.strava.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = message.lastIndexOf(sourceName);
            stopIndex = startIndex + sourceName.length();
            spannableString.setSpan(new BaseURLSpan("https://www.strava.com"), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showSyncDetails(TripSyncSettings.get().getStrava().getSourceName(), spannableString);
    }

    /**
     * Opens the authorization address for this service in an external viewer.
     */
    private void connectToStrava() {
        if (TripSyncSettings.get().getStrava() == null) {
            return;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getStrava().getUrl(getActivity()))));
    }

    /**
     * Built once; cancel re-syncs the switch and yes starts disconnectFromStrava.
     */
    private void confirmStravaDisconnect() {
        if (mConfirmStravaDisconnectDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getStrava()));
            builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getStrava()));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the state
                    if (mStravaView != null) {
                        mStravaView.updateLayout();
                    }
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectFromStrava();
                }
            });
            mConfirmStravaDisconnectDialog = builder.create();
        }
        mConfirmStravaDisconnectDialog.show();
    }

    /**
     * Shows the updating indicator and requests the disconnect.
     */
    private void disconnectFromStrava() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);

        if (getActivity() != null) {
            TripSyncSettings.get().disconnectFromStrava(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedFromStravaMessage(TripSyncSettings.DisconnectedFromStravaMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();
    }

    /**
     * Rows are rebound to the stored state, then the disconnect error names the source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDisconnectFromStravaMessage(TripSyncSettings.FailedToDisconnectFromStravaMessage message) {
        // Hide system dialog
        mSystemActivityDialog.hide();

        // Update the ui
        updateUI();

        // Show error dialog
        showDisconnectErrorFromSource(TripSyncSettings.get().getStrava().getSourceName());
    }

    /**
     * Hides the details dialog, then starts the manual trip update for this service.
     */
    private BaseClickableSpan updateStravaTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                // Dismiss the dialog
                mSyncDetailsDialog.hide();

                // Update the trips
                updateStravaTrips();
            }
        };
    }

    /**
     * Requests the manual trip pull; one of the two handlers below receives the outcome.
     */
    private void updateStravaTrips() {
        // Show updating
        mSystemActivityDialog.showUpdating(true);
        TripSyncSettings.get().updateStravaTrips(getActivity());
    }

    /**
     * Reports the synced trip count stored by the singleton for this service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedStravaTripsMessage(TripSyncSettings.UpdatedStravaTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();

        showUpdatedTripsAlert(TripSyncSettings.get().getStrava(), TripSyncSettings.get().getStravaTripsSynced());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUpdateStravaTripsMessage(TripSyncSettings.FailedToUpdateStravaTripsMessage message) {
        // Hide updating
        mSystemActivityDialog.hide();
        // Show error dialog
        showErrorUpdatingTripsAlert(TripSyncSettings.get().getStrava());
    }

    /**
     * The details dialog and its text view are created once, with LinkMovementMethod installed so
     * taps reach the URL and click spans; the row's info button supplies a new title and text each
     * time.
     */
    private void showSyncDetails(String serviceName, SpannableString spannableString) {
        if (mSyncDetailsDialog == null &&
            getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Inflated with the RecyclerView as parent only to resolve layout parameters; the
            // false flag keeps it out of the list so the dialog can own it.
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, mRecyclerView, false);
            mSyncDetailsTextView = (TextView)view.findViewById(R.id.dialogMessageTextView);
            mSyncDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);
            mSyncDetailsDialog = builder.create();
        }

        // Set the service name
        mSyncDetailsDialog.setTitle(serviceName);

        // Set the description
        mSyncDetailsTextView.setText(spannableString);

        // Show the dialog
        mSyncDetailsDialog.show();
    }

    /**
     * Picks the wording from the count: 0 or below (so a negative count too) gives the
     * no-new-trips text with the service name, 1 gives the singular text, and any larger value
     * such as 3 is formatted by Format.trips into the plural text.
     */
    private void showUpdatedTripsAlert(TripSyncSetting tripSyncSetting, int tripsSynced) {
        if (mUpdatedSyncedTripsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, null);
            mUpdatedSyncedTripsDialog = builder.create();
        }

        String message;
        if (tripsSynced <= 0) {
            message = getString(R.string.no_new_trips_synced, tripSyncSetting.getServiceName(), Branding.get(getActivity()).getAppName());
        } else if (tripsSynced == 1) {
            message = getString(R.string.one_trip_synced, Branding.get(getActivity()).getAppName());
        } else {
            message = getString(R.string.number_trips_synced, Format.get().trips(tripsSynced), Branding.get(getActivity()).getAppName());
        }

        // The title uses the source name while the no-new-trips message uses the service name, so
        // the two may read differently.
        mUpdatedSyncedTripsDialog.setTitle(tripSyncSetting.getSourceName());
        mUpdatedSyncedTripsDialog.setMessage(message);
        mUpdatedSyncedTripsDialog.show();
    }

    /**
     * The title is fixed at creation; the message is rebuilt each time so it names the service
     * that failed.
     */
    private void showErrorUpdatingTripsAlert(TripSyncSetting tripSyncSetting) {
        if (mErrorUpdatingSyncedTripsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorUpdatingSyncedTripsDialog = builder.create();
        }
        mErrorUpdatingSyncedTripsDialog.setMessage(getString(R.string.failed_to_update_synced_trips, tripSyncSetting.getServiceName()));
        mErrorUpdatingSyncedTripsDialog.show();
    }

    /**
     * The title falls back to the generic error text when no source name is given, while the
     * message still formats whatever name was passed in.
     */
    private void showDisconnectErrorFromSource(String sourceName) {
        if (mErrorDisconnectingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDisconnectingDialog = builder.create();
        }
        mErrorDisconnectingDialog.setTitle(sourceName != null ?
                                           sourceName :
                                           getString(R.string.error));
        mErrorDisconnectingDialog.setMessage(getString(R.string.failed_to_disconnect, sourceName));
        mErrorDisconnectingDialog.show();
    }

    /**
     * Confirmation title naming the source to be disconnected.
     */
    private String tripSyncDisconnectTitle(TripSyncSetting tripSyncSetting) {
        return getString(R.string.disconnect_from_source, tripSyncSetting.getSourceName());
    }

    /**
     * Confirmation body; the format arguments go in the order service name, app name, source name,
     * which must match the placeholders of the string resource.
     */
    private String tripSyncDisconnectMessage(TripSyncSetting tripSyncSetting) {
        return getString(R.string.delete_trips,
                         tripSyncSetting.getServiceName(),
                         Branding.get(getActivity()).getAppName(),
                         tripSyncSetting.getSourceName());
    }

    /**
     * Rebuilds the row order from login state and sync settings; it does not change the title,
     * which setTitle sets from updateUI. A logged-out user always gets [21, 22, 20]; a logged-in
     * user with trip tracking off and only the LIST_ITEM_STRAVA service enabled gets [1, 2, 4, 12,
     * 15, 16, 17, 18, 19, 20].
     */
    private void updateSectionsAndTitle() {
        List<Integer> listItems = new ArrayList<Integer>();
        if (User.get(getActivity()).isLoggedIn()) {
            // Record trip header
            listItems.add(LIST_ITEM_HEADER_RECORD);

            // Record trip
            listItems.add(LIST_ITEM_RECORD_TRIP);

            // Track trips
            if (Branding.get(getActivity()).isTripTracking() ||
                User.get(getActivity()).isBetaTester()) {
                listItems.add(LIST_ITEM_TRACK_TRIPS);
            }

            // Trip sync services
            boolean isCarmaEnabled =
                    TripSyncSettings.get().getCarma() != null &&
                    TripSyncSettings.get().getCarma().getClientId() != null &&
                    !TripSyncSettings.get().getCarma().getClientId().isEmpty();
            boolean isFitbitEnabled =
                    TripSyncSettings.get().getFitbit() != null &&
                    TripSyncSettings.get().getFitbit().getClientId() != null &&
                    !TripSyncSettings.get().getFitbit().getClientId().isEmpty();
            boolean isGarminEnabled =
                    TripSyncSettings.get().getGarmin() != null &&
                    TripSyncSettings.get().getGarmin().getClientId() != null &&
                    !TripSyncSettings.get().getGarmin().getClientId().isEmpty();
            boolean isLoveToRideEnabled =
                    TripSyncSettings.get().getLoveToRide() != null &&
                    TripSyncSettings.get().getLoveToRide().getClientId() != null &&
                    !TripSyncSettings.get().getLoveToRide().getClientId().isEmpty();
            boolean isStravaEnabled =
                    TripSyncSettings.get().getStrava() != null &&
                    TripSyncSettings.get().getStrava().getClientId() != null &&
                    !TripSyncSettings.get().getStrava().getClientId().isEmpty();
            // The sync header appears only with at least one enabled service, and the services
            // follow it in a fixed order regardless of connection state.
            if (isCarmaEnabled ||
                isFitbitEnabled ||
                isGarminEnabled ||
                isLoveToRideEnabled ||
                isStravaEnabled) {
                // Header
                listItems.add(LIST_ITEM_HEADER_SYNC);

                // Carma
                if (isCarmaEnabled) {
                    listItems.add(LIST_ITEM_CARMA);
                }

                // Fitbit
                if (isFitbitEnabled) {
                    listItems.add(LIST_ITEM_FITBIT);
                }

                // Garmin
                if (isGarminEnabled) {
                    listItems.add(LIST_ITEM_GARMIN);
                }

                // Love to Ride
                if (isLoveToRideEnabled) {
                    listItems.add(LIST_ITEM_LOVE_TO_RIDE);
                }

                // Strava
                if (isStravaEnabled) {
                    listItems.add(LIST_ITEM_STRAVA);
                }
            }

            // Activity header
            listItems.add(LIST_ITEM_HEADER_ACTIVITY);

            // Trip calendar
            listItems.add(LIST_ITEM_TRIP_CALENDAR);

            // Trip profiles
            listItems.add(LIST_ITEM_TRIP_PROFILES);

            // Completed trips
            listItems.add(LIST_ITEM_COMPLETED_TRIPS);

            // Rewards
            listItems.add(LIST_ITEM_POINTS_REDEMPTIONS);
            // Both branches end with the footer, so the list is never empty and updateAdapter
            // always has rows to show.
            listItems.add(LIST_ITEM_FOOTER);
        } else {
            // Join header
            listItems.add(LIST_ITEM_HEADER_JOIN);

            // Become a member
            listItems.add(LIST_ITEM_BECOME_MEMBER);
            listItems.add(LIST_ITEM_FOOTER);
        }
        // Update list items
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    /**
     * Sets the activity title from login state, under the same updateTripsFragment gate as
     * onResume.
     */
    private void setTitle() {
        if (updateTripsFragment()) {
            if (getActivity() != null) {
                if (User.get(getActivity()).isLoggedIn()) {
                    getActivity().setTitle(getString(R.string.trips));
                } else {
                    getActivity().setTitle(getString(R.string.qummute));
                }
            }
        }
    }

    /**
     * Title first, then the adapter, so both reflect the list built just before.
     */
    private void updateUI() {
        // Display the title
        setTitle();

        // Update the ui
        updateAdapter();
    }

    /**
     * Only runs while the fragment is added and has rows. Three paths: no adapter yet creates and
     * attaches one unless a transition is running, in which case mRefreshAdapter defers it; an
     * adapter detached by onDestroyView is reattached to the new RecyclerView; otherwise the list
     * reference is handed over and every row is rebound.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mListItems != null &&
                !mListItems.isEmpty()) {
                if (mAdapter == null) {
                    if (!mFragmentAnimating) {
                        mAdapter = new TripsAdapter(mListItems);
                        // Set before you set the adapter for new recycler views
                        mAdapter.setHasStableIds(true);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        // Don't update adapter while fragment is animating; refresh when it ends
                        mRefreshAdapter = true;
                    }
                } else {
                    if (mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Opens the trip screen with editing on, for an existing trip from the arguments; the flag is
     * cleared first so a later resume does not repeat it.
     */
    private void showEditTrip() {
        // Reset go to trips
        mGotoEditTrip = false;
        showTrip(true);
    }

    /**
     * Opens the trip screen with editing on for a preselected profile, clearing its one-shot flag.
     */
    private void showEditTripProfile() {
        // Reset go to trips
        mGotoEditTripProfile = false;
        showTrip(true);
    }

    /**
     * Also used by the record row; the date is set to the current time so a new trip starts now,
     * whatever date came with the arguments.
     */
    private void showRecordTrip() {
        // Reset go to trips
        mGotoRecordTrip = false;
        // Reset trip date
        mPreselectedTripDate = new Date();
        showTrip(true);
    }

    /**
     * Clears the trip date before opening, leaving the date unset for the profile being recorded.
     */
    private void showRecordTripProfile() {
        // Reset go to trips
        mGotoRecordTripProfile = false;
        // Reset trip date
        mPreselectedTripDate = null;
        showTrip(true);
    }

    /**
     * Opens the trip screen read-only.
     */
    private void showViewTrip() {
        // Reset go to trips
        mGotoViewTrip = false;
        showTrip(false);
    }

    /**
     * Opens the trip screen read-only for a preselected profile.
     */
    private void showViewTripProfile() {
        // Reset go to trips
        mGotoViewTripProfile = false;
        showTrip(false);
    }

    /**
     * Hands the preselected trip, profile and date to RecordTripFragment and then clears all
     * three, so a later tap on the record row does not reopen a stale trip; the swap only happens
     * while attached to a BottomNavActivity.
     */
    private void showTrip(boolean editEnabled) {
        RecordTripFragment fragment =
                RecordTripFragment.newInstance(mPreselectedTrip,
                                               mPreselectedTripProfile,
                                               mPreselectedTripDate,
                                               editEnabled);
        mPreselectedTrip = null;
        mPreselectedTripProfile = null;
        mPreselectedTripDate = null;
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * The flag is read before it is cleared, so this passes true when reached from onResume and
     * false when reached from the track-trips row; the profile id is reset to -1 after being
     * passed.
     */
    private void showVerifiedTripProfiles() {
        VerifiedTripProfilesFragment fragment =
                VerifiedTripProfilesFragment.newInstance(mGotoAutoRecordedTrips,
                                                         mPreselectedVerifiedTripProfileId);
        // Reset goto trips and preselected profile
        mGotoAutoRecordedTrips = false;
        mPreselectedVerifiedTripProfileId = -1;
        showFragment(fragment, false);
    }

    /**
     * Passes any preselected calendar date once, then clears it so the calendar row opens without
     * a preset date afterwards.
     */
    private void showTripCalendar() {
        // Reset go to trips
        mGotoTripCalendar = false;
        TripCalendarFragment fragment =
                TripCalendarFragment.newInstance(mPreselectedCalendarDate);
        // Reset selected calendar date
        mPreselectedCalendarDate = null;
        showFragment(fragment, false);
    }

    /**
     * Passes the preselected profile and the operation code; only the profile is reset, so
     * mTripProfileOperation is passed again on later opens.
     */
    private void showTripProfiles() {
        // Reset go to trip profiles
        mGotoTripProfiles = false;
        TripProfilesFragment fragment =
                TripProfilesFragment.newInstance(mPreselectedTripProfile,
                                                 mTripProfileOperation);
        // Reset preselected
        mPreselectedTripProfile = null;
        showFragment(fragment, false);
    }

    /**
     * Passes true for the goto flag only when reached from onResume; the mode is reset to 0 after
     * use, so the completed-trips row opens in mode 0.
     */
    private void showTripsSummary() {
        TripsSummaryFragment fragment =
                TripsSummaryFragment.newInstance(mGotoCompletedTrips,
                                                 mPreselectedCompletedTripsMode);

        // Reset go to trips and trips mode
        mGotoCompletedTrips = false;
        mPreselectedCompletedTripsMode = 0;
        showFragment(fragment, false);
    }

    /**
     * Passes the redeemed and awarded flags as they stand, so a plain points request or a row tap
     * sends false for both; all three flags are cleared afterwards.
     */
    private void showPointsRedemptions() {
        PointsRedemptionsFragment fragment =
                PointsRedemptionsFragment.newInstance(mGotoRewardsRedeemed,
                                                      mGotoPointsAwarded);

        // Reset go to trips and points awarded
        mGotoPoints = false;
        mGotoRewardsRedeemed = false;
        mGotoPointsAwarded = false;
        showFragment(fragment, false);
    }

    /**
     * Switches the bottom navigation to the rewards tab instead of pushing a screen over this one.
     */
    private void showRewards() {
        // Reset go to rewards
        mGotoRewards = false;
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(RewardsFragment.newInstance(false,
                                                                         -1,
                                                                         -1));
        }
    }

    /**
     * Switches the bottom navigation to MeFragment with a null first argument, zero ints and every
     * boolean false.
     */
    private void showJoinSignIn() {
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(MeFragment.newInstance(null,
                                                                    0,
                                                                    0,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    false));
        }
    }

    /**
     * Same MeFragment call as showJoinSignIn except that one positional boolean is true; the
     * meaning of that position belongs to MeFragment.newInstance, so the argument order must match
     * it exactly.
     */
    private void showPassword() {
        MeFragment fragment = MeFragment.newInstance(null,
                                                     0,
                                                     0,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     true,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Like showPassword, but a different positional boolean is true; used by the expired-profile,
     * verify-email and complete-profile dialogs.
     */
    private void showProfile() {
        MeFragment fragment = MeFragment.newInstance(null,
                                                     0,
                                                     0,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     true,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false,
                                                     false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Returns the tag defined at the top of the class.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Returns the container type constant defined at the top of the class.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    // RecyclerView
    // ============
    // Abstract View Holder
    private abstract class TripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TripHolder(LayoutInflater layoutInflater,
                           ViewGroup parent,
                           int layoutId) {
            super(layoutInflater.inflate(layoutId, parent, false));
            // Every row starts clickable; header, footer and switch rows turn clickability off
            // again in their own constructors.
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row identifier as the view tag that onClick reads back.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
            // Requires bind to have run before any click, since an untagged view would give a null
            // tag; row identifiers without a case below do nothing when tapped.
            int listItem = (int)view.getTag();
            switch (listItem) {
                case LIST_ITEM_BECOME_MEMBER:
                    showJoinSignIn();
                    break;
                case LIST_ITEM_RECORD_TRIP:
                    showRecordTrip();
                    break;
                case LIST_ITEM_TRACK_TRIPS:
                    showVerifiedTripProfiles();
                    break;
                case LIST_ITEM_TRIP_CALENDAR:
                    showTripCalendar();
                    break;
                case LIST_ITEM_TRIP_PROFILES:
                    showTripProfiles();
                    break;
                case LIST_ITEM_COMPLETED_TRIPS:
                    showTripsSummary();
                    break;
                case LIST_ITEM_POINTS_REDEMPTIONS:
                    showPointsRedemptions();
                    break;
            }
        }
    }

    // Concrete View Holders

    /*
     * Title
     */
    private class TitleViewHolder extends TripHolder {
        /**
         * The text is chosen once from the row identifier at construction, because each holder
         * instance serves one fixed row.
         */
        private TitleViewHolder(LayoutInflater layoutInflater,
                                ViewGroup parent,
                                int listItem) {
            super(layoutInflater, parent, R.layout.list_item_title);

            TextView titleView = (TextView)itemView.findViewById(R.id.titleTextView);

            switch (listItem) {
                case LIST_ITEM_BECOME_MEMBER:
                    titleView.setText(getString(R.string.become_a_member));
                    break;
            }
        }

        /**
         * Only tags the row; the text set in the constructor does not change.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /*
     * Title, Icon
     */
    private class TitleIconViewHolder extends TripHolder {
        /**
         * Row with a title, tinted icon and arrow; title and icon are fixed per row at
         * construction.
         */
        private TitleIconViewHolder(LayoutInflater layoutInflater,
                                    ViewGroup parent,
                                    int listItem) {
            super(layoutInflater, parent, R.layout.list_item_title_icon_arrow);

            itemView.setOnClickListener(this);

            TextView titleView = (TextView)itemView.findViewById(R.id.titleIconTextView);
            ImageView iconView = (ImageView)itemView.findViewById(R.id.iconImageView);

            // The texts and icons are only filled in while the fragment is attached to an
            // activity.
            if (getActivity() != null) {
                switch (listItem) {
                    case LIST_ITEM_RECORD_TRIP:
                        titleView.setText(getString(R.string.record_trip));
                        iconView.setImageResource(R.drawable.ic_record_trip_24dp);
                        // The record row uses the accent-container colour; the other rows below
                        // use the plain accent colour.
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccentContainer, null), PorterDuff.Mode.SRC_IN);
                        break;
                    case LIST_ITEM_TRIP_CALENDAR:
                        titleView.setText(getString(R.string.calendar));
                        iconView.setImageResource(R.drawable.ic_event_black_24dp);
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_IN);
                        break;
                    case LIST_ITEM_TRIP_PROFILES:
                        titleView.setText(getString(R.string.trip_details));
                        iconView.setImageResource(R.drawable.ic_info_black_24dp);
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_IN);
                        break;
                    case LIST_ITEM_COMPLETED_TRIPS:
                        titleView.setText(getString(R.string.completed_trips));
                        iconView.setImageResource(R.drawable.ic_auto_trips_24dp);
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_IN);
                        break;
                    case LIST_ITEM_POINTS_REDEMPTIONS:
                        titleView.setText(getString(R.string.rewards));
                        iconView.setImageResource(R.drawable.ic_rewards_period_24dp);
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Only tags the row.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /*
     * Title, Icon, Info, Switch
     */
    private class TitleIconInfoSwitchViewHolder extends TripHolder {
        /**
         * Row with a toggle for one sync service; the row identifier selects which service's
         * handlers and settings entry it uses.
         */
        private int mListItem;
        /**
         * Set around programmatic setChecked calls so the change listener ignores them instead of
         * starting a connect or disconnect.
         */
        private boolean mForceUpdate;
        private final SwitchCompat mSwitch;

        private TitleIconInfoSwitchViewHolder(LayoutInflater layoutInflater,
                                              ViewGroup parent,
                                              int listItem) {
            super(layoutInflater, parent, R.layout.list_item_title_icon_info_switch);

            mListItem = listItem;

            TextView titleView = (TextView)itemView.findViewById(R.id.switchTitleTextView);
            ImageView iconView = (ImageView)itemView.findViewById(R.id.switchIconImageView);
            ImageView infoView = (ImageView)itemView.findViewById(R.id.infoImageView);
            // Tints the info icon with the secondary colour.
            infoView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorSecondary, null), PorterDuff.Mode.SRC_IN);
            mSwitch = (SwitchCompat)itemView.findViewById(R.id.switchButton);

            // Only the info icon and the switch react to taps; the row itself does not open
            // anything.
            itemView.setClickable(false);
            infoView.setClickable(true);
            mSwitch.setClickable(true);

            switch (mListItem) {
                case LIST_ITEM_CARMA:
                    iconView.setImageResource(R.drawable.ic_carma_24);
                    titleView.setText(getString(R.string.carma));
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCarmaDetails();
                        }
                    });
                    // A user turning the switch on without a completed account is reverted:
                    // mForceUpdate is set, setChecked(false) re-enters this listener, which skips
                    // its action and clears the flag, and then the alert asks for profile details.
                    // Otherwise on connects and off asks for confirmation first.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (!mForceUpdate) {
                                if (isChecked) {
                                    if (!User.get(getActivity()).isAccountSetup()) {
                                        // Reset state
                                        mForceUpdate = true;
                                        mSwitch.setChecked(false);
                                        showCompleteProfileAlert();
                                    } else {
                                        connectToCarma();
                                    }
                                } else {
                                    confirmCarmaDisconnect();
                                }
                            }
                            // Cleared after every callback, so a single programmatic change is
                            // ignored and the next user change is acted on.
                            mForceUpdate = false;
                        }
                    });
                    break;
                case LIST_ITEM_FITBIT:
                    iconView.setImageResource(R.drawable.ic_fitbit_24);
                    titleView.setText(getString(R.string.fitbit));
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFitbitDetails();
                        }
                    });
                    // Same listener logic as the first service, calling the handlers for
                    // LIST_ITEM_FITBIT.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (!mForceUpdate) {
                                if (isChecked) {
                                    if (!User.get(getActivity()).isAccountSetup()) {
                                        // Reset state
                                        mForceUpdate = true;
                                        mSwitch.setChecked(false);
                                        showCompleteProfileAlert();
                                    } else {
                                        connectToFitbit();
                                    }
                                } else {
                                    confirmFitbitDisconnect();
                                }
                            }
                            mForceUpdate = false;
                        }
                    });
                    break;
                case LIST_ITEM_GARMIN:
                    iconView.setImageResource(R.drawable.ic_garmin_24);
                    titleView.setText(getString(R.string.garmin));
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showGarminDetails();
                        }
                    });
                    // Same listener logic, calling the handlers for LIST_ITEM_GARMIN.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (!mForceUpdate) {
                                if (isChecked) {
                                    if (!User.get(getActivity()).isAccountSetup()) {
                                        // Reset state
                                        mForceUpdate = true;
                                        mSwitch.setChecked(false);
                                        showCompleteProfileAlert();
                                    } else {
                                        connectToGarmin();
                                    }
                                } else {
                                    confirmGarminDisconnect();
                                }
                            }
                            mForceUpdate = false;
                        }
                    });
                    break;
                case LIST_ITEM_LOVE_TO_RIDE:
                    iconView.setImageResource(R.drawable.ic_love_to_ride_24);
                    titleView.setText(getString(R.string.love_to_ride));
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoveToRideDetails();
                        }
                    });
                    // Same listener logic, calling the handlers for LIST_ITEM_LOVE_TO_RIDE.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (!mForceUpdate) {
                                if (isChecked) {
                                    if (!User.get(getActivity()).isAccountSetup()) {
                                        // Reset state
                                        mForceUpdate = true;
                                        mSwitch.setChecked(false);
                                        showCompleteProfileAlert();
                                    } else {
                                        connectToLoveToRide();
                                    }
                                } else {
                                    confirmLoveToRideDisconnect();
                                }
                            }
                            mForceUpdate = false;
                        }
                    });
                    break;
                case LIST_ITEM_STRAVA:
                    iconView.setImageResource(R.drawable.ic_strava_24);
                    titleView.setText(getString(R.string.strava));
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showStravaDetails();
                        }
                    });
                    // Same listener logic, calling the handlers for LIST_ITEM_STRAVA.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (!mForceUpdate) {
                                if (isChecked) {
                                    if (!User.get(getActivity()).isAccountSetup()) {
                                        // Reset state
                                        mForceUpdate = true;
                                        mSwitch.setChecked(false);
                                        showCompleteProfileAlert();
                                    } else {
                                        connectToStrava();
                                    }
                                } else {
                                    confirmStravaDisconnect();
                                }
                            }
                            mForceUpdate = false;
                        }
                    });
                    break;
            }
        }

        /**
         * Tags the row, stores the identifier and redraws the switch from current settings, so
         * each adapter rebind refreshes the toggle.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
            updateLayout();
        }

        /**
         * One shared, non-cancelable alert for all switch rows; its only button opens the profile
         * screen.
         */
        private void showCompleteProfileAlert() {
            if (mCompleteProfileDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.update_profile_to_continue));
                builder.setMessage(getString(R.string.fill_in_your_profile_to_access_premium_features));
                builder.setPositiveButton(getString(R.string.update_profile), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                mCompleteProfileDialog = builder.create();
            }
            mCompleteProfileDialog.show();
        }

        /**
         * Does nothing until settings have loaded once, which leaves the switch in its inflated
         * state. Afterwards the switch is enabled only when no fetch error is recorded, and its
         * checked state copies the service's connection flag; for example a connected service with
         * the switch off calls setChecked(true), the listener sees mForceUpdate and does nothing,
         * and the flag is then cleared.
         */
        private void updateLayout() {
            switch (mListItem) {
                case LIST_ITEM_CARMA:
                    if (TripSyncSettings.get().getUpdatedDate() != null) {
                        mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
                        if (TripSyncSettings.get().getCarma() != null) {
                            // Force update for programmatic layout changes
                            mForceUpdate = true;
                            mSwitch.setChecked(TripSyncSettings.get().getCarma().isConnected());
                            mForceUpdate = false;
                        }
                    }
                    break;
                // Same refresh using the settings entry for LIST_ITEM_FITBIT.
                case LIST_ITEM_FITBIT:
                    if (TripSyncSettings.get().getUpdatedDate() != null) {
                        mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
                        if (TripSyncSettings.get().getFitbit() != null) {
                            // Force update for programmatic layout changes
                            mForceUpdate = true;
                            mSwitch.setChecked(TripSyncSettings.get().getFitbit().isConnected());
                            mForceUpdate = false;
                        }
                    }
                    break;
                // Same refresh using the settings entry for LIST_ITEM_GARMIN.
                case LIST_ITEM_GARMIN:
                    if (TripSyncSettings.get().getUpdatedDate() != null) {
                        mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
                        if (TripSyncSettings.get().getGarmin() != null) {
                            // Force update for programmatic layout changes
                            mForceUpdate = true;
                            mSwitch.setChecked(TripSyncSettings.get().getGarmin().isConnected());
                            mForceUpdate = false;
                        }
                    }
                    break;
                // Same refresh using the settings entry for LIST_ITEM_LOVE_TO_RIDE.
                case LIST_ITEM_LOVE_TO_RIDE:
                    if (TripSyncSettings.get().getUpdatedDate() != null) {
                        mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
                        if (TripSyncSettings.get().getLoveToRide() != null) {
                            // Force update for programmatic layout changes
                            mForceUpdate = true;
                            mSwitch.setChecked(TripSyncSettings.get().getLoveToRide().isConnected());
                            mForceUpdate = false;
                        }
                    }
                    break;
                // Same refresh using the settings entry for LIST_ITEM_STRAVA.
                case LIST_ITEM_STRAVA:
                    if (TripSyncSettings.get().getUpdatedDate() != null) {
                        mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
                        if (TripSyncSettings.get().getStrava() != null) {
                            // Force update for programmatic layout changes
                            mForceUpdate = true;
                            mSwitch.setChecked(TripSyncSettings.get().getStrava().isConnected());
                            mForceUpdate = false;
                        }
                    }
                    break;
            }
        }
    }

    /*
     * Header
     */
    private class HeaderViewHolder extends TripHolder {
        /**
         * Section header row; neither the row nor its text reacts to taps, and the label comes
         * from the row identifier.
         */
        private HeaderViewHolder(LayoutInflater layoutInflater,
                                 ViewGroup parent,
                                 int listItem) {
            super(layoutInflater, parent, R.layout.list_item_header);

            TextView titleView = (TextView)itemView.findViewById(R.id.headerTextView);
            itemView.setClickable(false);
            titleView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER_RECORD:
                    titleView.setText(getString(R.string.recording));
                    break;
                case LIST_ITEM_HEADER_SYNC:
                    titleView.setText(getString(R.string.sync));
                    break;
                case LIST_ITEM_HEADER_ACTIVITY:
                    titleView.setText(getString(R.string.activity));
                    break;
            }
        }

        /**
         * Only tags the row.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /*
     * Header Member Benefits
     */
    private class HeaderMemberBenefitsViewHolder extends TripHolder {
        /**
         * Header for logged-out users: three star icons tinted with one shared primary-container
         * colour; the row itself is not clickable.
         */
        private HeaderMemberBenefitsViewHolder(LayoutInflater layoutInflater,
                                               ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_header_member_benefits);

            ImageView iconView1 = (ImageView)itemView.findViewById(R.id.iconImageView1);
            ImageView iconView2 = (ImageView)itemView.findViewById(R.id.iconImageView2);
            ImageView iconView3 = (ImageView)itemView.findViewById(R.id.iconImageView3);
            iconView1.setImageResource(R.drawable.ic_star_24dp);
            iconView2.setImageResource(R.drawable.ic_star_24dp);
            iconView3.setImageResource(R.drawable.ic_star_24dp);
            int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimaryContainer, null);
            iconView1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconView2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconView3.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /*
     * Footer
     */
    private class FooterViewHolder extends TripHolder {
        /**
         * Non-clickable closing row that ends both versions of the list.
         */
        private FooterViewHolder(LayoutInflater layoutInflater,
                                 ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Track-trips row with a title, an icon and an explanatory text drawn on a rounded,
     * primary-coloured background.
     */
    private class AutoRecordedTripsViewHolder extends TripHolder {
        private AutoRecordedTripsViewHolder(LayoutInflater layoutInflater,
                                            ViewGroup parent,
                                            int listItem) {
            super(layoutInflater, parent, R.layout.list_item_auto_recorded_trips);

            itemView.setOnClickListener(this);

            TextView titleView = (TextView)itemView.findViewById(R.id.autoRecordedTitleTextView);
            ImageView iconView = (ImageView)itemView.findViewById(R.id.autoRecordedIconImageView);
            TextView textView = (TextView)itemView.findViewById(R.id.textView);

            if (getActivity() != null) {
                switch (listItem) {
                    case LIST_ITEM_TRACK_TRIPS:
                        titleView.setText(getString(R.string.track_trips));
                        textView.setText(getString(R.string.track_trips_automatically));
                        iconView.setImageResource(R.drawable.ic_auto_mute_24dp);
                        iconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccentContainer, null), PorterDuff.Mode.SRC_IN);

                        // Set the text background
                        MaterialShapeDrawable drawable = new MaterialShapeDrawable();
                        drawable.setCornerSize(Device.scaledDimension(4));
                        drawable.setFillColor(getActivity().getColorStateList(R.color.colorPrimary));
                        textView.setBackground(drawable);
                        break;
                }
            }
        }

        /**
         * Only tags the row; tapping it reaches showVerifiedTripProfiles through
         * TripHolder.onClick.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    // Adapter
    private class TripsAdapter extends RecyclerView.Adapter<TripHolder> {
        private List<Integer> mListItems;

        private TripsAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        /**
         * Returns the cached holder for each view type and creates it only on first request, so
         * every row kind is backed by one holder instance; any view type not listed, including the
         * footer's, yields the footer holder.
         */
        @Override
        public TripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_RECORD:
                    if (mHeaderRecordView == null) {
                        mHeaderRecordView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_RECORD);
                    }
                    return mHeaderRecordView;
                case RECYCLER_VIEW_TYPE_RECORD_TRIP:
                    if (mRecordTripView == null) {
                        mRecordTripView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_RECORD_TRIP);
                    }
                    return mRecordTripView;
                case RECYCLER_VIEW_TYPE_TRACK_TRIPS:
                    if (mTrackTripsView == null) {
                        mTrackTripsView = new AutoRecordedTripsViewHolder(layoutInflater, parent, LIST_ITEM_TRACK_TRIPS);
                    }
                    return mTrackTripsView;
                case RECYCLER_VIEW_TYPE_HEADER_SYNC:
                    if (mHeaderSyncView == null) {
                        mHeaderSyncView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_SYNC);
                    }
                    return mHeaderSyncView;
                case RECYCLER_VIEW_TYPE_CARMA:
                    if (mCarmaView == null) {
                        mCarmaView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_CARMA);
                    }
                    return mCarmaView;
                case RECYCLER_VIEW_TYPE_FITBIT:
                    if (mFitbitView == null) {
                        mFitbitView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_FITBIT);
                    }
                    return mFitbitView;
                case RECYCLER_VIEW_TYPE_GARMIN:
                    if (mGarminView == null) {
                        mGarminView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_GARMIN);
                    }
                    return mGarminView;
                case RECYCLER_VIEW_TYPE_LOVE_TO_RIDE:
                    if (mLoveToRideView == null) {
                        mLoveToRideView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_LOVE_TO_RIDE);
                    }
                    return mLoveToRideView;
                case RECYCLER_VIEW_TYPE_STRAVA:
                    if (mStravaView == null) {
                        mStravaView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_STRAVA);
                    }
                    return mStravaView;
                case RECYCLER_VIEW_TYPE_HEADER_ACTIVITY:
                    if (mHeaderActivityView == null) {
                        mHeaderActivityView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_ACTIVITY);
                    }
                    return mHeaderActivityView;
                case RECYCLER_VIEW_TYPE_TRIP_CALENDAR:
                    if (mTripCalendarView == null) {
                        mTripCalendarView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_TRIP_CALENDAR);
                    }
                    return mTripCalendarView;
                case RECYCLER_VIEW_TYPE_TRIP_PROFILES:
                    if (mTripProfilesView == null) {
                        mTripProfilesView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_TRIP_PROFILES);
                    }
                    return mTripProfilesView;
                case RECYCLER_VIEW_TYPE_COMPLETED_TRIPS:
                    if (mCompletedTripsView == null) {
                        mCompletedTripsView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_COMPLETED_TRIPS);
                    }
                    return mCompletedTripsView;
                case RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS:
                    if (mPointsRedemptionsView == null) {
                        mPointsRedemptionsView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_POINTS_REDEMPTIONS);
                    }
                    return mPointsRedemptionsView;
                case RECYCLER_VIEW_TYPE_HEADER_JOIN:
                    if (mHeaderJoinView == null) {
                        mHeaderJoinView = new HeaderMemberBenefitsViewHolder(layoutInflater, parent);
                    }
                    return mHeaderJoinView;
                case RECYCLER_VIEW_TYPE_BECOME_MEMBER:
                    if (mBecomeMemberView == null) {
                        mBecomeMemberView = new TitleViewHolder(layoutInflater, parent, LIST_ITEM_BECOME_MEMBER);
                    }
                    return mBecomeMemberView;
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        /**
         * Binds through the cached field for the row rather than the passed holder; they are the
         * same object because onCreateViewHolder hands out only the cached holders, and an unknown
         * identifier leaves the row unbound.
         */
        @Override
        public void onBindViewHolder(TripHolder tripHolder, int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER_RECORD:
                    mHeaderRecordView.bind(listItem);
                    break;
                case LIST_ITEM_RECORD_TRIP:
                    mRecordTripView.bind(listItem);
                    break;
                case LIST_ITEM_TRACK_TRIPS:
                    mTrackTripsView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_SYNC:
                    mHeaderSyncView.bind(listItem);
                    break;
                case LIST_ITEM_CARMA:
                    mCarmaView.bind(listItem);
                    break;
                case LIST_ITEM_FITBIT:
                    mFitbitView.bind(listItem);
                    break;
                case LIST_ITEM_GARMIN:
                    mGarminView.bind(listItem);
                    break;
                case LIST_ITEM_LOVE_TO_RIDE:
                    mLoveToRideView.bind(listItem);
                    break;
                case LIST_ITEM_STRAVA:
                    mStravaView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_ACTIVITY:
                    mHeaderActivityView.bind(listItem);
                    break;
                case LIST_ITEM_TRIP_CALENDAR:
                    mTripCalendarView.bind(listItem);
                    break;
                case LIST_ITEM_TRIP_PROFILES:
                    mTripProfilesView.bind(listItem);
                    break;
                case LIST_ITEM_COMPLETED_TRIPS:
                    mCompletedTripsView.bind(listItem);
                    break;
                case LIST_ITEM_POINTS_REDEMPTIONS:
                    mPointsRedemptionsView.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
                // Join/Log in
                case LIST_ITEM_HEADER_JOIN:
                    mHeaderJoinView.bind(listItem);
                    break;
                case LIST_ITEM_BECOME_MEMBER:
                    mBecomeMemberView.bind(listItem);
                    break;
                default:
                    break;
            }
        }

        /**
         * Row count is the live size of the shared list, so it changes as soon as
         * updateSectionsAndTitle refills it.
         */
        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Maps each row identifier to its view type; any unknown identifier maps to the footer
         * type, so it is rendered with the footer holder.
         */
        @Override
        public int getItemViewType(int position) {
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_RECORD:
                    return RECYCLER_VIEW_TYPE_HEADER_RECORD;
                case LIST_ITEM_RECORD_TRIP:
                    return RECYCLER_VIEW_TYPE_RECORD_TRIP;
                case LIST_ITEM_TRACK_TRIPS:
                    return RECYCLER_VIEW_TYPE_TRACK_TRIPS;
                case LIST_ITEM_HEADER_SYNC:
                    return RECYCLER_VIEW_TYPE_HEADER_SYNC;
                case LIST_ITEM_CARMA:
                    return RECYCLER_VIEW_TYPE_CARMA;
                case LIST_ITEM_FITBIT:
                    return RECYCLER_VIEW_TYPE_FITBIT;
                case LIST_ITEM_GARMIN:
                    return RECYCLER_VIEW_TYPE_GARMIN;
                case LIST_ITEM_LOVE_TO_RIDE:
                    return RECYCLER_VIEW_TYPE_LOVE_TO_RIDE;
                case LIST_ITEM_STRAVA:
                    return RECYCLER_VIEW_TYPE_STRAVA;
                case LIST_ITEM_HEADER_ACTIVITY:
                    return RECYCLER_VIEW_TYPE_HEADER_ACTIVITY;
                case LIST_ITEM_TRIP_CALENDAR:
                    return RECYCLER_VIEW_TYPE_TRIP_CALENDAR;
                case LIST_ITEM_TRIP_PROFILES:
                    return RECYCLER_VIEW_TYPE_TRIP_PROFILES;
                case LIST_ITEM_COMPLETED_TRIPS:
                    return RECYCLER_VIEW_TYPE_COMPLETED_TRIPS;
                case LIST_ITEM_POINTS_REDEMPTIONS:
                    return RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS;
                case LIST_ITEM_HEADER_JOIN:
                    return RECYCLER_VIEW_TYPE_HEADER_JOIN;
                case LIST_ITEM_BECOME_MEMBER:
                    return RECYCLER_VIEW_TYPE_BECOME_MEMBER;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list reference; callers follow it with setAdapter or notifyDataSetChanged
         * so RecyclerView picks up the new rows.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }
}
