package com.peldaria.qummute.controller;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripTimes;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecordTripFragment extends BaseFragment {
    private static final String TAG = "QM_RecordTripFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    private static final String ARGUMENT_TRIP = "trip";
    private static final String ARGUMENT_TRIP_PROFILE = "trip_profile";
    private static final String ARGUMENT_TRIP_DATE = "date";
    private static final String ARGUMENT_CAN_EDIT = "can_edit";

    /**
     * Each view type equals its LIST_ITEM_ counterpart plus 100; for example LIST_ITEM_MAP 11
     * pairs with 111. Keep that pairing and keep every value unique when adding rows.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TYPE = 101;
    private static final int RECYCLER_VIEW_TYPE_SAVED_PROFILE = 102;
    private static final int RECYCLER_VIEW_TYPE_MODE = 103;
    private static final int RECYCLER_VIEW_TYPE_MODES = 104;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ROUTE = 105;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS1 = 106;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS2 = 107;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS3 = 108;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS4 = 109;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS5 = 110;
    private static final int RECYCLER_VIEW_TYPE_MAP = 111;
    private static final int RECYCLER_VIEW_TYPE_MAP_FOOTER = 112;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DETAILS = 113;
    private static final int RECYCLER_VIEW_TYPE_COMMUTING = 114;
    private static final int RECYCLER_VIEW_TYPE_ROUND_TRIP = 115;
    private static final int RECYCLER_VIEW_TYPE_DEPART_DATE = 116;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME = 117;
    private static final int RECYCLER_VIEW_TYPE_RETURN_DATE = 118;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME = 119;
    private static final int RECYCLER_VIEW_TYPE_TRAVELERS = 120;
    private static final int RECYCLER_VIEW_TYPE_MEMBERS = 121;
    private static final int RECYCLER_VIEW_TYPE_RECORD_WEEKLY = 122;
    private static final int RECYCLER_VIEW_TYPE_HEADER_RECORD = 132;
    private static final int RECYCLER_VIEW_TYPE_RECORD = 133;
    private static final int RECYCLER_VIEW_TYPE_EDIT = 134;
    private static final int RECYCLER_VIEW_TYPE_DELETE = 135;
    private static final int RECYCLER_VIEW_TYPE_HEADER_BENEFITS = 136;
    private static final int RECYCLER_VIEW_TYPE_POINTS = 137;
    private static final int RECYCLER_VIEW_TYPE_MILES = 138;
    private static final int RECYCLER_VIEW_TYPE_GAS = 139;
    private static final int RECYCLER_VIEW_TYPE_SAVINGS = 140;
    private static final int RECYCLER_VIEW_TYPE_CALORIES = 141;
    private static final int RECYCLER_VIEW_TYPE_EMISSIONS = 142;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 143;
    private static final int RECYCLER_VIEW_TYPE_COMP_DAY = 129;
    private static final int RECYCLER_VIEW_TYPE_DAYS_DRIVERS = 130;
    private static final int RECYCLER_VIEW_TYPE_DAYS_HOURS = 128;
    private static final int RECYCLER_VIEW_TYPE_TRIP_NAME = 131;
    private static final int RECYCLER_VIEW_TYPE_STARTING_DATE = 126;
    private static final int RECYCLER_VIEW_TYPE_SAVE_PROFILE = 124;

    /**
     * These ids fill mListItems and pick the row built for each position. Each one must stay
     * distinct from every other LIST_ITEM_ value.
     */
    private static final int LIST_ITEM_HEADER_TYPE = 1;
    private static final int LIST_ITEM_SAVED_PROFILE = 2;
    private static final int LIST_ITEM_MODE = 3;
    private static final int LIST_ITEM_MODES = 4;
    private static final int LIST_ITEM_HEADER_ROUTE = 5;
    private static final int LIST_ITEM_ADDRESS1 = 6;
    private static final int LIST_ITEM_ADDRESS2 = 7;
    private static final int LIST_ITEM_ADDRESS3 = 8;
    private static final int LIST_ITEM_ADDRESS4 = 9;
    private static final int LIST_ITEM_ADDRESS5 = 10;
    private static final int LIST_ITEM_MAP = 11;
    private static final int LIST_ITEM_MAP_FOOTER = 12;
    private static final int LIST_ITEM_HEADER_DETAILS = 13;
    private static final int LIST_ITEM_COMMUTING = 14;
    private static final int LIST_ITEM_ROUND_TRIP = 15;
    private static final int LIST_ITEM_DEPART_DATE = 16;
    private static final int LIST_ITEM_DEPART_TIME = 17;
    private static final int LIST_ITEM_RETURN_DATE = 18;
    private static final int LIST_ITEM_RETURN_TIME = 19;
    private static final int LIST_ITEM_TRAVELERS = 20;
    private static final int LIST_ITEM_MEMBERS = 21;
    private static final int LIST_ITEM_RECORD_WEEKLY = 22;
    private static final int LIST_ITEM_HEADER_RECORD = 32;
    private static final int LIST_ITEM_RECORD = 33;
    private static final int LIST_ITEM_EDIT = 34;
    private static final int LIST_ITEM_DELETE = 35;
    private static final int LIST_ITEM_HEADER_BENEFITS = 36;
    private static final int LIST_ITEM_POINTS = 37;
    private static final int LIST_ITEM_MILES = 38;
    private static final int LIST_ITEM_GAS = 39;
    private static final int LIST_ITEM_SAVINGS = 40;
    private static final int LIST_ITEM_CALORIES = 41;
    private static final int LIST_ITEM_EMISSIONS = 42;
    private static final int LIST_ITEM_FOOTER = 43;
    private static final int LIST_ITEM_COMP_DAY = 29;
    private static final int LIST_ITEM_DAYS_DRIVERS = 30;
    private static final int LIST_ITEM_DAYS_HOURS = 28;
    private static final int LIST_ITEM_TRIP_NAME = 31;
    private static final int LIST_ITEM_STARTING_DATE = 26;
    private static final int LIST_ITEM_SAVE_PROFILE = 24;

    /**
     * 0 means the user has not answered yet.
     */
    private static final int RADIO_UNSELECTED = 0;
    private static final int RADIO_SELECTED_NO = 1;
    private static final int RADIO_SELECTED_YES = 2;
    private static final int RADIO_SELECTED_440 = 3;
    private static final int RADIO_SELECTED_980 = 4;

    /**
     * Codes 1 to 5 match the five address slots in mSelectedLocations in order.
     */
    private static final int ERROR_ADDRESS1 = 1;
    private static final int ERROR_ADDRESS2 = 2;
    private static final int ERROR_ADDRESS3 = 3;
    private static final int ERROR_ADDRESS4 = 4;
    private static final int ERROR_ADDRESS5 = 5;
    private static final int ERROR_DEPART_TIME = 6;
    private static final int ERROR_RETURN_TIME = 7;
    private static final int ERROR_DEPART_RETURN_TIME = 8;
    private static final int ERROR_RECURRING_DAYS = 9;
    private static final int ERROR_TRIP_NAME = 10;

    private RecyclerView mRecyclerView;
    private RecordTripAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private Trip mTrip;
    private TripProfile mTripProfile;
    private Date mDate;
    private boolean mCanEdit;
    private List<Integer> mListItems;
    private List<TripMode> mModes;
    private int mSelectedModes;
    private TripMode mSelectedMode;
    private int mSelectedSaveProfile;
    private TripProfile mSelectedSavedProfile;
    private List<TripMode> mSelectedMultimodeModes;
    private String mSelectedTripProfileName;
    private int mSelectedRoundTrip;
    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;
    private List<TripTime> mTripTimes;
    private List<String> mTravelers;
    private int mSelectedTravelers;
    private int mSelectedCommuting;
    private List<Boolean> mSelectedDays;
    private List<Integer> mSelectedDrivers;
    private int mSelectedDaysHours;
    private Date mToday;
    private Date mMinRecordTripDate;
    private List<Date> mAllowableTripDates;
    private Date mSelectedReturnDate;
    private Date mSelectedStartingDate;
    private Date mSelectedDepartDate;
    private List<Member> mSelectedMembers;
    private Member mSelectedMember;
    private int mSelectedMemberIndex;
    private CalloutView mCalloutError;
    private List<Location> mSelectedLocations;
    private int mSelectedAddressIndex;
    private double mTripDistance = 0.0;
    private int mSelectedRecordWeekly;
    private TripProfile mTripSave;
    private List<Polyline> mPolylines;
    private MapView mMapView;
    /**
     * This stays null until markers are placed on the map.
     */
    private List<Marker> mMapMarkers = null;
    private Directions mDirections;
    private Directions mHomeOrgDirections;
    private int mSelectedCompDay;
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;
    private SystemActivityDialog mSystemActivityDialog;
    private Bundle mSavedInstanceState;
    private Menu mOptionsMenu;
    private BottomSheetDialog mMemberOptionsDialog;
    private AlertDialog mSelectMultiModeForAddressDialog;
    private AlertDialog mRecordWeeklyInfoDialog;
    private AlertDialog mRouteDisclaimerDialog;
    private AlertDialog mCommutingInfoDialog;
    private AlertDialog mBenefitDetailsDialog;
    private AlertDialog mLongTripWarningDialog;
    private AlertDialog mTooManyTripProfilesDialog;
    private AlertDialog mOrgRequiredForBrownBagDialog;
    private AlertDialog mOrgRequiredForTelecommuteCompWeekDialog;
    private AlertDialog mErrorDeletingTripProfileDialog;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mErrorPostTripOrProfileDialog;
    private AlertDialog mErrorFetchingSavedProfileDialog;
    private TextView mMemberOptionsTitleTextView;
    private TextView mBenefitDetailsTextView;

    private HeaderViewHolder mHeaderTypeView;
    private HeaderViewHolder mHeaderRouteView;
    private HeaderViewHolder mHeaderDetailsView;
    private HeaderViewHolder mHeaderRecordView;
    private HeaderViewHolder mHeaderBenefitsView;
    private FooterViewHolder mFooterView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    private TitleTextButtonViewHolder mMilesView;
    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterView;
    private TitleTextButtonViewHolder mGasView;
    private TitleTextButtonViewHolder mSavingsView;
    private TitleTextButtonViewHolder mCaloriesView;
    private TitleTextButtonViewHolder mEmissionsView;
    private TitleTextButtonViewHolder mPointsView;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mTravelersView;
    private TitleSpinnerViewHolder mStartingDateView;
    private RideshareMembersViewHolder mMembersView;
    private TitleTextViewHolder mCompDayView;
    private ButtonViewHolder mDeleteButtonView;
    private ButtonViewHolder mRecordButtonView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mModeView;
    private TitleRadioGroup3ViewHolder mModesView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private TitleTextInputViewHolder mTripNameView;
    private ButtonViewHolder mEditButtonView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;

    /**
     * Null trip, profile or date are simply left out of the bundle, so the matching field stays
     * null in onCreate. canEdit is always stored.
     */
    public static RecordTripFragment newInstance(Trip trip, TripProfile tripProfile, Date startingDate, boolean canEdit) {
        Bundle args = new Bundle();

        if (trip != null) {
            args.putSerializable(ARGUMENT_TRIP, trip);
        }

        if (tripProfile != null) {
            args.putSerializable(ARGUMENT_TRIP_PROFILE, tripProfile);
        }

        if (startingDate != null) {
            args.putSerializable(ARGUMENT_TRIP_DATE, startingDate);
        }

        args.putBoolean(ARGUMENT_CAN_EDIT, canEdit);

        RecordTripFragment fragment = new RecordTripFragment();


        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The text depends on which header row this is. HEADER_RECORD gets an empty title, and any
     * other id keeps the layout's text.
     */
    private class HeaderViewHolder extends RecordTripViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);
            TextView headerTextView = itemView.findViewById(R.id.header_title_textview);

            // Headers are labels only, so neither the row nor its title reacts to taps.
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER_TYPE:
                    headerTextView.setText(getString(R.string.record_trip_header_type));
                    break;
                case LIST_ITEM_HEADER_ROUTE:
                    headerTextView.setText(getString(R.string.record_trip_header_route));
                    break;
                case LIST_ITEM_HEADER_DETAILS:
                    headerTextView.setText(getString(R.string.record_trip_header_details));
                    break;
                case LIST_ITEM_HEADER_BENEFITS:
                    headerTextView.setText(getString(R.string.record_trip_header_benefits));
                    break;
                case LIST_ITEM_HEADER_RECORD:
                    headerTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * The footer row is static and ignores taps.
     */
    private class FooterViewHolder extends RecordTripViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Missing keys leave the fields null. With no arguments at all, mCanEdit stays false.
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENT_TRIP)) {
                mTrip = (Trip) arguments.getSerializable(ARGUMENT_TRIP);
            }

            if (arguments.containsKey(ARGUMENT_TRIP_PROFILE)) {
                mTripProfile = (TripProfile) arguments.getSerializable(ARGUMENT_TRIP_PROFILE);
            }

            if (arguments.containsKey(ARGUMENT_TRIP_DATE)) {
                mDate = (Date) arguments.getSerializable(ARGUMENT_TRIP_DATE);
            }

            mCanEdit = arguments.getBoolean(ARGUMENT_CAN_EDIT);
        }

        mListItems = new ArrayList<>();

        mModes = new ArrayList<>();

        // Core modes come first, then multimode and telecommute. Optional modes are appended only
        // when branding enables them, so positions past the first six depend on branding.
        mModes.addAll(Arrays.asList(
                TripModes.get().getRideshare(getActivity()),
                TripModes.get().getTransit(getActivity()),
                TripModes.get().getBike(getActivity()),
                TripModes.get().getWalk(getActivity())));

        mModes.add(TripModes.get().getMultimode(getActivity()));

        mModes.add(TripModes.get().getTelecommute(getActivity()));

        if (Branding.get(getActivity()).isScooter()) {
            mModes.add(TripModes.get().getScooter(getActivity()));
        }

        if (Branding.get(getActivity()).isCompressedWorkWeek()) {
            mModes.add(TripModes.get().getCompressedWeek(getActivity()));
        }

        if (Branding.get(getActivity()).isBrownBag()) {
            mModes.add(TripModes.get().getBrownBag(getActivity()));
        }

        if (Branding.get(getActivity()).isDriveAlone()) {
            mModes.add(TripModes.get().getDriveAlone(getActivity()));
        }

        // Arrays.asList gives a fixed-size list. Entries can be replaced by index, but add or
        // remove throws UnsupportedOperationException. It starts with four entries, and walk is
        // both the first and the last.
        mSelectedMultimodeModes = Arrays.asList(
                TripModes.get().getWalk(getActivity()),
                TripModes.get().getTransit(getActivity()),
                TripModes.get().getBike(getActivity()),
                TripModes.get().getWalk(getActivity())
        );

        // There are five slots, one per address row and ADDRESS1..ADDRESS5 error code. The list is
        // fixed-size, so a slot can be replaced but not added or removed.
        mSelectedLocations = Arrays.asList(
                new Location(),
                new Location(),
                new Location(),
                new Location(),
                new Location()
        );

        mSelectedMembers = new ArrayList<>();

        mToday = Calendar.get().today();

        // This date is index 0 of mAllowableTripDates.
        mMinRecordTripDate = Calendar.get().minRecordTripDate(getActivity());

        mAllowableTripDates = new ArrayList<>();

        // Every date from the earliest recordable date through the last allowed future date
        for (int i = 0; i < Branding.get(getActivity()).getDaysBackToRecordTrip() + Branding.get(getActivity()).getDaysFwdToRecordTrip() + 1; i++) {
            // The loop bound is recomputed on every pass and covers both ends. For example, 30
            // days back and 7 forward give 38 consecutive dates. Index 0 is mMinRecordTripDate, so
            // the list runs oldest first.
            mAllowableTripDates.add(Calendar.get().dateDaysAfter(i, mMinRecordTripDate));
        }

        mTravelers = new ArrayList<>();

        // This starts at 1 and stops below the maximum. A maximum of 4 gives three labels, "+ 1"
        // through "+ 3", and a maximum of 1 or less leaves the list empty.
        for (int i = 1; i < Branding.get(getActivity()).getMaxRideshareTravelers(); i++) {
            mTravelers.add(getString(R.string.label_rideshare) + " + " + i);
        }

        // Without an activity mTripTimes stays null, so code reading it must handle null.
        if (getActivity() != null) {
            mTripTimes = TripTimes.tripTimes(getActivity());
        }

        // Null means no time is chosen; no default from mTripTimes is preselected.
        mSelectedDepartTime = null;
        mSelectedReturnTime = null;

        // There is one count per day, seven entries, indexed the same way as mSelectedDays. Both
        // lists must stay length 7 and be updated together.
        mSelectedDrivers = Arrays.asList(0, 0, 0, 0, 0, 0, 0);

        // By default the first and last entries are off and the five in between are on. The list
        // is fixed-size like mSelectedDrivers.
        mSelectedDays = Arrays.asList(false, true, true, true, true, true, false);

        // -1 means no compressed-week day has been chosen yet.
        mSelectedCompDay = -1;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here, before the fetch below starts, puts this fragment's subscriber methods
        // in place for anything posted while it runs.
        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View view = inflater.inflate(R.layout.fragment_record_trip, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, rows that are rebound after changes redraw in place instead of
        // cross-fading.
        mRecyclerView.setItemAnimator(null);

        SwipeRefreshLayout swipeRefreshView = view.findViewById(R.id.swiperefresh);
        // The layout includes a pull-to-refresh container, but pulling is turned off for this
        // screen.
        swipeRefreshView.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_list_textview);

        mRecyclerProgressBar = view.findViewById(R.id.progressbar);
        // The spinner shows at once, while the fetch started below is in progress.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        // The provider is bound to the view lifecycle, so it is removed when the view is
        // destroyed. That way a recreated view never adds a second provider.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every menu selection unhandled here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        // Load the existing trip, else the existing trip profile, else the info for a new trip
        if (mTrip != null && (mTrip.getTripId() > 0)) {
            mTrip.fetchTrip(getActivity());
        } else if (mTripProfile != null && (mTripProfile.getTripProfileId() > 0)) {
            mTripProfile.fetchTripProfile(getActivity());
        } else {
            User.get(getActivity()).fetchRecordTripInfo(getActivity());
        }

        return view;
    }

    /**
     * Clearing the menu means this screen shows no options items. It runs on menu creation and
     * again on every resume.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null) {
            return;
        }

        if (mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the default behaviour applies and
        // mFragmentAnimating stays untouched.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // While this is true, adapter refreshes are postponed until the animation
                    // ends.
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // A refresh asked for during the transition is applied here, once
                    // mFragmentAnimating is false again.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        updateOptionsMenu();

        // MapView needs the host's lifecycle calls forwarded to it. It stays null until the map
        // row exists, hence the check.
        if (mMapView != null) {
            mMapView.onResume();
        }

        setTitle();

        updateUI();

        // This runs on every resume for as long as the account is not set up. The dialog cannot be
        // cancelled, so the only way out is the button that opens the profile.
        if (!User.get(getActivity()).isAccountSetup() && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.benefits_info_title));
            builder.setMessage(getString(R.string.alert_profile_not_setup));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

}
