package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Profile.
 */
public class ProfileFragment extends BaseFragment {

    /**
     * Header View Holder.
     *
     * Holds a header TextView.
     */
    private class HeaderViewHolder extends ProfileViewHolder {

        /**
         * Inflates the shared header layout and picks its title from the list item id.
         */
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.cell_header_label);

            final TextView headerLabel = itemView.findViewById(R.id.header_text);

            // Header cells are non-clickable
            itemView.setClickable(false);
            headerLabel.setClickable(false);

            // An id not listed here keeps whatever text the layout provides.
            switch (listItem) {
                case LIST_ITEM_HEADER_GENERAL:
                    headerLabel.setText(getString(R.string.account_info));
                    break;
                case LIST_ITEM_HEADER_COMMUTE:
                    headerLabel.setText(getString(R.string.baseline_commute));
                    break;
                case LIST_ITEM_HEADER_HOME:
                    headerLabel.setText(getString(R.string.home_location));
                    break;
                case LIST_ITEM_HEADER_ORG:
                    headerLabel.setText(getString(R.string.organization));
                    break;
                case LIST_ITEM_HEADER_SAVE:
                    // The save section keeps a header cell but shows no title.
                    headerLabel.setText("");
                    break;
            }
        }

        /**
         * Only delegates to the base class; a header holds no per-row state.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Button View Holder.
     *
     * Holds a Button.
     */
    private class ButtonViewHolder extends ProfileViewHolder {

        /**
         * Only the save row is set up here; any other id gives a button with layout defaults and
         * no click listener.
         */
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.cell_button);

            final Button button = itemView.findViewById(R.id.cell_button);

            // Button cells are non-clickable but button is clickable
            itemView.setClickable(false);
            button.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_SAVE:
                    button.setText(getString(R.string.save));
                    // When detached from an activity the colour is skipped and the layout
                    // background stays.
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.colorAccent));
                    }
                    // Only the button reacts to taps, because the cell itself was made
                    // non-clickable above.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkToSave();
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Footer View Holder.
     */
    private class FooterViewHolder extends ProfileViewHolder {

        /**
         * Footers need no list item id, since they carry no text or action.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.cell_footer);

            // Footer cells are non-clickable
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Bundle keys shared by newInstance and onCreate. Both must use the same constant, since a key
     * missing from the bundle reads back as false.
     */
    private static final String ARGUMENT_GOTO_ABOUT_ME = "goto_about_me";
    private static final String ARGUMENT_GOTO_BASELINE = "goto_baseline";
    private static final String ARGUMENT_GOTO_DEPART_TIME = "goto_depart_time";
    private static final String ARGUMENT_GOTO_FIRST_NAME = "goto_first_name";
    private static final String ARGUMENT_GOTO_GENDER = "goto_gender";
    private static final String ARGUMENT_GOTO_HOME_ADDRESS = "goto_home_address";
    private static final String ARGUMENT_GOTO_LANGUAGES = "goto_languages";
    private static final String ARGUMENT_GOTO_LAST_NAME = "goto_last_name";
    private static final String ARGUMENT_GOTO_ORG_ADDRESS = "goto_org_address";
    private static final String ARGUMENT_GOTO_ORG_NAME = "goto_org_name";
    private static final String ARGUMENT_GOTO_ORG_WEBSITE = "goto_org_website";
    private static final String ARGUMENT_GOTO_RETURN_TIME = "goto_return_time";
    private static final String ARGUMENT_GOTO_SMOKER = "goto_smoker";
    private static final String ARGUMENT_GOTO_TIMEZONE = "goto_timezone";
    private static final String ARGUMENT_GOTO_TRAVEL_CRITERIA = "goto_travel_criteria";
    private static final String ARGUMENT_GOTO_USERNAME = "goto_username";
    /**
     * Error codes are distinct identifiers, not an ordering, so their numbers need not follow the
     * fields they belong to.
     */
    private static final int ERROR_ABOUT_ME = 19;
    private static final int ERROR_BASELINE_DAYS_NOT_SELECTED = 12;
    private static final int ERROR_BASELINE_MODE_NOT_SELECTED = 11;
    private static final int ERROR_FIRST_NAME_BLANK = 3;
    private static final int ERROR_FIRST_NAME_INVALID = 4;
    private static final int ERROR_GENDER_NOT_SELECTED = 7;
    private static final int ERROR_HOME_ADDRESS = 10;
    private static final int ERROR_LAST_NAME_BLANK = 5;
    private static final int ERROR_LAST_NAME_INVALID = 6;
    private static final int ERROR_LEAVE_TIME_NOT_SELECTED = 13;
    private static final int ERROR_MODE_BIKE_NOT_SELECTED = 21;
    private static final int ERROR_MODE_RIDESHARE_NOT_SELECTED = 20;
    private static final int ERROR_MODE_TRANSIT_NOT_SELECTED = 23;
    private static final int ERROR_MODE_WALK_NOT_SELECTED = 22;
    private static final int ERROR_ORG = 145;
    private static final int ERROR_ORGANIZATION_NOT_SELECTED = 9;
    private static final int ERROR_ORG_ADDRESS = 15;
    private static final int ERROR_ORG_AFFILIATION = 17;
    private static final int ERROR_ORG_SUBGROUP = 16;
    private static final int ERROR_ORG_WEBSITE = 18;
    private static final int ERROR_RETURN_TIME_NOT_SELECTED = 14;
    private static final int ERROR_SMOKER_NOT_SELECTED = 8;
    private static final int ERROR_USERNAME = 1;
    private static final int ERROR_USERNAME_INVALID = 2;
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * List item ids are unique and run from 1 to 34 with no gaps. A new row needs an unused id and
     * a matching view type.
     */
    private static final int LIST_ITEM_ABOUT_ME = 9;
    private static final int LIST_ITEM_BASELINE = 22;
    private static final int LIST_ITEM_CARPOOLING_ROLE = 28;
    private static final int LIST_ITEM_CARPOOLING_VEHICLE = 29;
    private static final int LIST_ITEM_COMMUTE_DAYS = 23;
    private static final int LIST_ITEM_COVID_MASK = 31;
    private static final int LIST_ITEM_COVID_VACCINATION = 30;
    private static final int LIST_ITEM_FIRST_NAME = 3;
    private static final int LIST_ITEM_FOOTER = 34;
    private static final int LIST_ITEM_GENDER = 5;
    private static final int LIST_ITEM_HEADER_COMMUTE = 21;
    private static final int LIST_ITEM_HEADER_GENERAL = 1;
    private static final int LIST_ITEM_HEADER_HOME = 10;
    private static final int LIST_ITEM_HEADER_ORG = 13;
    private static final int LIST_ITEM_HEADER_SAVE = 32;
    private static final int LIST_ITEM_HOME_ADDRESS = 11;
    private static final int LIST_ITEM_HOME_MAP = 12;
    private static final int LIST_ITEM_LANGUAGES = 8;
    private static final int LIST_ITEM_LAST_NAME = 4;
    private static final int LIST_ITEM_LEAVE_TIME = 24;
    private static final int LIST_ITEM_MEMBERS = 26;
    private static final int LIST_ITEM_MODES = 27;
    private static final int LIST_ITEM_ORGANIZATION = 7;
    private static final int LIST_ITEM_ORG_ADDRESS = 19;
    private static final int LIST_ITEM_ORG_AFFILIATION = 17;
    private static final int LIST_ITEM_ORG_MAP = 20;
    private static final int LIST_ITEM_ORG_NAME = 14;
    private static final int LIST_ITEM_ORG_SUBGROUP = 16;
    private static final int LIST_ITEM_ORG_VERIFY_STATUS = 18;
    private static final int LIST_ITEM_ORG_WEBSITE = 15;
    private static final int LIST_ITEM_RETURN_TIME = 25;
    private static final int LIST_ITEM_SAVE = 33;
    private static final int LIST_ITEM_SMOKER = 6;
    private static final int LIST_ITEM_USERNAME = 2;
    /**
     * Each view type is its list item id plus 50, e.g. LIST_ITEM_SAVE 33 maps to 83 and
     * LIST_ITEM_USERNAME 2 maps to 52. Keep that offset when adding rows so list item ids and view
     * types never share a value.
     */
    private static final int RECYCLER_VIEW_TYPE_ABOUT_ME = 59;
    private static final int RECYCLER_VIEW_TYPE_BASELINE = 72;
    private static final int RECYCLER_VIEW_TYPE_CARPOOLING_ROLE = 78;
    private static final int RECYCLER_VIEW_TYPE_CARPOOLING_VEHICLE = 79;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS = 73;
    private static final int RECYCLER_VIEW_TYPE_COVID_MASK = 81;
    private static final int RECYCLER_VIEW_TYPE_COVID_VACCINATION = 80;
    private static final int RECYCLER_VIEW_TYPE_FIRST_NAME = 53;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 84;
    private static final int RECYCLER_VIEW_TYPE_GENDER = 55;
    private static final int RECYCLER_VIEW_TYPE_HEADER_COMMUTE = 71;
    private static final int RECYCLER_VIEW_TYPE_HEADER_GENERAL = 51;
    private static final int RECYCLER_VIEW_TYPE_HEADER_HOME = 60;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ORG = 63;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SAVE = 82;
    private static final int RECYCLER_VIEW_TYPE_HOME_ADDRESS = 61;
    private static final int RECYCLER_VIEW_TYPE_HOME_MAP = 62;
    private static final int RECYCLER_VIEW_TYPE_LANGUAGES = 58;
    private static final int RECYCLER_VIEW_TYPE_LAST_NAME = 54;
    private static final int RECYCLER_VIEW_TYPE_LEAVE_TIME = 74;
    private static final int RECYCLER_VIEW_TYPE_MEMBERS = 76;
    private static final int RECYCLER_VIEW_TYPE_MODES = 77;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 57;
    private static final int RECYCLER_VIEW_TYPE_ORG_ADDRESS = 69;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION = 67;
    private static final int RECYCLER_VIEW_TYPE_ORG_MAP = 70;
    private static final int RECYCLER_VIEW_TYPE_ORG_NAME = 64;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP = 66;
    private static final int RECYCLER_VIEW_TYPE_ORG_VERIFY_STATUS = 68;
    private static final int RECYCLER_VIEW_TYPE_ORG_WEBSITE = 65;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME = 75;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 83;
    private static final int RECYCLER_VIEW_TYPE_SMOKER = 56;
    private static final int RECYCLER_VIEW_TYPE_USERNAME = 52;
    private static final String TAG = "QM_ProfileFragment";
    private static final Pattern DOMAIN_WITH_PATH_PATTERN = Pattern.compile("^(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(/[-a-zA-Z0-9_./]*)?$");
    private String mAboutMe;
    private TitleTextButtonViewHolder mAboutMeView;
    private ProfileAdapter mAdapter;
    private AlertDialog mAddEmailDialog;
    private EditText mAddEmailEditText;
    private BaselineCommute mBaselineCommute;
    private BaselineCommuteDays mBaselineCommuteDays;
    private BaselineCommuteMode mBaselineCommuteMode;
    private TitleSpinnerSpinnerViewHolder mBaselineView;
    private boolean mBike;
    private CalloutView mCalloutError;
    private CarpoolingRole mCarpoolingRole;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private List<CarpoolingRole> mCarpoolingRoles;
    private boolean mCarpoolingVehicle;
    private TitleRadioGroupViewHolder mCarpoolingVehicleView;
    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;
    private Runnable mCheckUsernameRunnable;
    private List<Integer> mCommuteDays;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private List<CommuteTime> mCommuteTimes;
    private int mCommuter;
    private boolean mCovidMask;
    private AlertDialog mCovidMaskDialog;
    private TitleRadioGroupViewHolder mCovidMaskView;
    private boolean mCovidVaccination;
    private AlertDialog mCovidVaccinationDialog;
    private TitleRadioGroupViewHolder mCovidVaccinationView;
    private AlertDialog mCurrentAlertDialog;
    private Directions mDirections;
    private Organizations mDuplicateOrgs;
    private TextView mEmptyListTextView;
    private String mEnteredSecondaryEmail;
    private boolean mFetchingOrgDetails;
    private boolean mFetchingProfile;
    private String mFirstName;
    private TitleTextInputViewHolder mFirstNameView;
    private FooterViewHolder mFooterView;
    private boolean mFragmentAnimating;
    private int mGender;
    private TitleSpinnerViewHolder mGenderView;
    private List<Gender> mGenders;
    private boolean mGettingDuplicateOrgs;
    private boolean mGotoAboutMe;
    private boolean mGotoBaseline;
    private boolean mGotoDepartTime;
    private boolean mGotoFirstName;
    private boolean mGotoGender;
    private boolean mGotoHomeAddress;
    private boolean mGotoLanguages;
    private boolean mGotoLastName;
    private boolean mGotoOrgAddress;
    private boolean mGotoOrgName;
    private boolean mGotoOrgWebsite;
    private boolean mGotoReturnTime;
    private boolean mGotoSmoker;
    private boolean mGotoTimeZone;
    private boolean mGotoTravelCriteria;
    private boolean mGotoUsername;
    private HeaderViewHolder mHeaderCommuteView;
    private HeaderViewHolder mHeaderGeneralView;
    private HeaderViewHolder mHeaderHomeView;
    private HeaderViewHolder mHeaderOrgView;
    private HeaderViewHolder mHeaderSaveView;
    private Location mHome;
    private TitleTextButtonViewHolder mHomeAddressView;
    private MapView mHomeMapView;
    private MapViewHolder mHomeMapViewHolder;
    private Marker mHomeMarker;
    private List<Language> mLanguages;
    private TitleTextButtonViewHolder mLanguagesView;
    private String mLastName;
    private TitleTextInputViewHolder mLastNameView;
    private CommuteTime mLeaveTime;
    private AlertDialog mLeaveTimeInfoDialog;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private List<Integer> mListItems;
    private MatchPreference mMatchPreference;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private ModesViewHolder mModesView;
    private Menu mOptionsMenu;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private AlertDialog mOrgInfoDialog;
    private AlertDialog mOrgLocationDialog;
    private MapView mOrgMapView;
    private MapViewHolder mOrgMapViewHolder;
    private Marker mOrgMarker;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private AlertDialog mOrgWebsiteDialog;
    private BaseEditText mOrgWebsiteEditText;
    private BottomSheetDialog mOrgWebsiteOptionsDialog;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private Organization mOrganization;
    private AlertDialog mOrganizationDialog;
    private BottomSheetDialog mOrganizationOptionsDialog;
    private TitleRadioGroupViewHolder mOrganizationView;
    private Profile mProfileToSave;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private boolean mRefreshAdapter;
    private CommuteTime mReturnTime;
    private AlertDialog mReturnTimeInfoDialog;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private boolean mRideshare;
    private MenuItem mSaveMenuItem;
    private ButtonViewHolder mSaveView;
    private Bundle mSavedInstanceState;
    private TitleRadioGroupViewHolder mSmokerView;
    private int mSmokes;
    private SystemActivityDialog mSystemActivityDialog;
    private TimeZone mTimeZone;
    private boolean mTransit;
    private AlertDialog mTripProfilesDialog;
    private String mUsername;
    private TitleTextInputViewHolder mUsernameView;
    private AlertDialog mVehicleInfoDialog;
    private boolean mWalk;
    private AlertDialog mWarnIfNoOrgDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * construction must happen on a thread with a Looper, normally the main thread.
     */
    private final Handler mCheckUsernameHandler = new Handler();

    /**
     * Creates the fragment with flags telling which field to jump to.
     */
    public static ProfileFragment newInstance(boolean gotoUsername, boolean gotoFirstName, boolean gotoLastName,
            boolean gotoGender, boolean gotoSmoker, boolean gotoTimeZone, boolean gotoHomeAddress,
            boolean gotoOrgName, boolean gotoOrgWebsite, boolean gotoOrgAddress, boolean gotoBaseline,
            boolean gotoDepartTime, boolean gotoReturnTime, boolean gotoTravelCriteria, boolean gotoAboutMe,
            boolean gotoLanguages) {
        // All sixteen flags are booleans passed by position, so swapping two arguments still
        // compiles. Keep the call order in step with this signature. Using fragment arguments lets
        // the flags outlive fragment recreation by the framework.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_GOTO_USERNAME, gotoUsername);
        bundle.putBoolean(ARGUMENT_GOTO_FIRST_NAME, gotoFirstName);
        bundle.putBoolean(ARGUMENT_GOTO_LAST_NAME, gotoLastName);
        bundle.putBoolean(ARGUMENT_GOTO_GENDER, gotoGender);
        bundle.putBoolean(ARGUMENT_GOTO_SMOKER, gotoSmoker);
        bundle.putBoolean(ARGUMENT_GOTO_TIMEZONE, gotoTimeZone);
        bundle.putBoolean(ARGUMENT_GOTO_HOME_ADDRESS, gotoHomeAddress);
        bundle.putBoolean(ARGUMENT_GOTO_ORG_NAME, gotoOrgName);
        bundle.putBoolean(ARGUMENT_GOTO_ORG_WEBSITE, gotoOrgWebsite);
        bundle.putBoolean(ARGUMENT_GOTO_ORG_ADDRESS, gotoOrgAddress);
        bundle.putBoolean(ARGUMENT_GOTO_BASELINE, gotoBaseline);
        bundle.putBoolean(ARGUMENT_GOTO_DEPART_TIME, gotoDepartTime);
        bundle.putBoolean(ARGUMENT_GOTO_RETURN_TIME, gotoReturnTime);
        bundle.putBoolean(ARGUMENT_GOTO_TRAVEL_CRITERIA, gotoTravelCriteria);
        bundle.putBoolean(ARGUMENT_GOTO_ABOUT_ME, gotoAboutMe);
        bundle.putBoolean(ARGUMENT_GOTO_LANGUAGES, gotoLanguages);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments every goto flag keeps its default of false and no field is jumped to.
        if (arguments != null) {
            mGotoUsername = arguments.getBoolean(ARGUMENT_GOTO_USERNAME);
            mGotoFirstName = arguments.getBoolean(ARGUMENT_GOTO_FIRST_NAME);
            mGotoLastName = arguments.getBoolean(ARGUMENT_GOTO_LAST_NAME);
            mGotoGender = arguments.getBoolean(ARGUMENT_GOTO_GENDER);
            mGotoSmoker = arguments.getBoolean(ARGUMENT_GOTO_SMOKER);
            mGotoTimeZone = arguments.getBoolean(ARGUMENT_GOTO_TIMEZONE);
            mGotoHomeAddress = arguments.getBoolean(ARGUMENT_GOTO_HOME_ADDRESS);
            mGotoOrgName = arguments.getBoolean(ARGUMENT_GOTO_ORG_NAME);
            mGotoOrgWebsite = arguments.getBoolean(ARGUMENT_GOTO_ORG_WEBSITE);
            mGotoOrgAddress = arguments.getBoolean(ARGUMENT_GOTO_ORG_ADDRESS);
            mGotoBaseline = arguments.getBoolean(ARGUMENT_GOTO_BASELINE);
            mGotoDepartTime = arguments.getBoolean(ARGUMENT_GOTO_DEPART_TIME);
            mGotoReturnTime = arguments.getBoolean(ARGUMENT_GOTO_RETURN_TIME);
            mGotoTravelCriteria = arguments.getBoolean(ARGUMENT_GOTO_TRAVEL_CRITERIA);
            mGotoAboutMe = arguments.getBoolean(ARGUMENT_GOTO_ABOUT_ME);
            mGotoLanguages = arguments.getBoolean(ARGUMENT_GOTO_LANGUAGES);
        }
        // Starts empty; rows are added to it later.
        mListItems = new ArrayList<>();
        // Commute times and match preference are built only while attached to an activity;
        // otherwise both stay null.
        if (getActivity() != null) {
            mCommuteTimes = CommuteTimes.commuteTimes(getActivity());
            mMatchPreference = new MatchPreference(getActivity());
        }

        // default commute days
        mCommuteDays = new ArrayList<>();
        // Starts with five entries, 1 through 5. The list is mutable so the selection can be
        // changed later.
        mCommuteDays.add(1);
        mCommuteDays.add(2);
        mCommuteDays.add(3);
        mCommuteDays.add(4);
        mCommuteDays.add(5);

        // gender choices
        mGenders = new ArrayList<>();
        // Gender ids are not list positions: female is 3 and male is 2 but they sit at indexes 0
        // and 1. Look choices up by id, never by index.
        mGenders.add(new Gender(getString(R.string.gender_female), 3));
        mGenders.add(new Gender(getString(R.string.gender_male), 2));
        // Non-binary is added only when branding allows it, so "prefer not to say" sits at index 2
        // or 3 depending on branding.
        if (Branding.get(getActivity()).isNonBinary()) {
            mGenders.add(new Gender(getString(R.string.gender_non_binary), 4));
        }
        // This stays last in the list whatever branding adds before it.
        mGenders.add(new Gender(getString(R.string.prefer_not_to_say), 5));

        // carpooling role choices
        mCarpoolingRole = new CarpoolingRole(getString(R.string.carpooling_role_driver), 1);
        mCarpoolingRoles = new ArrayList<>();
        // The default role is the very object held at index 0 (driver, id 1), so an identity check
        // against the list finds it.
        mCarpoolingRoles.add(mCarpoolingRole);
        mCarpoolingRoles.add(new CarpoolingRole(getString(R.string.carpooling_role_passenger), 2));
        mCarpoolingRoles.add(new CarpoolingRole(getString(R.string.carpooling_role_both), 3));
    }

}
