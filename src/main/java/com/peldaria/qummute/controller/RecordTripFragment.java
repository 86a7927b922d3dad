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
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.content.res.ResourcesCompat;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.view.BaseEditText;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.peldaria.qummute.model.Coordinates;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.view.Format;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.peldaria.qummute.model.CompressedWorkWeek;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.TripRecurrence;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import com.peldaria.qummute.view.BaseTextViewButton;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import com.peldaria.qummute.view.BaseSpinner;
import android.widget.AdapterView;
import com.peldaria.qummute.model.TripProfileListing;
import android.content.res.Resources;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.util.TypedValue;
import android.view.Gravity;
import androidx.annotation.LayoutRes;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.view.BorderTextView;
import com.google.android.gms.maps.OnMapReadyCallback;
import android.text.style.TabStopSpan;
import android.widget.Button;
import android.widget.CompoundButton;
import androidx.appcompat.widget.SwitchCompat;
import android.widget.Spinner;
import java.lang.reflect.Method;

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
    /**
     * These are row IDs in display order, one entry per row on the screen.
     */
    private List<Integer> mListItems;
    /**
     * Together with mSelectedMode, this list decides the rows and positions of
     * ModesSpinnerAdapter.
     */
    private List<TripMode> mModes;
    /**
     * For mode 14 this is the number of legs. Locations 0 through mSelectedModes are then required
     * and measured.
     */
    private int mSelectedModes;
    // Modes
    private TripMode mSelectedMode;
    private int mSelectedSaveProfile;
    private TripProfile mSelectedSavedProfile;
    private List<TripMode> mSelectedMultimodeModes;
    private String mSelectedTripProfileName;
    /**
     * Each of these flags holds 1 or 2 as set by the radio listeners below: 2 when the first
     * button is chosen, 1 when the second is. Any other value leaves updateLayout checking neither
     * button.
     */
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
    /**
     * Index of the address row that was tapped last, from 0 to 4. It is set by the address row
     * click handlers.
     */
    private int mSelectedAddressIndex = 0;
    /**
     * Total trip distance in meters. A value of 0 means it has not been computed or could not be
     * measured.
     */
    private double mTripDistance = 0;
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

    /**
     * The row holders are cached here, one per view type, by onCreateViewHolder. Each stays null
     * until its row is first created. onBindViewHolder reads these fields instead of the holder it
     * is given.
     */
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
    // Constants for list row types
    private static final int HEADER_BASIC_TYPE_ID = 1;
    private static final int TITLE_SPINNER_SAVED_PROFILES_ID = 2;
    private static final int TITLE_SPINNER_MODE_ID = 3;
    private static final int TITLE_RADIOGROUP3_MODES_ID = 4;
    private static final int HEADER_ROUTE_ID = 5;
    private static final int TITLE_TEXTBUTTON_ADDRESS1_ID = 6;
    private static final int TITLE_TEXTBUTTON_ADDRESS2_ID = 7;
    private static final int TITLE_TEXTBUTTON_ADDRESS3_ID = 8;
    private static final int TITLE_TEXTBUTTON_ADDRESS4_ID = 9;
    private static final int TITLE_TEXTBUTTON_ADDRESS5_ID = 10;
    private static final int MAP_ID = 11;
    private static final int MAP_FOOTER_ID = 12;
    private static final int HEADER_DETAILS_ID = 13;
    private static final int TITLE_RADIOGROUP_COMMUTING_ID = 14;
    private static final int TITLE_RADIOGROUP_ROUND_TRIP_ID = 15;
    private static final int TITLE_SPINNER_DEPART_DATE_ID = 16;
    private static final int TITLE_SPINNER_DEPART_TIME_ID = 17;
    private static final int TITLE_SPINNER_RETURN_DATE_ID = 18;
    private static final int TITLE_SPINNER_RETURN_TIME_ID = 19;
    private static final int TITLE_SPINNER_TRAVELERS_ID = 20;
    private static final int RIDESHARE_MEMBERS_ID = 21;
    private static final int TITLE_RADIOGROUP_RECORD_WEEKLY_ID = 22;
    private static final int TITLE_RADIOGROUP_SAVE_PROFILE_ID = 24;
    private static final int TITLE_SPINNER_STARTING_DATE_ID = 26;
    private static final int TITLE_SPINNER_DAYS_HOURS_ID = 28;
    private static final int TITLE_TEXT_COMPLETION_DATE_ID = 29;
    private static final int TITLE_SPINNER_DAYS_DRIVERS_ID = 30;
    private static final int TITLE_TEXTINPUT_TRIP_NAME_ID = 31;
    private static final int HEADER_RECORD_TRIP_ID = 32;
    private static final int BUTTON_RECORD_TRIP_ID = 33;
    private static final int BUTTON_EDIT_ID = 34;
    private static final int BUTTON_DELETE_ID = 35;
    private static final int HEADER_ENVIRONMENTAL_BENEFITS_ID = 36;
    private static final int TITLE_TEXTBUTTON_POINTS_ID = 37;
    private static final int TITLE_TEXTBUTTON_MILES_ID = 38;
    private static final int TITLE_TEXTBUTTON_GAS_ID = 39;
    private static final int TITLE_TEXTBUTTON_SAVINGS_ID = 40;
    private static final int TITLE_TEXTBUTTON_CALORIES_ID = 41;
    private static final int TITLE_TEXTBUTTON_EMISSIONS_ID = 42;
    private static final int FOOTER_ID = 43;
    // Constants for view types
    private static final int VIEWTYPE_HEADER_TYPE = 101;
    private static final int VIEWTYPE_SPINNER_SAVED_PROFILES = 102;
    private static final int VIEWTYPE_SPINNER_MODE = 103;
    private static final int VIEWTYPE_RADIOGROUP3_MODES = 104;
    private static final int VIEWTYPE_HEADER_ROUTE = 105;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS1 = 106;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS2 = 107;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS3 = 108;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS4 = 109;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS5 = 110;
    private static final int VIEWTYPE_MAP = 111;
    private static final int VIEWTYPE_MAPFOOTER = 112;
    private static final int VIEWTYPE_HEADER_DETAILS = 113;
    private static final int VIEWTYPE_RADIOGROUP_COMMUTING = 114;
    private static final int VIEWTYPE_RADIOGROUP_ROUND_TRIP = 115;
    private static final int VIEWTYPE_SPINNER_DEPART_DATE = 116;
    private static final int VIEWTYPE_SPINNER_DEPART_TIME = 117;
    private static final int VIEWTYPE_SPINNER_RETURN_DATE = 118;
    private static final int VIEWTYPE_SPINNER_RETURN_TIME = 119;
    private static final int VIEWTYPE_SPINNER_TRAVELERS = 120;
    private static final int VIEWTYPE_MEMBERS = 121;
    private static final int VIEWTYPE_RADIOGROUP_RECORD_WEEKLY = 122;
    private static final int VIEWTYPE_RADIOGROUP_SAVE_PROFILE = 124;
    private static final int VIEWTYPE_SPINNER_STARTING_DATE = 126;
    private static final int VIEWTYPE_DAYS_HOURS = 128;
    private static final int VIEWTYPE_TEXT_COMPLETION_DATE = 129;
    private static final int VIEWTYPE_DAYS_DRIVERS = 130;
    private static final int VIEWTYPE_TEXTINPUT_TRIP_NAME = 131;
    private static final int VIEWTYPE_HEADER_RECORD_TRIP = 132;
    private static final int VIEWTYPE_BUTTON_RECORD_TRIP = 133;
    private static final int VIEWTYPE_BUTTON_EDIT = 134;
    private static final int VIEWTYPE_BUTTON_DELETE = 135;
    private static final int VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS = 136;
    private static final int VIEWTYPE_TEXTBUTTON_POINTS = 137;
    private static final int VIEWTYPE_TEXTBUTTON_MILES = 138;
    private static final int VIEWTYPE_TEXTBUTTON_GAS = 139;
    private static final int VIEWTYPE_TEXTBUTTON_SAVINGS = 140;
    private static final int VIEWTYPE_TEXTBUTTON_CALORIES = 141;
    private static final int VIEWTYPE_TEXTBUTTON_EMISSIONS = 142;
    private static final int VIEWTYPE_FOOTER = 143;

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
            // The super constructor registers a click listener, which makes the item view
            // clickable. Clearing clickability below has to come after this call, or it would be
            // switched back on.
            super(inflater, parent, R.layout.cell_header);
            // Get title
            TextView textView = itemView.findViewById(R.id.header);
            // Default
            itemView.setClickable(false);
            textView.setClickable(false);
            // Set values
            switch (listItem) {
                // The title follows the row ID passed to the constructor, not the view type. An ID
                // without a case keeps whatever text the layout defines.
                case HEADER_BASIC_TYPE_ID:
                    textView.setText(getString(R.string.headerTripType));
                    break;
                case HEADER_ROUTE_ID:
                    textView.setText(getString(R.string.headerTripRouteInfo));
                    break;
                case HEADER_DETAILS_ID:
                    textView.setText(getString(R.string.headerDetails));
                    break;
                // The record-trip header shows no title text.
                case HEADER_RECORD_TRIP_ID:
                    textView.setText("");
                    break;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    textView.setText(getString(R.string.environmentalBenefits));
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
            // The super constructor made the item view clickable when it set the click listener.
            // The footer switches that off here.
            super(inflater, parent, R.layout.cell_footer);
            // No click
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

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }

        super.onPause();
    }

	private void explainMiles() {
		String details;
		
		// Any trip with more than one mode gets the default text before single-mode values are
		// checked.
		if(mTrip.getModes().size() > 1) {
			details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
		}
		else if(mTrip.getMode() == 16) {
			details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
		}
		else {
			// Reaching this switch takes exactly one mode; an empty mode list would make get(0)
			// throw.
			switch(mTrip.getModes().get(0)) {
				case 4:
				case 5:
					if(mTrip.isYouDrove()) {
						details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
					}
					else {
						details = getString(R.string.record_trip_benefit_details_miles_traveled_other);
					}
					break;
				case 8:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_carpool_vanpool);
					break;
				case 12:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_bip);
					break;
				case 15:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_other);
					break;
				default:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_other);
					break;
			}
		}
		explainBenefit(getString(R.string.record_trip_benefit_miles), new SpannableString(details));
	}

	private void explainGas() {
		String title = getString(R.string.record_trip_benefit_gas_saved);
		String details;
		SpannableString ss;
		
		// Any nonzero gas figure, negative included, wins over every mode-based branch below.
		if(mTrip.getGas() != 0) {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_view_vehicles);
			details = getString(R.string.record_trip_benefit_details_gas_saved_n_gallons, benefitGotoVehiclesLink);
			ss = new SpannableString(details);
			// The tab-stop span covers the whole text; the link and underline spans are layered
			// over part of it.
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Link "View vehicles" text to the vehicle editor
			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();
			// The formatted string must hold the link text verbatim. If indexOf returns -1,
			// setSpan throws on the negative start.
			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Underline "View vehicles" text
			ss.setSpan(new UnderlineSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_gas_saved_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_gas_saved_default);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_gas_saved_vehicles);
			details = getString(R.string.record_trip_benefit_details_gas_saved_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainSavings() {
		String title = getString(R.string.record_trip_benefit_savings);
		String details;
		SpannableString ss;

		// Unfinished trips always get the default text, whatever their mode or savings.
		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_savings_default);
			ss = new SpannableString(details);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_savings_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.getSavings() > 0) {
			String benefitSavingsLink = getString(R.string.record_trip_savings_learn_more);
			details = getString(R.string.record_trip_benefit_details_savings_positive, benefitSavingsLink);
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int benefitSavingsIdx = details.indexOf(benefitSavingsLink);
			int benefitSavingsLength = benefitSavingsLink.length();

			ss.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"), benefitSavingsIdx, benefitSavingsIdx + benefitSavingsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), benefitSavingsIdx, benefitSavingsIdx + benefitSavingsLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_savings_negative);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_savings_vehicles);
			details = getString(R.string.record_trip_benefit_details_savings_negative_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}

	private void explainCalories() {
		String title = getString(R.string.record_trip_benefit_calories_burned);
		String details;
		SpannableString ss = null;
		String item1 = null;
		String item2 = null;
		boolean hasBiking = false;
		boolean hasWalking = false;

		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_calories_burned_default);
			ss = new SpannableString(details);
		}
		else {
			for(int mode : mTrip.getModes()) {
				if(mode == 6) {
					hasWalking = true;
				}
				if(mode == 7) {
					hasBiking = true;
				}
			}
			// Any gender value other than 2 or 3, unset included, takes the third set of figures.
			boolean isFemale = User.get(getActivity()).getGender() == 2;
			boolean isMale = User.get(getActivity()).getGender() == 3;

			// If the trip has neither walking nor biking, the body stays empty and only the
			// zero-length tab-stop span is set.
			details = "";
			if(hasBiking) {
				if(isFemale) {
					item1 = getString(R.string.record_trip_benefit_details_calories_female, String.valueOf(255));
				}
				else if(isMale) {
					item1 = getString(R.string.record_trip_benefit_details_calories_male, String.valueOf(204));
				}
				else {
					item1 = getString(R.string.record_trip_benefit_details_calories_other, String.valueOf(230));
				}
				details = details + getString(R.string.record_trip_benefit_details_calories_burned_item_bike, String.valueOf(2), item1);
			}
			if(hasWalking) {
				if(isFemale) {
					item2 = getString(R.string.record_trip_benefit_details_calories_female, String.valueOf(364));
				}
				else if(isMale) {
					item2 = getString(R.string.record_trip_benefit_details_calories_male, String.valueOf(292));
				}
				else {
					item2 = getString(R.string.record_trip_benefit_details_calories_other, String.valueOf(328));
				}
				// The blank-line separator is added only when a biking paragraph comes before this
				// one.
				if(!details.isEmpty()) {
					details = details + "\n\n";
				}
				details = details + getString(R.string.record_trip_benefit_details_calories_burned_item_walk, String.valueOf(10), item2);
			}
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(item1 != null) {
				// Link the calorie text to the exercise reference page
				int idx = details.indexOf(item1);
				int length = item1.length();
				ss.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Underline the calorie text
				ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if(item2 != null) {
				// Link the calorie text to the exercise reference page
				int idx = details.lastIndexOf(item2);
				int length = item2.length();
				ss.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Underline the calorie text
				ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainEmissions() {
		String title = getString(R.string.record_trip_benefit_emissions_saved);
		String details;
		SpannableString ss;

		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_default);
			ss = new SpannableString(details);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.getEmissions() > 0) {
			// The link text is formatted with the value first, then embedded in the full message.
			// The underline is found by searching for it.
			String benefitEmissionsLink = getString(R.string.record_trip_benefit_details_emissions_saved_n_pounds, String.valueOf(19.6));
			details = getString(R.string.record_trip_benefit_details_emissions_saved_positive, benefitEmissionsLink);
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Underline emission text
			int idx = details.indexOf(benefitEmissionsLink);
			int length = benefitEmissionsLink.length();
			ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Subscript the first "2" in emission text
			idx = details.indexOf("2");
			length = String.valueOf(2).length();
			ss.setSpan(BaseSpans.SubscriptSizeSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new BaseSubscriptSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Subscript the last "2" in emission text
			idx = details.lastIndexOf("2");
			length = String.valueOf(2).length();
			ss.setSpan(BaseSpans.SubscriptSizeSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new BaseSubscriptSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_negative);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_emissions_saved_vehicles);
			details = getString(R.string.record_trip_benefit_details_emissions_saved_negative_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainRecordWeekly() {
		if(getActivity() != null) {
			// The dialog is built once, so later calls only show it again.
			if(mRecordWeeklyInfoDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.record_weekly_dialog_title));
				builder.setMessage(getString(R.string.record_weekly_explanation));
				builder.setPositiveButton(android.R.string.ok, null);
				mRecordWeeklyInfoDialog = builder.create();
			}
			mRecordWeeklyInfoDialog.show();
		}
	}

	private void explainBenefit(String title, SpannableString message) {
		// One dialog serves every benefit explanation. Only the title and text are replaced on
		// each call.
		if((mBenefitDetailsDialog == null) && (getActivity() != null)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View layout = getActivity().getLayoutInflater().inflate(R.layout.view_progress, mRecyclerView, false);
			mBenefitDetailsTextView = layout.findViewById(R.id.text_view_progress_details);
			// Without LinkMovementMethod, the clickable and URL spans in the message would not
			// respond to taps.
			mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok, null);
			mBenefitDetailsDialog = builder.create();
		}
		mBenefitDetailsDialog.setTitle(title);
		mBenefitDetailsTextView.setText(message);
		mBenefitDetailsDialog.show();
	}

	private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The dialog is hidden, not dismissed, so the same instance can be shown again
				// later.
				mBenefitDetailsDialog.hide();
				showVehicles();
			}
		};
	}

	private BaseClickableSpan explainRouteClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The disclaimer dialog is built on the first tap and reused on later taps.
				if((mRouteDisclaimerDialog == null) && (getActivity() != null)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.record_trip_route_title));
					builder.setMessage(getString(R.string.record_trip_route_disclaimer));
					builder.setPositiveButton(android.R.string.ok, null);
					mRouteDisclaimerDialog = builder.create();
				}
				mRouteDisclaimerDialog.show();
			}
		};
	}

	private void viewMemberDetails() {
		if(mSelectedMember != null) {
			// Member details open only when a member is currently selected.
			showFragment(MemberFragment.newInstance(mSelectedMember, true, 0, 0, false, false, false, false), true);
		}
	}

	private void showMemberOptionsDialog() {
		if(mSelectedMember != null) {
			// The sheet is built once. The listeners read mSelectedMember when clicked, so they
			// act on the member selected at that moment.
			if(mMemberOptionsDialog == null) {
				View layout = getLayoutInflater().inflate(R.layout.view_before_trip_reminder_dialog_options, mRecyclerView, false);
				LinearLayout viewDetailsRow = layout.findViewById(R.id.idr_member_options_details_row);
				LinearLayout removeRow = layout.findViewById(R.id.idr_member_options_remove_row);
				LinearLayout reminderRow = layout.findViewById(R.id.idr_member_options_reminder_row);
				TextView viewDetailsTextView = layout.findViewById(R.id.text_view_member_options_details);
				TextView reminderTextView = layout.findViewById(R.id.text_view_member_options_reminder);

				// The reminder row is hidden, although its text and icon are still set below.
				reminderRow.setVisibility(View.GONE);
				viewDetailsRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMemberOptionsDialog.hide();
						viewMemberDetails();
					}
				});

				removeRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMemberOptionsDialog.hide();
						if(mSelectedMember != null) {
							Member matchingMember = null;
							// Members are matched by id, not by reference. Only the first list
							// entry with that id is removed.
							for(Member member : mSelectedMembers) {
								if(member.getMemberId() == mSelectedMember.getMemberId()) {
									matchingMember = member;
									break;
								}
							}
							if(matchingMember != null) {
								// Removal happens after the loop ends, so the list is never
								// changed while it is being iterated.
								mSelectedMembers.remove(matchingMember);
								if(mMembersView != null) {
									mMembersView.updateLayout();
								}
							}
						}
					}
				});

				mMemberOptionsTitleTextView = layout.findViewById(R.id.text_view_before_trip_reminder_options_title);

				viewDetailsTextView.setText(getString(R.string.object_details));
				reminderTextView.setText(getString(R.string.record_trip_member_option_before_trip_reminder));

				// Set icon colors
				ImageView viewDetailsImageView = layout.findViewById(R.id.image_view_member_options_details);
				ImageView reminderImageView = layout.findViewById(R.id.image_view_member_options_reminder);
				int brandColor = ResourcesCompat.getColor(getResources(), R.color.tertiary, null);
				viewDetailsImageView.setImageResource(R.drawable.ic_info_24dp);
				viewDetailsImageView.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
				reminderImageView.setImageResource(R.drawable.ic_reminders_24dp);
				reminderImageView.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);

				if(getActivity() != null) {
					mMemberOptionsDialog = new BottomSheetDialog(getActivity());
					mMemberOptionsDialog.setContentView(layout);
					// design_bottom_sheet is the container the Material bottom sheet dialog
					// creates. It is null until setContentView has run.
					FrameLayout bottomSheet = mMemberOptionsDialog.findViewById(R.id.design_bottom_sheet);
					if(bottomSheet != null) {
						BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
						// Expanding at once shows every option row instead of the collapsed peek
						// height.
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				}
			}
			// The title is refreshed on every show, so the reused sheet names the current member.
			mMemberOptionsTitleTextView.setText(mSelectedMember.getFullname());
			mMemberOptionsDialog.show();
		}
	}

    private void updateMap() {
        if(mMapViewHolder == null
                || mMapView == null
                || mMapViewHolder.getMap() == null
                || getActivity() == null) {
            return;
        }

        // Markers and polylines from the previous draw are removed from the map before redrawing,
        // so repeated calls do not stack overlays.
        if(mMapMarkers != null && !mMapMarkers.isEmpty()) {
            for(Marker mapMarker : mMapMarkers) {
                mapMarker.remove();
            }
            mMapMarkers.clear();
        }

        // The distance is reset here and set again only when a route arrives.
        mTripDistance = 0d;

        if(mPolylines != null && !mPolylines.isEmpty()) {
            for(Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();
        }
        else {
            mPolylines = new ArrayList<>();
        }

        if(mSelectedLocations == null || mSelectedLocations.isEmpty()) {
            /**
             * No locations yet. Show the default map.
             */
            showDefaultMap(mMapViewHolder.getMap());
            mMapView.setVisibility(View.VISIBLE);
            return;
        }

        // A leg joins two locations, so two are drawn by default. In mode 14 with N selected
        // modes, N + 1 locations are drawn; for example, 3 modes give 4 locations and 3 legs. If
        // mSelectedModes is 0, the default of 2 applies.
        int totalLocations = 2;
        if(mSelectedMode.getMode() == 14) {
            if(mSelectedModes > 0) {
                totalLocations = mSelectedModes + 1;
            }
        }

        List<Location> locationsToDraw = new ArrayList<>();
        // Only the first totalLocations entries are considered, and entries without coordinates
        // are skipped. From here on, indexes count drawn locations only, not positions in
        // mSelectedLocations.
        for(int i = 0; i < totalLocations; i++) {
            if(i < mSelectedLocations.size()) {
                Location location = mSelectedLocations.get(i);
                if(location.haveLatitudeAndLongitude()) {
                    locationsToDraw.add(location);
                }
            }
        }

        // A single usable location has no span to fit. The camera zooms to it at 16.5 and gets a
        // marker, and no routes are requested.
        if(locationsToDraw.size() == 1) {
            /**
             * Just one location. Zoom in to that location.
             */
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    locationsToDraw.get(0).getLatLng(), 16.5f);
            mMapViewHolder.getMap().moveCamera(cameraUpdate);

            updateMapMarkers(locationsToDraw);
            mMapView.setVisibility(View.VISIBLE);
            return;
        }
        else if(locationsToDraw.size() < 2) {
            /**
             * Fewer than two usable locations. Show the default map.
             */
            showDefaultMap(mMapViewHolder.getMap());
            mMapView.setVisibility(View.VISIBLE);
            return;
        }

        /**
         * Fit the camera to all locations, padded by 8% on each side.
         */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Location location : locationsToDraw) {
            if(location.haveLatitudeAndLongitude()) {
                builder.include(location.getLatLng());
            }
        }
        LatLngBounds bounds = builder.build();

        // Widens the box by 8% of its span on each side before fitting the camera. For example, a
        // 0.5° latitude span gets 0.04° added north and south, for 0.58° in total.
        double latO = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) * 0.08;
        double lngO = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) * 0.08;
        LatLng northeast = new LatLng(bounds.northeast.latitude + latO,
                bounds.northeast.longitude + lngO);
        LatLng southwest = new LatLng(bounds.southwest.latitude - latO,
                bounds.southwest.longitude - lngO);

        // A fresh builder is used so the new bounds come from the two widened corners alone.
        builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(southwest);

        bounds = builder.build();

        // Zero, because the margin is already built into the widened bounds.
        int padding = 0; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        if(mMapView != null && mMapViewHolder != null) {
            mMapViewHolder.getMap().moveCamera(cu);
            mMapView.setVisibility(View.VISIBLE);

            updateMapMarkers(locationsToDraw);
        }

        if(mDirections == null) {
            mDirections = new Directions();
        }

        // Each pair of neighbouring drawn locations is one leg, so N locations give N - 1
        // direction requests. Leg i runs from locationsToDraw[i] to locationsToDraw[i + 1].
        for(int i = 0; i < locationsToDraw.size() - 1; i++) {
            final Location srcLocation = locationsToDraw.get(i);
            final Location destLocation = locationsToDraw.get(i + 1);

            /**
             * Route type for this leg: modes 6 and 17 use route type 6,
             * modes 7 and 13 their own, anything else 18.
             */
            int destMode = 18;

            if(mSelectedMode != null) {
                switch(mSelectedMode.getMode()) {
                    case 6:
                    case 17: {
                        destMode = 6;
                        break;
                    }
                    // In mode 14, leg i takes its route type from mSelectedMultimodeModes[i]. Legs
                    // past the end of that list, and modes other than 6, 7, 13 and 17, keep 18.
                    case 14: {
                        if (i < mSelectedMultimodeModes.size()) {
                            switch (mSelectedMultimodeModes.get(i).getMode()) {
                                case 6:
                                case 17: {
                                    destMode = 6;
                                    break;
                                }
                                case 7: {
                                    destMode = 7;
                                    break;
                                }
                                case 13: {
                                    destMode = 13;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        destMode = 13;
                        break;
                    }
                    case 7: {
                        destMode = 7;
                        break;
                    }
                }
            }

            // A single Directions instance is created once and reused for every leg and every
            // later redraw.
            mDirections.fetchDirections(getActivity(), srcLocation, destLocation,
                    destMode, new Directions.RouteCallbackInterface() {
                        @Override
                        public void doneGettingRoute(final Route route, final Exception exception) {
                            if(getActivity() != null) {
                                // The route callback is hopped onto the UI thread before touching
                                // the map, because Google Maps overlays must be added on the main
                                // thread. If the fragment has detached by then, the result is
                                // dropped.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the driving fallback also fails, that leg is left
                                        // without a line; the markers and camera stay as they are.
                                        if(exception != null || route == null) {
                                            /**
                                             * No route for this mode. Fall back
                                             * to driving directions.
                                             */
                                            mDirections.fetchDrivingDirections(getActivity(), srcLocation,
                                                    destLocation, null,
                                                    new Directions.RouteCallbackInterface() {
                                                        @Override
                                                        public void doneGettingRoute(final Route route, final Exception exception) {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (exception != null || route == null) {
                                                                            return;
                                                                        }

                                                                        updateRoute(route);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                            return;
                                        }

                                        updateRoute(route);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Runs once per leg that returns a route. Each route's distance is added to mTripDistance,
     * which updateMap resets, so after several legs it holds the total of the routes drawn.
     */
    private void updateRoute(Route route) {
        mTripDistance += route.getDistance();

        if(mMapViewHolder != null && mMapViewHolder.getMap() != null) {
            // Each route polyline is drawn twice, a stroke line and then a fill line. Both are
            // kept in mPolylines so the next updateMap removes them.
            for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                routePolyline.setUserRoute(true);
                routePolyline.setMatchRoute(false);

                PolylineOptions lineOptions = routePolyline.userStrokePolylineOptions(getActivity());
                Polyline polyline = mMapViewHolder.getMap().addPolyline(lineOptions);
                mPolylines.add(polyline);

                lineOptions = routePolyline.userFillPolylineOptions(getActivity());
                polyline = mMapViewHolder.getMap().addPolyline(lineOptions);
                mPolylines.add(polyline);
            }
        }

        if(mMapFooterView != null) {
            mMapFooterView.showRouteDisclaimer();
        }

        mMapView.setVisibility(View.VISIBLE);
    }

    /**
     * Places one marker per location, in order. In mode 14, marker i uses mode i. Markers past the
     * last selected mode, such as the final destination, reuse the last mode; with 2 modes and 3
     * locations, marker 2 uses mode index 1.
     */
    private void updateMapMarkers(List<Location> locations) {
        if(mMapMarkers == null) {
            mMapMarkers = new ArrayList<>();
        }

        for(int i = 0; i < locations.size(); i++) {
            int iconResId;
            int mode;
            if(mSelectedMode.getMode() == 14
                    && mSelectedModes > 0) {
                if(i < mSelectedModes && i < mSelectedMultimodeModes.size()) {
                    iconResId = mSelectedMultimodeModes.get(i).getIconResource();
                    mode = mSelectedMultimodeModes.get(i).getMode();
                }
                else {
                    /**
                     * Fall back to the last selected mode.
                     */
                    iconResId = mSelectedMultimodeModes.get(mSelectedModes-1).getIconResource();
                    mode = mSelectedMultimodeModes.get(mSelectedModes-1).getMode();
                }
            }
            else {
                iconResId = mSelectedMode.getIconResource();
                mode = mSelectedMode.getMode();
            }

            // For the listed modes the icon is replaced by a fixed drawable. Any other mode keeps
            // the icon from its own TripMode.
            switch(mode) {
                case 4:
                case 5: {
                    iconResId = 2131231149;
                    break;
                }
                case 6: {
                    iconResId = 2131231145;
                    break;
                }
                case 7: {
                    iconResId = 2131231166;
                    break;
                }
                case 13: {
                    iconResId = 2131231162;
                    break;
                }
                case 16: {
                    iconResId = 2131231153;
                    break;
                }
                case 17: {
                    iconResId = 2131231161;
                    break;
                }
            }

            // A marker is added only for a non-negative icon id while the fragment is attached.
            if(iconResId >= 0 && getActivity() != null) {
                Marker marker = createLocationMarker(mMapViewHolder.getMap());
                marker.setPosition(locations.get(i).getLatLng());
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getActivity().getResources(),
                                iconResId)));
                // updateMap clears mMapMarkers first, so markers are normally appended. Otherwise
                // slot i is replaced.
                if(i < mMapMarkers.size()) {
                    mMapMarkers.set(i, marker);
                }
                else {
                    mMapMarkers.add(marker);
                }
            }
        }
    }

    /**
     * Returns null when the fragment is detached. The position at 0, 0 is a placeholder that the
     * caller overwrites.
     */
    private Marker createLocationMarker(GoogleMap map) {
        MarkerOptions options;
        Marker marker = null;
        if(getActivity() != null) {
            options = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0d, 0d))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getActivity().getResources(),
                                    2131231160)));
            marker = map.addMarker(options);
        }

        return marker;
    }

    /**
     * Centres and zooms using the Branding values. A null map leaves the camera unchanged.
     */
    private void showDefaultMap(GoogleMap map) {
        if(map == null) {
            return;
        }

        /**
         * Center the map on the branding's default location.
         */
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                        Branding.get(getActivity()).getMapCenterLng()),
                        Branding.get(getActivity()).getMapCenterZoom()));
    }

    /**
     * The dialog is built once and cached, then shown again on later calls. The clickable span
     * covers the first occurrence of orgText inside the formatted message.
     */
    private void showOrgRequiredForBrownBagDialog() {
        if(mOrgRequiredForBrownBagDialog == null && getActivity() != null) {
            final String orgText = getString(2132019819);
            String messageText = getString(2132019818, orgText);
            SpannableString spannableString = new SpannableString(messageText);
            final int orgLength = orgText.length();
            int orgIndex = messageText.indexOf(orgText);

            spannableString.setSpan(new BaseClickableSpan() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    // Tapping the link hides the dialog before switching to the profile screen, so
                    // it is not left on top.
                    mOrgRequiredForBrownBagDialog.hide();
                    showProfileOrg();
                }
            }, orgIndex, orgIndex + orgLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater()
                    .inflate(2131624001, mRecyclerView, false);
            TextView messageTextView = view.findViewById(R.id.branded_text);
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan.
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);

            builder.setTitle(getString(2132019903));
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForBrownBagDialog = builder.create();
        }

        mOrgRequiredForBrownBagDialog.show();
    }

    /**
     * Same build-once pattern and clickable link as the brown-bag dialog, with a different message
     * string.
     */
    private void showOrgRequiredForTelecommuteCompWeekDialog() {
        if(mOrgRequiredForTelecommuteCompWeekDialog == null && getActivity() != null) {
            final String orgText = getString(2132019819);
            String messageText = getString(2132019820,
                    orgText);
            SpannableString spannableString = new SpannableString(messageText);
            final int orgLength = orgText.length();
            int orgIndex = messageText.indexOf(orgText);

            spannableString.setSpan(new BaseClickableSpan() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    mOrgRequiredForTelecommuteCompWeekDialog.hide();
                    showProfileOrg();
                }
            }, orgIndex, orgIndex + orgLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater()
                    .inflate(2131624001, mRecyclerView, false);
            TextView messageTextView = view.findViewById(R.id.branded_text);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);

            builder.setTitle(getString(2132019903));
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForTelecommuteCompWeekDialog = builder.create();
        }

        mOrgRequiredForTelecommuteCompWeekDialog.show();
    }

    /**
     * A non-empty template URL opens in a viewing app. An empty one shows the More screen in the
     * bottom navigation instead.
     */
    private void showContactUs() {
        String surveyTemplate = "https://contact.example/form";
        if(!surveyTemplate.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    surveyTemplate)));
        }
        else {
            BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
            // The back stack is cleared before the bottom-nav fragment is swapped, so Back does
            // not return to this screen.
            clearBackStack();
            MoreFragment fragment = MoreFragment.newInstance(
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
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1);
            if (bottomNavActivity != null) {
                bottomNavActivity.changeBottomNavFragment(fragment);
            }
        }
    }

    private void showProfile() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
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
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Identical to showProfile except for one additional true flag passed to
     * MeFragment.newInstance.
     */
    private void showProfileOrg() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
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
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showTripProfiles() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        TripsFragment fragment = TripsFragment.newInstance(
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
                -1,
                -1,
                null, null, null, null, -1
        );
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showVehicles() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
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
                true,
                false,
                false
        );
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * The dialog is built on the first call and reused afterwards. Its positive button jumps to
     * the trip profiles list.
     */
    public void showTooManyTripProfilesAlert() {
        if(getActivity() != null && mTooManyTripProfilesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132020642));
            builder.setMessage(getString(2132020639));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(getString(2132018850), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showTripProfiles();
                }
            });
            mTooManyTripProfilesDialog = builder.create();
        }

        mTooManyTripProfilesDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    /**
     * Moving focus to a non-editing view takes focus away from whichever edit text had it once the
     * keyboard is dismissed.
     */
    private void clearFormFocus() {
        /**
         * Move focus to a view that is not an edit text.
         */
        mEmptyListTextView.requestFocus();
    }

    /**
     * Does nothing if there is neither a trip nor a profile, or if the fragment is detached. When
     * both are set, the trip takes precedence, both for the wording and for what is deleted.
     */
    private void deleteTripOrProfile() {
        if((mTrip == null && mTripProfile == null) || getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(getString(2132018842),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mTrip != null) {
                            // The activity dialog stays up until one of the Deleted or Failed
                            // messages below hides it.
                            mSystemActivityDialog.showDeleting(true);
                            new Trips().deleteTrip(getActivity(), mTrip.getTripId());
                        }
                        else if(mTripProfile != null) {
                            mSystemActivityDialog.showDeleting(true);
                            TripProfiles.get().deleteProfile(getActivity(), mTripProfile.getTripProfileId());
                        }
                    }
                });
        if(mTrip != null) {
            builder.setTitle(getString(2132018814));
            builder.setMessage(getString(2132019813));
            builder.show();
        }
        else if(mTripProfile != null) {
            // A profile with a recurrence start date gets different title and message strings from
            // one without.
            if(mTripProfile.getRecurrence() != null
                    && mTripProfile.getRecurrence().getStartDate() != null) {
                builder.setTitle(getString(2132018830));
                builder.setMessage(getString(2132019815));
            }
            else {
                builder.setTitle(getString(2132019898));
                builder.setMessage(getString(2132019814));
            }

            builder.show();
        }
    }

    /**
     * Success dialogs are built fresh on every message and are not cached. Pressing OK closes this
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage deletedTripMessage) {
        mSystemActivityDialog.hide();
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132019905));
            builder.setMessage(getString(2132019887));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    /**
     * Failure dialogs are built once and reused. The activity dialog is hidden first, so the error
     * is not shown underneath it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage failedToDeleteTripMessage) {
        mSystemActivityDialog.hide();
        if (getActivity() != null && mErrorDeletingTripDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132018817));
            builder.setMessage(getString(2132018795));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingTripDialog = builder.create();
        }

        mErrorDeletingTripDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage deletedTripProfileMessage) {
        mSystemActivityDialog.hide();
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132019906));
            builder.setMessage(getString(2132019888));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripProfileMessage(TripProfiles.FailedToDeleteTripProfileMessage failedToDeleteTripProfileMessage) {
        mSystemActivityDialog.hide();
        if (getActivity() != null && mErrorDeletingTripProfileDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132018817));
            builder.setMessage(getString(2132018796));
            builder.setPositiveButton(android.R.string.yes, null);
            mErrorDeletingTripProfileDialog = builder.create();
        }

        mErrorDeletingTripProfileDialog.show();
    }

    /**
     * Validates the form in a fixed order: location coordinates, depart and return times, weekly
     * days, profile name, then distance. It stops at the first failure. If everything passes, it
     * saves, asks to confirm a long trip, or for modes 8, 12 and 15 fetches the
     * home-to-organization route first.
     */
    private void checkToRecordOrSave() {
        // Number of locations that must have coordinates for the selected mode
        int lastLocationIndex = 0;
        // lastLocationIndex here counts the leading locations that must have coordinates: 0 for
        // modes 8, 12 and 15, mSelectedModes + 1 for mode 14, and 2 otherwise. Example: mode 14
        // with mSelectedModes = 3 checks locations 0 to 3. Only indices 0 to 4 are checked below,
        // so a count above 5 adds no further checks.
        switch (mSelectedMode.getMode()) {
            case 8:
            case 12:
            case 15:
                break;

            case 14:
                lastLocationIndex = (mSelectedModes + 1);
                break;

            default:
                lastLocationIndex = 2;
                break;
        }

        // Every check below follows the same pattern. If the item for the error is fully on
        // screen, the error is shown at once. Otherwise a one-shot scroll listener waits for the
        // list to go idle with that item fully visible, removes itself, and then shows the error.
        // If an idle state arrives before the item is fully visible, the listener stays attached
        // for the next one. A negative errorPosition makes the listener do nothing.
        if (lastLocationIndex > 0
                && !mSelectedLocations.get(0).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(LIST_ITEM_ADDRESS1);
            if (positionCompletelyVisible(errorPosition)) {
                showLocationInvalidError(
                        mAddress1View.getConstraintLayout(),
                        mAddress1View.getTextViewButton(),
                        ERROR_ADDRESS1);
            } else {
                // The listener is added before smoothScrollToPosition so that it sees the idle
                // state that ends this scroll.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocationInvalidError(
                                        mAddress1View.getConstraintLayout(),
                                        mAddress1View.getTextViewButton(),
                                        ERROR_ADDRESS1);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            // Each failed check returns, so only the first problem in this order is reported per
            // attempt.
            return;
        }

        if (lastLocationIndex > 1
                && !mSelectedLocations.get(1).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(LIST_ITEM_ADDRESS2);
            if (positionCompletelyVisible(errorPosition)) {
                showLocationInvalidError(
                        mAddress2View.getConstraintLayout(),
                        mAddress2View.getTextViewButton(),
                        ERROR_ADDRESS2);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocationInvalidError(
                                        mAddress2View.getConstraintLayout(),
                                        mAddress2View.getTextViewButton(),
                                        ERROR_ADDRESS2);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 2
                && !mSelectedLocations.get(2).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(LIST_ITEM_ADDRESS3);
            if (positionCompletelyVisible(errorPosition)) {
                showLocationInvalidError(
                        mAddress3View.getConstraintLayout(),
                        mAddress3View.getTextViewButton(),
                        ERROR_ADDRESS3);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocationInvalidError(
                                        mAddress3View.getConstraintLayout(),
                                        mAddress3View.getTextViewButton(),
                                        ERROR_ADDRESS3);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 3
                && !mSelectedLocations.get(3).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(LIST_ITEM_ADDRESS4);
            if (positionCompletelyVisible(errorPosition)) {
                showLocationInvalidError(
                        mAddress4View.getConstraintLayout(),
                        mAddress4View.getTextViewButton(),
                        ERROR_ADDRESS4);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocationInvalidError(
                                        mAddress4View.getConstraintLayout(),
                                        mAddress4View.getTextViewButton(),
                                        ERROR_ADDRESS4);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 4
                && !mSelectedLocations.get(4).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(LIST_ITEM_ADDRESS5);
            if (positionCompletelyVisible(errorPosition)) {
                showLocationInvalidError(
                        mAddress5View.getConstraintLayout(),
                        mAddress5View.getTextViewButton(),
                        ERROR_ADDRESS5);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocationInvalidError(
                                        mAddress5View.getConstraintLayout(),
                                        mAddress5View.getTextViewButton(),
                                        ERROR_ADDRESS5);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        // Check depart/return date/times
        if (Branding.get(getActivity()).isRecordTripTime()
                && itemIncluded(LIST_ITEM_DEPART_TIME)) {
            if (mSelectedDepartTime == null) {
                final int errorPosition = positionForListItem(LIST_ITEM_DEPART_TIME);
                if (positionCompletelyVisible(errorPosition)) {
                    showDepartTimeError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showDepartTimeError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }

            if (itemIncluded(LIST_ITEM_RETURN_TIME)) {
                if (mSelectedReturnTime == null) {
                    final int errorPosition = positionForListItem(LIST_ITEM_RETURN_TIME);
                    if (positionCompletelyVisible(errorPosition)) {
                        showReturnTimeError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    if (positionCompletelyVisible(errorPosition)) {
                                        mRecyclerView.removeOnScrollListener(this);
                                        showReturnTimeError();
                                    }
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                    return;
                }

                // Check return is after depart
                if (mSelectedDepartTime != null) {
                    // getTime() is split into hours and minutes of the day. Example: 510 gives
                    // departMinute 30 and departHours 8.
                    int departMinute = mSelectedDepartTime.getTime() % 60;
                    int departHours = (mSelectedDepartTime.getTime() - departMinute) / 60;
                    Date departDate = Calendar.get().dateWithHoursAndMinutes(
                            mSelectedDepartDate,
                            departHours,
                            departMinute);
                    int returnMinute = mSelectedReturnTime.getTime() % 60;
                    int returnHours = (mSelectedReturnTime.getTime() - returnMinute) / 60;
                    Date returnDate = Calendar.get().dateWithHoursAndMinutes(
                            mSelectedReturnDate,
                            returnHours,
                            returnMinute);

                    // A return equal to the departure is rejected as well, because it must be
                    // strictly after.
                    if (!returnDate.after(departDate)) {
                        final int errorPosition = positionForListItem(LIST_ITEM_RETURN_TIME);
                        if (positionCompletelyVisible(errorPosition)) {
                            showDepartReturnTimeError();
                        } else {
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                    super.onScrollStateChanged(recyclerView, newState);
                                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        if (positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showDepartReturnTimeError();
                                        }
                                    }
                                }
                            });
                            mRecyclerView.smoothScrollToPosition(errorPosition);
                        }
                        return;
                    }
                }
            }
        }

        // Check weekly reminder
        if (mSelectedRecordWeekly == RADIO_SELECTED_YES && mSelectedMode.getMode() != 12) {
            boolean selectedWeekly = false;
            for (int i=0; i < mSelectedDays.size(); i++) {
                if (mSelectedDays.get(i)) {
                    selectedWeekly = true;
                    break;
                }
            }

            if (!selectedWeekly) {
                final int errorPosition = positionForListItem(LIST_ITEM_DAYS_DRIVERS);
                if (positionCompletelyVisible(errorPosition)) {
                    showNoRecurringDaysError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showNoRecurringDaysError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }
        }

        // Check profile name not blank
        if (itemIncluded(LIST_ITEM_TRIP_NAME)) {
            // The trimmed name is stored back and pushed into the edit text even when the check
            // passes. A name of only whitespace therefore counts as blank.
            if (mSelectedTripProfileName != null) {
                mSelectedTripProfileName = mSelectedTripProfileName.trim();
            }
            if (mTripNameView != null) {
                mTripNameView.updateEditText(mSelectedTripProfileName);
            }
            if (mSelectedTripProfileName == null || mSelectedTripProfileName.isEmpty()) {
                final int errorPosition = positionForListItem(LIST_ITEM_TRIP_NAME);
                if (positionCompletelyVisible(errorPosition)) {
                    showTripProfileNameBlankError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showTripProfileNameBlankError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }
        }

        // Calculate trip distance
        if (mSelectedMode.getMode() != 8
                && mSelectedMode.getMode() != 12
                && mSelectedMode.getMode() != 15) {
            // lastLocationIndex is reused with a new meaning: the number of legs, which is also
            // the index of the final location. Mode 14 has mSelectedModes legs; every other mode
            // here has the single leg 0 to 1.
            if (mSelectedMode.getMode() == 14) {
                lastLocationIndex = mSelectedModes;
            } else {
                lastLocationIndex = 1;
            }

            // If trip distance has not been calculated
            if (mTripDistance == 0) {
                double legDistance = 0;

                for (int j=0; j<lastLocationIndex; j++) {
                    // If possible calculate leg distance (from this to next trip leg)
                    legDistance = 0;
                    int k = j + 1;
                    if (k < mSelectedLocations.size()) {
                        Location location1 = mSelectedLocations.get(j);
                        Location location2 = mSelectedLocations.get(k);

                        if (location1.haveLatitudeAndLongitude() && location2.haveLatitudeAndLongitude()) {
                            legDistance = Coordinates.distanceInMeters(location1.getLatLng(), location2.getLatLng());
                        }
                    }

                    if (legDistance > 0) {
                        mTripDistance += legDistance;
                    } else {
                        mTripDistance = 0; // Can't calculate distance, set to zero
                        break;
                    }
                }
            }

            // For multi-leg trips, check the first and last locations are not within 150 feet
            if (mTripDistance > 0 && lastLocationIndex > 1) {
                Location location1 = mSelectedLocations.get(0);

                if (lastLocationIndex < mSelectedLocations.size()) {
                    Location location2 = mSelectedLocations.get(lastLocationIndex);
                    if (location1.haveLatitudeAndLongitude()
                            && location2.haveLatitudeAndLongitude()
                            && Coordinates.distanceInMeters(location1.getLatLng(), location2.getLatLng()) < 45.72) {
                        mTripDistance = 0; // Locations are too close, set to zero
                    }
                }
            }

            // If trip distance is less than 150 feet (45.72 meters)
            if (!(mTripDistance >= 45.72)) {
                if (getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(2132019902));
                    alertDialogBuilder.setMessage(getString(
                            2132019882,
                            Format.get().numberWithSignificantDigits(150.0, 0)));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.show();
                }
                return;
            }

            double warnLongTripMiles = TripValidations.get()
                    .warnDistanceInMilesForMode(mSelectedMode.getMode());
            // Compare in meters
            if (mTripDistance > warnLongTripMiles / 0.000621371) {
                warnAboutTripBeingLong(warnLongTripMiles);
                return;
            }
        } else {
            // Get home and org locations
            Location homeLocation = Locations.get().homeLocation();
            Location organizationLocation = Locations.get().organizationLocation();
            if (homeLocation == null
                    || !homeLocation.haveLatitudeAndLongitude()
                    || organizationLocation == null
                    || !organizationLocation.haveLatitudeAndLongitude()) {
                String messageString = "";

                // This is reached only when at least one of the two lacks coordinates, so the
                // message reflects which one, if either, is usable.
                if (homeLocation != null && homeLocation.haveLatitudeAndLongitude()) {
                    messageString = getString(2132019885);
                } else if (organizationLocation != null && organizationLocation.haveLatitudeAndLongitude()) {
                    messageString = getString(2132019883);
                } else {
                    messageString = getString(2132019884);
                }

                if (getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(2132018817));
                    alertDialogBuilder.setMessage(messageString);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.show();
                }
                return;
            }

            if (mHomeOrgDirections == null) {
                mHomeOrgDirections = new Directions();
            }

            // The saving indicator is shown before the asynchronous route fetch.
            // checkHomeOrgDistance hides it on the short and long warning paths.
            mSystemActivityDialog.showSaving(true);
            mHomeOrgDirections.fetchDrivingDirections(getActivity(), homeLocation, organizationLocation, null, new Directions.RouteCallbackInterface() {
                @Override
                public void doneGettingRoute(final Route route, Exception ex) {
                    if (getActivity() != null) {
                        // The callback may arrive off the UI thread, so the distance check is
                        // posted to it. Nothing runs if the fragment has no activity by then.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkHomeOrgDistance(route);
                            }
                        });
                    }
                }
            });
            // Saving for these modes happens only from the route callback, never directly here.
            return;
        }

        saveTripOrProfile();
    }

    /**
     * Runs on the UI thread with the home-to-organization route. A null route leaves the distance
     * at -1, which skips both distance checks and saves directly. A route shorter than 45.72 m
     * shows a mode-specific message and does not save. A route longer than the mode's warning
     * limit asks for confirmation first. Any other route is saved.
     */
    private void checkHomeOrgDistance(final Route route) {
        double oneWayDistance = -1;

        if (route != null) {
            oneWayDistance = route.getDistance();
        }

        // Check the route distance is neither too short nor too long
        if (oneWayDistance > -1) {
            if (oneWayDistance < 45.72 & getActivity() != null) {
                mSystemActivityDialog.hide();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(2132019901));
                String assumedToString = "";
                switch (mSelectedMode.getMode()) {
                    case 8:
                        assumedToString = getString(2132019881);
                        break;

                    case 12:
                        assumedToString = getString(2132019880);
                        break;

                    case 15:
                        assumedToString = getString(2132019879);
                        break;

                    default:
                        assumedToString = getString(2132019878,
                                Format.get().numberWithSignificantDigits(150.0, 0));
                        break;
                }
                alertDialogBuilder.setMessage(assumedToString);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                alertDialogBuilder.show();
            } else {
                double warnLongTripMiles = TripValidations.get()
                        .warnDistanceInMilesForMode(mSelectedMode.getMode());

                // Compare in meters
                if (oneWayDistance > warnLongTripMiles / 0.000621371) {
                    mSystemActivityDialog.hide();
                    warnAboutTripBeingLong(warnLongTripMiles);
                    return;
                }
                saveTripOrProfile();
            }
        } else {
            saveTripOrProfile();
        }
    }

    /**
     * Builds the long-trip confirmation once and keeps it in mLongTripWarningDialog. Later calls
     * only replace its message, which is chosen by mode; modes 12 and 15 share one message, and so
     * do 4 and 5. The positive button saves the trip or profile, and the negative button only
     * dismisses.
     */
    private void warnAboutTripBeingLong(double maxTripMiles) {
        String warningMessage = "";

        switch (mSelectedMode.getMode()) {
            case 12:
            case 15:
                warningMessage = getString(
                        2132019890,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 13:
                warningMessage = getString(
                        2132019894,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 17:
                warningMessage = getString(
                        2132019892,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 4:
            case 5:
                warningMessage = getString(
                        2132019891,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 6:
                warningMessage = getString(
                        2132019889,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 7:
                warningMessage = getString(
                        2132019896,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 8:
                warningMessage = getString(
                        2132019893,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            default:
                warningMessage = getString(
                        2132019895,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;
        }

        if (mLongTripWarningDialog == null && getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(2132018830));
            alertDialogBuilder.setNegativeButton(getString(2132018855), null);
            alertDialogBuilder.setPositiveButton(getString(2132018875), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveTripOrProfile();
                }
            });
            mLongTripWarningDialog = alertDialogBuilder.create();
        }

        // The message is set on every call because the mode, and so the text, may differ from when
        // the dialog was first built.
        mLongTripWarningDialog.setMessage(warningMessage);
        mLongTripWarningDialog.show();
    }

    private void saveTripOrProfile() {
        mSystemActivityDialog.showSaving(true);

        // A fresh object is built on every save. The trip id wins over the profile id, so an
        // edited trip is never sent with a profile id.
        mTripSave = new TripProfile();
        if (mTrip != null && mTrip.getTripId() > 0)
            mTripSave.setTripId(mTrip.getTripId());
        else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0)
            mTripSave.setTripProfileId(mTripProfile.getTripProfileId());

        if (mSelectedMode.getMode() != 14) {
            mTripSave.getModes().add(mSelectedMode.getMode());
        } else {
            // mSelectedModes is a leg count. mSelectedMultimodeModes must hold at least that many
            // entries.
            for (int i = 0; i < mSelectedModes; i++) {
                mTripSave.getModes().add(mSelectedMultimodeModes.get(i).getMode());
            }
        }
        // Modes 8 and 12 are always commutes and mode 15 never is. For other modes, a selection
        // value of 2 means yes.
        if (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12) {
            mTripSave.setCommute(true);
        } else if (mSelectedMode.getMode() == 15) {
            mTripSave.setCommute(false);
        } else {
            mTripSave.setCommute(mSelectedCommuting == RADIO_SELECTED_YES);
        }

        // The time zone comes from the trip being edited first, then the profile, then the user.
        if (mTrip != null)
            mTripSave.setTimeZone(mTrip.getTimeZone());
        else if (mTripProfile != null)
            mTripSave.setTimeZone(mTripProfile.getTimeZone());
        else
            mTripSave.setTimeZone(User.get(getActivity()).getTimeZoneId());

        // The location count depends on the mode. Normally two selected locations are used. For
        // modes 8, 12 and 15, the home and organization locations are used instead and no selected
        // ones. For mode 14 it is one more than the number of legs, so 3 legs take 4 locations.
        // mSelectedLocations must hold at least that many entries.
        int indexCount = 2;
        if (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12 || mSelectedMode.getMode() == 15) {
            indexCount = 0;
            mTripSave.getLocations().add(Locations.get().homeLocation());
            mTripSave.getLocations().add(Locations.get().organizationLocation());
        } else if (mSelectedMode.getMode() == 14) {
            indexCount = mSelectedModes + 1;
        }

        for (int i = 0; i < indexCount; i++) {
            mTripSave.getLocations().add(mSelectedLocations.get(i));
        }

        int departHour = 12;
        int departMinute = 0;
        int returnHour = 12;
        int returnMinute = 0;
        if (itemIncluded(LIST_ITEM_TRAVELERS)) {
            // The carpooler count includes the user, so 2 selected travelers save as 3.
            mTripSave.setCarpoolers(mSelectedTravelers + 1);
            mTripSave.setYouDrove(false);

            // With carpoolers recorded, mode 4 is saved as mode 5
            for (int i = 0; i < mTripSave.getModes().size(); i++) {
                if (mTripSave.getModes().get(i) == 4)
                    mTripSave.getModes().set(i, 5);
            }

            // Only members with a positive id are kept, and traveler slots beyond mSelectedMembers
            // are skipped. The saved member list can therefore be shorter than the traveler count.
            mTripSave.setMembers(new ArrayList<Member>());
            for (int i = 0; i < mSelectedTravelers; i++) {
                if (i < mSelectedMembers.size()) {
                    Member member = mSelectedMembers.get(i);
                    if (member.getMemberId() > 0)
                        mTripSave.getMembers().add(member);
                }
            }
        }
        if (itemIncluded(LIST_ITEM_DEPART_TIME) && Branding.get(getActivity()).isRecordTripTime()) {
            mTripSave.setDepartTime(mSelectedDepartTime.getTime());
            // Times are minutes after midnight, so 510 gives 8:30. A negative value such as -1
            // gives hour 0 and minute -1 in Java, which trips the check and falls back to 12:00.
            departHour = mSelectedDepartTime.getTime() / 60;
            departMinute = mSelectedDepartTime.getTime() % 60;
            if (departHour < 0 || departMinute < 0) {
                departHour = 12;
                departMinute = 0;
            }
        }
        if (itemIncluded(LIST_ITEM_RETURN_TIME) && Branding.get(getActivity()).isRecordTripTime()) {
            mTripSave.setReturnTime(mSelectedReturnTime.getTime());
            returnHour = mSelectedReturnTime.getTime() / 60;
            returnMinute = mSelectedReturnTime.getTime() % 60;
            if (returnHour < 0 || returnMinute < 0) {
                returnHour = 12;
                returnMinute = 0;
            }
        }

        // This must run after the time blocks above, because departHour, departMinute, returnHour
        // and returnMinute are read here. Without a recorded time, both dates are stamped at
        // 12:00.
        if (itemIncluded(LIST_ITEM_DEPART_DATE)) {
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate,
                    departHour,
                    departMinute));
            // Only when times are recorded, the date is shifted by the user's time zone offset in
            // hours for that date. The offset is looked up on the unshifted date.
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getDepartDate()));

            if (itemIncluded(LIST_ITEM_RETURN_DATE)) {
                mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate,
                        returnHour,
                        returnMinute));
                if (Branding.get(getActivity()).isRecordTripTime())
                    mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(),
                            User.get(getActivity()).getTimeZoneId()),
                            mTripSave.getReturnDate()));
            }
        } else if (itemIncluded(LIST_ITEM_STARTING_DATE)) {
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate,
                    departHour,
                    departMinute));
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getDepartDate()));
            mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate,
                    returnHour,
                    returnMinute));
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getReturnDate()));
        }

        // Days-hours selection 3 maps to type 440 and 4 maps to 980. Any other selection leaves
        // the type unset.
        if (mSelectedMode.getMode() == 12) {
            mTripSave.setCompressedWorkWeek(new CompressedWorkWeek());
            if (mSelectedDaysHours == RADIO_SELECTED_440)
                mTripSave.getCompressedWorkWeek().setType(440);
            else if (mSelectedDaysHours == RADIO_SELECTED_980)
                mTripSave.getCompressedWorkWeek().setType(980);

            // -1 means no day was picked. The depart date is replaced only when editing a trip or
            // when a date was passed in.
            if (mSelectedCompDay > -1) {
                mTripSave.getCompressedWorkWeek().setDay(mSelectedCompDay);

                if (mTrip != null || mDate != null) {
                    if (mDaysHoursView != null && mDaysHoursView.selectedDate() != null) {
                        mTripSave.setDepartDate(mDaysHoursView.selectedDate());
                    } else {
                        // Otherwise use the selected day in the week of the starting date
                        mTripSave.setDepartDate(Calendar.get().dateDaysAfter(mSelectedCompDay,
                                Calendar.get().previousSunday(mSelectedStartingDate)));
                    }
                }
            }
        }

        if (itemIncluded(LIST_ITEM_TRIP_NAME))
            mTripSave.setName(mSelectedTripProfileName.trim());

        mTripSave.setRoundTrip(mSelectedRoundTrip == RADIO_SELECTED_YES);

        if (itemIncluded(LIST_ITEM_RECORD)) {
            if (mSelectedRecordWeekly == RADIO_SELECTED_YES) {
                mTripSave.setRecurrence(new TripRecurrence());
                // The start date is the depart date computed above and is null when no date item
                // was shown.
                mTripSave.getRecurrence().setStartDate(mTripSave.getDepartDate());
                // Mode 12 recurrences carry no days.
                if (mSelectedMode.getMode() != 12) {
                    for (int i = 0; i < mSelectedDays.size(); i++) {
                        if (mSelectedDays.get(i)) {
                            mTripSave.getRecurrence().getDays().add(i); // The index of the list specifies the day of the week
                            // A driver value of 2 is added for each selected day, keeping drivers
                            // parallel to days.
                            if (itemIncluded(LIST_ITEM_TRAVELERS))
                                mTripSave.getRecurrence().getDrivers().add(2);
                        }
                    }
                }
            }
        }

        if (getActivity() != null) {
            // The profile endpoint is used when editing a profile, when a recurrence with a start
            // date exists, or when there is no depart date but a name. Every other case posts a
            // single trip. Nothing is posted once the fragment has no activity.
            if (mTripProfile != null
                    || (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null)
                    || (mTripSave.getDepartDate() == null && !mTripSave.getName().isEmpty())) {
                mTripSave.postTripProfile(getActivity());
            } else {
                mTripSave.postTrip(getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onFailedToPostTripMessage(Trip.FailedToPostTripMessage message) {
        // The error is read from mTripSave, so it must still be the object that made the post.
        failedToSaveTrip(false, mTripSave.getErrorPostingTrip().getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onFailedToPostTripProfileMessage(TripProfile.FailedToPostTripProfileMessage message) {
        failedToSaveTrip(true, mTripSave.getErrorPostingTripProfile().getErrorCode());
    }

    /**
     * Codes 800 to 805 pick a single-trip message, which includes the depart date, or a recurring
     * one when a recurrence with a start date exists.
     */
    public void failedToSaveTrip(boolean isTripProfile, int errorCode) {
        String errorMsg;

        switch (errorCode) {
            case 800:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019835, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019838);
                }
                break;
            case 801:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019830);
                } else {
                    errorMsg = getString(2132019831);
                }
                break;
            case 802:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019826, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019827);
                }
                break;
            case 804:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019836, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019837);
                }
                break;
            case 805:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019828, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019829);
                }
                break;
            case 900:
                errorMsg = getString(2132019825);
                break;
            case 702:
                // The message includes the branding's allowed number of days back.
                errorMsg = getString(2132019832, String.valueOf(Branding.get(getActivity()).getDaysBackToRecordTrip()));
                break;
            case 704:
                errorMsg = getString(2132019834);
                // Exactly one recurring day selects the singular wording.
                if (mTripSave != null
                        && mTripSave.getRecurrence() != null
                        && mTripSave.getRecurrence().getDays() != null
                        && !mTripSave.getRecurrence().getDays().isEmpty()
                        && mTripSave.getRecurrence().getDays().size() == 1) {
                    errorMsg = getString(2132019833);
                }
                break;
            case 705:
                errorMsg = getString(2132019839);
                break;
            default:
                if (isTripProfile) {
                    if (mTripProfile == null && !itemIncluded(LIST_ITEM_RECORD_WEEKLY)) {
                        errorMsg = getString(2132019824);
                    } else {
                        errorMsg = getString(2132019841);
                    }
                } else {
                    if (mTrip != null)
                        errorMsg = getString(2132019840);
                    else
                        errorMsg = getString(2132019823);
                }
                // Positive codes are appended, e.g. " (500)". Zero or negative codes add nothing.
                if (errorCode > 0) {
                    errorMsg += " (" + errorCode + ")";
                }
                break;
        }

        // The dialog is built once and reused; only its message changes per failure.
        if (mErrorPostTripOrProfileDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(getString(2132018817));
                alertBuilder.setPositiveButton(android.R.string.ok, null);
                mErrorPostTripOrProfileDialog = alertBuilder.create();
            }
        }

        // The saving indicator shown at the start of the save is hidden before the error appears.
        mSystemActivityDialog.hide();
        mErrorPostTripOrProfileDialog.setMessage(errorMsg);
        mErrorPostTripOrProfileDialog.show();
    }

    /**
     * mListItems holds the item ids shown in the form. Any item whose id is absent counts as not
     * shown.
     */
    private boolean itemIncluded(int listItem) {
        for (int i = 0; i < mListItems.size(); i++) {
            if (listItem == mListItems.get(i)) {
                return true;
            }
        }
        return false;
    }

    private void showLocationInvalidError(ConstraintLayout constraintLayout, TextView locationTextView, int calloutTag) {
        clearFormFocus();
        closeKeyboard();

        // A second call for the same error while its callout is already visible leaves it
        // untouched. Tags 6 to 10 are used by the other error methods, so the tag passed here must
        // not collide with them.
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == calloutTag) return;

        mCalloutError.setText(getString(2132018876));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) locationTextView.getLayoutParams();
        // The notch points 22 scaled units below the title's top margin.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(calloutTag);
        mCalloutError.constrainView(null, ConstraintSet.START, constraintLayout,
                ConstraintSet.TOP, locationTextView, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(constraintLayout);
    }

    private void showDepartTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_DEPART_TIME) return;

        mCalloutError.setText(getString(2132019910));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mDepartTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(ERROR_DEPART_TIME);
        mCalloutError.constrainView(null, ConstraintSet.START, mDepartTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mDepartTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mDepartTimeView.getConstraintLayout());
    }

    private void showReturnTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_RETURN_TIME) return;

        mCalloutError.setText(getString(2132019910));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(ERROR_RETURN_TIME);
        mCalloutError.constrainView(null, ConstraintSet.START, mReturnTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mReturnTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }

    private void showDepartReturnTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_DEPART_RETURN_TIME) return;

        mCalloutError.setText(getString(2132019908));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);
        // This error anchors to the return time title, like the return-only error, but uses tag 8.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(ERROR_DEPART_RETURN_TIME);
        mCalloutError.constrainView(null, ConstraintSet.START, mReturnTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mReturnTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }

    private void showNoRecurringDaysError() {
        ConstraintLayout switchesConstraintLayout = mDaysDriversView.getSwitchesConstraintLayout();

        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_RECURRING_DAYS) return;

        mCalloutError.setText(getString(2132019909));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) switchesConstraintLayout.getLayoutParams();
        // The switches row gets a deeper notch offset of 90 scaled units.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(90.0F));

        mCalloutError.setCalloutTag(ERROR_RECURRING_DAYS);
        mCalloutError.constrainView(null, ConstraintSet.START, mDaysDriversView.getConstraintLayout(),
                ConstraintSet.TOP, switchesConstraintLayout, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mDaysDriversView.getConstraintLayout());
    }

    private void showTripProfileNameBlankError() {
        // Focus goes to the name field rather than being cleared, unlike the other errors.
        BaseEditText baseEditText = mTripNameView.getEditText();
        if (!baseEditText.hasFocus()) {
            mTripNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_TRIP_NAME) return;

        mCalloutError.setText(getString(2132018880));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();
        // 8 / 2 is integer division, giving 4 scaled units past the left padding.
        mCalloutError.pointNotchTo(baseEditText.getPaddingLeft() + (int) Device.scaledDimension(8 / 2),
                layoutParams.topMargin + (int) Device.scaledDimension(15.0F));

        mCalloutError.setCalloutTag(ERROR_TRIP_NAME);
        mCalloutError.constrainView(baseEditText, ConstraintSet.START, mTripNameView.getConstraintLayout(),
                ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mTripNameView.getConstraintLayout());
    }

    /**
     * An absent item maps to position 0.
     */
    private int positionForListItem(int listItem) {
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                return i;
            }
        }
        return 0;
    }

    /**
     * This is false when there is no layout manager. When nothing is fully visible, both finds
     * return -1, so no valid position passes.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return linearLayoutManager != null
                && position >= linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                && position <= linearLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public String getTAG() {
        return "QM_RecordTripFragment";
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }

    /**
     * Registration in onCreateView is paired with unregister here, so a recreated view registers
     * again without EventBus refusing a second registration. The holder fields are cleared so the
     * next view builds its own holders.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mHeaderTypeView = null;
        mHeaderRouteView = null;
        mHeaderDetailsView = null;
        mHeaderRecordView = null;
        mHeaderBenefitsView = null;
        mFooterView = null;
        mAddress1View = null;
        mAddress2View = null;
        mAddress3View = null;
        mAddress4View = null;
        mAddress5View = null;
        mMilesView = null;
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mMapViewHolder = null;
        mMapView = null;
        mMapFooterView = null;
        mGasView = null;
        mSavingsView = null;
        mCaloriesView = null;
        mEmissionsView = null;
        mPointsView = null;
        mCommutingView = null;
        mRoundTripView = null;
        mDepartDateView = null;
        mDepartTimeView = null;
        mReturnDateView = null;
        mReturnTimeView = null;
        mTravelersView = null;
        mStartingDateView = null;
        mMembersView = null;
        mCompDayView = null;
        mDeleteButtonView = null;
        mRecordButtonView = null;
        mSavedProfilesView = null;
        mModeView = null;
        mModesView = null;
        mDaysHoursView = null;
        mDaysDriversView = null;
        mSaveProfileView = null;
        mTripNameView = null;
        mEditButtonView = null;
        mRecordWeeklyView = null;
        mAdapter = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripMessage(Trip.GotTripMessage message) {
        mRecyclerProgressBar.setVisibility(View.GONE);

        updateSelections(mTrip);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripMessage(Trip.FailedToGetTripMessage message) {
        mRecyclerProgressBar.setVisibility(View.GONE);

        showOKAlert(getString(R.string.error_tag), getString(R.string.error_getting_trip));
    }

    /**
     * Answers both the fetch of the profile being shown and the fetch of a saved profile picked
     * to fill in a new trip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripProfileMessage(TripProfile.GotTripProfileMessage message) {
        mRecyclerProgressBar.setVisibility(View.GONE);

        if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            mSelectedTripProfileName = mTripProfile.getName();

            updateSelections(mTripProfile);
        } else if (mSelectedSavedProfile != null) {
            mSystemActivityDialog.hide();

            updateSelections(mSelectedSavedProfile);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripProfileMessage(TripProfile.FailedToGetTripProfileMessage message) {
        mRecyclerProgressBar.setVisibility(View.GONE);

        if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            showOKAlert(getString(R.string.error_tag), getString(R.string.error_getting_trip_profile));
        } else if (mSelectedSavedProfile != null) {
            mSystemActivityDialog.hide();

            if (mErrorFetchingSavedProfileDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_tag));
                builder.setMessage(getString(R.string.error_getting_trip_profile));
                builder.setPositiveButton(android.R.string.ok, null);
                mErrorFetchingSavedProfileDialog = builder.create();
            }

            mSelectedSavedProfile = null;

            if (mSavedProfilesView != null) {
                mSavedProfilesView.getSpinner().setSelection(0);
            }

            if (mErrorFetchingSavedProfileDialog != null) {
                mErrorFetchingSavedProfileDialog.show();
            }
        }
    }

    /**
     * A new trip starts on the date passed in (or today), as a commute when the branding records
     * commutes only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        mRecyclerProgressBar.setVisibility(View.GONE);

        if (mSelectedDepartDate == null) {
            mSelectedDepartDate = mDate != null ? mDate : mToday;
            mSelectedReturnDate = new Date(mSelectedDepartDate.getTime());
            mSelectedCompDay = Calendar.get().dayOfWeekForDate(mSelectedDepartDate);
        }

        if (mSelectedStartingDate == null) {
            mSelectedStartingDate = mDate != null ? mDate : mToday;
        }

        if (mSelectedTravelers == 0) {
            mSelectedTravelers = 1;
        }

        if (Branding.get(getActivity()).isCommuteOnly()) {
            mSelectedCommuting = RADIO_SELECTED_YES;
        }

        updateSectionsAndTitlesAndAnimate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        onGotUserRecordTripInfoMessage(null);
    }

    /**
     * Fills the form from a fetched trip or profile: the reverse of saveTripOrProfile. A trip with
     * several modes is shown as multimode with one leg per mode.
     */
    private void updateSelections(Trip trip) {
        if (trip == null || getActivity() == null) {
            return;
        }

        if (trip.getModes().size() > 1) {
            mSelectedMode = TripModes.get().getMultimode(getActivity());
            mSelectedModes = Math.min(trip.getModes().size(), mSelectedMultimodeModes.size());
            for (int i = 0; i < mSelectedModes; i++) {
                TripMode tripMode = TripModes.get().tripModeForMode(getActivity(), trip.getModes().get(i));
                if (tripMode != null) {
                    mSelectedMultimodeModes.set(i, tripMode);
                }
            }
        } else {
            int mode = trip.getModes().isEmpty() ? trip.getMode() : trip.getModes().get(0);
            mSelectedMode = TripModes.get().tripModeForMode(getActivity(), mode);
        }

        int mode = mSelectedMode != null ? mSelectedMode.getMode() : 0;
        if (mode != 8 && mode != 12 && mode != 15) {
            for (int i = 0; i < trip.getLocations().size() && i < mSelectedLocations.size(); i++) {
                mSelectedLocations.set(i, trip.getLocations().get(i));
            }
        }

        mSelectedCommuting = trip.isCommute() ? RADIO_SELECTED_YES : RADIO_SELECTED_NO;
        mSelectedRoundTrip = trip.isRoundTrip() ? RADIO_SELECTED_YES : RADIO_SELECTED_NO;

        if (mTripTimes != null) {
            for (TripTime tripTime : mTripTimes) {
                if (tripTime.getTime() == trip.getDepartTime()) {
                    mSelectedDepartTime = tripTime;
                }
                if (tripTime.getTime() == trip.getReturnTime()) {
                    mSelectedReturnTime = tripTime;
                }
            }
        }

        if (trip.getDepartDate() != null) {
            mSelectedDepartDate = trip.getDepartDate();
            mSelectedStartingDate = trip.getDepartDate();
            mSelectedCompDay = Calendar.get().dayOfWeekForDate(mSelectedDepartDate);
        }
        mSelectedReturnDate = trip.getReturnDate() != null ? trip.getReturnDate() : mSelectedDepartDate;

        // The carpooler count includes the user; see saveTripOrProfile.
        mSelectedTravelers = Math.max(1, trip.getCarpoolers() - 1);
        mSelectedMembers = new ArrayList<>(trip.getMembers());

        if (trip.getCompressedWorkWeek() != null) {
            if (trip.getCompressedWorkWeek().getType() == 440) {
                mSelectedDaysHours = RADIO_SELECTED_440;
            } else if (trip.getCompressedWorkWeek().getType() == 980) {
                mSelectedDaysHours = RADIO_SELECTED_980;
            }
            mSelectedCompDay = trip.getCompressedWorkWeek().getDay();
        }

        if (trip instanceof TripProfile) {
            TripRecurrence recurrence = ((TripProfile) trip).getRecurrence();
            if (recurrence != null) {
                mSelectedRecordWeekly = RADIO_SELECTED_YES;
                if (recurrence.getStartDate() != null) {
                    mSelectedStartingDate = recurrence.getStartDate();
                }
                for (int i = 0; i < mSelectedDays.size(); i++) {
                    mSelectedDays.set(i, recurrence.getDays().contains(i));
                }
            }
        }

        if (mSelectedStartingDate == null) {
            mSelectedStartingDate = mToday;
        }

        if (Branding.get(getActivity()).isCommuteOnly()) {
            mSelectedCommuting = RADIO_SELECTED_YES;
        }

        updateSectionsAndTitlesAndAnimate();
        updateMap();
    }

    /**
     * Rebuilds the ordered row list from the current selections and refreshes the titles that
     * follow them. Order: type (saved profile, mode, legs), route (addresses and map), details,
     * record or edit and delete buttons, benefits of an existing trip, then the footer. A new
     * profile (no trip and no date) takes a starting date, days and a name instead of trip dates.
     */
    private void updateSectionsAndTitlesAndAnimate() {
        if (getActivity() == null || mRecyclerView == null) {
            return;
        }

        boolean newTrip = mTrip == null && mTripProfile == null;
        boolean profile = mTripProfile != null || (newTrip && mDate == null);
        boolean recordTripTime = Branding.get(getActivity()).isRecordTripTime();

        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER_TYPE);

        if (newTrip && mCanEdit && !TripProfiles.get().getProfiles().isEmpty()) {
            listItems.add(LIST_ITEM_SAVED_PROFILE);
        }

        listItems.add(LIST_ITEM_MODE);

        if (mSelectedMode != null) {
            int mode = mSelectedMode.getMode();
            // Telecommute, compressed week and brown bag trips run from home to the organization,
            // so they have no route rows.
            boolean homeOrg = mode == 8 || mode == 12 || mode == 15;

            if (mode == 14) {
                listItems.add(LIST_ITEM_MODES);
            }

            // A multimode trip shows the rest once its number of legs is chosen.
            if (mode != 14 || mSelectedModes > 0) {
                if (!homeOrg) {
                    listItems.add(LIST_ITEM_HEADER_ROUTE);

                    int addresses = mode == 14 ? mSelectedModes + 1 : 2;
                    for (int i = 0; i < addresses && i < mSelectedLocations.size(); i++) {
                        listItems.add(LIST_ITEM_ADDRESS1 + i);
                    }

                    listItems.add(LIST_ITEM_MAP);
                    listItems.add(LIST_ITEM_MAP_FOOTER);
                }

                listItems.add(LIST_ITEM_HEADER_DETAILS);

                if (mode == 12) {
                    listItems.add(LIST_ITEM_DAYS_HOURS);

                    if (mTripProfile != null && !mCanEdit) {
                        listItems.add(LIST_ITEM_COMP_DAY);
                    }
                }

                if (!homeOrg) {
                    if (!Branding.get(getActivity()).isCommuteOnly()) {
                        listItems.add(LIST_ITEM_COMMUTING);
                    }

                    listItems.add(LIST_ITEM_ROUND_TRIP);
                }

                if (profile) {
                    listItems.add(LIST_ITEM_STARTING_DATE);
                } else {
                    listItems.add(LIST_ITEM_DEPART_DATE);
                }

                if (!homeOrg && recordTripTime) {
                    listItems.add(LIST_ITEM_DEPART_TIME);
                }

                if (!homeOrg && mSelectedRoundTrip == RADIO_SELECTED_YES) {
                    if (!profile) {
                        listItems.add(LIST_ITEM_RETURN_DATE);
                    }

                    if (recordTripTime) {
                        listItems.add(LIST_ITEM_RETURN_TIME);
                    }
                }

                if (ridesharingInvolved()) {
                    listItems.add(LIST_ITEM_TRAVELERS);
                    listItems.add(LIST_ITEM_MEMBERS);
                }

                // A single trip may be recorded weekly, which makes it a profile with days and a
                // name.
                if (!profile && mTrip == null && mCanEdit) {
                    listItems.add(LIST_ITEM_RECORD_WEEKLY);
                }

                if (profile || mSelectedRecordWeekly == RADIO_SELECTED_YES) {
                    if (mode != 12) {
                        listItems.add(LIST_ITEM_DAYS_DRIVERS);
                    }

                    listItems.add(LIST_ITEM_TRIP_NAME);
                }

                if (mCanEdit) {
                    listItems.add(LIST_ITEM_HEADER_RECORD);
                    listItems.add(LIST_ITEM_RECORD);
                } else if (!newTrip) {
                    listItems.add(LIST_ITEM_HEADER_RECORD);
                    listItems.add(LIST_ITEM_EDIT);
                    listItems.add(LIST_ITEM_DELETE);
                }

                if (mTrip != null && mTrip.getTripId() > 0) {
                    listItems.add(LIST_ITEM_HEADER_BENEFITS);
                    listItems.add(LIST_ITEM_POINTS);
                    listItems.add(LIST_ITEM_MILES);
                    listItems.add(LIST_ITEM_GAS);
                    listItems.add(LIST_ITEM_SAVINGS);
                    listItems.add(LIST_ITEM_CALORIES);
                    listItems.add(LIST_ITEM_EMISSIONS);
                }
            }
        }

        listItems.add(LIST_ITEM_FOOTER);

        // Titles that follow the mode, the legs and the round trip answer
        for (TitleTextButtonViewHolder addressView : Arrays.asList(mAddress1View, mAddress2View, mAddress3View, mAddress4View, mAddress5View)) {
            if (addressView != null) {
                addressView.updateAddress();
            }
        }
        // The mode row drops its "Select" row once a mode is chosen, so its selection follows
        if (mModeView != null) {
            mModeView.updateLayout();
        }
        if (mDepartDateView != null && mSelectedMode != null) {
            mDepartDateView.updateLayout();
        }
        if (mMembersView != null) {
            mMembersView.updateLayout();
        }
        if (mDaysDriversView != null) {
            mDaysDriversView.updateLayout();
        }

        // Before the first adapter exists there is nothing to animate.
        if (mRecyclerView.getAdapter() == null || mAdapter == null) {
            mListItems.clear();
            mListItems.addAll(listItems);

            updateUI();

            return;
        }

        List<Integer> itemsChanged = new ArrayList<>();
        List<Integer> itemsInserted = new ArrayList<>();
        List<Integer> itemsRemoved = new ArrayList<>();
        int firstInsertedPosition = -1;

        // Rows are compared position by position, the longer list giving the number of positions.
        int positions = Math.max(listItems.size(), mListItems.size());
        for (int position = 0; position < positions; position++) {
            Integer oldItem = position < mListItems.size() ? mListItems.get(position) : -1;
            Integer newItem = position < listItems.size() ? listItems.get(position) : -1;

            if (newItem > -1) {
                if (oldItem > -1) {
                    if (!newItem.equals(oldItem)) {
                        itemsChanged.add(position);
                    }
                } else {
                    itemsInserted.add(position);

                    if (firstInsertedPosition == -1) {
                        firstInsertedPosition = position;
                    }
                }
            } else if (oldItem > -1) {
                itemsRemoved.add(position);
            }
        }

        mListItems.clear();
        mListItems.addAll(listItems);
        mAdapter.setListItems(mListItems);

        for (Integer position : itemsChanged) {
            mAdapter.notifyItemChanged(position);
        }

        // Removed from the end backwards, so each position is still valid when it is removed.
        for (int i = itemsRemoved.size() - 1; i >= 0; i--) {
            mAdapter.notifyItemRemoved(itemsRemoved.get(i));
        }

        for (Integer position : itemsInserted) {
            mAdapter.notifyItemInserted(position);
        }

        if (firstInsertedPosition > 0) {
            mRecyclerView.smoothScrollToPosition(firstInsertedPosition);
        }
    }

    /**
     * Applies the result of the member picker at mSelectedMemberIndex. An index inside the list is
     * replaced by a member or removed by null; an index at or past the end appends a member.
     */
    public void changedMembers(Member member) {
        if (mSelectedMemberIndex < mSelectedMembers.size()) {
            if (member != null) {
                mSelectedMembers.set(mSelectedMemberIndex, member);
            } else {
                mSelectedMembers.remove(mSelectedMemberIndex);
            }
        } else if (member != null) {
            mSelectedMembers.add(member);
        }

        if (mMembersView != null) {
            mMembersView.updateLayout();
        }

        updateSectionsAndTitlesAndAnimate();
    }

    /**
     * Applies a location returned from the picker to the address row that opened it
     * (mSelectedAddressIndex). A null location or one without coordinates changes nothing.
     */
    public void changedLocation(Location location) {
        if (location == null || !location.haveLatitudeAndLongitude()) {
            showOKAlert(getString(R.string.warning_tag), getString(R.string.location_set_failed));

            return;
        }

        if (mSelectedAddressIndex < mSelectedLocations.size()) {
            mSelectedLocations.set(mSelectedAddressIndex, location);
        }

        updateSectionsAndTitlesAndAnimate();
        updateMap();
    }

    /**
     * Opens the location picker for the address row at mSelectedAddressIndex; changedLocation
     * receives the result.
     */
    private void selectionLocation() {
        if (!mCanEdit) {
            return;
        }

        SelectLocationFragment fragment = SelectLocationFragment.newInstance(true,
                true,
                false,
                false,
                null,
                null);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * True for a trip of several modes that include driving alone (16).
     */
    private boolean driveAloneMultiMode() {
        return mTrip != null && mTrip.getModes().size() > 1 && mTrip.getModes().contains(16);
    }

    /**
     * True when the selected mode is rideshare, or a multimode trip has a rideshare leg.
     */
    private boolean ridesharingInvolved() {
        if (mSelectedMode == null) {
            return false;
        }

        if (mSelectedMode.getMode() == 14) {
            for (int i = 0; i < mSelectedModes && i < mSelectedMultimodeModes.size(); i++) {
                if (mSelectedMultimodeModes.get(i).getMode() == 5) {
                    return true;
                }
            }
            return false;
        }

        return mSelectedMode.getMode() == 4 || mSelectedMode.getMode() == 5;
    }

    private void explainPoints() {
        String details;

        if (mTrip != null && mTrip.isCompleted() && mTrip.getPoints() <= 0) {
            details = getString(R.string.explain_benefit_points_zeropointsmiles, getString(R.string.contact_us_tag));
        } else {
            details = getString(R.string.explain_benefit_points_normal, getString(R.string.qummute_recordtrip_tag));
        }

        explainBenefit(getString(R.string.score), new SpannableString(details));
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(mTrip == null && mTripProfile == null && mDate != null
                    ? R.string.record_trip
                    : R.string.trip_details));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * With no adapter, one is created unless a fragment animation is running; mRefreshAdapter
     * then defers it to onAnimationEnd. A detached adapter is reattached. Otherwise the whole list
     * is refreshed.
     */
    private void updateAdapter() {
        if (!isAdded() || mListItems == null || mListItems.isEmpty()) {
            return;
        }

        if (mAdapter == null) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                mAdapter = new RecordTripAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        } else if (mRecyclerView.getAdapter() == null) {
            mAdapter.setListItems(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else if (!mRecyclerView.isComputingLayout() && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            mAdapter.setListItems(mListItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Title widths are scaled: type titles 84 dp in English and 140 otherwise, route titles 95 and
     * 115, details titles 105 and 150.
     */
    private void configureTypeTitle(TextView textView) {
        configureTitle((int) Device.scaledDimension(Device.usingEnglish() ? 84 : 140), textView);
    }

    private void configureRouteTitle(TextView textView) {
        configureTitle((int) Device.scaledDimension(Device.usingEnglish() ? 95 : 115), textView);
    }

    private void configureDetailsTitle(TextView textView) {
        configureTitle((int) Device.scaledDimension(Device.usingEnglish() ? 105 : 150), textView);
    }

    private void configureTitle(int width, TextView textView) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = width;
        textView.setLayoutParams(params);
    }

    private void configureButtonPadding(TextView textView) {
        textView.setPadding((int) Device.scaledDimension(6), 0, 0, 0);
    }

    /**
     * Non-empty text is shown in the value colour; null or empty text shows the placeholder in the
     * hint colour.
     */
    private void updateTextViewButton(TextView textView, String text, String placeholder) {
        if (textView != null && getActivity() != null) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
                textView.setTextColor(getActivity().getColor(2131099734));
            } else {
                textView.setText(placeholder != null ? placeholder : "");
                textView.setTextColor(getActivity().getColor(2131099719));
            }
        }
    }

    /**
     * Calls Spinner's protected onDetachedFromWindow by reflection, which dismisses an open popup.
     * Any failure is ignored and the popup stays open.
     */
    private void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception ignored) {
        }
    }

    private RecordTripFragment outer() {
        return this;
    }

    /**
     * Row p stands for p + 1 travelers; the case 20 listener relies on this to turn a position
     * into a count.
     */
    private class TravelersSpinnerAdapter extends BaseSpinnerAdapter {

        private TravelersSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTravelers.size();
        }

        @Override
        public Object getItem(int position) {
            return mTravelers.get(position);
        }
    }

    /**
     * Base row that registers itself as its own click listener. Its onClick does nothing, so
     * subclasses handle taps through their child views.
     */
    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Inflates the given layout without attaching it to the parent, as RecyclerView expects.
         */
        private RecordTripViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            // setOnClickListener also makes itemView clickable, so subclasses call
            // setClickable(false) after this constructor when the whole row should not respond to
            // clicks.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            //clicks are handled by listeners on the child views
        }

        /**
         * The row ID is stored as the item view's tag, so code holding only the view can tell
         * which row it belongs to.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }
    }

    private class TitleTextInputViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private final TextView mStatusTextView; //readonly
        /**
         * When true, the next text change is treated as made by the program, so the error callout
         * is not hidden.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        /**
         * The context argument is the list item type and selects how the row is set up. Only type
         * 31 configures the field and its listeners.
         */
        private TitleTextInputViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int context) {
            super(inflater, parent, R.layout.record_trip_input);
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.list_item_title_text_view);
            mStatusTextView = itemView.findViewById(R.id.list_item_status_text_view);
            mEditText = itemView.findViewById(R.id.list_item_edit_text);
            // Must come after super(), because the base constructor's setOnClickListener has just
            // made itemView clickable.
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mStatusTextView.setClickable(false);
            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Calling performClick from the touch listener keeps click handling and
                    // accessibility events working for the field.
                    mEditText.performClick();
                    mCalloutError.hide();
                    // Returning false leaves the touch unconsumed, so the EditText still handles
                    // it normally for focus, the cursor and selection.
                    return false;
                }
            });

            switch (context) {

                case LIST_ITEM_TRIP_NAME: { // profile name
                    titleTextView.setText(Format.label(getString(R.string.profile_name)));
                    configureDetailsTitle(titleTextView);
                    mEditText.setHint(getString(R.string.record_trip_name_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // Profile names are limited to 32 characters, which caps the value stored in
                    // mSelectedTripProfileName.
                    mEditText.setMaxLength(32);
                    // The text is filled in before the watcher below is attached, so this initial
                    // fill never reaches afterTextChanged and never touches mForceChangeText or
                    // the callout.
                    updateLayout();
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every change is stored, including an empty string, so the saved
                            // profile name always matches the field.
                            mSelectedTripProfileName = s.toString();
                            // A change made through updateEditText sets mForceChangeText, so the
                            // callout stays visible for that one change and the flag is reset. Any
                            // later change typed by the user hides the callout again.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Closing the keyboard and clearing focus come before the check,
                                // so any callout it shows is not covered by the keyboard or an
                                // active field.
                                closeKeyboard();
                                clearFormFocus();
                                checkToRecordOrSave();
                            }
                            // Returns true for every editor action, so no action from this field
                            // gets the default handling. Only DONE closes the keyboard and starts
                            // the record or save check.
                            return true;
                        }
                    });
                    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Only losing focus is handled here. Gaining focus leaves the keyboard
                            // as it is.
                            if (!hasFocus) {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                    });
                    break;
                }
            }
        }

        private void bind(int context) {
            super.bind(context);
        }

        private void updateLayout() {
            // A null name and an empty name are treated the same way: both views are cleared.
            if (mSelectedTripProfileName != null && !mSelectedTripProfileName.isEmpty()) {
                mEditText.setText(mSelectedTripProfileName);
                mStatusTextView.setText(mSelectedTripProfileName);
            }
            else {
                mEditText.setText("");
                mStatusTextView.setText("");
            }
            // Only one of the two views is shown at a time. The editable field is shown when
            // mCanEdit is true, and the read-only status text is shown otherwise.
            if (mCanEdit) {
                mEditText.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else {
                mEditText.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        void updateEditText(String text) {
            // The flag has to be set before setText, because setText runs afterTextChanged
            // straight away and that is where the flag is read and cleared.
            mForceChangeText = true;
            mEditText.setText(text);
        }

        void focusOnEditText() {
            // Does nothing if the field already has focus, so the keyboard is not requested a
            // second time.
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    private class TitleTextViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * The context argument is the list item type. Only type 29 fills in the title and date
         * subtitle. Other types leave the inflated layout unchanged.
         */
        private TitleTextViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int context) {
            super(inflater, parent, R.layout.record_trip_title);
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.list_item_header_text_view);
            TextView descriptionTextView = itemView.findViewById(R.id.list_item_description_text_view);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            descriptionTextView.setClickable(false);
            switch (context) {
                case LIST_ITEM_COMP_DAY: { // trip date
                    titleTextView.setText(Format.label(getString(R.string.departure_route_point)));
                    StringBuilder subtitle = new StringBuilder();
                    // A compressed work week day takes priority over mSelectedDepartDate. If
                    // neither is set, the subtitle stays empty.
                    if (mTripProfile != null && mTripProfile.getCompressedWorkWeek() != null) {
                        int day = mTripProfile.getCompressedWorkWeek().getDay();
                        // Days above 6 belong to the following week and are shown with the "next"
                        // format. For example, day 9 is shown as next plus dayOfWeek(2), and day 3
                        // is shown as dayOfWeek(3).
                        if (day > 6) { //day in the following week
                            subtitle.append(getString(R.string.next_formatted, Calendar.get().dayOfWeek(day - 7)));
                        }
                        else {
                            subtitle.append(getString(R.string.formatted, Calendar.get().dayOfWeek(day)));
                        }
                    }
                    else if (mSelectedDepartDate != null) {
                        subtitle.append(Format.get().dateDDMM(mSelectedDepartDate));
                    }
                    descriptionTextView.setText(subtitle.toString());
                    configureDetailsTitle(titleTextView);
                    break;
                }
            }
        }

        private void bind(int context) {
            super.bind(context);
        }
    }

    private class TitleTextButtonViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTitleTextView;
        private final BaseTextViewButton mTextViewButton;
        /**
         * The value is set in the constructor and again in bind. updateAddress maps it to an
         * address index.
         */
        private int mListItem; //list item type, picks the address index

        public BaseTextViewButton getTitleTextView() {
            return mTitleTextView;
        }

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * List item types 6 to 10 are address rows mapped to address indexes 0 to 4. For example,
         * type 8 uses index 2. Types 37 to 42 are trip detail rows.
         */
        private TitleTextButtonViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.record_trip_title_button);
            // mListItem must be set before the switch, because updateAddress reads it to choose
            // the address index.
            mListItem = listItem;
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.list_item_title_text_view);
            mTextViewButton = itemView.findViewById(R.id.list_item_button_text_view);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);
            switch (listItem) {

                case LIST_ITEM_ADDRESS1: { // address rows, index 0
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    // setOnClickListener makes the title clickable again, even though it was made
                    // non-clickable above, so in address rows both the title and the button
                    // respond to taps.
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            // The index is stored before selectAddressMode runs, so the row's
                            // address index is already in place when that call runs.
                            mSelectedAddressIndex = 0;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            // The index is stored before selectionLocation runs, so it already
                            // refers to this row when that call runs.
                            mSelectedAddressIndex = 0;
                            selectionLocation();
                        }
                    });
                    break;
                }
                case LIST_ITEM_ADDRESS2: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 1;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 1;
                            selectionLocation();
                        }
                    });
                    break;
                }
                case LIST_ITEM_ADDRESS3: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 2;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 2;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case LIST_ITEM_ADDRESS4: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 3;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 3;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case LIST_ITEM_ADDRESS5: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 4;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 4;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case LIST_ITEM_POINTS: { // score
                    mTitleTextView.setText(Format.label(getString(R.string.score)));
                    // The color is only applied while the fragment is attached to an activity.
                    // Otherwise the layout's default text color is kept.
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    // The trip value is shown only for a completed trip. Otherwise the row shows
                    // the click prompt. The explanation is opened whether or not the trip is
                    // completed.
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().points(mTrip.getPoints()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainPoints();
                        }
                    });
                    break;
                }

                case LIST_ITEM_MILES: { // miles
                    mTitleTextView.setText(Format.label(getString(R.string.miles)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().miles(getActivity(), mTrip.getDistance(),false));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainMiles();
                        }
                    });
                    break;
                }

                case LIST_ITEM_GAS: { // gas
                    mTitleTextView.setText(Format.label(getString(R.string.gas)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().gas(getActivity(), mTrip.getGas(), true));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainGas();
                        }
                    });
                    break;
                }

                case LIST_ITEM_SAVINGS: { // savings
                    mTitleTextView.setText(Format.label(getString(R.string.savings)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().moneyDollarsCents(mTrip.getSavings()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainSavings();
                        }
                    });
                    break;
                }

                case LIST_ITEM_CALORIES: { // calories
                    mTitleTextView.setText(Format.label(getString(R.string.calories)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().calories(mTrip.getCalories()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainCalories();
                        }
                    });
                    break;
                }

                case LIST_ITEM_EMISSIONS: { // emissions
                    mTitleTextView.setText(Format.label(getString(R.string.emissions)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().emissions(getActivity(), mTrip.getEmissions(), true));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainEmissions();
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Updates the stored type and the tag only. The address text is set by updateAddress,
         * which the constructor calls.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        /**
         * Maps the list item type to an address index: type 6 uses 0 and type 10 uses 4. Any other
         * type leaves the button unchanged.
         */
        private void updateAddress() {
            switch (mListItem) {
                case LIST_ITEM_ADDRESS1: {
                    updateAddressButton(0);
                    break;
                }
                case LIST_ITEM_ADDRESS2: {
                    updateAddressButton(1);
                    break;
                }
                case LIST_ITEM_ADDRESS3: {
                    updateAddressButton(2);
                    break;
                }
                case LIST_ITEM_ADDRESS4: {
                    updateAddressButton(3);
                    break;
                }
                case LIST_ITEM_ADDRESS5: {
                    updateAddressButton(4);
                    break;
                }
            }
        }
        private void selectAddressMode() {
            // The picker opens only when the selected mode's code is 14 and editing is allowed.
            // Otherwise a tap does nothing.
            if (RecordTripFragment.this.mSelectedMode.getMode() == 14 && RecordTripFragment.this.mCanEdit) {
                if (RecordTripFragment.this.mSelectMultiModeForAddressDialog == null) {
                    if (RecordTripFragment.this.getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecordTripFragment.this.getActivity());
                        // The view is inflated against the list for layout parameters but not
                        // attached, since the dialog takes it as its content.
                        View dialogTitle = RecordTripFragment.this.getActivity().getLayoutInflater().inflate(2131623996, RecordTripFragment.this.mRecyclerView, false);
                        TextView walkTextView = dialogTitle.findViewById(R.id.walkTextView);
                        TextView bikeTextView = dialogTitle.findViewById(R.id.bikeTextView);
                        TextView transitTextView = dialogTitle.findViewById(R.id.transitTextView);
                        TextView rideshareTextView = dialogTitle.findViewById(R.id.rideshareTextView);
                        TextView scooterTextView = dialogTitle.findViewById(R.id.scooterTextView);
                        TextView driveAloneTextView = dialogTitle.findViewById(R.id.driveAloneTextView);
                        ImageView walkImageView = dialogTitle.findViewById(R.id.walkImageView);
                        ImageView bikeImageView = dialogTitle.findViewById(R.id.bikeImageView);
                        ImageView transitImageView = dialogTitle.findViewById(R.id.transitImageView);
                        ImageView rideshareImageView = dialogTitle.findViewById(R.id.rideshareImageView);
                        ImageView scooterImageView = dialogTitle.findViewById(R.id.scooterImageView);
                        ImageView driveAloneImageView = dialogTitle.findViewById(R.id.driveAloneImageView);
                        walkTextView.setText(TripModes.get().getWalk(RecordTripFragment.this.getActivity()).getShortName());
                        bikeTextView.setText(TripModes.get().getBike(RecordTripFragment.this.getActivity()).getShortName());
                        transitTextView.setText(TripModes.get().getTransit(RecordTripFragment.this.getActivity()).getShortName());
                        rideshareTextView.setText(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()).getShortName());
                        scooterTextView.setText(TripModes.get().getScooter(RecordTripFragment.this.getActivity()).getShortName());
                        driveAloneTextView.setText(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()).getShortName());
                        walkTextView.setTag(TripModes.get().getWalk(RecordTripFragment.this.getActivity()));
                        bikeTextView.setTag(TripModes.get().getBike(RecordTripFragment.this.getActivity()));
                        transitTextView.setTag(TripModes.get().getTransit(RecordTripFragment.this.getActivity()));
                        rideshareTextView.setTag(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()));
                        scooterTextView.setTag(TripModes.get().getScooter(RecordTripFragment.this.getActivity()));
                        driveAloneTextView.setTag(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()));
                        walkImageView.setTag(TripModes.get().getWalk(RecordTripFragment.this.getActivity()));
                        bikeImageView.setTag(TripModes.get().getBike(RecordTripFragment.this.getActivity()));
                        transitImageView.setTag(TripModes.get().getTransit(RecordTripFragment.this.getActivity()));
                        rideshareImageView.setTag(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()));
                        scooterImageView.setTag(TripModes.get().getScooter(RecordTripFragment.this.getActivity()));
                        driveAloneImageView.setTag(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Object object = view.getTag();
                                if (object instanceof TripMode) {
                                    TripMode tripMode = (TripMode)object;
                                    // The guard keeps set() from throwing when the chosen address
                                    // has no matching multimode entry. In that case the map is
                                    // still refreshed, but no mode changes.
                                    if (RecordTripFragment.this.mSelectedAddressIndex < RecordTripFragment.this.mSelectedMultimodeModes.size()) {
                                        RecordTripFragment.this.mSelectedMultimodeModes.set(RecordTripFragment.this.mSelectedAddressIndex, tripMode);
                                    }
                                    RecordTripFragment.this.updateMap();
                                }
                                // hide() rather than dismiss() keeps the cached dialog for the
                                // next show(). The sections are refreshed on every tap, including
                                // taps whose tag is not a TripMode.
                                RecordTripFragment.this.mSelectMultiModeForAddressDialog.hide();
                                RecordTripFragment.this.updateSectionsAndTitlesAndAnimate();
                            }
                        };
                        walkTextView.setOnClickListener(onClickListener);
                        bikeTextView.setOnClickListener(onClickListener);
                        transitTextView.setOnClickListener(onClickListener);
                        rideshareTextView.setOnClickListener(onClickListener);
                        scooterTextView.setOnClickListener(onClickListener);
                        driveAloneTextView.setOnClickListener(onClickListener);
                        walkImageView.setOnClickListener(onClickListener);
                        bikeImageView.setOnClickListener(onClickListener);
                        transitImageView.setOnClickListener(onClickListener);
                        rideshareImageView.setOnClickListener(onClickListener);
                        scooterImageView.setOnClickListener(onClickListener);
                        driveAloneImageView.setOnClickListener(onClickListener);
                        // Scooter and drive-alone choices are shown only when the branding turns
                        // them on. The other four choices are always listed.
                        if (!Branding.get(RecordTripFragment.this.getActivity()).isScooter()) {
                            scooterTextView.setVisibility(View.GONE);
                            scooterImageView.setVisibility(View.GONE);
                        }
                        if (!Branding.get(RecordTripFragment.this.getActivity()).isDriveAlone()) {
                            driveAloneTextView.setVisibility(View.GONE);
                            driveAloneImageView.setVisibility(View.GONE);
                        }
                        builder.setTitle(RecordTripFragment.this.getString(2132019904));
                        builder.setView(dialogTitle);
                        builder.setPositiveButton(android.R.string.cancel, null);
                        // The dialog is built once and cached. Later taps reuse it, and the
                        // listener reads mSelectedAddressIndex at click time, so each show edits
                        // whichever address row is current.
                        RecordTripFragment.this.mSelectMultiModeForAddressDialog = builder.create();
                    }
                }
                RecordTripFragment.this.mSelectMultiModeForAddressDialog.show();
            }
        }

        private void updateAddressButton(int addressIndex) {
            // An index past the end of mSelectedLocations leaves the row untouched, and so does a
            // detached fragment.
            if (addressIndex < RecordTripFragment.this.mSelectedLocations.size()) {
                if (RecordTripFragment.this.getActivity() != null) {
                    Location selectedLocation = RecordTripFragment.this.mSelectedLocations.get(addressIndex);
                    // A null location passes a null address along with the fallback string.
                    String address = selectedLocation != null ? RecordTripFragment.this.mSelectedLocations.get(addressIndex).formattedDescription() : null;
                    RecordTripFragment.this.updateTextViewButton(this.getTextViewButton(), address, RecordTripFragment.this.getString(2132018896));
                    String titleEmpty = RecordTripFragment.this.getString(2132019939);
                    String at = RecordTripFragment.this.getString(2132019938) + "  @:";
                    boolean enabled = false;
                    // In mode 14, every row below the last one reads mSelectedMultimodeModes at
                    // addressIndex. That list must be at least as long as the index in use, or
                    // get() throws.
                    if (RecordTripFragment.this.mSelectedMode.getMode() == 14) {
                        switch (addressIndex) {
                            case 0:
                                this.getTitleTextView().setText(this.addressModeLabel(RecordTripFragment.this.getString(2132019937), RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                enabled = true;
                                break;
                            case 1:
                                this.getTitleTextView().setText(this.addressModeLabel(titleEmpty, RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                enabled = true;
                                break;
                            case 2:
                            case 3:
                                // At index 2 or 3, the row whose index equals mSelectedModes gets
                                // the plain "at" label and stays disabled. Earlier rows keep their
                                // mode icon and stay tappable.
                                if (RecordTripFragment.this.mSelectedModes == addressIndex) {
                                    this.getTitleTextView().setText(at);
                                } else {
                                    this.getTitleTextView().setText(this.addressModeLabel(titleEmpty, RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                    enabled = true;
                                }
                                break;
                            // Index 4 always gets the plain "at" label and is never tappable.
                            case 4:
                                this.getTitleTextView().setText(at);
                                break;
                            // Indexes above 4 are tappable but keep whatever title text they
                            // already had.
                            default:
                                enabled = true;
                                break;
                        }
                    } else {
                        // Outside mode 14, only rows 0 and 1 get titles. enabled stays false, so
                        // these titles are never clickable.
                        switch (addressIndex) {
                            case 0:
                                this.getTitleTextView().setText(Format.label(RecordTripFragment.this.getString(2132019009)));
                                break;

                            case 1:
                                this.getTitleTextView().setText(Format.label(RecordTripFragment.this.getString(2132018964)));
                                break;
                        }
                    }
                    // Title colour and clickability both follow enabled, so a tappable title
                    // always looks different from a fixed one.
                    this.getTitleTextView().setTextColor(RecordTripFragment.this.getActivity().getColor(enabled ? 2131099734 : 2131099703));
                    this.getTitleTextView().setClickable(enabled);
                }
            }
        }

        // Builds the title followed by the mode icon drawn as an image span
        private SpannableStringBuilder addressModeLabel(String title, Drawable modeDrawable) {
            String titleModified = title + "     @:";
            int titleLen = title.length();
            int side = (int)Device.scaledDimension(20.0F);
            // The drawable has to have bounds before it is wrapped, because the image span draws
            // it at its bounds. The side is 20 scaled units.
            modeDrawable.setBounds(0, 0, side, side);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(titleModified);
            ImageSpan imageSpan = new ImageSpan(modeDrawable, ImageSpan.ALIGN_BOTTOM);
            // The string is the title, five spaces, then "@:", and the span covers only the third
            // space. For "To" (length 2) that is index 4 of "To     @:", so the icon sits two
            // spaces after the title and two spaces before "@:".
            spannableStringBuilder.setSpan(imageSpan, titleLen + 2, titleLen + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableStringBuilder;
        }
    }

    /**
     * This row holds a title with a spinner. Its getters expose the views for binding from the
     * fragment.
     */
    private class TitleSpinnerViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;
        private final TextView mTitleTextView;
        private final ImageView mImageView;
        private final TextView mStatusTextView;
        private ModesSpinnerAdapter mModesSpinnerAdapter;
        private int mListItem;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * The meaning of listItem is fixed for the holder's lifetime: it picks the title, adapter
         * and listeners once, here. bind() only updates the stored value.
         */
        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem){
            super(inflater, parent, R.layout.adapter_item_title_spinner);
            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.adapter_item_title_spinner_constraintlayout_container);
            mTitleTextView = itemView.findViewById(R.id.adapter_item_title_spinner_textview_title);
            mStatusTextView = itemView.findViewById(R.id.adapter_item_title_spinner_textview_status);
            mSpinner = itemView.findViewById(R.id.adapter_item_title_spinner_spinner);
            mImageView = itemView.findViewById(R.id.adapter_item_title_spinner_image);
            // Tint the icon grey. It stays hidden until something shows it.
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrey1,
                    null), PorterDuff.Mode.SRC_IN);

            mImageView.setVisibility(View.GONE);

            // Only the spinner and the icon accept taps, so a tap elsewhere on the row does not
            // open the picker.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mSpinner.setClickable(true);
            mImageView.setClickable(true);

            // Any touch on the spinner clears a visible error callout. performClick keeps the
            // click path intact.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();

                    // Returning false lets the spinner handle the touch as usual and open its
                    // list.
                    return false;
                }
            });

           switch(listItem) {

                case LIST_ITEM_SAVED_PROFILE:

                    mTitleTextView.setText(getString(R.string.trip_view_type_label));
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(new SavedProfilesSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            // Position 0 is the placeholder, and selections not made by the user
                            // are ignored, so only a real profile pick continues.
                            if (mSpinner.userMadeSelection() && pos > 0) {
                                TripProfileListing tripProfileListing = TripProfiles.get().getProfiles().get(pos - 1);

                                // These modes require an organization location
                                if (Locations.get().doesNotHaveOrganizationLocation() &&
                                        (tripProfileListing.getMode() == 8 || tripProfileListing.getMode() == 12 || tripProfileListing.getMode() == 15)) {

                                    if (tripProfileListing.getMode() == 15)
                                        showOrgRequiredForBrownBagDialog();
                                    else
                                        showOrgRequiredForTelecommuteCompWeekDialog();

                                    // Rejecting a profile returns the spinner to the placeholder,
                                    // so the view and mSelectedSavedProfile both show that nothing
                                    // is chosen.
                                    mSelectedSavedProfile = null;
                                    mSavedProfilesView.getSpinner().setSelection(0);
                                    return;
                                }

                                // Only the id and name are known from the listing. The full
                                // profile is fetched next, with the loading dialog shown before
                                // the request starts.
                                mSelectedSavedProfile = new TripProfile();
                                mSelectedSavedProfile.setTripProfileId(tripProfileListing.getTripProfileId());
                                mSelectedSavedProfile.setName(tripProfileListing.getName());

                                mSystemActivityDialog.showLoading(false);
                                mSelectedSavedProfile.fetchTripProfile(getActivity());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_MODE:

                    mTitleTextView.setText(Format.label(getString(R.string.profile_title_type_label)));
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(mModesSpinnerAdapter = new ModesSpinnerAdapter());

                    updateLayout();

                    // The icon's notice dialog is attached only for a non-editable trip with these
                    // mode and method values; in every other case the icon has no listener.
                    if (!mCanEdit && mTrip != null
                            && mTrip.getMode() == 16 && mTrip.getMethod() == 3) {

                        mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (getActivity() != null) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.general_notice_title));
                                    builder.setMessage(getString(R.string.general_record_trip_alert_message));

                                    builder.setNegativeButton(getString(R.string.button_label_contact_us), (dialog, which) -> {
                                        showContactUs();
                                    });

                                    builder.setPositiveButton(getString(R.string.button_label_close), null);

                                    builder.show();

                                }
                            }
                        });

                    }

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection()) {
                                // Indexing assumes the spinner has a leading placeholder row only
                                // while no mode is chosen. Before the first pick, position p maps
                                // to mModes[p - 1]; after it, to mModes[p]. Picking the
                                // placeholder first leaves mSelectedMode null.
                                if (mSelectedMode == null) {
                                    if (pos > 0)
                                        mSelectedMode = mModes.get(pos - 1);
                                } else
                                    mSelectedMode = mModes.get(pos);

                                if (mSelectedMode != null) {

                                    // These modes require an organization location
                                    if (Locations.get().doesNotHaveOrganizationLocation() &&
                                            (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12 || mSelectedMode.getMode() == 15)) {

                                        if (mSelectedMode.getMode() == 15)
                                            showOrgRequiredForBrownBagDialog();
                                        else
                                            showOrgRequiredForTelecommuteCompWeekDialog();

                                        // A rejected mode is cleared and the spinner is reset
                                        // before returning, so sections and map are not rebuilt
                                        // for it.
                                        mSelectedMode = null;
                                        mModeView.getSpinner().setSelection(0);
                                        return;
                                    }


                                    updateSectionsAndTitlesAndAnimate();

                                    if (mSelectedMode != null) {
                                        updateMap();
                                    }

                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_STARTING_DATE:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_starting_date_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            // The guard keeps a stale position from indexing past the end of
                            // mAllowableTripDates after the list shrinks.
                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedStartingDate = mAllowableTripDates.get(pos);

                                if (mStartingDateView != null) {
                                    mStartingDateView.updateLayout();
                                }
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_DEPART_DATE:

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedDepartDate = mAllowableTripDates.get(pos);
                                // Picking a depart date always resets the return date to the same
                                // day. The new Date is a separate copy, so later changes to one
                                // field do not affect the other.
                                mSelectedReturnDate = new Date(mSelectedDepartDate.getTime());

                                if (mReturnDateView != null) {
                                    mReturnDateView.updateLayout();
                                }

                                if (mSelectedDepartDate != null) {
                                    // The comp day follows the depart date; the days/hours row is
                                    // refreshed so it shows the new day.
                                    mSelectedCompDay = Calendar.get().dayOfWeekForDate(mSelectedDepartDate);
                                }

                                if (mDaysHoursView != null) {
                                    mDaysHoursView.updateLayout();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_DEPART_TIME:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_leaving_time_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());

                    updateLayout();

                    // This replaces the listener set in the constructor, so it repeats the
                    // performClick and the callout hiding.
                    mSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mSpinner.performClick();
                            mCalloutError.hide();

                            // With no time picked yet, preselect 7:30 instead of opening the list
                            if (mSelectedDepartTime == null) {
                                // performClick has already opened the list; it is closed again so
                                // the first tap only fills in a default.
                                hideSpinnerDropDown(mSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    // 450 minutes after midnight is 7 × 60 + 30, which is 7:30.
                                    if (tripTime.getTime() == 450) {
                                        mSelectedDepartTime = tripTime;

                                        selectSpinnerViewTime(outer().mTripTimes, mSelectedDepartTime);
                                        updateStatus(null, outer().mSelectedDepartTime);
                                        // Consuming the touch keeps the spinner from reopening its
                                        // list after the default has been applied.
                                        return true;
                                    }
                                }
                            } else {
                                // Once a time is set, the touch passes through and the list opens
                                // normally.
                                return false;
                            }
                            // If no entry matches the default, the touch is still consumed and the
                            // list stays closed, so the user sees no change.
                            return true;
                        }
                    });

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mTripTimes.size()) {
                                mSelectedDepartTime = mTripTimes.get(pos);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_RETURN_DATE:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_return_date_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedReturnDate = mAllowableTripDates.get(pos);
                                if (mReturnDateView != null) {
                                    mReturnDateView.updateLayout();
                                }

                                // Keeps depart no later than return. If the new return date is
                                // earlier than the depart date, or no depart date is set, the
                                // depart date moves to the return day.
                                if (mSelectedDepartDate == null || mSelectedDepartDate.getTime() > mSelectedReturnDate.getTime()) {
                                    mSelectedDepartDate = new Date(mSelectedReturnDate.getTime());
                                    if (mDepartDateView != null) {
                                        mDepartDateView.updateLayout();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_RETURN_TIME:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_return_time_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mSpinner.performClick();
                            mCalloutError.hide();

                            // With no time picked yet, preselect 16:00 instead of opening the list
                            if (mSelectedReturnTime == null) {
                                // Same as the leaving time: close the list that performClick
                                // opened and apply the default instead.
                                hideSpinnerDropDown(mSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    // 960 minutes after midnight is 16 × 60, which is 16:00.
                                    if (tripTime.getTime() == 960) {
                                        mSelectedReturnTime = tripTime;

                                        selectSpinnerViewTime(outer().mTripTimes, mSelectedReturnTime);
                                        updateStatus(null, outer().mSelectedReturnTime);
                                        return true;
                                    }
                                }
                            } else {
                                return false;
                            }

                            return true;
                        }
                    });

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mTripTimes.size()) {
                                mSelectedReturnTime = mTripTimes.get(pos);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case LIST_ITEM_TRAVELERS:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_riders_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TravelersSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection()) {
                                // Positions are zero-based but the count starts at one: position 0
                                // means 1 traveler.
                                mSelectedTravelers = pos + 1;
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                default: break;

           }
        }

        /**
         * Updates the tag and stored position only. It does not reconfigure the spinner or its
         * listeners for a different row type.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        private void updateLayout()
        {
            // Only items 16–19, 26, 3, 20 and 2 are handled. Any other item leaves the row as it
            // was.
            if (mListItem == LIST_ITEM_DEPART_DATE)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedDepartDate);

                // Unlike item 3, this branch reads mSelectedMode without a null check, so a mode
                // must be selected before a row 16 is laid out.
                int mode = mSelectedMode.getMode();
                // Modes 8 and 15 get the same title as the default case. The round trip flag only
                // changes the title for modes other than 8, 12 and 15.
                if (mode == 8)
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }
                else if (mode == 12)
                {
                    mTitleTextView.setText(Format.label(getString(2132019944)));
                }
                else if (mode == 15)
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }
                else if (mSelectedRoundTrip == RADIO_SELECTED_YES)
                {
                    mTitleTextView.setText(Format.label(getString(2132019926)));
                }
                else
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }

                updateStatus(mSelectedDepartDate, null);
            }
            else if (mListItem == LIST_ITEM_DEPART_TIME)
            {
                selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);

                updateStatus(null, mSelectedDepartTime);
            }
            else if (mListItem == LIST_ITEM_RETURN_DATE)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedReturnDate);

                updateStatus(mSelectedReturnDate, null);
            }
            else if (mListItem == LIST_ITEM_RETURN_TIME)
            {
                selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);

                updateStatus(null, mSelectedReturnTime);
            }
            else if (mListItem == LIST_ITEM_STARTING_DATE)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedStartingDate);

                updateStatus(null, null);
            }
            else if (mListItem == LIST_ITEM_MODE)
            {
                // The image shows only for a trip that can't be edited, has mode 16 and was
                // recorded with method 3.
                if (mTrip != null && !mCanEdit && mTrip.getMode() == 16 && mTrip.getMethod() == 3)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }

                if (mSelectedMode != null)
                {
                    // The mode is matched by full name against the spinner's items. If nothing
                    // matches, the previous selection stays.
                    for (int i = 0; i < getSpinner().getCount(); ++i)
                    {
                        Object item = getSpinner().getItemAtPosition(i);
                        if (mSelectedMode.getFullName().equals(item))
                        {
                            getSpinner().setSelection(i);
                            // Redraw the adapter's rows after the selection moves.
                            mModesSpinnerAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                else
                {
                    getSpinner().setSelection(0);
                }

                updateStatus(null, null);
            }
            else if (mListItem == LIST_ITEM_TRAVELERS)
            {
                // Traveler counts run from 1 and spinner positions from 0. For example, 3
                // travelers selects position 2. A count outside 1..size leaves the selection
                // unchanged.
                for (int i = 1; i <= mTravelers.size(); ++i)
                {
                    if (mSelectedTravelers == i)
                    {
                        getSpinner().setSelection(i - 1);
                        break;
                    }
                }

                updateStatus(null, null);
            }
            else if (mListItem == LIST_ITEM_SAVED_PROFILE)
            {
                if (mSelectedSavedProfile != null)
                {
                    // Spinner positions must follow the order of TripProfiles.get().getProfiles(),
                    // offset by one for the placeholder at position 0. Profiles are matched by id.
                    for (int i = 0; i < TripProfiles.get().getProfiles().size(); ++i)
                    {
                        if (TripProfiles.get().getProfiles().get(i).getTripProfileId() == mSelectedSavedProfile.getTripProfileId())
                        {
                            getSpinner().setSelection(i + 1);
                            break;
                        }
                    }
                }
                else
                {
                    getSpinner().setSelection(0);
                }

                updateStatus(null, null);
            }
        }

        private void updateStatus(Date  selectedDate, TripTime  selectedTime)
        {
            if (mListItem == LIST_ITEM_MODE)
            {
                if (mSelectedMode != null)
                {
                    // This is the default when the trip is editable or has no matching method or
                    // source.
                    SpannableString modeSpanStr = mSelectedMode.nameWithIcon(null, null);

                    /* a trip that can't be edited shows how it was recorded */
                    if (mTrip != null && !mCanEdit)
                    {
                        // Method 3 passes its label as the first argument of nameWithIcon. Method
                        // 2 passes a source-specific label as the second argument.
                        if (mTrip.getMethod() == 3)
                        {
                            modeSpanStr = mSelectedMode.nameWithIcon(getString(2132019915), null);
                        }
                        else if (mTrip.getMethod() == 2)
                        {
                            switch (mTrip.getSource())
                            {
                                case 2:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019021));
                                    break;
                                case 3:
                                    // A null or empty description keeps the plain mode name.
                                    // Substrings are checked in this order and the first match
                                    // wins, so a description containing both "mywalk" and "myrun"
                                    // gets the first label.
                                    if (mTrip.getSourceDescription() != null && !mTrip.getSourceDescription().isEmpty())
                                    {
                                        String mTripDescLower = mTrip.getSourceDescription().toLowerCase();
                                        if (mTripDescLower.contains("mywalk"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018990));
                                        }
                                        else if (mTripDescLower.contains("myride"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018988));
                                        }
                                        else if (mTripDescLower.contains("myhike"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018987));
                                        }
                                        else if (mTripDescLower.contains("myrun"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018989));
                                        }
                                        else if (mTripDescLower.contains("myfitness"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018986));
                                        }
                                    }
                                    break;
                                case 4:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019031));
                                    break;
                                case 5:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018984));
                                    break;
                                case 6:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018976));
                                    break;
                                case 7:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019018));
                                    break;
                                case 8:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018983));
                                    break;
                                case 9:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018972));
                                    break;
                                case 10:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018970));
                                    break;
                                // An unlisted source keeps the plain mode name.
                                default:
                                    break;
                            }
                        }
                    }

                    mStatusTextView.setText(modeSpanStr);
                }
                else
                {
                    // With no mode chosen, the status mirrors the spinner's current item.
                    mStatusTextView.setText(mModesSpinnerAdapter.getItemSpannableString(getSpinner().getSelectedItemPosition()));
                }
            }
            else if (selectedDate != null)
            {
                mStatusTextView.setText(Format.get().dateDDMM(selectedDate));
            }
            else if (selectedTime != null)
            {
                mStatusTextView.setText(selectedTime.getName());
            }
            else
            {
                // Row 26 and the traveler and profile rows pass no date or time, so they reach
                // this line. The cast requires those spinners to hold String items.
                mStatusTextView.setText((String)getSpinner().getSelectedItem());
            }

            // Exactly one of spinner and status text is visible. Both are set on every call so a
            // rebound row follows the current mCanEdit.
            if (mCanEdit)
            {
                mSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else
            {
                mSpinner.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * If the date is null or no list entry falls on the same day, the spinner keeps its
         * current selection.
         */
        private void selectSpinnerViewDate(List<Date> dateList, Date selectedDate)
        {
            if (selectedDate != null)
            {
                for (int i = 0; i < dateList.size(); ++i)
                {
                    Date date = dateList.get(i);

                    if (Calendar.get().dateSameAsDate(date, selectedDate))
                    {
                        getSpinner().setSelection(i);
                        return;
                    }
                }
            }
        }

        /**
         * The time is matched by getTime(). A null time or no match keeps the current selection.
         */
        private void selectSpinnerViewTime(List<TripTime> timeList, TripTime selectedTime)
        {
            if (selectedTime != null)
            {
                for (int i = 0; i < timeList.size(); ++i)
                {
                    if (timeList.get(i).getTime() == selectedTime.getTime())
                    {
                        getSpinner().setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rows map one to one onto mAllowableTripDates, so a spinner position can be used directly as
     * an index into that list. Labels show only day and month.
     */
    private class DateSpinnerAdapter extends BaseSpinnerAdapter {
        private DateSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // The count follows the list at call time, so the list must be set before the spinner
            // is shown.
            return mAllowableTripDates.size();
        }

        @Override
        public Object getItem(int position) {
            Date date = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(date);
        }
    }

    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {
        private TimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // mTripTimes must be set before the spinner asks for its count.
            return mTripTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTripTimes.get(position).getName();
        }
    }

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {
        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), getString(R.string.profile_title_saved_label), 0);
        }

        @Override
        public int getCount() {
            // One extra row sits at position 0 for the no-selection text, so saved profiles occupy
            // positions 1 to N. Example: 3 profiles give a count of 4, and position 2 shows
            // profile index 1.
            return TripProfiles.get().getProfiles().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // A non-null item from the base adapter takes precedence over the computed labels.
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }
            else {
                if (position == 0) {
                    item = getNoSelectionText();
                }
                else {
                    item = TripProfiles.get().getProfiles().get(position - 1).getName();
                }

                return item;
            }
        }
    }

    /**
     * Yes/no row used for items 14, 15, 22 and 24.
     */
    private class TitleRadioGroupViewHolder extends RecordTripViewHolder
    {
        private int mListItem;
        private final TextView mStatusTextView;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ImageView mImageView;
        private final ConstraintLayout mConstraintLayout;

        public RadioGroup getRadioGroup()
        {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1()
        {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2()
        {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem)
        {
            super(inflater, parent, 2131624083);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.cl);
            TextView mTitleTextView = itemView.findViewById(R.id.titleTitle);
            mStatusTextView = itemView.findViewById(R.id.titleStatus);
            mRadioGroup = itemView.findViewById(R.id.trip_formRadioGroup);
            mRadioButton1 = itemView.findViewById(R.id.trip_formRadioBtn1);
            mRadioButton2 = itemView.findViewById(R.id.trip_formRadioBtn2);
            mImageView = itemView.findViewById(R.id.viewHolder_image1);

            Resources res = getResources();

            // SRC_IN keeps the image's shape and replaces its colour with the resource colour.
            mImageView.setColorFilter(ResourcesCompat.getColor(res, 2131099719, null), PorterDuff.Mode.SRC_IN);

            // In Spanish the first button is widened to a scaled width of 70.
            if (Device.usingSpanish())
            {
                ViewGroup.LayoutParams params = mRadioButton1.getLayoutParams();
                params.width = (int)Device.scaledDimension(70);
                mRadioButton1.setLayoutParams(params);
            }

            // This must follow the super constructor, because setOnClickListener there makes the
            // row clickable. Only the two buttons and the info image react to taps.
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            // In each branch updateLayout runs before the checked-change listener is set. Checking
            // a button programmatically fires the group's listener, and the initial check must not
            // change state or trigger updateSectionsAndTitlesAndAnimate while the row is being
            // built.
            if (mListItem == LIST_ITEM_COMMUTING)
            {
                mTitleTextView.setText(getString(2132018960));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        // Any choice dismisses the keyboard and clears focus from the form fields,
                        // and hides a shown error before the sections are rebuilt.
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            mSelectedCommuting          = RADIO_SELECTED_YES;
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedCommuting          = RADIO_SELECTED_NO;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });

                mImageView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Taps that arrive after the fragment has left its activity are ignored.
                        if (getActivity() == null)
                        {
                            return;
                        }

                        // The info dialog is built once on first tap and reused afterwards.
                        if (mCommutingInfoDialog == null)
                        {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(getString(2132018960));
                            builder.setMessage(getString(2132019811));
                            builder.setPositiveButton(android.R.string.ok,null);

                            mCommutingInfoDialog = builder.create();
                        }

                        mCommutingInfoDialog.show();
                    }
                });
            }
            else if (mListItem == LIST_ITEM_ROUND_TRIP)
            {
                mTitleTextView.setText(getString(2132019015));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setVisibility(android.view.View.GONE);

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();

                        if (checkedId == mRadioButton1.getId())
                        {
                            mSelectedRoundTrip          = RADIO_SELECTED_YES;
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedRoundTrip          = RADIO_SELECTED_NO;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
            else if (mListItem == LIST_ITEM_RECORD_WEEKLY)
            {
                mTitleTextView.setText(getString(2132019929));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setOnClickListener(new View.OnClickListener()
                                              {
                                                  public void onClick(View view)
                                                  {
                                                      explainRecordWeekly();
                                                  }
                                              }
                );

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            // At 20 or more saved profiles a yes is refused: the flag is set to 1
                            // as if the second button had been chosen, and the alert is shown
                            // instead.
                            if (TripProfiles.get().getProfiles().size() >= 20)
                            {
                                mSelectedRecordWeekly = RADIO_SELECTED_NO;
                                // Refusing weekly recording also turns off saving a profile, so
                                // neither choice goes past the profile limit.
                                mSelectedSaveProfile = RADIO_SELECTED_NO;
                                showTooManyTripProfilesAlert();
                            }
                            else
                            {
                                mSelectedRecordWeekly = RADIO_SELECTED_YES;

                                // Choosing weekly recording always shows the explanation.
                                explainRecordWeekly();
                            }
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedRecordWeekly = RADIO_SELECTED_NO;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
            else if (mListItem == LIST_ITEM_SAVE_PROFILE)
            {
                mTitleTextView.setText(getString(2132019940));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setVisibility(View.GONE);

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            if (TripProfiles.get().getProfiles().size() >= 20)
                            {
                                mSelectedSaveProfile = RADIO_SELECTED_NO;
                                showTooManyTripProfilesAlert();
                            }
                            else
                            {
                                mSelectedSaveProfile = RADIO_SELECTED_YES;
                            }
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedSaveProfile = RADIO_SELECTED_NO;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
        }

        /**
         * Both bind methods are private, so this one does not override the base bind. It runs only
         * when called on a TitleRadioGroupViewHolder reference, and only then does mListItem
         * follow the bound item.
         */
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateStatus()
        {
            // The status text matches the checked button, or is empty when neither is checked.
            TextView mTextView = mStatusTextView;
            String result = "";

            if (mRadioButton1.isChecked())
            {
                result = getString(2132018875);
            }
            else if (mRadioButton2.isChecked())
            {
                result = getString(2132018855);
            }

            mTextView.setText(result);

            if (mCanEdit)
            {
                mRadioGroup.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else
            {
                mRadioGroup.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        private void updateLayout()
        {
            /* 1 checks the second button, 2 checks the first */
            if (mListItem == LIST_ITEM_COMMUTING)
            {
                if (mSelectedCommuting  == RADIO_SELECTED_NO)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedCommuting == RADIO_SELECTED_YES)
                {
                    mRadioButton1.setChecked(true);
                }

                // The info image appears only while the trip can be edited. Items 15 and 24 hide
                // it for good in the constructor.
                if (mCanEdit)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }
            }
            else if (mListItem == LIST_ITEM_RECORD_WEEKLY)
            {
                if (mSelectedRecordWeekly == RADIO_SELECTED_NO)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedRecordWeekly == RADIO_SELECTED_YES)
                {
                    mRadioButton1.setChecked(true);
                }

                if (mCanEdit)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }
            }
            else if (mListItem == LIST_ITEM_SAVE_PROFILE)
            {
                if (mSelectedSaveProfile == RADIO_SELECTED_NO)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedSaveProfile == RADIO_SELECTED_YES)
                {
                    mRadioButton1.setChecked(true);
                }
            }
            else if (mListItem == LIST_ITEM_ROUND_TRIP)
            {
                if (mSelectedRoundTrip == RADIO_SELECTED_NO)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedRoundTrip == RADIO_SELECTED_YES)
                {
                    mRadioButton1.setChecked(true);
                }
            }

            updateStatus();
        }
    }

    private class RideshareMembersViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final TextView mTitleTextView;
        private final ImageView mImageView;
        /**
         * Fourteen name slots in a fixed order; index i shows member i.
         */
        private final List<BaseTextViewButton> mNameTextViewButtons;

        public TextView getTitleTextView() { return this.mTitleTextView; }

        public ConstraintLayout getConstraintLayout() { return this.mConstraintLayout; }

        private RideshareMembersViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.b_rideshare);
            this.mConstraintLayout = this.itemView.findViewById(R.id.layout_constraint);
            this.mTitleTextView = this.itemView.findViewById(R.id.textview_title);
            this.mImageView = this.itemView.findViewById(R.id.imageview);

            this.mNameTextViewButtons = new ArrayList<>();
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_1));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_2));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_3));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_4));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_5));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_6));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_7));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_8));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_9));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_1));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_2));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_3));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_4));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_5));


            configureDetailsTitle(this.mTitleTextView);
            this.mTitleTextView.setText(Format.label(getString(R.string.enter_rideshare_members)));

            this.mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorIcon, null), PorterDuff.Mode.SRC_IN);

            // The row itself takes no clicks; only the name buttons and the icon respond.
            this.itemView.setClickable(false);
            this.mImageView.setVisibility(View.GONE);
            this.mTitleTextView.setClickable(false);

            for (int i = 0 ; i < this.mNameTextViewButtons.size() ; i++) {
                BaseTextViewButton baseTextViewButton = this.mNameTextViewButtons.get(i);
                configureButtonPadding(baseTextViewButton);
                baseTextViewButton.setClickable(true);
                // The tag is the slot index, which matches the index into mSelectedMembers used by
                // the click handler.
                baseTextViewButton.setTag(i);
                updateLayout();
                baseTextViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard and form focus are cleared before any navigation or dialog
                        // so a half-edited field does not stay active.
                        closeKeyboard();
                        clearFormFocus();

                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int listItem = (int) tag;
                            // A tapped index at or past the end of the member list is an empty
                            // slot, so it opens member selection; mSelectedMemberIndex remembers
                            // which slot the pick should fill.
                            if (mSelectedMembers == null || mSelectedMembers.isEmpty() || listItem >= mSelectedMembers.size()) { // Selecting members.
                                mSelectedMemberIndex = listItem;
                                SelectMemberFragment fragment = SelectMemberFragment.newInstance(false, true, 0, mSelectedMembers);
                                BottomNavActivity activity = (BottomNavActivity) getActivity();
                                if (activity != null) {
                                    activity.changeFragment(fragment);
                                }
                            }
                            else {
                                // Kept in a field so the options dialog and the details view know
                                // which member was tapped.
                                mSelectedMember = mSelectedMembers.get(listItem);
                                if (mCanEdit) { // Options for editing / viewing member.
                                    showMemberOptionsDialog();
                                }
                                else { // View details only.
                                    viewMemberDetails();
                                }
                            }
                        }
                    }
                });
            }

            this.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    explainMembers();
                }
            });
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        private void explainMembers() {
            String message = getString(R.string.enter_rideshare_members_description);
            String title = RecordTripFragment.this.getString(R.string.rideshare_members);
            RecordTripFragment.this.showOKAlert(title, message);
        }

        private void updateLayout() {
            // The explanation icon shows only when the trip is read-only, exists and has method 3;
            // otherwise it stays hidden.
            if (mCanEdit || mTrip == null || mTrip.getMethod() != 3) {
                this.mImageView.setVisibility(View.GONE);
            }
            else {
                this.mImageView.setVisibility(View.VISIBLE);
            }

            for (int i = 0 ; i < this.mNameTextViewButtons.size() ; i++) {
                BaseTextViewButton baseTextViewButton = this.mNameTextViewButtons.get(i);
                String detail1 = "";
                if (mSelectedMembers != null) {
                    if (i < mSelectedMembers.size()) {
                        detail1 = mSelectedMembers.get(i).getFullname();
                    }

                    // A slot is shown when it holds a member, or when it is the first empty slot
                    // and the trip is editable, and in both cases only while its index is below
                    // mSelectedTravelers. Example: 2 members, mSelectedTravelers 4, editable gives
                    // slots 0 to 2 visible; read-only gives only 0 and 1.
                    if (i < mSelectedMembers.size() || (i == mSelectedMembers.size() && mCanEdit)) {
                        if (i < mSelectedTravelers) {
                            baseTextViewButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            baseTextViewButton.setVisibility(View.GONE);
                        }
                    }
                    else {
                        baseTextViewButton.setVisibility(View.GONE);
                    }
                }
                else {
                    // With no member list yet, only the first slot is shown, whatever
                    // mSelectedTravelers holds.
                    if (i == 0) {
                        baseTextViewButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        baseTextViewButton.setVisibility(View.GONE);
                    }
                }

                updateTextViewButton(baseTextViewButton, detail1, getString(R.string.not_set));
            }
        }
    }

    private class TitleRadioGroup3ViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final RadioButton mRadioButton3;

        private int mListItem;

        public RadioGroup getRadioGroup() { return this.mRadioGroup; }
        public RadioButton getRadioButton1() { return this.mRadioButton1; }
        public RadioButton getRadioButton2() { return this.mRadioButton2; }

        public ConstraintLayout getConstraintLayout() { return this.mConstraintLayout; }

        private TitleRadioGroup3ViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.b_title_radio_group_3);
            this.mListItem = listItem;

            this.mConstraintLayout = this.itemView.findViewById(R.id.layout_constraint);
            TextView titleTextView = this.itemView.findViewById(R.id.textview_title);
            this.mRadioGroup = this.itemView.findViewById(R.id.radiogroup);
            this.mRadioButton1 = this.itemView.findViewById(R.id.radiobutton_1);
            this.mRadioButton2 = this.itemView.findViewById(R.id.radiobutton_2);
            this.mRadioButton3 = this.itemView.findViewById(R.id.radiobutton_3);

            this.itemView.setClickable(false);
            this.mRadioGroup.setClickable(false);
            this.mRadioButton1.setClickable(true);
            this.mRadioButton2.setClickable(true);
            this.mRadioButton3.setClickable(true);

            // Only list item 4 gets a title, button labels and a listener; any other value leaves
            // the row unconfigured.
            switch (this.mListItem) {
                case LIST_ITEM_MODES: {
                    titleTextView.setText(Format.label(getString(R.string.travelers)));
                    configureTypeTitle(titleTextView);

                    // The saved choice is checked before the listener is attached, so restoring it
                    // does not run the change handler or redraw the sections and map.
                    updateLayout();

                    this.mRadioButton1.setText("2");
                    this.mRadioButton2.setText("3");
                    this.mRadioButton3.setText("4");

                    this.mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            closeKeyboard();
                            clearFormFocus();
                            // Any earlier error callout is hidden once the count changes.
                            mCalloutError.hide();

                            // Only these three buttons map to a count of 2, 3 or 4; any other id,
                            // including a cleared group, resets mSelectedModes to 0.
                            if (checkedId == mRadioButton1.getId()) {
                                mSelectedModes = 2;
                            } else if (checkedId == mRadioButton2.getId()) {
                                mSelectedModes = 3;
                            } else if (checkedId == mRadioButton3.getId()) {
                                mSelectedModes = 4;
                            } else {
                                mSelectedModes = 0;
                            }

                            // Sections are refreshed before the map so both reflect the new count.
                            updateSectionsAndTitlesAndAnimate();
                            updateMap();
                        }
                    });
                    break;
                }
                default:
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            // The stored item is what updateLayout checks to decide whether to restore a choice.
            this.mListItem = listItem;
        }

        private void updateLayout() {
            if (this.mListItem == LIST_ITEM_MODES) {
                // Values other than 2, 3 or 4 check nothing and leave the current radio state as
                // it is.
                switch (mSelectedModes) {
                    case 2:
                        mRadioButton1.setChecked(true);
                        break;
                    case 3:
                        mRadioButton2.setChecked(true);
                        break;
                    case 4:
                        mRadioButton3.setChecked(true);
                        break;
                    default:
                }
            }
        }
    }

    private class RecordTripAdapter extends RecyclerView.Adapter<RecordTripViewHolder> {
        /**
         * This is the adapter's own reference, separate from the fragment's mListItems field of
         * the same name. It points at the list passed in rather than a copy.
         */
        List<Integer> mListItems;

        private RecordTripAdapter(List<Integer> listItems) {
            mListItems = listItems;

        }

        /**
         * Each view type gets exactly one holder. It is kept in a fragment field and handed back
         * on every later request for that type, including requests from a new adapter on the same
         * fragment. Because of this one-holder-per-type scheme, a row ID may appear only once in
         * the list, since two positions of the same row would share one item view.
         */
        @Override
        public RecordTripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Initialize
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Return view
            switch (viewType) {
                case VIEWTYPE_HEADER_TYPE:
                    if (mHeaderTypeView == null) {
                        mHeaderTypeView = new HeaderViewHolder(inflater, parent,
                                HEADER_BASIC_TYPE_ID);
                    }
                    return mHeaderTypeView;
                case VIEWTYPE_SPINNER_SAVED_PROFILES:
                    if (mSavedProfilesView == null) {
                        mSavedProfilesView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_SAVED_PROFILES_ID);
                    }
                    return mSavedProfilesView;
                case VIEWTYPE_SPINNER_MODE:
                    if (mModeView == null) {
                        mModeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_MODE_ID);
                    }
                    return mModeView;
                case VIEWTYPE_RADIOGROUP3_MODES:
                    if (mModesView == null) {
                        mModesView = new TitleRadioGroup3ViewHolder(inflater, parent,
                                TITLE_RADIOGROUP3_MODES_ID);
                    }
                    return mModesView;
                case VIEWTYPE_HEADER_ROUTE:
                    if (mHeaderRouteView == null) {
                        mHeaderRouteView = new HeaderViewHolder(inflater, parent,
                                HEADER_ROUTE_ID);
                    }
                    return mHeaderRouteView;
                case VIEWTYPE_TEXTBUTTON_ADDRESS1:
                    if (mAddress1View == null) {
                        mAddress1View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS1_ID);
                    }
                    return mAddress1View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS2:
                    if (mAddress2View == null) {
                        mAddress2View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS2_ID);
                    }
                    return mAddress2View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS3:
                    if (mAddress3View == null) {
                        mAddress3View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS3_ID);
                    }
                    return mAddress3View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS4:
                    if (mAddress4View == null) {
                        mAddress4View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS4_ID);
                    }
                    return mAddress4View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS5:
                    if (mAddress5View == null) {
                        mAddress5View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS5_ID);
                    }
                    return mAddress5View;
                case VIEWTYPE_MAP:
                    if (mMapViewHolder == null) {
                        mMapViewHolder = new MapViewHolder(inflater, parent,
                                MAP_ID);
                    }
                    return mMapViewHolder;
                case VIEWTYPE_MAPFOOTER:
                    if (mMapFooterView == null) {
                        mMapFooterView = new MapFooterViewHolder(inflater, parent);
                    }
                    return mMapFooterView;
                case VIEWTYPE_HEADER_DETAILS:
                    if (mHeaderDetailsView == null) {
                        mHeaderDetailsView = new HeaderViewHolder(inflater, parent,
                                HEADER_DETAILS_ID);
                    }
                    return mHeaderDetailsView;
                case VIEWTYPE_RADIOGROUP_COMMUTING:
                    if (mCommutingView == null) {
                        mCommutingView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_COMMUTING_ID);
                    }
                    return mCommutingView;
                case VIEWTYPE_RADIOGROUP_ROUND_TRIP:
                    if (mRoundTripView == null) {
                        mRoundTripView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_ROUND_TRIP_ID);
                    }
                    return mRoundTripView;
                case VIEWTYPE_SPINNER_DEPART_DATE:
                    if (mDepartDateView == null) {
                        mDepartDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_DEPART_DATE_ID);
                    }
                    return mDepartDateView;
                case VIEWTYPE_SPINNER_DEPART_TIME:
                    if (mDepartTimeView == null) {
                        mDepartTimeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_DEPART_TIME_ID);
                    }
                    return mDepartTimeView;
                case VIEWTYPE_SPINNER_RETURN_DATE:
                    if (mReturnDateView == null) {
                        mReturnDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_RETURN_DATE_ID);
                    }
                    return mReturnDateView;
                case VIEWTYPE_SPINNER_RETURN_TIME:
                    if (mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_RETURN_TIME_ID);
                    }
                    return mReturnTimeView;
                case VIEWTYPE_SPINNER_TRAVELERS:
                    if (mTravelersView == null) {
                        mTravelersView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_TRAVELERS_ID);
                    }
                    return mTravelersView;
                case VIEWTYPE_MEMBERS:
                    if (mMembersView == null) {
                        mMembersView = new RideshareMembersViewHolder(inflater, parent);
                    }
                    return mMembersView;
                case VIEWTYPE_RADIOGROUP_RECORD_WEEKLY:
                    if (mRecordWeeklyView == null) {
                        mRecordWeeklyView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_RECORD_WEEKLY_ID);
                    }
                    return mRecordWeeklyView;
                case VIEWTYPE_RADIOGROUP_SAVE_PROFILE:
                    if (mSaveProfileView == null) {
                        mSaveProfileView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_SAVE_PROFILE_ID);
                    }
                    return mSaveProfileView;
                case VIEWTYPE_SPINNER_STARTING_DATE:
                    if (mStartingDateView == null) {
                        mStartingDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_STARTING_DATE_ID);
                    }
                    return mStartingDateView;
                case VIEWTYPE_DAYS_HOURS:
                    if (mDaysHoursView == null) {
                        mDaysHoursView = new DaysHoursViewHolder(inflater, parent);
                    }
                    return mDaysHoursView;
                case VIEWTYPE_TEXT_COMPLETION_DATE:
                    if (mCompDayView == null) {
                        mCompDayView = new TitleTextViewHolder(inflater, parent,
                                TITLE_TEXT_COMPLETION_DATE_ID);
                    }
                    return mCompDayView;
                case VIEWTYPE_DAYS_DRIVERS:
                    if (mDaysDriversView == null) {
                        mDaysDriversView = new DaysDriversViewHolder(inflater, parent);
                    }
                    return mDaysDriversView;
                case VIEWTYPE_TEXTINPUT_TRIP_NAME:
                    if (mTripNameView == null) {
                        mTripNameView = new TitleTextInputViewHolder(inflater, parent,
                                TITLE_TEXTINPUT_TRIP_NAME_ID);
                    }
                    return mTripNameView;
                case VIEWTYPE_HEADER_RECORD_TRIP:
                    if (mHeaderRecordView == null) {
                        mHeaderRecordView = new HeaderViewHolder(inflater, parent,
                                HEADER_RECORD_TRIP_ID);
                    }
                    return mHeaderRecordView;
                case VIEWTYPE_BUTTON_RECORD_TRIP:
                    if (mRecordButtonView == null) {
                        mRecordButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_RECORD_TRIP_ID);
                    }
                    return mRecordButtonView;
                case VIEWTYPE_BUTTON_EDIT:
                    if (mEditButtonView == null) {
                        mEditButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_EDIT_ID);
                    }
                    return mEditButtonView;
                case VIEWTYPE_BUTTON_DELETE:
                    if (mDeleteButtonView == null) {
                        mDeleteButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_DELETE_ID);
                    }
                    return mDeleteButtonView;
                case VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS:
                    if (mHeaderBenefitsView == null) {
                        mHeaderBenefitsView = new HeaderViewHolder(inflater, parent,
                                HEADER_ENVIRONMENTAL_BENEFITS_ID);
                    }
                    return mHeaderBenefitsView;
                case VIEWTYPE_TEXTBUTTON_POINTS:
                    if (mPointsView == null) {
                        mPointsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_POINTS_ID);
                    }
                    return mPointsView;
                case VIEWTYPE_TEXTBUTTON_MILES:
                    if (mMilesView == null) {
                        mMilesView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_MILES_ID);
                    }
                    return mMilesView;
                case VIEWTYPE_TEXTBUTTON_GAS:
                    if (mGasView == null) {
                        mGasView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_GAS_ID);
                    }
                    return mGasView;
                case VIEWTYPE_TEXTBUTTON_SAVINGS:
                    if (mSavingsView == null) {
                        mSavingsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_SAVINGS_ID);
                    }
                    return mSavingsView;
                case VIEWTYPE_TEXTBUTTON_CALORIES:
                    if (mCaloriesView == null) {
                        mCaloriesView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_CALORIES_ID);
                    }
                    return mCaloriesView;
                case VIEWTYPE_TEXTBUTTON_EMISSIONS:
                    if (mEmissionsView == null) {
                        mEmissionsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_EMISSIONS_ID);
                    }
                    return mEmissionsView;
            }
            // Default
            if (mFooterView == null) {
                mFooterView = new FooterViewHolder(inflater, parent);
            }
            return mFooterView;
        }

        /**
         * The holder passed in is not used. Binding goes through the cached field for the row,
         * which onCreateViewHolder filled when it created the holder for that row's view type. A
         * row ID added here must also be handled in getItemViewType and onCreateViewHolder, or its
         * field is still null when this runs. Row IDs with no case here are left unbound.
         */
        @Override
        public void onBindViewHolder(RecordTripViewHolder holder, int position) {
            // Get list item
            int listItem = mListItems.get(position);
            // Bind
            switch (listItem) {
                case HEADER_BASIC_TYPE_ID:
                    mHeaderTypeView.bind(listItem);
                    break;
                case TITLE_SPINNER_SAVED_PROFILES_ID:
                    mSavedProfilesView.bind(listItem);
                    break;
                case TITLE_SPINNER_MODE_ID:
                    mModeView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP3_MODES_ID:
                    mModesView.bind(listItem);
                    break;
                case HEADER_ROUTE_ID:
                    mHeaderRouteView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS1_ID:
                    mAddress1View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS2_ID:
                    mAddress2View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS3_ID:
                    mAddress3View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS4_ID:
                    mAddress4View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS5_ID:
                    mAddress5View.bind(listItem);
                    break;
                case MAP_ID:
                    mMapViewHolder.bind(listItem);
                    break;
                case MAP_FOOTER_ID:
                    mMapFooterView.bind(listItem);
                    break;
                case HEADER_DETAILS_ID:
                    mHeaderDetailsView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_COMMUTING_ID:
                    mCommutingView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_ROUND_TRIP_ID:
                    mRoundTripView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_RECORD_WEEKLY_ID:
                    mRecordWeeklyView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_SAVE_PROFILE_ID:
                    mSaveProfileView.bind(listItem);
                    break;
                case TITLE_SPINNER_STARTING_DATE_ID:
                    mStartingDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_DEPART_DATE_ID:
                    mDepartDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_DEPART_TIME_ID:
                    mDepartTimeView.bind(listItem);
                    break;
                case TITLE_SPINNER_RETURN_DATE_ID:
                    mReturnDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_RETURN_TIME_ID:
                    mReturnTimeView.bind(listItem);
                    break;
                case TITLE_SPINNER_TRAVELERS_ID:
                    mTravelersView.bind(listItem);
                    break;
                case RIDESHARE_MEMBERS_ID:
                    mMembersView.bind(listItem);
                    break;
                case TITLE_SPINNER_DAYS_HOURS_ID:
                    mDaysHoursView.bind(listItem);
                    break;
                case TITLE_TEXT_COMPLETION_DATE_ID:
                    mCompDayView.bind(listItem);
                    break;
                case TITLE_SPINNER_DAYS_DRIVERS_ID:
                    mDaysDriversView.bind(listItem);
                    break;
                case TITLE_TEXTINPUT_TRIP_NAME_ID:
                    mTripNameView.bind(listItem);
                    break;
                case HEADER_RECORD_TRIP_ID:
                    mHeaderRecordView.bind(listItem);
                    break;
                case BUTTON_RECORD_TRIP_ID:
                    mRecordButtonView.bind(listItem);
                    break;
                case BUTTON_EDIT_ID:
                    mEditButtonView.bind(listItem);
                    break;
                case BUTTON_DELETE_ID:
                    mDeleteButtonView.bind(listItem);
                    break;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    mHeaderBenefitsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_POINTS_ID:
                    mPointsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_MILES_ID:
                    mMilesView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_GAS_ID:
                    mGasView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_SAVINGS_ID:
                    mSavingsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_CALORIES_ID:
                    mCaloriesView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_EMISSIONS_ID:
                    mEmissionsView.bind(listItem);
                    break;
                case FOOTER_ID:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An unknown row ID is shown as the footer rather than failing. onBindViewHolder has
            // no case for such an ID, so nothing is bound for it.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case HEADER_BASIC_TYPE_ID:
                    return VIEWTYPE_HEADER_TYPE;
                case TITLE_SPINNER_SAVED_PROFILES_ID:
                    return VIEWTYPE_SPINNER_SAVED_PROFILES;
                case TITLE_SPINNER_MODE_ID:
                    return VIEWTYPE_SPINNER_MODE;
                case TITLE_RADIOGROUP3_MODES_ID:
                    return VIEWTYPE_RADIOGROUP3_MODES;
                case HEADER_ROUTE_ID:
                    return VIEWTYPE_HEADER_ROUTE;
                case TITLE_TEXTBUTTON_ADDRESS1_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS1;
                case TITLE_TEXTBUTTON_ADDRESS2_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS2;
                case TITLE_TEXTBUTTON_ADDRESS3_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS3;
                case TITLE_TEXTBUTTON_ADDRESS4_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS4;
                case TITLE_TEXTBUTTON_ADDRESS5_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS5;
                case MAP_ID:
                    return VIEWTYPE_MAP;
                case MAP_FOOTER_ID:
                    return VIEWTYPE_MAPFOOTER;
                case HEADER_DETAILS_ID:
                    return VIEWTYPE_HEADER_DETAILS;
                case TITLE_RADIOGROUP_COMMUTING_ID:
                    return VIEWTYPE_RADIOGROUP_COMMUTING;
                case TITLE_RADIOGROUP_ROUND_TRIP_ID:
                    return VIEWTYPE_RADIOGROUP_ROUND_TRIP;
                case TITLE_SPINNER_DEPART_DATE_ID:
                    return VIEWTYPE_SPINNER_DEPART_DATE;
                case TITLE_SPINNER_DEPART_TIME_ID:
                    return VIEWTYPE_SPINNER_DEPART_TIME;
                case TITLE_SPINNER_RETURN_DATE_ID:
                    return VIEWTYPE_SPINNER_RETURN_DATE;
                case TITLE_SPINNER_RETURN_TIME_ID:
                    return VIEWTYPE_SPINNER_RETURN_TIME;
                case TITLE_SPINNER_TRAVELERS_ID:
                    return VIEWTYPE_SPINNER_TRAVELERS;
                case RIDESHARE_MEMBERS_ID:
                    return VIEWTYPE_MEMBERS;
                case TITLE_RADIOGROUP_RECORD_WEEKLY_ID:
                    return VIEWTYPE_RADIOGROUP_RECORD_WEEKLY;
                case TITLE_RADIOGROUP_SAVE_PROFILE_ID:
                    return VIEWTYPE_RADIOGROUP_SAVE_PROFILE;
                case TITLE_SPINNER_STARTING_DATE_ID:
                    return VIEWTYPE_SPINNER_STARTING_DATE;
                case TITLE_SPINNER_DAYS_HOURS_ID:
                    return VIEWTYPE_DAYS_HOURS;
                case TITLE_TEXT_COMPLETION_DATE_ID:
                    return VIEWTYPE_TEXT_COMPLETION_DATE;
                case TITLE_SPINNER_DAYS_DRIVERS_ID:
                    return VIEWTYPE_DAYS_DRIVERS;
                case TITLE_TEXTINPUT_TRIP_NAME_ID:
                    return VIEWTYPE_TEXTINPUT_TRIP_NAME;
                case HEADER_RECORD_TRIP_ID:
                    return VIEWTYPE_HEADER_RECORD_TRIP;
                case BUTTON_RECORD_TRIP_ID:
                    return VIEWTYPE_BUTTON_RECORD_TRIP;
                case BUTTON_EDIT_ID:
                    return VIEWTYPE_BUTTON_EDIT;
                case BUTTON_DELETE_ID:
                    return VIEWTYPE_BUTTON_DELETE;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    return VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS;
                case TITLE_TEXTBUTTON_POINTS_ID:
                    return VIEWTYPE_TEXTBUTTON_POINTS;
                case TITLE_TEXTBUTTON_MILES_ID:
                    return VIEWTYPE_TEXTBUTTON_MILES;
                case TITLE_TEXTBUTTON_GAS_ID:
                    return VIEWTYPE_TEXTBUTTON_GAS;
                case TITLE_TEXTBUTTON_SAVINGS_ID:
                    return VIEWTYPE_TEXTBUTTON_SAVINGS;
                case TITLE_TEXTBUTTON_CALORIES_ID:
                    return VIEWTYPE_TEXTBUTTON_CALORIES;
                case TITLE_TEXTBUTTON_EMISSIONS_ID:
                    return VIEWTYPE_TEXTBUTTON_EMISSIONS;
                case FOOTER_ID:
                    return VIEWTYPE_FOOTER;
            }
            return VIEWTYPE_FOOTER;
        }

        /**
         * This only swaps the reference. The RecyclerView is not told that the rows changed, so
         * callers have to notify the adapter afterwards.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * The spinner over mModes reads mSelectedMode on every call. Choosing a mode therefore changes
     * its row count, and shifts every mode's position down by one, without building a new adapter.
     * Indices stored from before a selection no longer point at the same mode afterwards.
     */
    private class ModesSpinnerAdapter extends BaseSpinnerAdapter {
        private ModesSpinnerAdapter() {
            // The prompt text shown in the "Select..." row comes from the base adapter, set up
            // here.
            super(getActivity(), getString(R.string.select), 0);
        }

        /**
         * The row count depends on whether a mode is chosen. With four modes and nothing selected,
         * the spinner shows five rows: a "Select..." prompt at position 0 followed by the four
         * modes. Once a mode is selected the prompt row is gone and the count drops to four.
         * mModes must be non-null whenever the spinner asks for its count.
         */
        @Override
        public int getCount() {
            // Get base count
            int count = mModes.size();
            // If no mode has been selected, we're adding
            // one to the count for the "Select..." row
            if (mSelectedMode == null) {
                count++;
            }
            // Return
            return count;
        }

        /**
         * The closed spinner shows the same text as its drop-down row. A view that is not a
         * TextView is passed back exactly as the base adapter built it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        /**
         * While no mode is selected, position 0 is the prompt and position n maps to mModes.get(n
         * - 1), so position 3 returns the name of mModes.get(2). With a selection, position n is
         * mModes.get(n). A non-null item from the base adapter is returned before either lookup.
         */
        @Override
        public Object getItem(int position) {
            // With a mode selected there is no prompt row, so the position indexes mModes
            // directly.
            if (mSelectedMode != null) {
                return mModes.get(position).getFullName();
            }

            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }

            // The prompt occupies position 0 only while nothing is selected.
            if (position == 0) {
                return getNoSelectionText();
            }

            // The index is shifted down by one because the prompt row holds position 0.
            return mModes.get(position - 1).getFullName();
        }

        /**
         * This builds the text shown for a row, both in the closed spinner and in its drop-down
         * list. It follows the same position rule as getCount and getItem, so the three must
         * change together. If the count keeps the extra prompt row but a mapping stops subtracting
         * one, the last position reads past the end of mModes.
         */
        public SpannableString getItemSpannableString(int position) {
            // If a mode is selected, there's no "Select..." row
            if (mSelectedMode != null) {
                // Return spannable name
                return mModes.get(position).nameWithIcon(null, null);
            }
            // Base adapter supplies the item
            Object item = super.getItem(position);
            if (item != null) {
                return null;
            }

            // "Select..."
            if (position == 0) {
                // The prompt row shows the base adapter's no-selection text, without an icon.
                return new SpannableString(getNoSelectionText());
            }
            else {
                // Return mode
                return mModes.get(position - 1).nameWithIcon(null, null);
            }
        }
    }

    /**
     * Hosts the route map. The MapView is created only for list-item code 11; for any other code
     * the holder inflates the layout but never starts a map.
     */
    private class MapViewHolder extends RecordTripViewHolder implements OnMapReadyCallback {

        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.item_map);
            itemView.setClickable(false);
            // The MapView is stored in the fragment's field rather than in the holder. The
            // fragment lifecycle can then forward its own callbacks to the map.
            if (listItem == LIST_ITEM_MAP) {
                mListItem = listItem;
                mMapView = itemView.findViewById(R.id.mapview);
                // Hidden until the map is ready and drawn, so an empty map frame is not shown in
                // the meantime.
                mMapView.setVisibility(View.INVISIBLE);
                // MapView requires onCreate before getMapAsync. Passing the fragment's saved state
                // lets the map restore its camera and state.
                mMapView.onCreate(mSavedInstanceState);
                mMapView.getMapAsync(this);
            }
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
            if (defaultListItem == LIST_ITEM_MAP) {
                // Records code 11 so that onMapReady knows whether to draw the trip on the map.
                mListItem = defaultListItem;
            }
        }
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });

            // The blue location dot is enabled only when location services are on.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Reads the map through the fragment's mMapViewHolder, not through this holder's own
            // field.
            showDefaultMap(mMapViewHolder.getMap());

            // The route is drawn only for the map row; the default map setup above runs in every
            // case.
            if (mListItem == LIST_ITEM_MAP) {
                updateMap();
            }
        }
    }

    /**
     * Shows the route disclaimer under the map, with an embedded tappable link. LinkMovementMethod
     * is required for the clickable span to receive taps.
     */
    private class MapFooterViewHolder extends RecordTripViewHolder {

        private final TextView mTextView;

        private MapFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_record_trip_footer);

            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.txt_footer_notice);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The disclaimer starts visible only when route polylines exist. showRouteDisclaimer
            // can reveal it later.
            if (mPolylines == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
            }

            String linkText = getString(R.string.record_trip_route_disclaimer_link);
            String footerText = getString(R.string.record_trip_route_disclaimer, linkText);

            // Make the link text inside the disclaimer clickable.
            SpannableString inText = new SpannableString(footerText);
            // The formatted disclaimer must contain the link text. Otherwise indexOf returns -1
            // and setSpan rejects the range. The span covers exactly the link text, e.g. index 20
            // and length 9 give the range 20 to 29.
            int linkIndex = footerText.indexOf(linkText);
            int linkLength = linkText.length();
            inText.setSpan(explainRouteClickableSpan(), linkIndex, linkIndex + linkLength,
                    Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextView.setText(inText);
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }

        private void showRouteDisclaimer() {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for choosing a days-hours profile and a comp day. The 440 grid has 7 cells, Monday
     * through Sunday. The 980 grid has 14 cells covering two weeks. Cell index i in either grid is
     * the comp-day index.
     */
    private class DaysHoursViewHolder extends RecordTripViewHolder {

        public List<TextView> m440DateTextViews = new ArrayList<>();
        public List<ImageView> m440CheckImageViews = new ArrayList<>();
        public List<TextView> m980DateTextViews = new ArrayList<>();
        public List<ImageView> m980CheckImageViews = new ArrayList<>();

        public List<ConstraintLayout> m440SelectDateLayouts = new ArrayList<>();
        public List<ConstraintLayout> m980SelectDateLayouts = new ArrayList<>();

        private final TextView mStatusTextView;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id
                .record_trip_constraint_layout);
        private final ConstraintLayout mConstraintLayout440 = itemView.findViewById(R.id
                .constraint_layout_440);
        private final ConstraintLayout mConstraintLayout980 = itemView.findViewById(R.id
                .constraint_layout_980);

        private final int mPrimaryColor;

        private List<Date> mDates;

        private final boolean mIsTripProfile;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private DaysHoursViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_record_trip_days_hours);

            TextView labelTextView = itemView.findViewById(R.id.txt_field_label);
            labelTextView.setText(Format.label(getString(R.string.field_label_days_hours)));
            mStatusTextView = itemView.findViewById(R.id.txt_status);
            mRadioGroup = itemView.findViewById(R.id.radio_group_days_hours);
            mRadioButton1 = itemView.findViewById(R.id.radio_button_440);
            mRadioButton1.setText(getString(R.string.title_four_ten_profile));
            mRadioButton2 = itemView.findViewById(R.id.radio_button_980);
            mRadioButton2.setText(getString(R.string.title_nine_eighty_profile));
            // List order must match the day order used for labels and dates. Index 0 is Monday,
            // and the 980 list continues from index 7 with the second week.
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_440));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_980_p2));

            TextView item440Mon = itemView.findViewById(R.id.item_select_date_mon_440);

            item440Mon.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 0));
            TextView item440Tue = itemView.findViewById(R.id.item_select_date_tue_440);

            item440Tue.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 1));
            TextView item440Wed = itemView.findViewById(R.id.item_select_date_wed_440);

            item440Wed.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 2));
            TextView item440Thu = itemView.findViewById(R.id.item_select_date_thu_440);

            item440Thu.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 3));
            TextView item440Fri = itemView.findViewById(R.id.item_select_date_fri_440);

            item440Fri.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 4));
            TextView item440Sat = itemView.findViewById(R.id.item_select_date_sat_440);

            item440Sat.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 5));
            TextView item440Sun = itemView.findViewById(R.id.item_select_date_sun_440);

            item440Sun.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 6));
            // The 980 grid labels only its first week; its second-week cells carry no day label
            // here.
            TextView item980Mon = itemView.findViewById(R.id.item_select_date_mon_980);

            item980Mon.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 0));
            TextView item980Tue = itemView.findViewById(R.id.item_select_date_tue_980);

            item980Tue.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 1));
            TextView item980Wed = itemView.findViewById(R.id.item_select_date_wed_980);

            item980Wed.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 2));
            TextView item980Thu = itemView.findViewById(R.id.item_select_date_thu_980);

            item980Thu.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 3));
            TextView item980Fri = itemView.findViewById(R.id.item_select_date_fri_980);

            item980Fri.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 4));
            TextView item980Sat = itemView.findViewById(R.id.item_select_date_sat_980);

            item980Sat.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 5));
            TextView item980Sun = itemView.findViewById(R.id.item_select_date_sun_980);

            item980Sun.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 6));

            itemView.setClickable(false);
            // Only the two radio buttons take taps; the group container and the row itself do not.
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);

            BorderTextView txtWeek1 = itemView.findViewById(R.id.txt_720_week_1);
            txtWeek1.setText(R.string.record_trip_days_hours_720_week_1);
            txtWeek1.strokeEdges(true, true, true, true);

            BorderTextView txtWeek2 = itemView.findViewById(R.id.txt_720_week_2);
            txtWeek2.setText(R.string.record_trip_days_hours_720_week_1);
            txtWeek2.strokeEdges(true, true, true, true);

            BorderTextView txt440Week1 = itemView.findViewById(R.id.txt_440_week_1);

            txt440Week1.setText(getString(R.string.record_trip_days_hours_440_week, "1"));
            txt440Week1.strokeEdges(false, false, true, true);

            BorderTextView txt440Week2 = itemView.findViewById(R.id.txt_440_week_2);

            txt440Week2.setText(getString(R.string.record_trip_days_hours_440_week, "2"));
            txt440Week2.strokeEdges(false, false, true, true);

            // Must be set before addImageAndTextViews, which tints the check marks and date text
            // with this color.
            mPrimaryColor = ResourcesCompat.getColor(getResources(), R.color.primary_color, null);

            // Without a specific trip or date, only the check marks are shown, not the dates.
            mIsTripProfile = mTripProfile != null || (mTrip == null && mDate == null);

            // Needs mIsTripProfile already set, since it decides whether date labels are laid out
            // or hidden. The last argument is the check mark's start inset: 50 scaled units for
            // the wide 440 cells and 12 for the narrow 980 cells.
            addImageAndTextViews(m440SelectDateLayouts, m440CheckImageViews, m440DateTextViews,
                    (int) Device.scaledDimension(50));
            addImageAndTextViews(m980SelectDateLayouts, m980CheckImageViews, m980DateTextViews,
                    (int) Device.scaledDimension(12));

            configureDetailsTitle(labelTextView);

            // Runs before the radio listener is attached, so setChecked during this first layout
            // does not trigger the change handler.
            updateLayout();
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    closeKeyboard();
                    clearFormFocus();

                    mCalloutError.hide();

                    if (checkedId == mRadioButton1.getId()) {
                        // Radio button 1 maps to days-hours code 3, the 440 grid. Button 2 maps to
                        // code 4, the 980 grid.
                        mSelectedDaysHours = RADIO_SELECTED_440;
                    } else if (checkedId == mRadioButton2.getId()) {
                        mSelectedDaysHours = RADIO_SELECTED_980;
                    }
                    updateSectionsAndTitlesAndAnimate();
                }
            });
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }

        /**
         * Rebuilds each cell with a check mark and a date label. Each cell is tagged with its
         * index so a tap can report which comp day was chosen.
         */
        private void addImageAndTextViews(List<ConstraintLayout> constraintLayouts, List<ImageView>
                imageViews, List<TextView> dateTextViews, int left) {
            int width = (int) Device.scaledDimension(30);
            int margin = (int) Device.scaledDimension(8);

            for (int i = 0; i < constraintLayouts.size(); i++) {
                ConstraintLayout cl = constraintLayouts.get(i);
                int index = i;
                // Clears any views from a previous build, so a cell never holds two check marks.
                cl.removeAllViews();
                cl.setTag(index);
                cl.setClickable(true);

                ImageView check = new ImageView(getActivity());
                check.setId(View.generateViewId());
                // A height of 0 with top and bottom constraints makes the check mark fill the
                // cell's height at a fixed width.
                ConstraintLayout.LayoutParams lp1 = new ConstraintLayout.LayoutParams(width, 0);
                check.setLayoutParams(lp1);
                check.setImageResource(R.drawable.ic_check);
                check.setScaleType(ImageView.ScaleType.CENTER);

                check.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                check.setVisibility(View.VISIBLE);

                TextView date = new TextView(getActivity());
                date.setId(View.generateViewId());
                // A size of 0 by 0 lets the constraints below stretch the label between the check
                // mark and the cell's end.
                ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(0, 0);
                date.setLayoutParams(lp2);
                date.setGravity(Gravity.CENTER_VERTICAL);

                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                date.setTextColor(mPrimaryColor);

                cl.addView(check);
                cl.addView(date);

                ConstraintSet cs = new ConstraintSet();
                cs.clone(cl);
                cs.connect(check.getId(), ConstraintSet.TOP, cl.getId(), ConstraintSet.TOP, 0);
                cs.connect(check.getId(), ConstraintSet.BOTTOM, cl.getId(), ConstraintSet.BOTTOM,
                        0);
                // In trip-profile mode the check mark is centred in the cell and the date is
                // hidden.
                if (mIsTripProfile) {
                    cs.connect(check.getId(), ConstraintSet.START, cl.getId(), ConstraintSet.START,
                            0);
                    cs.connect(check.getId(), ConstraintSet.END, cl.getId(), ConstraintSet.END, 0);
                    date.setVisibility(View.GONE);
                } else {
                    cs.connect(check.getId(), ConstraintSet.START, cl.getId(), ConstraintSet.START,
                            left);

                    cs.connect(date.getId(), ConstraintSet.TOP, cl.getId(), ConstraintSet.TOP, 0);
                    cs.connect(date.getId(), ConstraintSet.BOTTOM, cl.getId(),
                            ConstraintSet.BOTTOM, 0);
                    cs.connect(date.getId(), ConstraintSet.START, check.getId(),
                            ConstraintSet.END, margin);
                    cs.connect(date.getId(), ConstraintSet.END, cl.getId(), ConstraintSet.END,
                            margin);
                }
                cs.applyTo(cl);

                // Adds at most one entry per cell, so repeated builds never grow the lists past
                // the number of cells.
                if (dateTextViews.size() < constraintLayouts.size()) dateTextViews.add(date);
                if (imageViews.size() < constraintLayouts.size()) imageViews.add(check);

                cl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            // The chosen index is shared by both grids. Only this grid's check
                            // marks are refreshed here.
                            mSelectedCompDay = (int) tag;
                            updateCheck(mSelectedCompDay, imageViews);
                        }
                    }
                });
            }
        }

        /**
         * Shows the check mark only at selectedIndex. An index outside the list, such as -1, hides
         * every check mark.
         */
        private void updateCheck(int selectedIndex, List<ImageView> checkImageViews) {
            for (int i = 0; i < checkImageViews.size(); i++) {
                ImageView imageView = checkImageViews.get(i);
                if (i == selectedIndex) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void updateLayout() {
            if (!mIsTripProfile) {
                Date date;
                int compDay;

                // The anchor date comes from the selected departure date and comp day when both
                // are set. Otherwise it comes from mDate, then from today, with the comp day taken
                // from that date's weekday.
                if (mSelectedDepartDate != null && mSelectedCompDay >= 0) {
                    date = mSelectedDepartDate;
                    compDay = mSelectedCompDay;
                } else if (mDate != null) {
                    date = mDate;
                    compDay = Calendar.get().dayOfWeekForDate(date);
                } else {
                    date = mToday;
                    compDay = Calendar.get().dayOfWeekForDate(date);
                }

                // Builds one date per 980 cell, all relative to the anchor. With compDay 2, index
                // 0 is 2 days before the anchor and index 9 is 7 days after it. The 440 grid
                // reuses the first 7 of these dates.
                mDates = new ArrayList<>();
                for (int i = 0; i < m980DateTextViews.size(); i++) {
                    Date newDate;
                    if (i == compDay) {
                        newDate = date;
                    } else if (i < compDay) {
                        newDate = Calendar.get().dateDaysBefore(compDay - i, date);
                    } else {
                        newDate = Calendar.get().dateDaysAfter(i - compDay, date);
                    }
                    mDates.add(newDate);
                }

                for (int i = 0; i < m440DateTextViews.size(); i++) {
                    TextView textView = m440DateTextViews.get(i);
                    textView.setText(Format.get().dateDDMM(mDates.get(i)));
                }

                for (int i = 0; i < m980DateTextViews.size(); i++) {
                    TextView textView = m980DateTextViews.get(i);
                    textView.setText(Format.get().dateDDMM(mDates.get(i)));
                }
            }

            // Code 3 shows the 440 grid, code 4 shows the 980 grid, and any other code hides both.
            // setChecked keeps the radio buttons in step with the stored code.
            switch (mSelectedDaysHours) {
                case RADIO_SELECTED_440:
                    mConstraintLayout440.setVisibility(View.VISIBLE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    mRadioButton1.setChecked(true);
                    updateCheck(mSelectedCompDay, m440CheckImageViews);
                    break;
                case RADIO_SELECTED_980:
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.VISIBLE);
                    mRadioButton2.setChecked(true);
                    updateCheck(mSelectedCompDay, m980CheckImageViews);
                    break;
                default:
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    break;
            }

            // Must follow the switch: when editing is off, both grids are hidden even if the
            // switch just showed one, and only the status text remains.
            if (mCanEdit) {
                mStatusTextView.setVisibility(View.GONE);
                mRadioGroup.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setVisibility(View.VISIBLE);
                mRadioGroup.setVisibility(View.GONE);
                mConstraintLayout440.setVisibility(View.GONE);
                mConstraintLayout980.setVisibility(View.GONE);
            }

            // The status text mirrors whichever radio button is checked and is empty when neither
            // is.
            mStatusTextView.setText(mRadioButton1.isChecked() ? getString(R.string
                            .title_four_ten_profile) :
                    mRadioButton2.isChecked() ? getString(R.string.title_nine_eighty_profile) : "");

        }

        /**
         * Returns null when no comp day is selected, when dates were never built (trip-profile
         * mode), or when the index falls past the built dates.
         */
        private Date selectedDate() {
            if (mSelectedCompDay <= -1 || mDates == null || mSelectedCompDay >= mDates.size())
                return null;
            return mDates.get(mSelectedCompDay);
        }
    }

    private class ButtonViewHolder extends RecordTripViewHolder {

        private final Button mButton;
        private int mListItem;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.card_button);
            mListItem = listItem;
            mButton = itemView.findViewById(R.id.button);
            // Only the button itself reacts to taps, not the whole card.
            itemView.setClickable(false);
            mButton.setClickable(true);
            // Runs before the switch. It sets the record/save text for item 33, while items 34 and
            // 35 set their own text below.
            updateLayout();
            switch (listItem) {
                // Record or save button
                case LIST_ITEM_RECORD -> {
                    // Colors need a context. When the fragment is detached, the button keeps its
                    // layout defaults.
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.grategreen));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            checkToRecordOrSave();
                        }
                    });
                }
                // Edit button
                case LIST_ITEM_EDIT -> {
                    mButton.setText(getString(R.string.edit));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.purple));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            // Trips with method 3 cannot be edited here. The dialog offers contact
                            // instead, and its positive "cancel" button only dismisses.
                            if (mTrip != null && mTrip.getMethod() == 3
                                    && getActivity() != null) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.change_start_end));
                                builder.setMessage(getString(R.string.you_will_need_new));
                                builder.setNegativeButton(getString(R.string.contact_us),
                                        (di, i) -> showContactUs());
                                builder.setPositiveButton(getString(R.string.cancel),
                                        null);
                                builder.show();
                            } else {
                                // The flag is set before the refreshes so each holder reads the
                                // editable state. A holder may not exist yet, hence the null
                                // checks.
                                mCanEdit = true;
                                if (mSavedProfilesView != null) mSavedProfilesView.updateLayout();
                                if (mModeView != null) mModeView.updateLayout();
                                if (mDepartDateView != null) mDepartDateView.updateLayout();
                                if (mReturnDateView != null) mReturnDateView.updateLayout();
                                if (mTravelersView != null) mTravelersView.updateLayout();
                                if (mMembersView != null) mMembersView.updateLayout();
                                if (mStartingDateView != null) mStartingDateView.updateLayout();
                                if (mModesView != null) mModesView.updateLayout();
                                if (mCommutingView != null) mCommutingView.updateLayout();
                                if (mRoundTripView != null) mRoundTripView.updateLayout();
                                if (mRecordWeeklyView != null) mRecordWeeklyView.updateLayout();
                                if (mSaveProfileView != null) mSaveProfileView.updateLayout();
                                if (mDaysHoursView != null) mDaysHoursView.updateLayout();
                                if (mDaysDriversView != null) mDaysDriversView.updateLayout();
                                if (mTripNameView != null) mTripNameView.updateLayout();
                                if (mRecordButtonView != null) mRecordButtonView.updateLayout();
                                // Runs after every holder has refreshed, so the sections are built
                                // from the new editable layouts.
                                updateSectionsAndTitlesAndAnimate();
                            }
                        }
                    });
                }
                // Delete button
                case LIST_ITEM_DELETE -> {
                    mButton.setText(getString(R.string.delete));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.red));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            deleteTripOrProfile();
                        }
                    });
                }
            }
        }

        /**
         * Only the item number is updated. The colors and click listener chosen in the constructor
         * stay as they were.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        private void updateLayout() {
            // Item 33 is labelled "record" when a date is set and "save" otherwise. The other
            // items keep the text set at construction.
            if (mListItem == LIST_ITEM_RECORD) {
                mButton.setText(getString(mDate != null
                        ? R.string.record_trip
                        : R.string.save_trip
                ));
            }
        }
    }

    private class DaysDriversViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final ConstraintLayout mSwitchesConstraintLayout;
        private final TextView mTitleTextView;
        private final TextView mStatusTextView;
        private final List<SwitchCompat> mDaySwitches = new ArrayList<>();
        private TabStopSpan mTabStopSpan;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public ConstraintLayout getSwitchesConstraintLayout() {
            return mSwitchesConstraintLayout;
        }

        private DaysDriversViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.card_title_statuszzz);
            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mSwitchesConstraintLayout = itemView.findViewById(R.id.switches);
            mTitleTextView = itemView.findViewById(R.id.title);
            mStatusTextView = itemView.findViewById(R.id.status);
            mDaySwitches.add(itemView.findViewById(R.id.sunday));
            mDaySwitches.add(itemView.findViewById(R.id.monday));
            mDaySwitches.add(itemView.findViewById(R.id.tuesday));
            mDaySwitches.add(itemView.findViewById(R.id.wednesday));
            mDaySwitches.add(itemView.findViewById(R.id.thursday));
            mDaySwitches.add(itemView.findViewById(R.id.friday));
            mDaySwitches.add(itemView.findViewById(R.id.saturday));
            ((TextView) itemView.findViewById(R.id.sunday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 0));
            ((TextView) itemView.findViewById(R.id.monday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 1));
            ((TextView) itemView.findViewById(R.id.tuesday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 2));
            ((TextView) itemView.findViewById(R.id.wednesday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 3));
            ((TextView) itemView.findViewById(R.id.thursday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 4));
            ((TextView) itemView.findViewById(R.id.friday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 5));
            ((TextView) itemView.findViewById(R.id.saturday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 6));
            configureDetailsTitle(mTitleTextView);
            // This runs before the listeners below are attached, so the initial setChecked calls
            // do not write back into mSelectedDays.
            updateLayout();
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            for (int i=0; i<mDaySwitches.size(); i++) {
                final SwitchCompat switchCompat = mDaySwitches.get(i);
                switchCompat.setText("");
                switchCompat.setClickable(true);
                // The tag is the index into mSelectedDays. It matches the Sunday-to-Saturday order
                // the switches were added in.
                switchCompat.setTag(i);
                switchCompat.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                closeKeyboard();
                                clearFormFocus();
                                // Changing a day clears any shown error, because the form has
                                // changed since validation.
                                mCalloutError.hide();
                                Object tag = compoundButton.getTag();
                                if (tag instanceof Integer) {
                                    int index = (int) tag;
                                    mSelectedDays.set(index, b);
                                    updateLayout();
                                }
                            }
                        });
            }
        }

        private void bind(int position) {
            super.bind(position);
        }

        private void updateLayout() {
            boolean ridesharingInvolved = ridesharingInvolved();
            mTitleTextView.setText(Format.label(getString(R.string.traveling_at)));
            // mSelectedDays must hold at least seven entries, index 0 being Sunday. setChecked
            // only notifies the listener when the state really changes, so copying the list back
            // into the switches does not loop through onCheckedChanged.
            for (int i=0; i<7; i++) {
                mDaySwitches.get(i).setChecked(mSelectedDays.get(i));
            }
            // While editing, the switches replace the summary. The summary is not rebuilt until
            // editing ends.
            if (mCanEdit) {
                mSwitchesConstraintLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
                return;
            }
            // With no profile or no recurrence, the status view keeps whatever text it had, but it
            // is still shown below.
            if (mTripProfile != null && mTripProfile.getRecurrence() != null) {
                StringBuilder statusText = new StringBuilder();
                boolean hitElse = false;
                // Each value in getDays() is used as a 0–6 day index, the same numbering as the
                // switch letters.
                for (int d=0; d<mTripProfile.getRecurrence().getDays().size(); d++) {
                    int day = mTripProfile.getRecurrence().getDays().get(d);
                    if (ridesharingInvolved) {
                        statusText.append(Calendar.get().dayOfWeek2Letter(getActivity(), day));
                        // With ridesharing, each day gets its own line. A newline is added only
                        // while the index is below the last index of the drivers list, so an empty
                        // drivers list puts every letter on one line.
                        if (d<mTripProfile.getRecurrence().getDrivers().size()
                                && d < mTripProfile.getRecurrence().getDrivers().size() - 1) {
                            statusText.append("\n");
                        }
                    } else {
                        // Without ridesharing, the summary format depends on how many days are
                        // set. Seven days gives the daily label and ends the loop. Six days gives
                        // one-letter names joined by "-". Two days gives three-letter names joined
                        // by the "and" string. One day gives the full day name. Any other count
                        // gives two-letter names joined by "-", so days 1, 3 and 5 become three
                        // two-letter names with two hyphens.
                        switch (mTripProfile.getRecurrence().getDays().size()) {
                            case 7 -> {
                                statusText.append(getString(R.string.daily));
                                hitElse = true;
                            }
                            case 6 -> {
                                statusText.append(Calendar.get().dayOfWeek1Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append("-");
                            }
                            case 2 -> {
                                statusText.append(Calendar.get().dayOfWeek3Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append(" ").append(getString(R.string.and)).append(" ");
                            }
                            case 1 -> statusText.append(Calendar.get().dayOfWeek(day));
                            default -> {
                                statusText.append(Calendar.get().dayOfWeek2Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append("-");
                            }
                        }
                    }
                    // Only the seven-day case sets hitElse, so the daily label is written once
                    // instead of seven times.
                    if (hitElse) {
                        break;
                    }
                }
                SpannableString spannableString = new SpannableString(statusText.toString());
                // One tab stop span is built and reused on every refresh. It spans the whole text,
                // so tabs line up at the same scaled offset of 25.
                if (mTabStopSpan == null) {
                    mTabStopSpan = new TabStopSpan.Standard((int) Device.scaledDimension(25.0f));
                }
                spannableString.setSpan(mTabStopSpan,0,spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mStatusTextView.setText(spannableString);
            }
            mSwitchesConstraintLayout.setVisibility(View.GONE);
            mStatusTextView.setVisibility(View.VISIBLE);
        }

    }

}
