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
import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.User;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.OrganizationAffiliation;
import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.view.BaseClickableSpan;
import java.util.Locale;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.TripValidation;
import com.peldaria.qummute.model.TripValidations;
import android.widget.RadioGroup;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.peldaria.qummute.view.BaseSpinner;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.AdapterView;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import android.widget.RadioButton;
import com.peldaria.qummute.model.LocateMe;
import com.google.android.gms.maps.OnMapReadyCallback;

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
    /**
     * Needs at least one dot-separated label before a top-level part of two or more letters. Each
     * label is 1 to 63 characters, with no hyphen at either end. An optional path starting with
     * '/' may follow. "example.org/jobs" matches, but "localhost" and anything with a scheme do
     * not.
     */
    private static final Pattern DOMAIN_WITH_PATH_PATTERN =
            Pattern.compile("^(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(/[-a-zA-Z0-9_./]*)?$");
    private String mAboutMe;
    private TitleTextButtonViewHolder mAboutMeView;
    private ProfileAdapter mAdapter;
    private AlertDialog mAddEmailDialog;
    private EditText mAddEmailEditText;
    private BaselineCommute mBaselineCommute;
    private BaselineCommuteDays mBaselineCommuteDays;
    /**
     * Needed only when the stored user has no baseline set up and mCommuter is not 1.
     */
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
    /**
     * Only 1 or 2 pass. A value of 2 turns on the organization checks and can force the mode
     * questions. A value of 1 waives the baseline mode and days when baseline is not yet set up.
     */
    private int mCommuter;
    private boolean mCovidMask;
    private AlertDialog mCovidMaskDialog;
    private TitleRadioGroupViewHolder mCovidMaskView;
    private boolean mCovidVaccination;
    private AlertDialog mCovidVaccinationDialog;
    private TitleRadioGroupViewHolder mCovidVaccinationView;

    /**
     * Refers to whichever alert this fragment last showed. Both the email-verify dialog and the
     * organization info dialog overwrite it.
     */
    private AlertDialog mCurrentAlertDialog;
    /**
     * Created on the first save that needs a distance check and reused on later ones.
     */
    private Directions mDirections;
    private Organizations mDuplicateOrgs;
    private TextView mEmptyListTextView;
    private String mEnteredSecondaryEmail;
    private boolean mFetchingOrgDetails;

    // info for editing profile
    private boolean mFetchingProfile;
    private String mFirstName;
    private TitleTextInputViewHolder mFirstNameView;
    private FooterViewHolder mFooterView;
    private boolean mFragmentAnimating;
    /**
     * Passes only if it equals getValue() of some entry in mGenders.
     */
    private int mGender;
    private TitleSpinnerViewHolder mGenderView;
    /**
     * Gender values the form accepts. This must be non-null before checkToSave runs. If the list
     * is empty, every mGender value fails the gender check.
     */
    private List<Gender> mGenders;
    /**
     * True only while a duplicate-organization lookup started here is pending.
     */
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

    // commute
    private HeaderViewHolder mHeaderCommuteView;

    /**
     * There is one holder per row. Each stays null until onCreateViewHolder first needs it and is
     * kept here so onBindViewHolder can reach it.
     */
    private HeaderViewHolder mHeaderGeneralView;
    private HeaderViewHolder mHeaderHomeView;

    // organization
    private HeaderViewHolder mHeaderOrgView;

    // save and footer
    private HeaderViewHolder mHeaderSaveView;
    /**
     * Must be non-null and have latitude and longitude. Otherwise the home address error wins over
     * every check after the commuter check.
     */
    private Location mHome;
    private TitleTextButtonViewHolder mHomeAddressView;

    // map views
    private MapView mHomeMapView;
    private MapViewHolder mHomeMapViewHolder;
    private Marker mHomeMarker;
    private List<Language> mLanguages = new ArrayList<>();
    private TitleTextButtonViewHolder mLanguagesView;
    private String mLastName;
    private TitleTextInputViewHolder mLastNameView;
    /**
     * A time counts as unset when it is null or its name equals getString(2132018856).
     */
    private CommuteTime mLeaveTime;
    private AlertDialog mLeaveTimeInfoDialog;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private List<Integer> mListItems;
    private MatchPreference mMatchPreference;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    /**
     * When this is null, the four mode answers cannot be read from buttons and are judged from
     * mCommuter alone.
     */
    private ModesViewHolder mModesView;
    // member variables
    private Menu mOptionsMenu;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    /**
     * Built on first tap of the organization help icon, then reused on later taps.
     */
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

    /**
     * While this is null, or while it has no subgroup or affiliation list, the matching spinner
     * adapter reports 0 rows.
     */
    private Organization mOrganization;
    private AlertDialog mOrganizationDialog;
    private BottomSheetDialog mOrganizationOptionsDialog;
    private TitleRadioGroupViewHolder mOrganizationView;

    /**
     * Holds the built profile across the asynchronous route lookup and the warning dialog, so the
     * dialog buttons change and save the same object.
     */
    private Profile mProfileToSave;
    private ProgressBar mRecyclerProgressBar;

    /**
     * List that holds the form. When a failing item is not fully visible, checkToSave scrolls this
     * list, so it must be set by then.
     */
    private RecyclerView mRecyclerView;
    private boolean mRefreshAdapter;
    private CommuteTime mReturnTime;
    private AlertDialog mReturnTimeInfoDialog;
    private TitleSpinnerImageViewHolder mReturnTimeView;

    /**
     * Current mode answers. The radio listeners write them and ModesViewHolder.bind reads them to
     * restore the buttons.
     */
    private boolean mRideshare;
    private MenuItem mSaveMenuItem;
    private ButtonViewHolder mSaveView;

    /**
     * Kept so MapView.onCreate can receive the same saved state when map rows are created after
     * the fragment's own onCreate.
     */
    private Bundle mSavedInstanceState;
    private TitleRadioGroupViewHolder mSmokerView;
    /**
     * Only 2 or 3 pass. Any other value, including the default 0, reports the smokes error.
     */
    private int mSmokes;

    /**
     * Switched to its sending state just before a verification email resend starts.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private TimeZone mTimeZone;
    private boolean mTransit;
    private AlertDialog mTripProfilesDialog;

    /**
     * Raw text values. Null is allowed here. checkToSave trims them in place and treats null
     * differently from empty.
     */
    private String mUsername;

    /**
     * Each text view holder may be null. checkToSave only pushes trimmed text into the ones that
     * are set.
     */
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

    /**
     * Registers on EventBus here and unregisters in onDestroyView, so fetch replies are only
     * delivered while this fragment has a view. The saved state bundle is kept in a field for use
     * after the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // register for events that may occur when not on screen
        EventBus.getDefault().register(this);

        // save arguments
        mSavedInstanceState = savedInstanceState;

        // get view
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        matchActivityBackgroundColor(view);

        // get recycler view
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // disable swipe down to refresh
        final SwipeRefreshLayout swipeRefreshLayout;
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh is turned off because loading is driven only by the fetch chain started
        // at the end of this method.
        swipeRefreshLayout.setEnabled(false);

        // get empty list text view
        mEmptyListTextView = view.findViewById(R.id.emptyListTextView);

        // get progress bar and make visible
        mRecyclerProgressBar = view.findViewById(R.id.recyclerProgressBar);
        // The progress bar starts visible because fetchContactInfo is started before this method
        // returns.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // get system activity dialog
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // get error callout
        mCalloutError = new CalloutView(getActivity(), 1);

        // handle menu items when attached
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // This compares by identity with mSaveMenuItem, which updateOptionsMenu replaces
                // on every clear and inflate. An item from an earlier inflate will not match and
                // is not handled here.
                if (menuItem == mSaveMenuItem) {
                    checkToSave();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        // refresh profile
        fetchContactInfo();

        return view;
    }

    /**
     * Called from onCreateMenu and onResume, and it returns early until the menu exists. The menu
     * is cleared first so repeated calls do not add the save item twice.
     */
    private void updateOptionsMenu() {
        // check for null
        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        // clear and load menu
        mOptionsMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_save, mOptionsMenu);

        // get menu items
        mSaveMenuItem = mOptionsMenu.findItem(R.id.saveMenuItem);

        // configure save button text
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setTitle(getString(R.string.buttonSave));
        }

        // update option menu items
        updateOptionMenuItems();
    }

    private void updateOptionMenuItems() {
        if (mSaveMenuItem != null) {
            // Save is hidden and disabled while mFetchingProfile is set, so checkToSave cannot run
            // from the menu on half-loaded fields.
            mSaveMenuItem.setVisible(!mFetchingProfile);
            mSaveMenuItem.setEnabled(!mFetchingProfile);
        }
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // only handle animations with resource
        if (nextAnim > 0) {
            // A nextAnim of 0 means no animation resource, so the default handling is used.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // note the starting of animation
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // note the end of animation
                    mFragmentAnimating = false;

                    // make sure adapter will be updated when animation complete
                    if (mRefreshAdapter) {
                        // An adapter refresh flagged while the transition was running is applied
                        // here, once the animation has ended.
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
        // perform normal processing
        super.onResume();

        // show action bar
        showActionBar();

        // update menu items for fetching profile
        updateOptionsMenu();

        // notify MapView
        if (mHomeMapView != null) {
            // MapView needs each fragment lifecycle call forwarded to it. The null checks cover
            // maps whose rows have not been created yet.
            mHomeMapView.onResume();
        }
        if (mOrgMapView != null) {
            mOrgMapView.onResume();
        }

        // make sure that page title is set
        setTitle();

        // need to make sure UI is updated
        updateUI();
    }

    @Override
    public void onPause() {
        // perform normal processing
        super.onPause();

        // notify MapView
        if (mHomeMapView != null) {
            mHomeMapView.onPause();
        }
        if (mOrgMapView != null) {
            mOrgMapView.onPause();
        }

        // make sure system activity dialog hidden
        mSystemActivityDialog.hide();

        // make sure dialog dismissed
        mSystemActivityDialog.dismiss();

        // make sure error hidden
        mCalloutError.hide();

        // make sure any current alert dialog removed
        if (mCurrentAlertDialog != null && mCurrentAlertDialog.isShowing()) {
            // Only an alert that is still showing is dismissed. The reference is kept, and the
            // next failure replaces it.
            mCurrentAlertDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        // perform normal processing
        super.onStart();

        // notify MapView
        if (mHomeMapView != null) {
            mHomeMapView.onStart();
        }
        if (mOrgMapView != null) {
            mOrgMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        // perform normal processing
        super.onStop();

        // notify MapView
        if (mHomeMapView != null) {
            mHomeMapView.onStop();
        }
        if (mOrgMapView != null) {
            mOrgMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // do what we have pass on
        super.onSaveInstanceState(outState);

        // notify MapView
        if (mHomeMapView != null) {
            // Both maps write into the same outState bundle.
            mHomeMapView.onSaveInstanceState(outState);
        }
        if (mOrgMapView != null) {
            mOrgMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        // do what we have pass on
        super.onLowMemory();

        // notify MapView
        if (mHomeMapView != null) {
            mHomeMapView.onLowMemory();
        }
        if (mOrgMapView != null) {
            mOrgMapView.onLowMemory();
        }
    }
    @Override
    public void onDestroy() {
        // Each MapView destroy is wrapped on its own. A NullPointerException from the home map is
        // logged and ignored, so the work map is still destroyed.
        super.onDestroy();

        // notify MapView, ignoring a null pointer exception if one is thrown
        if (mHomeMapView != null) {
            try {
                mHomeMapView.onDestroy();
            }
            catch (NullPointerException e) {
                Log.e("QM_ProfileFragment", "Error while attempting mHomeMapView.onDestroy(), ignoring exception", e);
            }
        }
        if (mOrgMapView != null) {
            try {
                mOrgMapView.onDestroy();
            }
            catch (NullPointerException e) {
                Log.e("QM_ProfileFragment", "Error while attempting mOrgMapView.onDestroy(), ignoring exception", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The view holders are dropped because the fragment instance can outlive its view.
        // Unregistering at the end means no fetch reply reaches a fragment without a view.
        super.onDestroyView();

        // clean up references to avoid memory leaks
        mHeaderGeneralView = null;
        mUsernameView = null;
        mFirstNameView = null;
        mLastNameView = null;
        mGenderView = null;
        mSmokerView = null;
        mOrganizationView = null;
        mLanguagesView = null;
        mAboutMeView = null;
        mHeaderHomeView = null;
        mHomeAddressView = null;
        mHomeMapViewHolder = null;
        mHeaderOrgView = null;
        mOrgNameView = null;
        mOrgWebsiteView = null;
        mOrgSubgroupView = null;
        mOrgAffiliationView = null;
        mOrgVerifyStatusView = null;
        mOrgAddressView = null;
        mOrgMapViewHolder = null;
        mHeaderCommuteView = null;
        mBaselineView = null;
        mCommuteDaysView = null;
        mLeaveTimeView = null;
        mReturnTimeView = null;
        mMatchPreferenceView = null;
        mModesView = null;
        mCarpoolingRoleView = null;
        mCarpoolingVehicleView = null;
        mCovidVaccinationView = null;
        mCovidMaskView = null;
        mHeaderSaveView = null;
        mSaveView = null;
        mFooterView = null;

        // destroy the map views and drop their markers, since a new view builds new maps
        if (mHomeMapView != null) {
            mHomeMapView.onDestroy();
            mHomeMapView = null;
        }
        if (mOrgMapView != null) {
            mOrgMapView.onDestroy();
            mOrgMapView = null;
        }
        mHomeMarker = null;
        mOrgMarker = null;

        // dismiss any system activity action
        mSystemActivityDialog.dismiss();

        // unregister
        EventBus.getDefault().unregister(this);
    }


    /**
     * Fetch Data
     */

    private void fetchContactInfo() {
        // Set at the start of the chain and cleared only in finishLoadingProfile. After a failure
        // it stays set, so save stays hidden.
        mFetchingProfile = true;
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {
        // refresh user's record trip info
        fetchRecordTripInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(final User.FailedToGetUserContactInfoMessage message) {
        // A contact info failure shows the same alert as a profile failure. Passing null is fine
        // because the handler never reads the message.
        onFailedToGetProfileMessage(null);
    }

    private void fetchRecordTripInfo() {
        // refresh user's record trip info
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        // refresh user's profile
        fetchProfile();
    }

    /**
     * A record trip info failure does not stop the chain, and the profile is still fetched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        // refresh user's profile
        fetchProfile();
    }

    private void fetchProfile() {
        // refresh user's profile
        mFetchingProfile = true;
        User.get(getActivity()).refreshProfile(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotProfileMessage(User.GotProfileMessage message) {
        // get profile information
        mUsername = User.get(getActivity()).getUserName();
        mFirstName = User.get(getActivity()).getFirstName();
        mLastName = User.get(getActivity()).getLastName();
        mGender = User.get(getActivity()).getGender();
        // Gender 4 is only kept when branding allows non-binary; otherwise it becomes 5. The match
        // preference below maps 4 to 1 instead.
        if (mGender == 4 && !Branding.get(getActivity()).isNonBinary()) {
            mGender = 5;
        }
        mSmokes = User.get(getActivity()).getSmokes();
        mCommuter = User.get(getActivity()).getCommuter();

        // according to branding
        if (Branding.get(getActivity()).isCommuteOnly()) {
            // Commute-only branding forces mCommuter to 2, which always enables the commuter block
            // below.
            mCommuter = 2;
        }

        // get languages
        List<String> languages;
        // mLanguages is only replaced when the user has a non-empty list; otherwise it keeps its
        // earlier value, empty at first. Ids with no matching Language are dropped.
        if (User.get(getActivity()).getLanguages() != null
                && !User.get(getActivity()).getLanguages().isEmpty()) {
            languages = User.get(getActivity()).getLanguages();
            mLanguages = new ArrayList<>();
            for (String languageId : languages) {
                Language language = Languages.get(getActivity()).languageWithId(languageId);
                if (language != null) {
                    mLanguages.add(language);
                }
            }
        }

        // get bio
        mAboutMe = User.get(getActivity()).getAboutMe() != null ? User.get(getActivity()).getAboutMe() : "";

        // get time zone
        mTimeZone = TimeZones.get().timeZoneWithId(User.get(getActivity()).getTimeZoneId());

        // get home location
        if (User.get(getActivity()).getHome() != null &&
                User.get(getActivity()).getHome().haveLatitudeAndLongitude()) {
            // The home location is copied only when it has coordinates; otherwise mHome keeps its
            // earlier value.
            mHome = new Location(User.get(getActivity()).getHome());
        }

        // get commuter information
        if (mCommuter == 2) {
            if (User.get(getActivity()).getOrganization() != null) {
                mOrganization = new Organization(User.get(getActivity()).getOrganization());
            }
            // commuteTimeForMinutes returns null when no entry in mCommuteTimes has exactly that
            // minute value.
            mLeaveTime = commuteTimeForMinutes(User.get(getActivity()).getDepartTime());
            mReturnTime = commuteTimeForMinutes(User.get(getActivity()).getReturnTime());
            if (User.get(getActivity()).getTravelCriteria() != null) {
                mMatchPreferenceGender = User.get(getActivity()).getTravelCriteria().getGender();
                if (mMatchPreferenceGender == 4 && !Branding.get(getActivity()).isNonBinary()) {
                    mMatchPreferenceGender = 1;
                }
                mMatchPreferenceSmoking = User.get(getActivity()).getTravelCriteria().getSmoke();
                mRideshare = User.get(getActivity()).getTravelCriteria().isRideshare();
                mBike = User.get(getActivity()).getTravelCriteria().isBike();
                mWalk = User.get(getActivity()).getTravelCriteria().isWalk();
                mTransit = User.get(getActivity()).getTravelCriteria().isTransit();
            }

            // update carpooling role
            for (CarpoolingRole carpoolingRole : mCarpoolingRoles) {
                if (carpoolingRole.getValue() == User.get(getActivity()).getTravelCriteria().getCarpoolingRole()) {
                    mCarpoolingRole = carpoolingRole;
                    break;
                }
            }

            // get carpooling vehicle
            mCarpoolingVehicle = User.get(getActivity()).getTravelCriteria().isCarpoolingVehicle();

            // update covid vaccination
            mCovidVaccination = User.get(getActivity()).isCovidVaccinated();

            // update covid mask
            mCovidMask = User.get(getActivity()).isCovidMask();

            // update commute days
            if (User.get(getActivity()).getCommuteDays() != null
                    && !User.get(getActivity()).getCommuteDays().isEmpty()) {
                // Commute days are only replaced when the user's list is non-empty. The User's
                // list is used as returned.
                mCommuteDays = User.get(getActivity()).getCommuteDays();
            }
        }

        // fetch organization details
        if (mOrganization != null && mOrganization.getOrganizationId() > 0) {
            mOrganization.fetchDetails(getActivity(), null);
        }

        // organization not set, finish loading profile
        else {
            finishLoadingProfile();
        }
    }

    /**
     * Ends the fetch chain. It is public and may be called from outside this class.
     */
    public void finishLoadingProfile() {
        // note that profile finished loading
        mFetchingProfile = false;

        // check for subgroup set
        if (mOrganization != null
                && mOrganization.getSelectedSubgroup() != null
                && mOrganization.getSubgroups() != null
                && !mOrganization.getSubgroups().isEmpty()
                && mOrganization.getSelectedSubgroup().getSubgroupId() == -1
                && !mOrganization.isSubgroupIncludeOther()) {
            // When the organization has subgroups, the selected id is -1 and the include-other
            // option is off, the selection is reset to id 0 with an empty name.
            mOrganization.getSelectedSubgroup().setSubgroupId(0);
            mOrganization.getSelectedSubgroup().setName("");
        }

        // update sections and title
        updateSectionsAndTitle();

        // update option menu items after profile fetch
        updateOptionMenuItems();

        // update UI since now have username, first name and last name
        updateUI();

        // handle goto username
        if (mGotoUsername) {
            // Only the first set goto flag in this fixed order is acted on and cleared; any later
            // flags stay set. The numbers passed to gotoListItem are row positions in the list and
            // must match the row order built by updateSectionsAndTitle.
            mGotoUsername = false;
            gotoListItem(2);
        }

        // handle goto first name
        else if (mGotoFirstName) {
            mGotoFirstName = false;
            gotoListItem(3);
        }

        // handle goto last name
        else if (mGotoLastName) {
            mGotoLastName = false;
            gotoListItem(4);
        }

        // handle goto gender
        else if (mGotoGender) {
            mGotoGender = false;
            gotoListItem(5);
        }

        // handle goto smoker
        else if (mGotoSmoker) {
            mGotoSmoker = false;
            gotoListItem(6);
        }

        // handle goto time zone (no list item to go to)
        else if (mGotoTimeZone) {
            // The time zone flag is cleared without scrolling anywhere.
            mGotoTimeZone = false;
        }

        // handle goto home address
        else if (mGotoHomeAddress) {
            mGotoHomeAddress = false;
            gotoListItem(11);
        }

        // handle goto company name
        else if (mGotoOrgName) {
            mGotoOrgName = false;
            gotoListItem(13);
        }

        // handle goto company website
        else if (mGotoOrgWebsite) {
            mGotoOrgWebsite = false;
            gotoListItem(15);
        }

        // handle goto work address
        else if (mGotoOrgAddress) {
            mGotoOrgAddress = false;
            gotoListItem(19);
        }

        // handle goto commute baseline
        else if (mGotoBaseline) {
            mGotoBaseline = false;
            gotoListItem(22);
        }

        // handle goto depart time
        else if (mGotoDepartTime) {
            mGotoDepartTime = false;
            gotoListItem(24);
        }

        // handle goto return time
        else if (mGotoReturnTime) {
            mGotoReturnTime = false;
            gotoListItem(25);
        }

        // handle goto travel criteria
        else if (mGotoTravelCriteria) {
            mGotoTravelCriteria = false;
            gotoListItem(26);
        }

        // handle goto about me
        else if (mGotoAboutMe) {
            // About me and languages are checked last, even though their rows (9 and 8) come
            // before most of the others.
            mGotoAboutMe = false;
            gotoListItem(9);
        }

        // handle goto languages
        else if (mGotoLanguages) {
            mGotoLanguages = false;
            gotoListItem(8);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetProfileMessage(final User.FailedToGetProfileMessage message) {
        // check for activity
        if (getActivity() == null) {
            return;
        }

        // build and display alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.titleAlertError));
        alertDialogBuilder.setMessage(getString(R.string.detailProfileError));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK closes the whole screen; there is no retry path.
                dismissFragment();
            }
        });
        mCurrentAlertDialog = alertDialogBuilder.create();
        mCurrentAlertDialog.show();
    }

    private CommuteTime commuteTimeForMinutes(int minutes) {
        // Needs mCommuteTimes to be filled, and matches on exact minutes only.
        for (CommuteTime commuteTime : mCommuteTimes) {
            if (commuteTime.getTime() == minutes) {
                return commuteTime;
            }
        }
        return null;
    }

    /**
     * miscellaneous functions
     */

    private void configureGeneralTitle(@NonNull TextView textView) {
        // Title column widths go through Device.scaledDimension: 110 for general, 85 for home and
        // organization, 125 for commute. The cast to int drops any fraction.
        configureTitle((int)Device.scaledDimension(110.0F), textView);
    }

    private void configureHomeTitle(@NonNull TextView textView) {
        configureTitle((int)Device.scaledDimension(85.0F), textView);
    }

    private void configureOrgTitle(@NonNull TextView textView) {
        configureTitle((int)Device.scaledDimension(85.0F), textView);
    }

    private void configureCommuteTitle(@NonNull TextView textView) {
        configureTitle((int)Device.scaledDimension(125.0F), textView);
    }

    private void configureTitle(int width, @NonNull TextView textView) {
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The TextView must already have layout params from being inflated into a parent. Only the
        // width is changed.
        layoutParams.width = width;
        textView.setLayoutParams(layoutParams);
    }

    private void configureButtonPadding(@NonNull TextView textView) {
        // Sets a scaled left padding of 6. Top, right and bottom become 0, which replaces any
        // padding from the layout.
        textView.setPadding((int)Device.scaledDimension(6.0F), 0, 0, 0);
    }

    /**
     * Rebuilds the row ids for the list. Insertion order is display order, so the ids are not
     * sorted: 8 and 9 come before 6. Rows 1–12 and 32–34 always appear, apart from 7 under
     * commute-only branding.
     */
    private void updateSectionsAndTitle() {
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER_GENERAL);
        listItems.add(LIST_ITEM_USERNAME);
        listItems.add(LIST_ITEM_FIRST_NAME);
        listItems.add(LIST_ITEM_LAST_NAME);
        listItems.add(LIST_ITEM_GENDER);
        listItems.add(LIST_ITEM_LANGUAGES);
        listItems.add(LIST_ITEM_ABOUT_ME);
        listItems.add(LIST_ITEM_SMOKER);

        if (!Branding.get(getActivity()).isCommuteOnly()) {
            listItems.add(LIST_ITEM_ORGANIZATION);
        }

        listItems.add(LIST_ITEM_HEADER_HOME);
        listItems.add(LIST_ITEM_HOME_ADDRESS);
        listItems.add(LIST_ITEM_HOME_MAP);

        // Rows 13–31 appear only when mCommuter is 2. Within them, rows 15–20 also need an
        // organization with a non-empty name.
        if (mCommuter == 2) {

            listItems.add(LIST_ITEM_HEADER_ORG);
            listItems.add(LIST_ITEM_ORG_NAME);

            if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {

                listItems.add(LIST_ITEM_ORG_WEBSITE);

                if (mOrganization.getSubgroups() != null && !mOrganization.getSubgroups().isEmpty()) {
                    listItems.add(LIST_ITEM_ORG_SUBGROUP);
                }

                if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty()) {
                    listItems.add(LIST_ITEM_ORG_AFFILIATION);
                }

                boolean orgVerifyStatus = false;

                // The verify status row (18) is considered only when the edited organization has a
                // positive id equal to the user's current organization id. If it has affiliations
                // and a selected one with a positive id, that id must also equal the user's
                // selected affiliation id. A selected id of zero or below, or no affiliations,
                // skips that match.
                if (User.get(getActivity()).getOrganization() != null && mOrganization != null &&
                        mOrganization.getOrganizationId() > 0 &&
                        User.get(getActivity()).getOrganization().getOrganizationId() == mOrganization.getOrganizationId()) {

                    if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty() &&
                            mOrganization.getSelectedAffiliation() != null) {

                        if (mOrganization.getSelectedAffiliation().getAffiliationId() <= 0) {
                            // updateVerifyStatusButton both restyles the button and reports
                            // whether the row should exist. Here its boolean decides whether 18 is
                            // added, and the button is styled only if its holder already exists.
                            orgVerifyStatus = updateVerifyStatusButton();
                        } else if (mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                            if (User.get(getActivity()).getOrganization().getSelectedAffiliation() != null &&
                                    mOrganization.getSelectedAffiliation().getAffiliationId() ==
                                    User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId()) {
                                orgVerifyStatus = updateVerifyStatusButton();
                            }
                        }
                    } else {
                        orgVerifyStatus = updateVerifyStatusButton();
                    }
                }

                if (orgVerifyStatus) {
                    listItems.add(LIST_ITEM_ORG_VERIFY_STATUS);
                }

                // Rows 19 and 20 depend only on having a named organization, not on verify status.
                listItems.add(LIST_ITEM_ORG_ADDRESS);
                listItems.add(LIST_ITEM_ORG_MAP);
            }

            listItems.add(LIST_ITEM_HEADER_COMMUTE);
            // Row 22 is listed only until the user's baseline is set up.
            if (!User.get(getActivity()).isBaselineSetup()) {
                listItems.add(LIST_ITEM_BASELINE);
            }
            listItems.add(LIST_ITEM_COMMUTE_DAYS);
            listItems.add(LIST_ITEM_LEAVE_TIME);
            listItems.add(LIST_ITEM_RETURN_TIME);
            listItems.add(LIST_ITEM_MEMBERS);
            listItems.add(LIST_ITEM_MODES);

            if (mRideshare) {
                listItems.add(LIST_ITEM_CARPOOLING_ROLE);
                listItems.add(LIST_ITEM_CARPOOLING_VEHICLE);
            }

            if (Branding.get(getActivity()).isCovidInfo()) {
                listItems.add(LIST_ITEM_COVID_VACCINATION);
                listItems.add(LIST_ITEM_COVID_MASK);
            }
        }

        listItems.add(LIST_ITEM_HEADER_SAVE);
        listItems.add(LIST_ITEM_SAVE);
        listItems.add(LIST_ITEM_FOOTER);

        // The list is refilled in place rather than reassigned, so it stays the same instance
        // given to ProfileAdapter and setListItems. mListItems must be non-null before this runs.
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(2132019713));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Both branches clear the empty-list text. The spinner shows while either the profile or the
     * contact info is still being fetched.
     */
    private void updateProgressBar() {
        if (!User.get(getActivity()).isGettingProfile() &&
                !User.get(getActivity()).isGettingContactInfo()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when detached or when no rows exist. While the fragment is animating, creating
     * the adapter is deferred by setting mRefreshAdapter. An adapter that exists but is no longer
     * attached gets the current rows and is reattached. Otherwise a full data-set refresh is
     * enough.
     */
    private void updateAdapter() {
        if (!isAdded() || mListItems == null || mListItems.isEmpty()) {
            return;
        }

        if (mAdapter == null) {
            if (!mFragmentAnimating) {
                mAdapter = new ProfileAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        } else if (mRecyclerView.getAdapter() == null) {
            mAdapter.setListItems(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Status 4 on either email wins over 3. Tag 0 or 1 records which of the two states the button
     * shows. Any other combination returns false, and the caller then leaves row 18 out.
     */
    private boolean updateVerifyStatusButton() {
        if (User.get(getActivity()).getPrimaryEmailVerify() == 4 ||
                User.get(getActivity()).getSecondaryEmailVerify() == 4) {

            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText(getString(2132019035));
                mOrgVerifyStatusView.getTextViewButton().setTag(0);
                mOrgVerifyStatusView.getTextViewButton().setTextColor(getActivity().getColor(2131099717));
            }
            return true;
        } else if (User.get(getActivity()).getPrimaryEmailVerify() == 3 ||
                User.get(getActivity()).getSecondaryEmailVerify() == 3) {

            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText(getString(2132019704));
                mOrgVerifyStatusView.getTextViewButton().setTag(1);
                mOrgVerifyStatusView.getTextViewButton().setTextColor(getActivity().getColor(2131099736));
            }
            return true;
        }

        return false;
    }

    /**
     * Joins language names for display. For example, English, French, German gives "English,
     * French and German", with "and" taken from a string resource. A single name is shown alone,
     * and no languages gives empty text.
     */
    private void updateLanguagesButton() {

        if (mLanguagesView == null || getActivity() == null) {
            return;
        }

        List<String> languages = new ArrayList<>();

        if (mLanguages != null && !mLanguages.isEmpty()) {
            for (int i = 0; i < mLanguages.size(); i++) {
                languages.add(mLanguages.get(i).getName());
            }
        }

        if (languages.isEmpty()) {
            mLanguagesView.getTextViewButton().setText("");
        } else if (languages.size() == 1) {
            mLanguagesView.getTextViewButton().setText(languages.get(0));
        } else {
            int lastIndex = languages.size() - 1;
            String and = " " + getString(2132019042) + " ";
            // The outer join has two arguments: the comma-joined names before the last one, and
            // the last name.
            mLanguagesView.getTextViewButton().setText(String.join(and, String.join(", ", languages.subList(0, lastIndex)), languages.get(lastIndex)));
        }
    }

    private void updateCommuteDaysButton() {
        String daysOfWeek = Calendar.get().daysOfWeek(getActivity(), mCommuteDays);
        mCommuteDaysView.getTextViewButton().setText(daysOfWeek);
    }

    private void updateAboutMeButton() {
        if (mAboutMeView != null) {
            updateTextViewButton(mAboutMeView.getTextViewButton(), mAboutMe, getString(2132019684));
        }
    }

    private void updateHomeLocation() {
        if (mHomeAddressView != null) {
            String homeAddress = mHome != null ? mHome.getAddress().getAddress() : null;
            updateTextViewButton(mHomeAddressView.getTextViewButton(), homeAddress, getString(2132018896));
            updateHomeMap();
        }
    }

    /**
     * Returns until the map and its holder are ready. The marker is created once and reused. With
     * no home, the marker is hidden and the camera falls back to the branding default.
     */
    private void updateHomeMap() {
        if (mHomeMapViewHolder == null || mHomeMapView == null || mHomeMapViewHolder.getMap() == null ||
                getActivity() == null) {
            return;
        }

        if (mHome != null) {
            if (mHomeMarker == null) {
                mHomeMarker = createLocationMarker(mHomeMapViewHolder.getMap());
            }

            mHomeMarker.setTitle(mHome.getName());
            mHomeMarker.setSnippet(mHome.getAddress().getAddress());

            updateLocationOnMap(mHome.getLatLng(), mHomeMarker, mHomeMapViewHolder.getMap());
        } else {
            updateLocationOnMap(null, mHomeMarker, mHomeMapViewHolder.getMap());
        }
    }

    private void updateOrgNameButton() {
        if (mOrgNameView != null) {
            String orgName = mOrganization != null ? mOrganization.getName() : null;
            updateTextViewButton(mOrgNameView.getTextViewButton(), orgName, getString(2132018898));
        }
    }

    private void updateOrgWebsiteButton() {
        if (mOrgWebsiteView != null) {
            // The scheme prefix is removed only for display. selectOrgWebsite opens the stored
            // value unchanged.
            String website = mOrganization != null
                    ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : null;
            updateTextViewButton(mOrgWebsiteView.getTextViewButton(), website, getString(2132019686));
        }
    }

    private void updateOrgLocation() {
        if (mOrgAddressView != null) {
            String location = mOrganization != null && mOrganization.getSelectedLocation() != null
                    ? mOrganization.getSelectedLocation().getAddress().getAddress() : null;
            updateTextViewButton(mOrgAddressView.getTextViewButton(), location, getString(2132018896));
            updateOrgMap();
        }
    }

    private void updateOrgSubgroups() {

        if (mOrgSubgroupView != null && mOrganization != null && mOrganization.getSubgroups() != null &&
                !mOrganization.getSubgroups().isEmpty()) {
            mOrgSubgroupView.getSpinner().setAdapter(new OrgSubgroupSpinnerAdapter());
            mOrgSubgroupView.getTextView().setText(orgSubgroupsLabel());
            mOrgSubgroupView.bind(16);
        }
    }

    /**
     * The organization's own subgroup descriptor, when non-empty, replaces the localized default
     * label, with a colon appended; for example, "Department" becomes "Department:".
     */
    private String orgSubgroupsLabel() {
        String label = Format.label(getString(2132019703));

        if (mOrganization != null && mOrganization.getSubgroupDescriptor() != null &&
                !mOrganization.getSubgroupDescriptor().isEmpty()) {
            label = mOrganization.getSubgroupDescriptor() + ":";
        }

        return label;
    }

    private void updateOrgAffiliations() {

        if (mOrgAffiliationView != null && mOrganization != null && mOrganization.getAffiliations() != null &&
                !mOrganization.getAffiliations().isEmpty()) {
            mOrgAffiliationView.getSpinner().setAdapter(new OrgAffiliationSpinnerAdapter());
            mOrgAffiliationView.bind(17);
        }
    }

    private void updateOrgMap() {
        if (mOrgMapViewHolder == null || mOrgMapView == null || mOrgMapViewHolder.getMap() == null ||
                getActivity() == null) {
            return;
        }

        // A selected location without latitude and longitude is treated like no location: the
        // marker is hidden and the default map is shown.
        if (mOrganization != null && mOrganization.getSelectedLocation() != null &&
                mOrganization.getSelectedLocation().haveLatitudeAndLongitude()) {

            if (mOrgMarker == null) {
                mOrgMarker = createLocationMarker(mOrgMapViewHolder.getMap());
            }

            mOrgMarker.setTitle(mOrganization.getName());
            mOrgMarker.setSnippet(mOrganization.getSelectedLocation().getAddress().getAddress());

            updateLocationOnMap(mOrganization.getSelectedLocation().getLatLng(), mOrgMarker, mOrgMapViewHolder.getMap());
        } else {
            updateLocationOnMap(null, mOrgMarker, mOrgMapViewHolder.getMap());
        }
    }

    /**
     * The marker starts at 0,0 with an empty title and snippet, and callers set the real title,
     * snippet and position straight after. It returns null when the fragment is detached.
     */
    private Marker createLocationMarker(GoogleMap googleMap) {
        if (getActivity() != null) {
            return googleMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0.0, 0.0))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getActivity().getResources(), 2131231160))));
        }

        return null;
    }

    private void updateLocationOnMap(LatLng location, Marker locationMarker, GoogleMap googleMap) {
        // A known location uses this fixed zoom. Without one, centre and zoom come from branding.
        float zoomLevel = 16.5f;

        if (googleMap != null) {
            if (location != null) {
                // A null marker is tolerated; the camera still moves.
                if (locationMarker != null) {
                    locationMarker.setVisible(true);
                    locationMarker.setPosition(location);
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
            } else {
                if (locationMarker != null) {
                    locationMarker.setVisible(false);
                }

                showDefaultMap(googleMap);
            }
        }
    }

    /**
     * Non-empty text is shown in one color. Null or empty text shows the placeholder in another
     * color, and a null placeholder gives empty text.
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

    private void gotoListItem(int listItem) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            int position = positionForListItem(listItem);
            int positionOffset = 0;

            // An offset of 0 puts the row at the top of the visible area.
            linearLayoutManager.scrollToPositionWithOffset(position, positionOffset);
        }
    }

    private void showDefaultMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    Branding.get(getActivity()).getMapCenterLat(),
                                    Branding.get(getActivity()).getMapCenterLng()),
                            Branding.get(getActivity()).getMapCenterZoom())
            );
        }
    }

    private void selectLanguages() {
        mCalloutError.hide();

        final LanguagesFragment fragment = LanguagesFragment.newInstance(mLanguages);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectCommuteDays() {
        mCalloutError.hide();

        final CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCommuteDays);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void enterAboutMe() {
        mCalloutError.hide();

        final AboutMeFragment fragment = AboutMeFragment.newInstance(mAboutMe);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectHomeLocation() {
        mCalloutError.hide();

        // Exactly one of these flags is set before the picker opens, marking it as opened for the
        // home location.
        mChangingHomeLocation = true;
        mChangingOrgLocation = false;

        final SelectLocationFragment fragment = SelectLocationFragment.newInstance(
                false, true, false, false, null, null);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * When a named organization is set, this shows a bottom sheet of options. Otherwise it goes
     * straight to choosing a new organization. The sheet is built once and cached, and later calls
     * only show it again.
     */
    private void showOrganizationOptions() {

        mCalloutError.hide();

        if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {
            if (mOrganizationOptionsDialog == null) {
                View bottomSheet = getLayoutInflater().inflate(2131623993,
                        mRecyclerView, false);

                LinearLayout optionOneLayout = bottomSheet.findViewById(R.id.optionOneLayout);
                LinearLayout optionTwoLayout = bottomSheet.findViewById(R.id.optionTwoLayout);
                LinearLayout optionThreeLayout = bottomSheet.findViewById(R.id.optionThreeLayout);

                optionOneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is hidden before navigating, so it is not left over the next
                        // screen.
                        mOrganizationOptionsDialog.hide();
                        if (mOrganization != null) {
                            selectNewOrganization();
                        }
                    }
                });

                optionTwoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOrganizationOptionsDialog.hide();
                        // Clearing the organization and then rebuilding drops rows 15–20 on the
                        // next update.
                        mOrganization = null;

                        updateSectionsAndTitle();
                        updateUI();
                    }
                });

                // Only options one and two are used, so the third row is removed from the layout.
                optionThreeLayout.setVisibility(View.GONE);

                TextView optionsTitleView = bottomSheet.findViewById(R.id.titleView);

                TextView optionOneTextView = bottomSheet.findViewById(R.id.optionOneTextView);
                TextView optionTwoTextView = bottomSheet.findViewById(R.id.optionTwoTextView);

                ImageView optionOneIconView = bottomSheet.findViewById(R.id.optionOneIcon);
                ImageView optionTwoIconView = bottomSheet.findViewById(R.id.optionTwoIcon);

                optionsTitleView.setText(getString(2132019707));

                optionOneTextView.setText(getString(2132019649));
                optionTwoTextView.setText(getString(2132019653));

                int blackColor = ResourcesCompat.getColor(getResources(), 2131099703, null);

                optionOneIconView.setImageResource(2131230962);
                optionOneIconView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                optionTwoIconView.setImageResource(2131230909);
                optionTwoIconView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                // The second option's text and icon are hidden
                optionTwoTextView.setVisibility(View.GONE);
                optionTwoIconView.setVisibility(View.GONE);

                if (getActivity() != null) {
                    mOrganizationOptionsDialog = new BottomSheetDialog(getActivity());
                    mOrganizationOptionsDialog.setContentView(bottomSheet);

                    FrameLayout bottomSheetLayout = mOrganizationOptionsDialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheetLayout != null) {
                        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                        // Opens fully expanded instead of at peek height, so all options are
                        // visible at once.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            mOrganizationOptionsDialog.show();
        } else {
            selectNewOrganization();
        }
    }

    private void selectNewOrganization() {
        mCalloutError.hide();

        SelectOrganizationFragment fragment = SelectOrganizationFragment.newInstance(null);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectDuplicateOrganization() {
        mCalloutError.hide();

        final DuplicateOrgsFragment fragment = DuplicateOrgsFragment.newInstance(mDuplicateOrgs);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectOrgWebsite() {
        mCalloutError.hide();

        // With no website, a dialog to enter one is shown. An organization with a positive id
        // opens its website through a view intent. Otherwise, when the id is zero or below, an
        // options dialog is shown instead.
        if (mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().isEmpty()) {
            showOrgWebsiteDialog();
        } else if (mOrganization.getOrganizationId() > 0) {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(mOrganization.getWebsite()));

            startActivity(openLinkIntent);
        } else {
            showOrgWebsiteOptionsDialog();
        }
    }

    private void showOrgWebsiteOptionsDialog()
    {
        mCalloutError.hide();

        // The sheet is built once and reused; later calls only show it again.
        if (mOrgWebsiteOptionsDialog == null)
        {
            View content = getLayoutInflater().inflate(R.layout.dialog_one_or_two_line_buttons_with_icons, mRecyclerView, false);
            LinearLayout websiteButton = content.findViewById(R.id.websiteButton);
            LinearLayout changeWebsiteButton = content.findViewById(R.id.changeWebsiteButton);
            LinearLayout blankButton = content.findViewById(R.id.blankButton);
            // Only two options are offered, so the layout's third row is hidden.
            blankButton.setVisibility(View.GONE);

            websiteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsite();
                }
            });

            changeWebsiteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsiteDialog();
                }
            });

            TextView titleText = content.findViewById(R.id.titleText);
            TextView websiteText = content.findViewById(R.id.websiteText);
            TextView changeWebsiteText = content.findViewById(R.id.changeWebsiteText);

            ImageView websiteIcon = content.findViewById(R.id.websiteIcon);
            ImageView changeWebsiteIcon = content.findViewById(R.id.changeWebsiteIcon);

            titleText.setText(getString(R.string.organization_options));
            websiteText.setText(getString(R.string.visit_organization_website));
            changeWebsiteText.setText(getString(R.string.change_organization_website));

            int grayIconColor = ResourcesCompat.getColor(getResources(), R.color.bluish_gray, null);

            websiteIcon.setImageResource(R.drawable.ic_web);
            websiteIcon.setColorFilter(grayIconColor, PorterDuff.Mode.SRC_IN);
            changeWebsiteIcon.setImageResource(R.drawable.ic_edit);
            changeWebsiteIcon.setColorFilter(grayIconColor, PorterDuff.Mode.SRC_IN);

            if (getActivity() != null)
            {
                mOrgWebsiteOptionsDialog = new BottomSheetDialog(getActivity());
                mOrgWebsiteOptionsDialog.setContentView(content);
                // The sheet is forced fully open so both rows show without dragging.
                FrameLayout bottomSheet = mOrgWebsiteOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                if (bottomSheet != null)
                {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }

        mOrgWebsiteOptionsDialog.show();
    }

    private void showOrgWebsite()
    {
        // A null or empty website does nothing. Otherwise an http scheme is added when missing,
        // and the URL is opened with ACTION_VIEW.
        if (mOrganization != null && mOrganization.getWebsite() != null && !mOrganization.getWebsite().isEmpty())
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            Uri url = Uri.parse(FormCheck.checkUrlStringForHTTP(mOrganization.getWebsite()));

            if (url != null)
            {
                webIntent.setData(url);
                startActivity(webIntent);
            }
        }
    }

    private void showOrgWebsiteDialog()
    {
        mCalloutError.hide();

        InputFilter filter = new InputFilter()
        {
            private final Pattern allowed = Pattern.compile("[a-zA-Z0-9./_-]+");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // The filter checks the whole text the edit would produce, not just the typed
                // characters. Returning "" drops the change and null accepts it. A deletion's
                // source is already empty, so returning "" still deletes and a deletion is never
                // blocked.
                String newText = dest.subSequence(0, dstart) +
                        source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length());

                if (!allowed.matcher(newText).matches())
                {
                    return "";
                }

                if (newText.contains("..")) {
                    return "";
                }

                return null;
            }
        };

        // The dialog and its field are created once. Later calls reuse them and only reset the
        // text.
        if (mOrgWebsiteDialog == null)
        {
            if (getActivity() != null)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_profile_text, mRecyclerView, false);
                mOrgWebsiteEditText = customView.findViewById(R.id.profileTextField);
                mOrgWebsiteEditText.setHint(getString(R.string.website_name_address));

                // The field's side margins shrink by its own padding.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mOrgWebsiteEditText.getLayoutParams();
                layoutParams.leftMargin -= mOrgWebsiteEditText.getPaddingLeft();
                layoutParams.rightMargin -= mOrgWebsiteEditText.getPaddingRight();
                customView.setLayoutParams(layoutParams);

                mOrgWebsiteEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                // The character filter runs before the 50-character length filter.
                mOrgWebsiteEditText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(50)});
                mOrgWebsiteEditText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String urlText = s.toString().trim();
                        boolean isValid = !urlText.isEmpty() && DOMAIN_WITH_PATH_PATTERN.matcher(urlText).matches();

                        // getButton returns null until the dialog has been shown once. On the
                        // first opening, the text set before show() does not change the Save
                        // button's state; on later openings it does.
                        if (mOrgWebsiteDialog != null && mOrgWebsiteDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                        {
                            mOrgWebsiteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
                        }
                    }
                });

                mOrgWebsiteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mOrgWebsiteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Done closes the dialog and saves, like the Save button.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            closeDialog(mOrgWebsiteDialog);
                            changedOrgWebsite();
                        }

                        // Every editor action is consumed, not only Done.
                        return true;
                    }
                });

                alertBuilder.setView(customView);
                alertBuilder.setMessage(getString(R.string.please_enter_organization_website, mOrganization.getName()));

                alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        closeDialog(mOrgWebsiteDialog);
                    }
                });

                alertBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        closeDialog(mOrgWebsiteDialog);
                        changedOrgWebsite();
                    }
                });

                mOrgWebsiteDialog = alertBuilder.create();
            }
        }

        // setText also passes through the field's filters. A stored website with a character
        // outside the allowed set therefore loads as an empty field, and one longer than 50
        // characters is cut to 50. The scheme is stripped first because ':' is not an allowed
        // character.
        mOrgWebsiteEditText.setText(mOrganization != null && mOrganization.getWebsite() != null ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : "");

        mCurrentAlertDialog = mOrgWebsiteDialog;
        mCurrentAlertDialog.show();
        // The keyboard is requested 300 ms after show().
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showKeyboard(mOrgWebsiteDialog);
            }
        }, 300);
    }

    /**
     * Postfixes are taken from verifications that apply to every affiliation (id zero or less) or
     * to the given one. Duplicates are kept. An affiliation name is looked up only for an id above
     * zero.
     */
    private String emailVerifyExplainerForOrg(String email, OrganizationAffiliation orgAffil)
    {
        String affilName = "";

        if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty() && orgAffil.getAffiliationId() > 0)
        {
            for (OrganizationAffiliation aff : mOrganization.getAffiliations())
            {
                if (aff.getAffiliationId() == orgAffil.getAffiliationId())
                {
                    affilName = aff.getName();
                    break;
                }
            }
        }

        String result;
        List<String> postfixes = new ArrayList<>();

        for (int i = 0; i < mOrganization.getEmailVerifications().size(); i++)
        {
            EmailVerify emailVerify = mOrganization.getEmailVerifications().get(i);

            if (emailVerify.getPostfixes() != null && !emailVerify.getPostfixes().isEmpty() && (emailVerify.getAffiliationId() <= 0 || (emailVerify.getAffiliationId() > 0 && emailVerify.getAffiliationId() == orgAffil.getAffiliationId())))
            {
                for (int x = 0; x < emailVerify.getPostfixes().size(); x++)
                {
                    postfixes.add(emailVerify.getPostfixes().get(x));
                }
            }
        }

        if (postfixes.size() == 1)
        {
            result = postfixes.get(0);
        }
        else if (postfixes.size() > 1)
        {
            // Three postfixes give "a.edu, b.edu" and "c.edu", joined as "a.edu, b.edu and c.edu"
            // with the localized "and".
            String firstPart = String.join(", ", postfixes.subList(0, postfixes.size() - 1));
            String lastPart = postfixes.get(postfixes.size() - 1);
            String andText = getString(R.string.and);
            result = String.join(" " + andText + " ", firstPart, lastPart);
        }
        else
        {
            // With no postfixes, an empty string is still passed into the message.
            result = "";
        }

        if (!affilName.isEmpty())
        {
            result = getString(R.string.email_verified_affiliation, email, affilName, result);
        }
        else
        {
            result = getString(R.string.email_verified, email, result);
        }

        return result;
    }

    /**
     * There are three cases. A saved organization (id above zero) goes straight to its locations.
     * A new one with a website is first searched by URL for existing matches. A new one without a
     * website gets an error dialog.
     */
    private void selectOrgLocation()
    {
        mCalloutError.hide();

        if (mOrganization != null)
        {
            if (mOrganization.getOrganizationId() > 0)
            {
                checkExistingOrgLocationsDownloaded();
                return;
            }

            if (mOrganization.getWebsite() != null && !mOrganization.getWebsite().isEmpty())
            {
                if (mDuplicateOrgs == null && getActivity() != null)
                {
                    mDuplicateOrgs = new Organizations(getActivity());
                }

                // The search result arrives elsewhere; mGettingDuplicateOrgs marks that this
                // fragment asked for it.
                mSystemActivityDialog.showChecking(true);
                mGettingDuplicateOrgs = true;
                mDuplicateOrgs.searchForOrganizationsByURL(mOrganization.getWebsite());
                return;
            }

            if (mOrgLocationDialog == null)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                alertBuilder.setTitle(getString(R.string.error));
                alertBuilder.setMessage(getString(R.string.please_enter_organization_first));
                alertBuilder.setPositiveButton(android.R.string.ok, null);

                mOrgLocationDialog = alertBuilder.create();
            }

            mCurrentAlertDialog = mOrgLocationDialog;
            mCurrentAlertDialog.show();
        }
    }

    /**
     * Both branches set mFetchingOrgDetails, so onGotOrgDetailsMessage opens the location picker.
     * If the organization already has locations, the fetch is skipped and the handler is called
     * directly with a null message.
     */
    private void checkExistingOrgLocationsDownloaded()
    {
        if (mOrganization != null)
        {
            if (mOrganization.getOrganizationId() > 0 && (mOrganization.getLocations() == null || mOrganization.getLocations().isEmpty()))
            {
                mFetchingOrgDetails = true;
                mOrganization.fetchDetails(getActivity(), null);
            }
            else
            {
                mFetchingOrgDetails = true;
                onGotOrgDetailsMessage(null);
            }
        }
    }

    /**
     * Runs on the main thread for every details message. Only a profile load or a request started
     * by checkExistingOrgLocationsDownloaded acts on it, and a profile load takes priority. The
     * flags are cleared before the picker opens, so a repeated message does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage message)
    {
        if (mFetchingProfile)
        {
            finishLoadingProfile();
        }
        else if (mFetchingOrgDetails)
        {
            mSystemActivityDialog.hide();
            mFetchingOrgDetails = false;
            mChangingHomeLocation = false;
            // The organization flag is set and the home flag cleared, so the next picked location
            // is treated as the organization's.
            mChangingOrgLocation = true;
            SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(false, false, false, mOrganization.getLocationsLocked(), null, mOrganization.getLocations());

            BottomNavActivity contentActivity = (BottomNavActivity) getActivity();

            if (contentActivity != null)
            {
                contentActivity.changeFragment(selectLocationFragment);
            }
        }
    }

    /**
     * A failed fetch still opens the picker with whatever locations the organization holds, which
     * may be none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage message)
    {
        if (mFetchingProfile || mFetchingOrgDetails)
        {
            onGotOrgDetailsMessage(null);
        }
    }

    /* Callbacks that pass edited profile values back to this fragment */
    public void changedLanguages(List<Language> newLanguages)
    {
        if (newLanguages != null)
        {
            mLanguages = newLanguages;

            if (mLanguagesView != null)
            {
                updateLanguagesButton();
            }
        }
    }

    public void changedCommuteDays(List<Integer> newCommuteDays)
    {
        if (newCommuteDays != null)
        {
            mCommuteDays = newCommuteDays;

            if (mCommuteDaysView != null)
            {
                updateCommuteDaysButton();
            }
        }
    }

    public void changedAboutMe(String newAboutMe)
    {
        if (newAboutMe != null)
        {
            mAboutMe = newAboutMe;

            if (mAboutMeView != null)
            {
                updateAboutMeButton();
            }
        }
    }

    public void changedHomeLocation(Location newLocation)
    {
        mChangingHomeLocation = false;

        if (newLocation != null)
        {
            mHome = newLocation;
            // Only the place comes from the picked location; the name and id stay those of the
            // user's stored home.
            mHome.setName(User.get(getActivity()).getHome().getName());
            mHome.setLocationId(User.get(getActivity()).getHome().getLocationId());
            updateHomeLocation();
        }
    }

    public void changedOrganization(Organization newOrganization)
    {
        if (newOrganization != null)
        {
            mOrganization = newOrganization;
            updateSectionsAndTitle();

            updateOrgNameButton();
            updateOrgWebsiteButton();
            updateOrgSubgroups();
            updateOrgAffiliations();
            updateOrgLocation();

            updateUI();
        }
    }

    /**
     * The website is stored without a scheme; showOrgWebsite adds one back before opening it.
     */
    private void changedOrgWebsite()
    {
        if (mOrgWebsiteEditText != null && mOrgWebsiteEditText.getText() != null)
        {
            mOrganization.setWebsite(FormCheck.removeHTTPFromUrlString(mOrgWebsiteEditText.getText().toString()));
            updateOrgWebsiteButton();
        }
    }

    public void changedOrgLocation(Location location)
    {
        mChangingOrgLocation = false;

        if (location != null && mOrganization != null)
        {
            mOrganization.setSelectedLocation(location);
            updateOrgLocation();
        }
    }

    public void useDuplicateOrg(final Organization duplicateOrg)
    {
        if (duplicateOrg != null)
        {
            // The callback may run off the main thread, so UI work is posted to it. The duplicate
            // replaces the current organization whether or not the fetch reported an exception.
            // Nothing is updated once the fragment has no activity.
            duplicateOrg.fetchDetails(getActivity(), new Organization.OrgDetailsCallbackInterface()
            {
                @Override
                public void doneFetchingDetails(Exception exception)
                {
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mOrganization = duplicateOrg;
                                updateOrgNameButton();
                                updateOrgWebsiteButton();
                                updateOrgSubgroups();
                                updateOrgAffiliations();
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        });
                    }
                }
            });
        }
    }

    // Checks the profile form fields and the mode and organization choices, then scrolls to the
    // first field in error and shows its error.
    private void checkToSave()
    {
        // Trim any spaces from user name, last, first name...
        if(mUsername != null)
        {
            // Trimming rewrites the fields themselves, so the trimmed value is what gets checked
            // and kept. A null field stays null and skips trimming.
            mUsername = mUsername.trim();
        }
        if(mFirstName != null)
        {
            mFirstName = mFirstName.trim();
        }
        if(mLastName != null)
        {
            mLastName = mLastName.trim();
        }

        // Show the trimmed values in the text fields...
        if(mUsernameView != null)
        {
            // Writing the trimmed values back keeps the screen in step with what is checked. For
            // example, " bob " is shown as "bob" before any error appears.
            mUsernameView.updateEditText(mUsername);
        }
        if(mFirstNameView != null)
        {
            mFirstNameView.updateEditText(mFirstName);
        }
        if(mLastNameView != null)
        {
            mLastNameView.updateEditText(mLastName);
        }

        // Blank means non-null and empty after trimming, so "   " becomes "" and counts as blank.
        // A null field is not blank here. It falls through to the validity checks below and fails
        // there instead.
        int userNameBlank = ((mUsername != null) && (mUsername.isEmpty())) ? 1 : 0;
        int firstNameBlank = ((mFirstName != null) && (mFirstName.isEmpty())) ? 1 : 0;
        int lastNameBlank = ((mLastName != null) && (mLastName.isEmpty())) ? 1 : 0;

        // Lengths are counted after trimming. Usernames need 6 to 16 characters and names need 1
        // to 32. For example, "  abcde " trims to 5 characters and fails, and 17 characters also
        // fails. Empty names are reported earlier, so a name only fails here when it is null or
        // longer than 32.
        int usernameValid = ((mUsername != null) && (mUsername.length() >= 6) && (mUsername.length() <= 16)) ? 1 : 0;
        int firstNameValid = ((mFirstName != null) && (mFirstName.length() >= 1) && (mFirstName.length() <= 32)) ? 1 : 0;
        int lastNameValid = ((mLastName != null) && (mLastName.length() >= 1) && (mLastName.length() <= 32)) ? 1 : 0;

        // Stops at the first matching value. A null mGenders would throw here, so the list must be
        // loaded before the first save attempt.
        int genderCheck = 0;
        for (Gender gender : mGenders)
        {
            if (gender.getValue() == mGender)
            {
                genderCheck = 1;
                break;
            }
        }

        // Exactly 2 or 3 passes.
        int sommukeCheck = ((mSmokes == 2) || (mSmokes == 3)) ? 1 : 0;

        // Exactly 1 or 2 passes. A failure here is reported with showOrganizationNotSelectedError.
        int commuterCheck = ((mCommuter == 1) || (mCommuter == 2)) ? 1 : 0;

        // This is 1 exactly when mCommuter is 2, since 2 always passes commuterCheck. It gates the
        // organization checks at the very end.
        int organizationCheck = ((commuterCheck != 0) && (mCommuter == 2)) ? 1 : 0;

        // If the stored user already has baseline set up, both baseline checks pass without
        // looking at the form. Otherwise a form commuter value of 1 waives them, and any other
        // value needs both mode and days to be non-null.
        boolean baselineModeCheck = User.get(getActivity()).isBaselineSetup();
        boolean baselineDaysCheck = baselineModeCheck;
        if(baselineModeCheck == false)
        {
            if(mCommuter == 1)
            {
                baselineModeCheck = true;
                baselineDaysCheck = true;
            }
            else
            {
                baselineModeCheck = (mBaselineCommuteMode != null) ? true : false;
                baselineDaysCheck = (mBaselineCommuteDays != null) ? true : false;
            }
        }

        // Forced when either of two conditions holds. The first is that baseline is not set up and
        // the branding forces mode selection. The second is that baseline is set up, the profile
        // has expired, and mode selection is required. Each User.get call reads the current state.
        int forceModeSelect = (((User.get(getActivity()).isBaselineSetup() == false) && (Branding.get(getActivity()).isForceModeSelection() == true)) ||
                ((User.get(getActivity()).isBaselineSetup() == true) &&
                        (User.get(getActivity()).isProfileExpired() == true) && (User.get(getActivity()).isProfileModeSelectRequired() == true))) ? 1 : 0;
        // A stored commuter value of 2 always turns mode selection off. This overrides the
        // branding and expiry conditions and whatever mCommuter holds. Otherwise, choosing 2 in
        // the form turns it on even if neither condition held.
        if(User.get(getActivity()).getCommuter() == 2)
        {
            forceModeSelect = 0;
        }
        else
        {
            if(forceModeSelect == 0)
            {
                forceModeSelect = (mCommuter == 2) ? 1 : 0;
            }
        }

        int rideshareCheck = 0;
        int bikeCheck = 0;
        int walkCheck = 0;
        int transitCheck = 0;
        // When forced, each of the four modes needs its yes or no button checked. A mode with
        // neither checked keeps its check at 0.
        if(forceModeSelect == 1)
        {
            if(mModesView != null)
            {
                rideshareCheck = ((mModesView.getRideshareYesButton().isChecked() == true) || (mModesView.getRideshareNoButton().isChecked() == true)) ? 1 : 0;
                bikeCheck = ((mModesView.getBikeYesButton().isChecked() == true) || (mModesView.getBikeNoButton().isChecked() == true)) ? 1 : 0;
                walkCheck = ((mModesView.getWalkYesButton().isChecked() == true) || (mModesView.getWalkNoButton().isChecked() == true)) ? 1 : 0;
                transitCheck = ((mModesView.getTransitYesButton().isChecked() == true) || (mModesView.getTransitNoButton().isChecked() == true)) ? 1 : 0;
            }
            else
            {
                // With no modes view there are no buttons to read. The stored commuter cannot be 2
                // here, because that case cleared forceModeSelect above, so this test reduces to
                // mCommuter != 2. With 1 all four modes pass. With 2 they stay 0, and the
                // rideshare error then scrolls to the modes item.
                if((mCommuter != 2) && ((User.get(getActivity()).getCommuter() != 2) || (mCommuter == 1) ))
                {
                    rideshareCheck = 1;
                    bikeCheck = 1;
                    walkCheck = 1;
                    transitCheck = 1;
                }
            }
        }
        else
        {
            // When mode selection is not forced, the mode answers never block saving.
            rideshareCheck = 1;
            bikeCheck = 1;
            walkCheck = 1;
            transitCheck = 1;
        }

        // Only the first failure is reported per call, in this order: blank username, blank first
        // name, blank last name, then username, first and last name length, then gender, smokes
        // and commuter. After those come home address, baseline mode, baseline days, leave time,
        // return time, the four modes, and finally organization. Every blank check runs before any
        // length check. So an empty last name is reported before a too-short username.
        if(userNameBlank == 1) // User Name Blank Check...
        {
            // Each error follows the same pattern. If the item is fully visible, the error is
            // shown at once. Otherwise a one-shot scroll listener is attached and the list
            // smooth-scrolls to the item, and the error appears when scrolling stops with the item
            // in full view.
            int position = positionForListItem(LIST_ITEM_USERNAME);
            if(positionCompletelyVisible(position))
            {
                showUserNameError(getString(2132018883), false);
            }
            else
            {
                final int errorPosition = position;
                // The listener acts only when scrolling goes idle with the item fully visible. If
                // a scroll ends with the item still partly hidden, the listener stays attached and
                // tries again on a later idle. It removes itself before showing the error, so
                // later scrolls do not show it again. The getString call runs at that later
                // moment, so the fragment must still be attached then.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                    {
                        super.onScrollStateChanged(recyclerView, newState);

                        int newPosition = errorPosition;
                        // errorPosition is fixed when the listener is made. A negative position
                        // never shows the error from the listener.
                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                        {
                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                            showUserNameError(getString(2132018883), false);
                        }
                    }
                });

                // The listener is attached before this call, so it is already in place for the
                // scroll state changes this scroll produces.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }
        else
        {
            // Reached only when the username is not blank.
            if(firstNameBlank == 1) // First Name Blank Check...
            {
                int position = positionForListItem(LIST_ITEM_FIRST_NAME);
                if(positionCompletelyVisible(position))
                {
                    showFirstNameBlankError();
                }
                else
                {
                    final int errorPosition = position;
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                    {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                        {
                            super.onScrollStateChanged(recyclerView, newState);

                            int newPosition = errorPosition;
                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                            {
                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                showFirstNameBlankError();
                            }
                        }
                    });

                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
            else
            {
                // Reached only when the username and first name are not blank.
                if(lastNameBlank == 1) // Last Name Blank Check...
                {
                    int position = positionForListItem(LIST_ITEM_LAST_NAME);
                    if(positionCompletelyVisible(position))
                    {
                        showLastNameBlankError();
                    }
                    else
                    {
                        final int errorPosition = position;
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                        {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                            {
                                super.onScrollStateChanged(recyclerView, newState);

                                int newPosition = errorPosition;
                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                {
                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                    showLastNameBlankError();
                                }
                            }
                        });

                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                }
                else
                {
                    // Reached only when none of the three names is blank. A null username fails
                    // here, because null never counted as blank.
                    if(usernameValid == 0) // User Name Valid Check...
                    {
                        int position = positionForListItem(LIST_ITEM_USERNAME);
                        if(positionCompletelyVisible(position))
                        {
                            showUserNameInvalidError();
                        }
                        else
                        {
                            final int errorPosition = position;
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                            {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                {
                                    super.onScrollStateChanged(recyclerView, newState);

                                    int newPosition = errorPosition;
                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                    {
                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                        showUserNameInvalidError();
                                    }
                                }
                            });

                            mRecyclerView.smoothScrollToPosition(errorPosition);
                        }
                    }
                    else
                    {
                        // Because empty names were reported above, this fails only for a null
                        // first name or one over 32 characters.
                        if(firstNameValid == 0) // First Name Valid Check...
                        {
                            int position = positionForListItem(LIST_ITEM_FIRST_NAME);
                            if(positionCompletelyVisible(position))
                            {
                                showFirstNameInvalidError();
                            }
                            else
                            {
                                final int errorPosition = position;
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                    {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        int newPosition = errorPosition;
                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                        {
                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                            showFirstNameInvalidError();
                                        }
                                    }
                                });

                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                        else
                        {
                            // Fails only for a null last name or one over 32 characters.
                            if(lastNameValid == 0) // Last Name Valid Check...
                            {
                                int position = positionForListItem(LIST_ITEM_LAST_NAME);
                                if(positionCompletelyVisible(position))
                                {
                                    showLastNameInvalidError();
                                }
                                else
                                {
                                    final int errorPosition = position;
                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                    {
                                        @Override
                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                        {
                                            super.onScrollStateChanged(recyclerView, newState);

                                            int newPosition = errorPosition;
                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                            {
                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                showLastNameInvalidError();
                                            }
                                        }
                                    });

                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                }
                            }
                            else
                            {
                                // Fails when mGender matched no value in mGenders.
                                if(genderCheck == 0) // Gender Check...
                                {
                                    int position = positionForListItem(LIST_ITEM_GENDER);
                                    if(positionCompletelyVisible(position))
                                    {
                                        showGenderNotSelectedError();
                                    }
                                    else
                                    {
                                        final int errorPosition = position;
                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                        {
                                            @Override
                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                            {
                                                super.onScrollStateChanged(recyclerView, newState);

                                                int newPosition = errorPosition;
                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                {
                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                    showGenderNotSelectedError();
                                                }
                                            }
                                        });

                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                    }
                                }
                                else
                                {
                                    if(sommukeCheck == 0) // Smokes Check...
                                    {
                                        int position = positionForListItem(LIST_ITEM_SMOKER);
                                        if(positionCompletelyVisible(position))
                                        {
                                            showSmokesNotSelectedError();
                                        }
                                        else
                                        {
                                            final int errorPosition = position;
                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                            {
                                                @Override
                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                {
                                                    super.onScrollStateChanged(recyclerView, newState);

                                                    int newPosition = errorPosition;
                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                    {
                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                        showSmokesNotSelectedError();
                                                    }
                                                }
                                            });

                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                        }
                                    }
                                    else
                                    {
                                        // A commuter value other than 1 or 2 is reported through
                                        // the organization-not-selected error.
                                        if(commuterCheck == 0) // Which Applies Check...
                                        {
                                            int position = positionForListItem(LIST_ITEM_ORGANIZATION);
                                            if(positionCompletelyVisible(position))
                                            {
                                                showOrganizationNotSelectedError();
                                            }
                                            else
                                            {
                                                final int errorPosition = position;
                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                {
                                                    @Override
                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                    {
                                                        super.onScrollStateChanged(recyclerView, newState);

                                                        int newPosition = errorPosition;
                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                        {
                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                            showOrganizationNotSelectedError();
                                                        }
                                                    }
                                                });

                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                            }
                                        }
                                        else
                                        {
                                            // A home location with latitude and longitude gates
                                            // every later check. Without it, the home address
                                            // error is shown instead of the baseline, time, mode
                                            // and organization errors.
                                            if((mHome != null) && (mHome.haveLatitudeAndLongitude()))
                                            {
                                                if(baselineModeCheck == false)
                                                {
                                                    // The baseline mode and baseline days errors both
                                                    // scroll to the same list item.
                                                    int position = positionForListItem(LIST_ITEM_BASELINE);
                                                    if(positionCompletelyVisible(position))
                                                    {
                                                        showBaselineModeNotSelectedError();
                                                    }
                                                    else
                                                    {
                                                        final int errorPosition = position;
                                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                        {
                                                            @Override
                                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                            {
                                                                super.onScrollStateChanged(recyclerView, newState);

                                                                int newPosition = errorPosition;
                                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                {
                                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                    showBaselineModeNotSelectedError();
                                                                }
                                                            }
                                                        });

                                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                                    }
                                                }
                                                else
                                                {
                                                    if(baselineDaysCheck == false)
                                                    {
                                                        int position = positionForListItem(LIST_ITEM_BASELINE);
                                                        if(positionCompletelyVisible(position))
                                                        {
                                                            showBaselineDaysNotSelectedError();
                                                        }
                                                        else
                                                        {
                                                            final int errorPosition = position;
                                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                            {
                                                                @Override
                                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                {
                                                                    super.onScrollStateChanged(recyclerView, newState);

                                                                    int newPosition = errorPosition;
                                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                    {
                                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                        showBaselineDaysNotSelectedError();
                                                                    }
                                                                }
                                                            });

                                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // The leave time error fires only when the leave
                                                        // time is unset while the return time is set to
                                                        // something else. Both unset passes, and so does
                                                        // both set. A non-null time must have a non-null
                                                        // name, since equals is called on it.
                                                        if(((mLeaveTime == null) || (mLeaveTime.getName().equals(getString(2132018856)) == true)) &&
                                                                ((mReturnTime != null) && (mReturnTime.getName().equals(getString(2132018856)) == false)))
                                                        {
                                                            int position = positionForListItem(LIST_ITEM_LEAVE_TIME);
                                                            if(positionCompletelyVisible(position))
                                                            {
                                                                showLeaveTimeNotSelectedError();
                                                            }
                                                            else
                                                            {
                                                                final int errorPosition = position;
                                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                {
                                                                    @Override
                                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                    {
                                                                        super.onScrollStateChanged(recyclerView, newState);

                                                                        int newPosition = errorPosition;
                                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                        {
                                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                            showLeaveTimeNotSelectedError();
                                                                        }
                                                                    }
                                                                });

                                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // This mirrors the leave time check. It fails when
                                                            // the return time is unset but the leave time is
                                                            // set.
                                                            if(((mReturnTime == null) || (mReturnTime.getName().equals(getString(2132018856)) == true)) &&
                                                                    ((mLeaveTime != null) && (mLeaveTime.getName().equals(getString(2132018856)) == false)))
                                                            {
                                                                int position = positionForListItem(LIST_ITEM_RETURN_TIME);
                                                                if(positionCompletelyVisible(position))
                                                                {
                                                                    showReturnTimeNotSelectedError();
                                                                }
                                                                else
                                                                {
                                                                    final int errorPosition = position;
                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                    {
                                                                        @Override
                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                        {
                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                            int newPosition = errorPosition;
                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                            {
                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                showReturnTimeNotSelectedError();
                                                                            }
                                                                        }
                                                                    });

                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                }
                                                            }
                                                            else
                                                            {
                                                                // All four mode errors scroll to the same list item.
                                                                // They are reported in the order rideshare, bike,
                                                                // walk, transit, so only the first unanswered mode
                                                                // shows.
                                                                if(rideshareCheck == 0) // Did you Rideshare Check...
                                                                {
                                                                    int position = positionForListItem(LIST_ITEM_MODES);
                                                                    if(positionCompletelyVisible(position))
                                                                    {
                                                                        showModeRideshareNotSelectedError();
                                                                    }
                                                                    else
                                                                    {
                                                                        final int errorPosition = position;
                                                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                        {
                                                                            @Override
                                                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                            {
                                                                                super.onScrollStateChanged(recyclerView, newState);

                                                                                int newPosition = errorPosition;
                                                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                {
                                                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                    showModeRideshareNotSelectedError();
                                                                                }
                                                                            }
                                                                        });

                                                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    if(bikeCheck == 0) // Did you Bike Check...
                                                                    {
                                                                        int position = positionForListItem(LIST_ITEM_MODES);
                                                                        if(positionCompletelyVisible(position))
                                                                        {
                                                                            showModeBikeNotSelectedError();
                                                                        }
                                                                        else
                                                                        {
                                                                            final int errorPosition = position;
                                                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                            {
                                                                                @Override
                                                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                {
                                                                                    super.onScrollStateChanged(recyclerView, newState);

                                                                                    int newPosition = errorPosition;
                                                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                    {
                                                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                        showModeBikeNotSelectedError();
                                                                                    }
                                                                                }
                                                                            });

                                                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        if(walkCheck == 0) // Did you Walk Check...
                                                                        {
                                                                            int position = positionForListItem(LIST_ITEM_MODES);
                                                                            if(positionCompletelyVisible(position))
                                                                            {
                                                                                showModeWalkNotSelectedError();
                                                                            }
                                                                            else
                                                                            {
                                                                                final int errorPosition = position;
                                                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                    {
                                                                                        super.onScrollStateChanged(recyclerView, newState);

                                                                                        int newPosition = errorPosition;
                                                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                        {
                                                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                            showModeWalkNotSelectedError();
                                                                                        }
                                                                                    }
                                                                                });

                                                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            if(transitCheck == 0) // Did you Transit Check...
                                                                            {
                                                                                int position = positionForListItem(LIST_ITEM_MODES);
                                                                                if(positionCompletelyVisible(position))
                                                                                {
                                                                                    showModeTransitNotSelectedError();
                                                                                }
                                                                                else
                                                                                {
                                                                                    final int errorPosition = position;
                                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                        {
                                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                                            int newPosition = errorPosition;
                                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                            {
                                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                                showModeTransitNotSelectedError();
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                // Organization checks run only when mCommuter is 2.
                                                                                // Any other commuter value goes straight on to
                                                                                // checkForAffectedTripProfiles.
                                                                                if(organizationCheck == 1)
                                                                                {
                                                                                    // A null organization, a null name or an empty name
                                                                                    // all report through gotoOrgError rather than the
                                                                                    // inline scroll pattern.
                                                                                    if((mOrganization == null) || (mOrganization.getName() == null) || (mOrganization.getName().isEmpty() == true))
                                                                                    {
                                                                                        gotoOrgError();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // A positive id takes the location, subgroup and
                                                                                        // affiliation checks. An id of 0 or below instead
                                                                                        // needs a website and a location.
                                                                                        if(mOrganization.getOrganizationId() > 0)
                                                                                        {
                                                                                            // The selected location must exist and have latitude
                                                                                            // and longitude.
                                                                                            if((mOrganization.getSelectedLocation() == null) || (mOrganization.getSelectedLocation().haveLatitudeAndLongitude() == false))
                                                                                            {
                                                                                                gotoOrgAddressError();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // A subgroup is required only when the organization
                                                                                                // has a non-empty subgroup list. A selected subgroup
                                                                                                // whose id is 0 counts as none chosen. Only 0 is
                                                                                                // rejected here, so a negative id passes.
                                                                                                if((mOrganization.getSubgroups() != null) && (mOrganization.getSubgroups().isEmpty() == false) &&
                                                                                                        ((mOrganization.getSelectedSubgroup() == null) ||
                                                                                                                ((mOrganization.getSelectedSubgroup() != null) && (mOrganization.getSelectedSubgroup().getSubgroupId() == 0))))
                                                                                                {
                                                                                                    gotoOrgSubgroupError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // An affiliation is required only when the
                                                                                                    // organization has a non-empty affiliation list. The
                                                                                                    // selected affiliation's id must be greater than 0.
                                                                                                    if((mOrganization.getAffiliations() != null) && (mOrganization.getAffiliations().isEmpty() == false) &&
                                                                                                            ((mOrganization.getSelectedAffiliation() == null) ||
                                                                                                                    ((mOrganization.getSelectedAffiliation() != null) && (mOrganization.getSelectedAffiliation().getAffiliationId() <= 0))))
                                                                                                    {
                                                                                                        gotoOrgAffiliationError();
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        // Every check passed for an organization with a
                                                                                                        // positive id.
                                                                                                        checkForAffectedTripProfiles();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            // For an id of 0 or below, an empty or null website
                                                                                            // is reported first.
                                                                                            if((mOrganization.getWebsite() == null) || (mOrganization.getWebsite().isEmpty() == true))
                                                                                            {
                                                                                                int position = positionForListItem(LIST_ITEM_ORG_WEBSITE);
                                                                                                if(positionCompletelyVisible(position))
                                                                                                {
                                                                                                    showOrgWebsiteError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    final int errorPosition = position;
                                                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                                        {
                                                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                                                            int newPosition = errorPosition;
                                                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                                            {
                                                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                                                showOrgWebsiteError();
                                                                                                            }
                                                                                                        }
                                                                                                    });

                                                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                                                }
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // The same location rule applies as for
                                                                                                // organizations with a positive id.
                                                                                                if((mOrganization.getSelectedLocation() == null) || (mOrganization.getSelectedLocation().haveLatitudeAndLongitude() == false))
                                                                                                {
                                                                                                    gotoOrgAddressError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // Only this path clears form focus and closes the
                                                                                                    // keyboard before continuing. The other passing
                                                                                                    // paths go straight to checkForAffectedTripProfiles.
                                                                                                    clearFormFocus();
                                                                                                    closeKeyboard();
                                                                                                    checkForAffectedTripProfiles();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    checkForAffectedTripProfiles();
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // The home address error. It is reached whenever
                                                // mHome is null or lacks latitude and longitude,
                                                // once the name, gender, smokes and commuter checks
                                                // have passed.
                                                int position = positionForListItem(LIST_ITEM_HOME_ADDRESS);
                                                if(positionCompletelyVisible(position))
                                                {
                                                    showHomeAddressError();
                                                }
                                                else
                                                {
                                                    final int errorPosition = position;
                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                    {
                                                        @Override
                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                        {
                                                            super.onScrollStateChanged(recyclerView, newState);

                                                            int newPosition = errorPosition;
                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                            {
                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                showHomeAddressError();
                                                            }
                                                        }
                                                    });

                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //Go to the list item
    private void gotoOrgError() {
        // The target row may be off screen. If it is not completely visible, a listener is
        // attached first and the scroll starts afterwards, so the listener sees the idle state at
        // the end of this scroll.
        final int position = positionForListItem(LIST_ITEM_ORG_NAME);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    // The listener is removed only once the row is completely visible, so a scroll
                    // that ends with the row partly shown keeps it waiting for later idle states.
                    // A negative position never opens the dialog.
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgError();
                        }
                    }
                }
            });
            // This starts the scroll that the listener above waits on.
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgAddressError() {
        final int position = positionForListItem(LIST_ITEM_ORG_ADDRESS);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgAddressError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgAddressError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgSubgroupError() {
        final int position = positionForListItem(LIST_ITEM_ORG_SUBGROUP);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgSubgroupError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgSubgroupError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgAffiliationError() {
        final int position = positionForListItem(LIST_ITEM_ORG_AFFILIATION);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgAffiliationError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgAffiliationError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    //Handle the result of the duplicate organization lookup
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage message) {
        // Only a lookup this fragment started is handled. The flag is cleared before branching, so
        // a second organizations message for the same lookup is ignored.
        if (mGettingDuplicateOrgs) {
            mGettingDuplicateOrgs = false;
            // An error or an empty result means no duplicate was found, so the normal location
            // flow continues.
            if (mDuplicateOrgs.getErrorGettingOrganizations() != null || mDuplicateOrgs.getOrganizations().isEmpty()) {
                checkExistingOrgLocationsDownloaded();
            } else {
                mSystemActivityDialog.hide();
                //We have some -- check if we need to select the duplicate organization or just its location
                if (mDuplicateOrgs.getOrganizations().size() == 1) {
                    Organization duplicateOrganization = mDuplicateOrgs.getOrganizations().get(0);
                    //Check if the organization name is the same
                    if (mOrganization.getName() != null && duplicateOrganization.getName() != null && mOrganization.getName().equalsIgnoreCase(duplicateOrganization.getName())) {
                        //Check if the organization website is the same
                        if (mOrganization.getWebsite() != null && duplicateOrganization.getWebsite() != null && FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()).equalsIgnoreCase(FormCheck.removeHTTPFromUrlString(duplicateOrganization.getWebsite()))) {
                            //Looks like a duplicate, so just choose the location
                            mOrganization = duplicateOrganization;
                            useDuplicateOrg(duplicateOrganization);
                            // The matching existing organization is adopted, so only its location
                            // is left to choose.
                            selectOrgLocation();
                        } else {
                            //The website does not match
                            selectDuplicateOrganization();
                        }
                    } else {
                        //The requested organization does not match
                        selectDuplicateOrganization();
                    }
                } else {
                    //We have more than one organization
                    selectDuplicateOrganization();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage message) {
        // The message is dropped: a failed lookup runs the same handler, which reads only
        // mDuplicateOrgs, so it relies on that object holding an error or an empty list and goes
        // on to checkExistingOrgLocationsDownloaded.
        onGotOrganizationsMessage(null);
    }

    /**
     * Before saving, collects the trip profiles tied to the saved home and the saved organization
     * location, but only for the addresses that changed. It lists them in a dialog whose Save
     * continues the save chain and whose Cancel stops it. With no change or no affected profiles
     * it continues straight on.
     */
    private void checkForAffectedTripProfiles() {
        boolean homeChanged = homeLocationChanged();
        boolean organizationLocationChanged = orgLocationChanged();
        if (homeChanged || organizationLocationChanged) {
            List<String> tripProfiles = new ArrayList<>();
            //Get existing home trip profiles if that changes
            if (homeChanged && User.get(getActivity()).getHome() != null && User.get(getActivity()).getHome().getTripProfiles() != null && !User.get(getActivity()).getHome().getTripProfiles().isEmpty()) {
                // Names are de-duplicated, keeping first-seen order. A profile linked to both home
                // and organization is listed once.
                homeProfileLoop: for (String tripProfile : User.get(getActivity()).getHome().getTripProfiles()) {
                    for (String existingTripProfile : tripProfiles) {
                        if (tripProfile.equals(existingTripProfile)) {
                            continue homeProfileLoop;
                        }
                    }
                    tripProfiles.add(tripProfile);
                }
            }
            //Get existing organization location trip profiles if that changes
            if (organizationLocationChanged && User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getSelectedLocation() != null && User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles() != null && !User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles().isEmpty()) {
                originalOrgProfileLoop: for (String tripProfile : User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles()) {
                    for (String existingTripProfile : tripProfiles) {
                        if (tripProfile.equals(existingTripProfile)) {
                            continue originalOrgProfileLoop;
                        }
                    }
                    tripProfiles.add(tripProfile);
                }
            }
            //Display an alert if we have trip profiles that will need to be updated
            if (!tripProfiles.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                //Explain which addresses need to be reviewed if they've changed
                if (homeChanged && organizationLocationChanged) {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_original_org_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_original_org_plural));
                    }
                } else if (homeChanged) {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_plural));
                    }
                } else {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_original_org_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_original_org_plural));
                    }
                }
                //Final preparations, show the dialog
                builder.append("\n\n");
                final List<String> dialogTripProfiles = new ArrayList<>();
                for (int i = 0; i < tripProfiles.size(); i++) {
                    String tripProfileName = tripProfiles.get(i);
                    // Fewer than three profiles are all listed. From three up, the first two are
                    // listed, then one "more" line and the loop stops. For example, 5 profiles
                    // give two names plus "3 more" (5 - 2), and exactly 3 gives two names plus the
                    // singular "1 more".
                    if (tripProfiles.size() < 3) {
                        //List all trips
                        dialogTripProfiles.add(tripProfileName);
                        builder.append("• ");
                        builder.append(tripProfileName);
                        builder.append("\n");
                    } else {
                        //Display only the first two trips
                        if (i < 2) {
                            dialogTripProfiles.add(tripProfileName);
                            builder.append("• ");
                            builder.append(tripProfileName);
                            builder.append("\n");
                        } else {
                            //We've already added the first 2, now add the "x more" string
                            int moreItems = tripProfiles.size() - 2;
                            String moreString;
                            if (moreItems == 1) {
                                moreString = getString(R.string.profile_show_x_more_arrows_singular, String.valueOf(moreItems));
                            } else {
                                moreString = getString(R.string.profile_show_x_more_arrows_plural, String.valueOf(moreItems));
                            }
                            dialogTripProfiles.add(moreString);
                            builder.append("• ");
                            builder.append(moreString);
                            builder.append("\n");
                            break;
                        }
                    }
                }
                SpannableString message = new SpannableString(builder);
                for (String dialogTripProfile : dialogTripProfiles) {
                    // indexOf returns the first occurrence, so each link covers the first place
                    // its text appears in the whole message, header included.
                    int startIndex = builder.indexOf(dialogTripProfile);
                    int endIndex = startIndex + dialogTripProfile.length();
                    message.setSpan(new BaseClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Each link closes the dialog, clears the back stack and opens the
                            // trips tab, so the pending save is abandoned.
                            closeDialog(mTripProfilesDialog);
                            BottomNavActivity activity = (BottomNavActivity)getActivity();
                            clearBackStack();
                            TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false,
                                    false, false, false, false, false, false,
                                    true, false, false, false, false,
                                    -1, -1, null, null, null, null, -1);
                            if (activity != null) {
                                activity.changeBottomNavFragment(tripsFragment);
                            }
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The header text makes the message non-empty here. Without an activity the dialog
                // is skipped and saving continues.
                if (message.length() > 0 && getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    @SuppressLint("InflateParams") View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.view_qummute_dialogtextview, mRecyclerView, false);
                    TextView alertDialogTextView = alertDialogView.findViewById(R.id.dialog_textview);
                    alertDialogTextView.setText(message);
                    // The links only receive taps when this movement method is set.
                    alertDialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    alertDialogBuilder.setView(alertDialogView);
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    // Save resumes the chain at the organization check.
                    alertDialogBuilder.setPositiveButton(getString(R.string.cta_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnIfNoOrganization();
                        }
                    });
                    mTripProfilesDialog = alertDialogBuilder.create();
                    mCurrentAlertDialog = mTripProfilesDialog;
                    mCurrentAlertDialog.show();
                } else {
                    warnIfNoOrganization();
                }
            } else {
                warnIfNoOrganization();
            }
        } else {
            //No change of address
            warnIfNoOrganization();
        }
    }

    private boolean homeLocationChanged() {
        // mHome is the edited value and User holds the saved one. Both homes must be non-null, and
        // exact double equality decides.
        return (mHome.getLatitude() != User.get(getActivity()).getHome().getLatitude() || mHome.getLongitude() != User.get(getActivity()).getHome().getLongitude());
    }

    private boolean orgLocationChanged() {
        // Only a chosen organization with a positive id can count as moved. Choosing one when
        // nothing, or no location, was saved before counts as a change; clearing the organization
        // does not.
        if (mOrganization != null && mOrganization.getOrganizationId() > 0) {
            if (User.get(getActivity()).getOrganization() == null) {
                return true;
            } else {
                if (User.get(getActivity()).getOrganization().getSelectedLocation() == null) {
                    return true;
                } else {
                    // Coordinates are compared for exact equality, so any difference at all counts
                    // as a move. mOrganization must have a selected location here.
                    return (mOrganization.getSelectedLocation().getLatitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLatitude() || mOrganization.getSelectedLocation().getLongitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLongitude());
                }
            }
        }

        return false;
    }

    //If we're in commuter mode 2 and no organization has been set, warn the user; otherwise check email verification
    private void warnIfNoOrganization() {
        // Outside commuter mode 2 the organization and email checks are skipped entirely.
        if (mCommuter == 2) {
            if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {
                checkOrgEmailVerify();
            } else {
                // The warning dialog is built once and reused. "Add organization" scrolls to the
                // organization row instead of saving; "leave blank" saves without one.
                if (mWarnIfNoOrgDialog == null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.dialog_title_warning));
                    alertDialogBuilder.setMessage(getString(R.string.profile_warn_if_no_org_message));
                    alertDialogBuilder.setPositiveButton(getString(R.string.add_organization), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoListItem(13);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.leave_blank), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveProfile();
                        }
                    });
                    mWarnIfNoOrgDialog = alertDialogBuilder.create();
                }
                mCurrentAlertDialog = mWarnIfNoOrgDialog;
                mCurrentAlertDialog.show();
            }
        } else {
            saveProfile();
        }
    }

    private boolean validVerificationEmail(String enteredEmail) {
        // Empty input is never valid, which keeps the positive button disabled.
        if (!enteredEmail.isEmpty()) {
            //Compare each of the email verifications and see if we have a match
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()) {
                //Check if this verification applies
                if (emailVerify.getAffiliationId() <= 0 || emailVerify.getAffiliationId() == mOrganization.getSelectedAffiliation().getAffiliationId()) {
                    for (String domain : emailVerify.getPostfixes()) {
                        if (enteredEmail.endsWith(domain) && enteredEmail.length() > domain.length()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //If applicable, check if our email addresses are verified for this organization
    private void checkOrgEmailVerify() {
        if (mOrganization != null && mOrganization.getEmailVerifications() != null && !mOrganization.getEmailVerifications().isEmpty()) {
            EmailVerify emailVerifyForOrg = null;
            //First, try to find an email verification for the user's exact organization and affiliation
            for (EmailVerify organizationEmailVerify : mOrganization.getEmailVerifications()) {
                // Only the first rule that has postfixes and applies to the selected affiliation,
                // or to every affiliation, is used. Later matching rules are never consulted.
                if (organizationEmailVerify.getPostfixes() != null && !organizationEmailVerify.getPostfixes().isEmpty() && (organizationEmailVerify.getAffiliationId() <= 0 || (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() == organizationEmailVerify.getAffiliationId()))) {
                    emailVerifyForOrg = organizationEmailVerify;
                    break;
                }
            }
            //Continue only if we have an email verification and some postfixes
            if (emailVerifyForOrg != null && emailVerifyForOrg.getPostfixes() != null && !emailVerifyForOrg.getPostfixes().isEmpty()) {
                // "Entered" means the address matches one of the postfixes; "verified"
                // additionally needs the verify status check below.
                boolean primaryEmailEntered = false;
                boolean primaryEmailVerified = false;
                if (User.get(getActivity()).getPrimaryEmail() != null && !User.get(getActivity()).getPrimaryEmail().isEmpty() && User.get(getActivity()).isPrimaryEmailValid()) {
                    //Check if the primary email is verified for this organization
                    for (String postfix : emailVerifyForOrg.getPostfixes()) {
                        // This is a case-insensitive match anywhere in the address, unlike
                        // validVerificationEmail, which needs a case-sensitive match at the end.
                        // Only a verify status of 4 sets the verified flag.
                        if (User.get(getActivity()).getPrimaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            primaryEmailEntered = true;
                            if (User.get(getActivity()).getPrimaryEmailVerify() == 4) {
                                primaryEmailVerified = true;
                            }
                        }
                    }
                }
                boolean secondaryEmailEntered = false;
                boolean secondaryEmailVerified = false;
                if (User.get(getActivity()).getSecondaryEmail() != null && !User.get(getActivity()).getSecondaryEmail().isEmpty() && User.get(getActivity()).isSecondaryEmailValid()) {
                    //Check if the secondary email is verified for this organization
                    for (String postfix : emailVerifyForOrg.getPostfixes()) {
                        if (User.get(getActivity()).getSecondaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            secondaryEmailEntered = true;
                            if (User.get(getActivity()).getSecondaryEmailVerify() == 4) {
                                secondaryEmailVerified = true;
                            }
                        }
                    }
                }
                //Do not treat the primary and secondary separately if one is verified for this organization
                if (primaryEmailVerified) {
                    secondaryEmailEntered = false;
                    secondaryEmailVerified = false;
                } else if (secondaryEmailVerified) {
                    primaryEmailEntered = false;
                }
                if (primaryEmailEntered && !primaryEmailVerified) {
                    //The user's primary email has not been verified
                    showVerifyEmailNotice(User.get(getActivity()).getPrimaryEmail());
                } else if (secondaryEmailEntered && !secondaryEmailVerified) {
                    //The user's secondary email has not been verified
                    showVerifyEmailNotice(User.get(getActivity()).getSecondaryEmail());
                } else if (!primaryEmailEntered && !secondaryEmailEntered) {
                    //We have no primary or secondary email entered that is also valid for this organization, ask the user to enter one
                    if (mAddEmailDialog == null && getActivity() != null) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        @SuppressLint("InflateParams") View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.view_qummute_edittext, mRecyclerView, false);
                        mAddEmailEditText = alertDialogView.findViewById(R.id.dialog_edittext);
                        mAddEmailEditText.setHint(getString(R.string.email_address_cap));
                        mAddEmailEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                //Make sure we don't have any leading or trailing whitespace
                                String entered = s.toString();
                                // setText with the trimmed value fires afterTextChanged again, and
                                // that second pass does the validation. So validity is only ever
                                // judged on text without leading or trailing spaces.
                                if (entered.startsWith(" ") || entered.endsWith(" ")) {
                                    //If we do, trim the whitespace
                                    mAddEmailEditText.setText(mAddEmailEditText.getText().toString().trim());
                                } else {
                                    //See if the entered email is valid
                                    mAddEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(validVerificationEmail(s.toString()));
                                }
                            }
                        });
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mAddEmailEditText.getLayoutParams();
                        // Margins are reduced by the EditText padding. For example, a margin of 24
                        // with padding of 4 becomes 20. The cast needs the EditText to have margin
                        // layout params.
                        layoutParams.leftMargin = (layoutParams.leftMargin - mAddEmailEditText.getPaddingLeft());
                        layoutParams.rightMargin = (layoutParams.rightMargin - mAddEmailEditText.getPaddingRight());
                        alertDialogView.setLayoutParams(layoutParams);
                        mAddEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        mAddEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mAddEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Returning true consumes the Done action, so an invalid address
                                // leaves the dialog open. A valid one dismisses the dialog and
                                // submits.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (validVerificationEmail(mAddEmailEditText.getText().toString())) {
                                        mCurrentAlertDialog.dismiss();
                                        addNewEmail();
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
                        alertDialogBuilder.setTitle(getString(R.string.profile_newemailaddress_title));
                        alertDialogBuilder.setView(alertDialogView);
                        alertDialogBuilder.setNegativeButton(getString(R.string.cta_cancel), null);
                        alertDialogBuilder.setPositiveButton(getString(R.string.profile_newemailaddress_cta), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentAlertDialog.dismiss();
                                addNewEmail();
                            }
                        });
                        mAddEmailDialog = alertDialogBuilder.create();
                    }
                    //Update the dialog message accordingly
                    StringBuilder builder = new StringBuilder();
                    builder.append(emailVerifyExplainerForOrg(mOrganization.getName(), mOrganization.getSelectedAffiliation()));
                    builder.append("\n\n");
                    // The message names the secondary address when one exists, otherwise the
                    // primary.
                    if (User.get(getActivity()).getSecondaryEmail() != null && !User.get(getActivity()).getSecondaryEmail().isEmpty()) {
                        //Replace the secondary email
                        builder.append(getString(R.string.profile_newemailaddress_message_replace_secondary, mOrganization.getName(), User.get(getActivity()).getSecondaryEmail()));
                    } else {
                        //Replace the primary email
                        builder.append(getString(R.string.profile_newemailaddress_message_replace_primary, mOrganization.getName(), User.get(getActivity()).getPrimaryEmail()));
                    }
                    mAddEmailDialog.setMessage(builder.toString());
                    mCurrentAlertDialog = mAddEmailDialog;
                    mCurrentAlertDialog.show();
                    // The button can only be fetched after show(). It starts disabled on every
                    // showing because the reused dialog keeps its EditText content until the user
                    // types.
                    mCurrentAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // The keyboard request runs 300 ms after show() rather than straight away.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(mCurrentAlertDialog);
                        }
                    }, 300);
                } else {
                    //We have a verified email for this organization, continue saving
                    saveProfile();
                }
            } else {
                //No email verification, save the profile
                saveProfile();
            }
        } else {
            //No email verification, save
            saveProfile();
        }
    }

    private void showVerifyEmailNotice(String email) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.profile_verifyemail_title));
        // The organization name is passed twice, the second time upper-cased using the default
        // locale.
        alertDialogBuilder.setMessage(getString(R.string.profile_verifyemail_message, email, mOrganization.getName(), mOrganization.getName().toUpperCase(Locale.getDefault())));
        alertDialogBuilder.setNegativeButton(getString(R.string.cta_cancel), null);
        // Proceeding saves even though the address is still unverified. Cancel stops the save.
        alertDialogBuilder.setPositiveButton(getString(R.string.profile_verifyemail_cta), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProfile();
            }
        });
        mCurrentAlertDialog = alertDialogBuilder.create();
        mCurrentAlertDialog.show();
    }

    private void addNewEmail() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        contactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());
        contactInfo.setMailingName(User.get(getActivity()).getMailingName());
        contactInfo.setMailingAddress(User.get(getActivity()).getMailingAddress());
        contactInfo.setPhone(User.get(getActivity()).getPhone());
        contactInfo.setPhone2(User.get(getActivity()).getPhone2());
        contactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        contactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        contactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());
        // The typed address is kept in mEnteredSecondaryEmail and always goes in as the secondary
        // email. Every other contact field is copied unchanged from User.
        mEnteredSecondaryEmail = mAddEmailEditText.getText().toString();
        contactInfo.setSecondaryEmail(mEnteredSecondaryEmail);
        // The saving indicator is shown before the request starts; the result arrives later as an
        // event.
        mSystemActivityDialog.showSaving(true);
        User.get(getActivity()).changeContactInfo(getActivity(), contactInfo, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailDoneMessage(User.ResendVerifyEmailDoneMessage message) {
        // Hides the progress dialog, then tells the user the verification email was resent.
        mSystemActivityDialog.hide();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.email_verification_done_title));
        alertDialogBuilder.setMessage(getString(R.string.email_verification_done_message));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = alertDialogBuilder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailFailedMessage(User.ResendVerifyEmailFailedMessage resendVerifyEmailFailedMessage) {
        mSystemActivityDialog.hide();

        // We're done, tell the user about the failure
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.errorTitle));
        builder.setMessage(getString(R.string.errorChangingVerifyEmailMessage));
        builder.setPositiveButton(android.R.string.ok, null);
        // Kept in a field so the alert currently shown can be reached later.
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage changedUserContactInfoMessage) {
        mSystemActivityDialog.hide();

        // Continue with the organization email verification
        checkOrgEmailVerify();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage failedToChangeUserContactInfoMessage) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The later button only closes the dialog. Only error 505 adds a retry button, and a null
        // error falls to the general verification message.
        builder.setNegativeButton(getString(R.string.maybeLaterButtonTitle), null);

        // Error 505 lets the user retry the email verification
        if (User.get(getActivity()).getErrorChangingContactInfo() != null && User.get(getActivity()).getErrorChangingContactInfo().getErrorCode() == 505) {
            builder.setTitle(getString(R.string.emailNotVerifiedTitle));
            builder.setMessage(getString(R.string.emailNotVerifiedMessage, mEnteredSecondaryEmail));
            builder.setPositiveButton(getString(R.string.tryAgainButtonTitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkOrgEmailVerify();
                }
            });
        } else {
            // Tell them we have an error
            builder.setTitle(getString(R.string.verificationErrorTitle));
            builder.setMessage(getString(R.string.errorAddingVerifyEmailMessage, mEnteredSecondaryEmail));
        }
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Builds a new Profile from the edited fields and either saves it at once or first measures
     * the home-to-work distance when bike or walk is chosen. The saving dialog stays up until a
     * result message arrives or the warning dialog hides it.
     */
    private void saveProfile() {
        // Set up a progress dialog
        mSystemActivityDialog.showSaving(true);

        Profile profile = new Profile();
        profile.setUserName(mUsername);
        profile.setFirstName(mFirstName);
        profile.setLastName(mLastName);
        profile.setGender(mGender);
        profile.setSmokes(mSmokes);
        profile.setCommuter(mCommuter);
        // mTimeZone must be set before saving. A null here throws before anything is sent.
        profile.setTimeZoneId(mTimeZone.getTimeZoneId());

        // Update baseline info if there is any and the baseline isn't set up yet
        profile.setBaselineSetup(User.get(getActivity()).isBaselineSetup());
        // Baseline days and mode are sent only while the user has no baseline, and the mode is
        // sent only together with the days.
        if (!profile.isBaselineSetup() && mBaselineCommuteDays != null) {
            profile.setBaselineDays(mBaselineCommuteDays.getValue());
            if (mBaselineCommuteMode != null) {
                profile.setBaselineMode(mBaselineCommuteMode.getValue());
            }
        }

        // Handle changes to the home address
        if (homeLocationChanged()) {
            // Add the new home location
            profile.setHome(new Location(mHome));
        } else {
            // Not changed, use the same one we had saved off
            profile.setHome(new Location(User.get(getActivity()).getHome()));
        }

        // Only commuter type 2 keeps an organization
        if (mCommuter != 2) {
            // This clears the fragment's own selection too, so the comparison below sees null for
            // non-type-2 commuters.
            mOrganization = null;
        }
        if (User.get(getActivity()).orgChanged(mOrganization, User.get(getActivity()).getOrganization())) {
            // Add the org to the profile
            profile.setOrganization(new Organization(mOrganization));

            // A named org without an id is sent with id -1
            if (profile.getOrganization().getOrganizationId() == 0 && profile.getOrganization().getName() != null && !profile.getOrganization().getName().isEmpty()) {
                profile.getOrganization().setOrganizationId(-1);
            }
        } else {
            // Same org as saved, just set the selected location, affiliation, subgroup if present
            profile.setOrganization(new Organization(User.get(getActivity()).getOrganization()));
            if (mOrganization != null) {
                if (mOrganization.getSelectedLocation() != null) {
                    profile.getOrganization().setSelectedLocation(new Location(mOrganization.getSelectedLocation()));
                }
                if (mOrganization.getSelectedSubgroup() != null) {
                    profile.getOrganization().setSelectedSubgroup(mOrganization.getSelectedSubgroup());
                }
                if (mOrganization.getSelectedAffiliation() != null) {
                    profile.getOrganization().setSelectedAffiliation(mOrganization.getSelectedAffiliation());
                }
            }
        }

        profile.setCommuteDays(mCommuteDays);
        // A missing leave or return time is sent as -1.
        profile.setDepartTime(mLeaveTime != null ? mLeaveTime.getTime() : -1);
        profile.setReturnTime(mReturnTime != null ? mReturnTime.getTime() : -1);
        profile.getTravelCriteria().setBike(mBike);
        profile.getTravelCriteria().setRideshare(mRideshare);
        profile.getTravelCriteria().setTransit(mTransit);
        profile.getTravelCriteria().setWalk(mWalk);
        profile.getTravelCriteria().setGender(mMatchPreferenceGender);
        profile.getTravelCriteria().setSmoke(mMatchPreferenceSmoking);
        if (mCarpoolingRole != null) {
            profile.getTravelCriteria().setCarpoolingRole(mCarpoolingRole.getValue());
        } else {
            // Without a selected role, role value 1 is sent.
            profile.getTravelCriteria().setCarpoolingRole(1);
        }
        profile.getTravelCriteria().setCarpoolingVehicle(mCarpoolingVehicle);
        profile.setCovidVaccinated(mCovidVaccination);
        profile.setCovidMask(mCovidMask);
        profile.setAboutMe(mAboutMe);
        List<String> languages = new ArrayList<>();
        // mLanguages must not be null. An empty list sends an empty list of ids.
        for (Language language : mLanguages) {
            languages.add(language.getLanguageId());
        }
        profile.setLanguages(languages);

        // Do we need to check to see if this new address can be reached via bike/walk?
        if (mCommuter != 2 || profile.getHome() == null || !profile.getHome().haveLatitudeAndLongitude() ||
                profile.getOrganization() == null || profile.getOrganization().getSelectedLocation() == null || !profile.getOrganization().getSelectedLocation().haveLatitudeAndLongitude() ||
                (!profile.getTravelCriteria().isBike() && !profile.getTravelCriteria().isWalk()) ||
                (profile.getHome().isEqualToLocation(User.get(getActivity()).getHome()) &&
                        profile.getOrganization().getOrganizationId() == User.get(getActivity()).getOrganization().getOrganizationId() &&
                        profile.getOrganization().getSelectedLocation().isEqualToLocation(User.get(getActivity()).getOrganization().getSelectedLocation()) &&
                        User.get(getActivity()).getTravelCriteria().isBike() == profile.getTravelCriteria().isBike() &&
                        !User.get(getActivity()).isProfileExpired() &&
                        User.get(getActivity()).getTravelCriteria().isWalk() == profile.getTravelCriteria().isWalk() &&
                        !User.get(getActivity()).isProfileExpired()) ||
                getActivity() == null) {
            // Just change it, no reachability check
            User.get(getActivity()).changeProfile(getActivity(), profile);
        } else {
            // Check the driving distance between home and the org location for bike/walk
            mProfileToSave = profile;
            if (mDirections == null) {
                mDirections = new Directions();
            }
            // Driving directions serve as the home-to-work distance. The callback result is
            // handled through runOnUiThread, and nothing is saved if the fragment has lost its
            // activity by then.
            mDirections.fetchDrivingDirections(getActivity(), profile.getHome(), profile.getOrganization().getSelectedLocation(), null, new Directions.RouteCallbackInterface() {
                @Override
                public void doneGettingRoute(final Route route, final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e == null && route != null) {
                                    // Meters to miles
                                    double distance = route.getDistance() * 0.000621371;
                                    double bikeWarnDistance = 0.0;
                                    double walkWarnDistance = 0.0;
                                    // A warn distance is set only when its mode is chosen and the
                                    // route is longer than that entry's warn miles. If several
                                    // entries match, the last one wins. Mode 6 entries are checked
                                    // against bike and mode 7 entries against walk.
                                    for (TripValidation tripValidation : TripValidations.get().getValidations()) {
                                        if (tripValidation.getMode() == 6 && mProfileToSave.getTravelCriteria().isBike() && distance > tripValidation.getWarnMiles()) {
                                            bikeWarnDistance = tripValidation.getWarnMiles();
                                        }
                                        if (tripValidation.getMode() == 7 && mProfileToSave.getTravelCriteria().isWalk() && distance > tripValidation.getWarnMiles()) {
                                            walkWarnDistance = tripValidation.getWarnMiles();
                                        }
                                    }
                                    // Check to see if the bike and walk warn distance is greater than zero, if so, show warning and let user update mode
                                    if (!(bikeWarnDistance > 0.0) && !(walkWarnDistance > 0.0)) {
                                        // It's all good, save it.
                                        User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                    } else {
                                        // We've got some warnings
                                        String message;
                                        if (bikeWarnDistance > 0 && walkWarnDistance > 0) {
                                            message = getString(R.string.bikeAndWalkWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        } else if (bikeWarnDistance > 0) {
                                            message = getString(R.string.bikeWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        } else {
                                            // Must be just walk warning
                                            message = getString(R.string.walkWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        }
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(getString(R.string.endOfLineWarningTitle));
                                        dialog.setMessage(message);
                                        dialog.setNeutralButton(getString(R.string.cancelButtonTitle), null);
                                        // Saves the profile as built, with both modes kept.
                                        dialog.setPositiveButton(getString(R.string.editAddressButtonTitle), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mSystemActivityDialog.showSaving(true);
                                                User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                            }
                                        });
                                        // Copied into finals so the listener below can read them.
                                        final double finalBikeWarnDistance = bikeWarnDistance;
                                        final double finalWalkWarnDistance = walkWarnDistance;
                                        // Clears only the modes whose limit was exceeded, then
                                        // saves. A mode that was chosen but within its limit stays
                                        // on.
                                        dialog.setNegativeButton(getString(R.string.removeModeButtonTitle), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (finalBikeWarnDistance > 0) {
                                                    mProfileToSave.getTravelCriteria().setBike(false);
                                                }
                                                if (finalWalkWarnDistance > 0) {
                                                    mProfileToSave.getTravelCriteria().setWalk(false);
                                                }
                                                mSystemActivityDialog.showSaving(true);
                                                User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                            }
                                        });
                                        // The saving dialog is hidden while the user decides, and
                                        // each saving button shows it again. Cancel leaves
                                        // mProfileToSave unsaved.
                                        mSystemActivityDialog.hide();
                                        dialog.show();
                                    }
                                } else {
                                    // Just save it
                                    User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage changedProfileMessage) {
        if (getActivity() != null) {
            mSystemActivityDialog.hide();

            // Refresh the contact info
            User.get(getActivity()).fetchContactInfo(getActivity());

            // Refresh the messages
            Messages.get().refreshMessages(getActivity());

            // Refresh cobranding settings
            Cobranding.get().refreshCobranding(getActivity());

            // Refresh the locations
            Locations.get().refreshLocations(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.savedTitle));
            builder.setMessage(getString(R.string.profileSavedMessage));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeProfileMessage(User.FailedToChangeProfileMessage failedToChangeProfileMessage) {
        // Hidden even when the activity is gone and no alert follows.
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            // Figure out what to do
            String message;
            // By default OK closes the fragment. Each known error code replaces this with a
            // listener that scrolls to the offending row and leaves the fragment open.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            };
            // Stays -1 when the error details can't be read, which falls to the general message.
            int errorCode = -1;
            try {
                errorCode = User.get(getActivity()).getErrorChangingProfile().getErrorCode();
            } catch (Exception e) {
                // No error details, fall back to the general message
            }
            switch (errorCode) {
                case 8001:
                    message = getString(R.string.errorChangingProfileAboutMeMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the row is already fully visible, the error shows at once.
                            // Otherwise a scroll listener waits for the idle state (0) with the
                            // row fully visible, then removes itself so the error shows only once.
                            // A negative position never passes that check.
                            final int errorPosition = positionForListItem(LIST_ITEM_ABOUT_ME);
                            if (positionCompletelyVisible(errorPosition)) {
                                showAboutMeDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showAboutMeDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8002:
                    message = getString(R.string.errorChangingProfileOrgNameMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same scroll-then-show handling, for the organization name row.
                            final int errorPosition = positionForListItem(LIST_ITEM_ORG_NAME);
                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgNameDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8003:
                    message = getString(R.string.errorChangingProfileUserNameMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Codes 8003, 8005 and 8006 all target this user name row but show
                            // different errors.
                            final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameServerInvalidError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameServerInvalidError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8004:
                    message = getString(R.string.errorChangingProfileOrgAddressMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same scroll-then-show handling, for the organization address row.
                            final int errorPosition = positionForListItem(LIST_ITEM_ORG_ADDRESS);
                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgAddressServerError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgAddressServerError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8005:
                    message = getString(R.string.errorChangingProfileUserNameDirtyMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same user name row as 8003, with the dirty-name error.
                            final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8006:
                    message = getString(R.string.errorChangingProfileUserNameTakenMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same user name row as 8003, with the name-taken error.
                            final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameTakenError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameTakenError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                default:
                    // The default case keeps the listener that closes the fragment.
                    message = getString(R.string.errorChangingProfileGeneralMessage);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.errorTitle));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, clickListener);
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

	private void showUserNameError(String username, boolean reshow) {
		// Nothing is shown until mUsername has been set. Only mFirstNameView is null-checked here;
		// mUsernameView and mCalloutError must already exist, as every other show method except
		// showOrgError also assumes.
		if (mUsername == null) return;
		if (mFirstNameView == null) return;
		// Focus moves to the username field only on a first show and only if it lacks focus. A
		// reshow leaves focus where it is.
		if (!mUsernameView.getEditText().hasFocus() && !reshow) mUsernameView.focusOnEditText();
		// We will not reshow this message if it's already showing.
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_USERNAME) || reshow) {
			// The username argument itself becomes the callout text.
			mCalloutError.setText(username);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			mCalloutError.setNotchPosition(1);
			int notchOffsetX = mFirstNameView.getEditText().getPaddingLeft() + (int)Device.scaledDimension(8);
			mCalloutError.pointNotchTo(notchOffsetX, 0);
			mCalloutError.setCalloutTag(ERROR_USERNAME);
			// The callout is anchored to the first-name field and shown in that row's layout, not
			// the username row.
			mCalloutError.constrainView(mFirstNameView.getEditText(),
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showFirstNameBlankError() {
		BaseEditText editText = mFirstNameView.getEditText();
		// Text-field errors keep or give focus to the field so the value can be corrected straight
		// away.
		if (!editText.hasFocus()) mFirstNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_FIRST_NAME_BLANK)) {
			mCalloutError.setText(getString(2132019664));
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			mCalloutError.setNotchPosition(11);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = editText.getPaddingLeft() + (int)Device.scaledDimension(4);
			// The blank-name errors aim the notch at scaled offsets 4 and 15 inside the field's
			// padding and margin. The invalid-value errors use 0 and 22.
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(15);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_FIRST_NAME_BLANK);
			mCalloutError.constrainView(editText,
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showLastNameBlankError() {
		BaseEditText editText = mLastNameView.getEditText();
		if (!editText.hasFocus()) mLastNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_LAST_NAME_BLANK)) {
			mCalloutError.setText(getString(2132019665));
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			mCalloutError.setNotchPosition(11);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = editText.getPaddingLeft() + (int)Device.scaledDimension(4);
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(15);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_LAST_NAME_BLANK);
			mCalloutError.constrainView(editText,
										ConstraintSet.START,
										mLastNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLastNameView.getConstraintLayout());
		}
	}

	private void showUserNameInvalidError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		// Tag 2 is shared by all four username errors. While any of them is visible, calling a
		// different username error afterwards does not replace the text or the notch.
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_USERNAME_INVALID)) {
			// The two values fill the resource's two format arguments as strings. The first-name
			// and last-name invalid errors pass 1 and 32 to the same resource instead.
			String message = getString(2132019669, String.valueOf(6), String.valueOf(16));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			// The cast holds only while the field's direct parent is a ConstraintLayout. Under any
			// other parent it throws ClassCastException, and so does every other show method here.
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			// The notch Y is measured from the row's top. Example: a topMargin of 24 with
			// scaledDimension(22) returning 66 points it 90 px down. The int cast drops any
			// fraction of the scaled value.
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);
			// The callout is placed against the row's layout and the field's start, unlike the
			// blank errors, which anchor it to the field itself.
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameServerInvalidError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_USERNAME_INVALID)) {
			String message = getString(2132019671);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameDirtyError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_USERNAME_INVALID)) {
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameTakenError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_USERNAME_INVALID)) {
			String message = getString(2132019683);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showFirstNameInvalidError() {
		BaseEditText editText = mFirstNameView.getEditText();
		if (!editText.hasFocus()) mFirstNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_FIRST_NAME_INVALID)) {
			String message = getString(2132019669, String.valueOf(1), String.valueOf(32));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_FIRST_NAME_INVALID);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showLastNameInvalidError() {
		BaseEditText editText = mLastNameView.getEditText();
		if (!editText.hasFocus()) mLastNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_LAST_NAME_INVALID)) {
			String message = getString(2132019669, String.valueOf(1), String.valueOf(32));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_LAST_NAME_INVALID);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mLastNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLastNameView.getConstraintLayout());
		}
	}

	private void showGenderNotSelectedError() {
		BaseSpinner spinner = mGenderView.getSpinner();
		// Spinner, radio group and text-button errors instead clear form focus and close the
		// keyboard, since none of these controls takes typed input.
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_GENDER_NOT_SELECTED)) {
			String message = getString(2132019677);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_GENDER_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mGenderView.getConstraintLayout(),
										ConstraintSet.TOP,
										spinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mGenderView.getConstraintLayout());
		}
	}

	private void showSmokesNotSelectedError() {
		RadioGroup radioGroup = mSmokerView.getRadioGroup();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_SMOKER_NOT_SELECTED)) {
			String message = getString(2132019678);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_SMOKER_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mSmokerView.getConstraintLayout(),
										ConstraintSet.TOP,
										radioGroup,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mSmokerView.getConstraintLayout());
		}
	}

	private void showOrganizationNotSelectedError() {
		RadioGroup radioGroup = mOrganizationView.getRadioGroup();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_ORGANIZATION_NOT_SELECTED)) {
			String message = getString(2132018891);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_ORGANIZATION_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrganizationView.getConstraintLayout(),
										ConstraintSet.TOP,
										radioGroup,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mOrganizationView.getConstraintLayout());
		}
	}

	private void showAboutMeDirtyError() {
		TextView textButton = mAboutMeView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_ABOUT_ME)) {
			// This message resource is also used by the username and organization-name dirty
			// errors. Tag 19 keeps this one separate from them.
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textButton.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_ABOUT_ME);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mAboutMeView.getConstraintLayout(),
										ConstraintSet.TOP,
										textButton,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mAboutMeView.getConstraintLayout());
		}
	}

	private void showHomeAddressError() {
		TextView textButton = mHomeAddressView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_HOME_ADDRESS)) {
			String message = getString(2132019668);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textButton.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_HOME_ADDRESS);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mHomeAddressView.getConstraintLayout(),
										ConstraintSet.TOP,
										textButton,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mHomeAddressView.getConstraintLayout());
		}
	}

	private void showBaselineModeNotSelectedError() {
		BaseSpinner baselineModeSpinner = mBaselineView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_BASELINE_MODE_NOT_SELECTED)) {
			String message = getString(2132019675);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baselineModeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_BASELINE_MODE_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mBaselineView.getConstraintLayout(),
										ConstraintSet.TOP,
										baselineModeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mBaselineView.getConstraintLayout());
		}
	}

	private void showBaselineDaysNotSelectedError() {
		BaseSpinner baselineModeSpinner = mBaselineView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_BASELINE_DAYS_NOT_SELECTED)) {
			String message = getString(2132019676);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baselineModeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			// Using 66 instead of 22 puts the notch further down the row than the mode error does.
			// The callout is still anchored beside the spinner returned by getSpinner().
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(66);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_BASELINE_DAYS_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mBaselineView.getConstraintLayout(),
										ConstraintSet.TOP,
										baselineModeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mBaselineView.getConstraintLayout());
		}
	}

	private void showLeaveTimeNotSelectedError() {
		BaseSpinner leaveTimeSpinner = mLeaveTimeView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_LEAVE_TIME_NOT_SELECTED)) {
			String message = getString(2132019680);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) leaveTimeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_LEAVE_TIME_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mLeaveTimeView.getConstraintLayout(),
										ConstraintSet.TOP,
										leaveTimeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLeaveTimeView.getConstraintLayout());
		}
	}

	private void showReturnTimeNotSelectedError() {
		BaseSpinner returnTimeSpinner = mReturnTimeView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_RETURN_TIME_NOT_SELECTED)) {
			// Leave and return time share this message but keep tags 13 and 14. Moving from one of
			// these errors to the other therefore still redraws and re-anchors the callout.
			String message = getString(2132019680);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) returnTimeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_RETURN_TIME_NOT_SELECTED);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mReturnTimeView.getConstraintLayout(),
										ConstraintSet.TOP,
										returnTimeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mReturnTimeView.getConstraintLayout());
		}
	}

	private void showOrgNameDirtyError() {
		TextView textView = mOrgNameView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 18)) {
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(18);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrgNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										textView,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mOrgNameView.getConstraintLayout());
		}
	}

	private void showOrgWebsiteError() {
		TextView textView = mOrgWebsiteView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_ORG_WEBSITE)) {
			String message = getString(2132019667);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(ERROR_ORG_WEBSITE);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrgWebsiteView.getConstraintLayout(),
										ConstraintSet.TOP,
										textView,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);

			mCalloutError.show(mOrgWebsiteView.getConstraintLayout());
		}
	}

	/**
	 * This is the only error method that tolerates a missing row, button, layout params or callout
	 * and returns quietly. Focus is cleared and the keyboard closed even when it returns early.
	 */
	private void showOrgError() {
		clearFormFocus();
		closeKeyboard();
		if (mOrgNameView == null) return;
		TextView orgTextButton = mOrgNameView.getTextViewButton();
		if (orgTextButton == null) return;
		// A null params value also ends the method before anything is shown.
		ConstraintLayout.LayoutParams textLayoutParams = (ConstraintLayout.LayoutParams) orgTextButton.getLayoutParams();
		if (textLayoutParams == null) return;
		if (mCalloutError != null) {
			if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_ORG)) {
				mCalloutError.setText(getString(2132019666));
				mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				mCalloutError.setNotchPosition(11);
				int left = orgTextButton.getPaddingLeft() + (int) Device.scaledDimension(4);
				// getHeight() is 0 before the button has been laid out, and the notch then sits at
				// the top margin alone. Example: a height of 121 gives 60 through integer
				// division, and with a topMargin of 16 the notch Y is 76.
				int top = orgTextButton.getHeight() / 2;
				mCalloutError.pointNotchTo(left, textLayoutParams.topMargin + top);
				mCalloutError.setCalloutTag(ERROR_ORG);
				mCalloutError.constrainView(orgTextButton,
											ConstraintSet.START,
											mOrgNameView.getConstraintLayout(),
											ConstraintSet.TOP,
											null,
											ConstraintSet.RIGHT,
											null,
											ConstraintSet.BOTTOM);
				mCalloutError.show(mOrgNameView.getConstraintLayout());
			}
		}
	}

    private void showOrgAddressError() {
        clearFormFocus();
        closeKeyboard();

        if ((mOrgAddressView != null) &&
                (mOrgAddressView.getTextViewButton() != null)) {
            TextView textView = mOrgAddressView.getTextViewButton();

            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            // Without layout params there is nowhere to aim the notch, so no callout is shown.
            if (layoutParams == null) {
                return;
            }
            // Tag 15 is shared with showOrgAddressServerError. While either address callout is
            // visible, this one is not shown and the other is not replaced.
            if ((mCalloutError != null) &&
                    ((!mCalloutError.isVisible()) ||
                            (mCalloutError.getCalloutTag() != ERROR_ORG_ADDRESS))) {
                mCalloutError.setText(getString(R.string.onboarding_org_address_already_exists));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                mCalloutError.setNotchPosition(11);
                // Points the notch 4 scaled units inside the text's left padding and at the
                // vertical middle of the button. With topMargin 20 and height 48, y = 20 + 24 =
                // 44.
                mCalloutError.pointNotchTo(textView.getPaddingLeft() + (int) Device.scaledDimension(4),
                        layoutParams.topMargin + (textView.getHeight() / 2));
                mCalloutError.setCalloutTag(ERROR_ORG_ADDRESS);

                mCalloutError.constrainView(textView, ConstraintSet.START,
                        mOrgAddressView.getConstraintLayout(), ConstraintSet.TOP, null,
                        ConstraintSet.RIGHT, null, 4);

                mCalloutError.show(mOrgAddressView.getConstraintLayout());
            }
        }
    }

    private void showOrgSubgroupError() {
        // Unlike showOrgAddressError, this assumes mOrgSubgroupView, mCalloutError, mOrganization
        // and the spinner's layout params are non-null. The cast requires the spinner's parent to
        // be a ConstraintLayout.
        Spinner spinner = mOrgSubgroupView.getSpinner();

        clearFormFocus();
        closeKeyboard();

        // Returning early keeps the same callout from being re-laid out each time validation
        // repeats. Any other visible callout is replaced.
        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_ORG_SUBGROUP)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_subgroup_empty, mOrganization.getSubgroupDescriptor()));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) spinner.getLayoutParams();

        // The notch sits at the row's left edge, 22 scaled units below the spinner's top margin.
        // With topMargin 30, y = 52.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_ORG_SUBGROUP);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgSubgroupView.getConstraintLayout(), ConstraintSet.TOP, spinner,
                ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgSubgroupView.getConstraintLayout());
    }


    private void showOrgAffiliationError() {
        Spinner spinner = mOrgAffiliationView.getSpinner();

        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_ORG_AFFILIATION)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_affiliation_empty));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) spinner.getLayoutParams();

        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));

        mCalloutError.setCalloutTag(ERROR_ORG_AFFILIATION);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgAffiliationView.getConstraintLayout(), ConstraintSet.TOP, spinner,
                ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgAffiliationView.getConstraintLayout());
    }

    private void showOrgAddressServerError() {
        TextView textView = mOrgAddressView.getTextViewButton();

        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_ORG_ADDRESS)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_address_invalid));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) textView.getLayoutParams();

        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));

        mCalloutError.setCalloutTag(ERROR_ORG_ADDRESS);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgAddressView.getConstraintLayout(), ConstraintSet.TOP,
                textView, ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }

    private void showModeRideshareNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_MODE_RIDESHARE_NOT_SELECTED)) {
            return;
        }
        mCalloutError.setText(getString(R.string.onboarding_mode_rideshare_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        // The rideshare, bike, walk and transit callouts use y offsets of 47, 97, 147 and 197
        // scaled units. Each mode row is assumed to sit 50 units below the previous one.
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(47));
        mCalloutError.setCalloutTag(ERROR_MODE_RIDESHARE_NOT_SELECTED);
        mCalloutError.constrainView(mModesView.getRideshareRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeBikeNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_MODE_BIKE_NOT_SELECTED)) {
            return;
        }
        mCalloutError.setText(getString(R.string.onboarding_mode_bike_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(97));
        mCalloutError.setCalloutTag(ERROR_MODE_BIKE_NOT_SELECTED);
        mCalloutError.constrainView(mModesView.getBikeRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeWalkNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_MODE_WALK_NOT_SELECTED)) {
            return;
        }

        mCalloutError.setText(getString(R.string.onboarding_mode_walk_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(147));
        mCalloutError.setCalloutTag(ERROR_MODE_WALK_NOT_SELECTED);
        mCalloutError.constrainView(mModesView.getWalkRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeTransitNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == ERROR_MODE_TRANSIT_NOT_SELECTED)) {
            return;
        }

        mCalloutError.setText(getString(R.string.onboarding_mode_transit_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(197));
        mCalloutError.setCalloutTag(ERROR_MODE_TRANSIT_NOT_SELECTED);
        mCalloutError.constrainView(mModesView.getTransitRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    /**
     * Focus is cleared and the keyboard closed while the dialog is still showing; only then is it
     * dismissed.
     */
    private void closeDialog(final AlertDialog dialog) {
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    /**
     * Delivered on the main thread, so the focus change runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        clearFormFocus();
    }

    /**
     * Moves focus off every edit text onto the empty-list view. mEmptyListTextView must already be
     * set.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Row with a title and an edit text. The item id passed as which chooses the username (2),
     * first name (3) or last name (4) setup once, at creation. Any other value leaves both views
     * unconfigured.
     */
    private class TitleTextInputViewHolder extends ProfileViewHolder {
        private final BaseEditText mEditText;
        private final ConstraintLayout mConstraintLayout;
        /**
         * Set by updateEditText just before a programmatic setText, so the watcher treats that one
         * change as a restore: it skips hiding the callout and the username check, then clears the
         * flag. This relies on each setText producing exactly one afterTextChanged call.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater layoutInflater, ViewGroup parent,
                                         int which) {
            super(layoutInflater, parent, R.layout.list_item_title_text_input);
            mConstraintLayout = itemView.findViewById(R.id.activity_profile_field_username_constraint_layout);

            TextView textView = itemView.findViewById(R.id.edit_text_title);
            mEditText = itemView.findViewById(R.id.edit_text);
            itemView.setClickable(false);
            textView.setClickable(false);
            mEditText.setClickable(true);

            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement. Any touch hides the current callout.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (which) {
                case LIST_ITEM_USERNAME:
                    textView.setText(Format.label(getString(R.string.profile_username)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_username_entry_hint,
                            String.valueOf(6),
                            String.valueOf(16)));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // 16 matches the upper bound in the hint. The lower bound of 6 is not checked
                    // here; it is reported back through code 2.
                    mEditText.setMaxLength(16);
                    mEditText.setText("");

                    // If the inserted span contains any whitespace, the whole insertion is
                    // dropped. Pasting "ab c" inserts nothing.
                    mEditText.setFilters(new InputFilter[]{
                            new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end,
                                                           Spanned dest, int dstart, int dend) {
                                    for (int i = start; i < end; i++) {
                                        if (Character.isWhitespace(source.charAt(i))) {
                                            // Input containing whitespace is rejected.
                                            return "";
                                        }
                                    }
                                    // Accept input as is.
                                    return null;
                                }
                            }
                    });

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            // The value is stored even during a forced change, so bind always
                            // restores the latest text.
                            mUsername = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();

                                // An empty username is reported at once, without a server check.
                                if (mUsername.isEmpty()) {
                                    showUserNameError(getString(R.string.ask_username_invalid_empty), true);
                                } else {
                                    // Debounce: each edit cancels the check still pending from the
                                    // previous edit, so only text left unchanged for 100 ms
                                    // reaches checkUsername.
                                    if (mCheckUsernameRunnable != null) {
                                        mCheckUsernameHandler.removeCallbacks(mCheckUsernameRunnable);
                                    }

                                    mCheckUsernameRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Editable is read when the runnable runs, not
                                            // when it was posted, so the check always uses the
                                            // text current at that moment.
                                            User.get(getActivity()).checkUsername(getActivity(), s.toString(),
                                                    new User.CheckUsernameCallbackInterface() {
                                                        @Override
                                                        public void doneChecking(final int usernameIsValid, Exception exception) {
                                                            // The result can arrive after the fragment has left
                                                            // its activity; it is then dropped. Otherwise it is
                                                            // moved to the UI thread before any view is touched.
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Codes 1, 2, 3 and 5 each have their own message.
                                                                        // Any other code falls through to the general
                                                                        // message.
                                                                        switch (usernameIsValid) {
                                                                            case 1:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_character), true);
                                                                                break;

                                                                            case 2:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_minimum_chars,
                                                                                        String.valueOf(6),
                                                                                        String.valueOf(16)), true);
                                                                                break;

                                                                            case 3:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_maximum_chars,
                                                                                        String.valueOf(6),
                                                                                        String.valueOf(16)), true);
                                                                                break;

                                                                            case 5:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_reserved), true);
                                                                                break;

                                                                            default:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_general), true);
                                                                                break;
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        }
                                    };

                                    // Posting starts the 100 ms quiet period that the cancellation
                                    // above resets.
                                    mCheckUsernameHandler.postDelayed(mCheckUsernameRunnable, 100);
                                }
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_FIRST_NAME:
                    textView.setText(Format.label(getString(R.string.onboarding_first_name)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_first_name_entry_hint));
                    // Capitalizes the first letter of each word.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mFirstName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_LAST_NAME:
                    textView.setText(Format.label(getString(R.string.onboarding_last_name)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_last_name_entry_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mLastName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    // Only the last name, the final text field, gets a Done action. It clears
                    // focus and closes the keyboard. Every editor action is reported as handled.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFormFocus();
                                closeKeyboard();
                            }
                            return true;
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            switch (listItem) {
                case LIST_ITEM_USERNAME:
                    // A null field restores as an empty string. Going through updateEditText keeps
                    // the restore from hiding callouts or starting a check.
                    updateEditText(mUsername != null ? mUsername : "");
                    break;

                case LIST_ITEM_FIRST_NAME:
                    updateEditText(mFirstName != null ? mFirstName : "");
                    break;

                case LIST_ITEM_LAST_NAME:
                    updateEditText(mLastName != null ? mLastName : "");
                    break;

                default:
                    // Intentionally blank.
                    break;
            }
        }

        /**
         * The flag must be set before setText, because the watcher runs synchronously inside it.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * The keyboard is shown only when focus is newly taken, not when the field already has it.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Base holder for every profile row. The whole row is its own click listener, with a no-op
     * default.
     */
    private abstract static class ProfileViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
      
        /**
         * attachToRoot is false because RecyclerView adds the row to the parent itself. The row is
         * registered with the empty onClick below.
         */
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int resource_id)
        {
            super(inflater.inflate(resource_id, parent, false));
            
            itemView.setOnClickListener(this);
        }//constructor

        //used to set the int id of the data object that this view is linked to
        private void bind(int id)
        {
            // Runs on every bind because a recycled row may still carry the tag of the row it
            // showed before.
            itemView.setTag(id);
		}//bind()

        @Override
        public void onClick(View view) {

        }

    }

    @Override
    public String getTAG() {
        return "QM_ProfileFragment";
    }

    /**
     * Linear search over the item ids. An id that is not in the list also yields 0, the same as an
     * id at the first position.
     */
    private int positionForListItem(int listItem) {
        for (int index = 0; index < mListItems.size(); index++) {
            if (mListItems.get(index) == listItem) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Partly visible rows count as not visible. With no layout manager the answer is false.
     */
    private boolean positionCompletelyVisible(int position) {
        // The cast requires the list to use a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (layoutManager == null) {
            return false;
        }
        // If no row is completely visible, both bounds are RecyclerView.NO_POSITION (-1), so any
        // position of 0 or more gives false.
        int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVis = layoutManager.findLastCompletelyVisibleItemPosition();
        return ((position >= firstVis) && (position <= lastVis));
    }

    public boolean isChangingHomeLocation() {
        return mChangingHomeLocation;
    }

    public boolean isChangingOrgLocation() {
        return mChangingOrgLocation;
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }
    
    
    //**************************************************************************
    //**************************************************************************
    private class TitleTextButtonViewHolder extends ProfileViewHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton()
        {return mTextViewButton;}
        public ConstraintLayout getConstraintLayout()
        {return mConstraintLayout;}
        
        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int type)
        {
            // Both row holders inflate the same container id, so the getters work for either
            // layout.
            super(inflater, parent, R.layout.list_item_title_textbutton);

            mConstraintLayout    = itemView.findViewById(R.id.list_item_title_textbutton_container);

            final TextView title = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.textbutton_button);

            // Must come after super(). Setting a click listener there made the row clickable, and
            // this turns that back off so only the button takes taps.
            itemView.setClickable(false);
            title.setClickable(false);
            mTextViewButton.setClickable(true);
            
            switch(type)
            {
            	case LIST_ITEM_LANGUAGES: //languages

                    title.setText( Format.label( getString(R.string.TAG_label_captionLanguages) ) );
                    configureGeneralTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectLanguages();
                            }
                        }
                    );

                    // Left blank here. bind() fills in the current value.
                    mTextViewButton.setText("");
                    break;
                    
                case LIST_ITEM_ABOUT_ME: //about me

                    title.setText( Format.label( getString(R.string.TAG_label_titleAboutMe) ) );
            		configureGeneralTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                enterAboutMe();
                            }
                        }
                    );

                    mTextViewButton.setText("");
            		break;

                // No extra button padding for this row, unlike the languages, about-me and commute
                // rows.
                case LIST_ITEM_HOME_ADDRESS: //home location

                    title.setText( Format.label( getString(R.string.TAG_home_base_location) ) );
            		configureHomeTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectHomeLocation();
                            }
                        }
                    );

                    mTextViewButton.setText("");
            		break;
            		
                case LIST_ITEM_COMMUTE_DAYS: //commute days


                    title.setText( Format.label( getString(R.string.TAG_label_commuteDays) ) );
                    configureCommuteTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectCommuteDays();
                            }
                        }
                    );

                    mTextViewButton.setText("");
                    break;
            		
                case LIST_ITEM_ORG_NAME: //organization name

                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgProgram) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                showOrganizationOptions();
                            }
                        }
                    );

                    mTextViewButton.setText("");
                    break;

                case LIST_ITEM_ORG_WEBSITE: //organization website

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectOrgWebsite();
                            }
                        }
                    );

                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgWebsite) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;

                case LIST_ITEM_ORG_ADDRESS: //organization location

                    mTextViewButton.setOnClickListener
                            (
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            selectOrgLocation();
                                        }
                                    }
                            );

                    // Uses the same label text as the home location row.
                    title.setText( Format.label( getString(R.string.TAG_home_base_location) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;

                case LIST_ITEM_ORG_VERIFY_STATUS: //email verify status

                    //the button's tag is 1 when a verification email can be resent
                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The null and type checks stop a missing or non-Integer tag from
                                // causing a cast failure. Any tag other than 1 makes the tap do
                                // nothing.
                                if(mTextViewButton.getTag() != null &&
                                   mTextViewButton.getTag() instanceof Integer &&
                                   (Integer)mTextViewButton.getTag() == 1)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.TAG_email_verify));

                                    StringBuilder builderEmailText = new StringBuilder();
                                    String        emailText        = "";

                                    // The explanation depends on the user's organization name and
                                    // the affiliation they selected.
                                    builderEmailText.append( emailVerifyExplainerForOrg(User.get(getActivity()).getOrganization().getName(),
                                                                                        User.get(getActivity()).getOrganization().getSelectedAffiliation()) );

                                    // Status 2 or 3 marks an address that a resend applies to. The
                                    // primary address is checked before the secondary. If neither
                                    // matches, emailText stays empty and the address line is left
                                    // out.
                                    if( (User.get(getActivity()).getPrimaryEmailVerify() == 3)     ||
                                        (User.get(getActivity()).getPrimaryEmailVerify() == 2) )
                                    {emailText = User.get(getActivity()).getPrimaryEmail();}
                                    else if( (User.get(getActivity()).getSecondaryEmailVerify() == 3)     ||
                                             (User.get(getActivity()).getSecondaryEmailVerify() == 2) )
                                    {emailText = User.get(getActivity()).getSecondaryEmail();}

                                    if(!emailText.isEmpty())
                                    {
                                        builderEmailText.append("\n\n");
                                        builderEmailText.append( getString(R.string.TAG_email_resend_using_address, emailText ) ); //show user what email will be sent to
                                    }

                                    builder.setMessage(builderEmailText.toString());

                                    builder.setNegativeButton(getString(R.string.TAG_button_cancel), null);

                                    builder.setPositiveButton
                                    (
                                        getString(R.string.TAG_button_resend),

                                        new DialogInterface.OnClickListener()
                                        {
                                           @Override
                                           public void onClick(DialogInterface dialog, int id)
                                           {
                                               // The sending indicator is shown before the request
                                               // starts.
                                               mSystemActivityDialog.showSending(true);
                                               User.get(getActivity()).resendVerifyEmail(getActivity());
                                           }
                                        }
                                    );
                                    
                                    // Each tap builds a new dialog and replaces the previous
                                    // reference.
                                    mCurrentAlertDialog = builder.create();
                                    mCurrentAlertDialog.show();
                                }
                            }
                        }
                    );

                    title.setText( Format.label( getString(R.string.TAG_org_email_verification ) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;
            }//switch
        }//TitleTextButtonViewHolder() constructor


        /**
         * super.bind() sets the tag first. The switch then refreshes only the button text for the
         * matching row. Ids not listed get the tag alone.
         */
        private void bind(int id)
        {
            super.bind(id);

            switch(id)
            {
            	case LIST_ITEM_LANGUAGES: //languages
            		updateLanguagesButton();
            		break;
            		            		            		
            	case LIST_ITEM_ABOUT_ME: //about me
            		updateAboutMeButton();
            		break;

                case LIST_ITEM_HOME_ADDRESS: //home location
            		updateHomeLocation();
            		break;
            		
                case LIST_ITEM_COMMUTE_DAYS: //commute days
                    updateCommuteDaysButton();
                    break;
            		
                case LIST_ITEM_ORG_NAME: //organization name
            		updateOrgNameButton();
            		break;

                case LIST_ITEM_ORG_WEBSITE: //organization website

                    updateOrgWebsiteButton();
                    break;

                case LIST_ITEM_ORG_ADDRESS: //organization location

                    updateOrgLocation();
                    break;

                case LIST_ITEM_ORG_VERIFY_STATUS: //email verify status

                    updateVerifyStatusButton();
                    break;
            	
            }//switch
        }//bind(int id)

    }//TitleTextButtonViewHolder
    
    //**************************************************************************
    //**************************************************************************
    private class TitleTextButtonImageViewHolder extends ProfileViewHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton()
        {return mTextViewButton;}
        public ConstraintLayout getConstraintLayout()
        {return mConstraintLayout;}
        
        private TitleTextButtonImageViewHolder(LayoutInflater inflater, ViewGroup parent, int type)
        {
            super(inflater, parent, R.layout.list_item_title_textbutton_image);

            mConstraintLayout    = itemView.findViewById(R.id.list_item_title_textbutton_container);

            final TextView title    = itemView.findViewById(R.id.title_textview);
            mTextViewButton         = itemView.findViewById(R.id.textbutton_button);
            final ImageView imageView = itemView.findViewById(R.id.image_view);

            // SRC_IN keeps the icon's shape and replaces its colors with the help icon color.
            imageView.setColorFilter
            (
            	ResourcesCompat.getColor(getResources(), R.color.help_icon_color, null),
                PorterDuff.Mode.SRC_IN
            );

            itemView.setClickable(false);
            title.setClickable(false);
            mTextViewButton.setClickable(true);
            // The icon takes taps while the row and title do not.
            imageView.setClickable(true);
            
            switch(type)
            {
            	case LIST_ITEM_ORG_NAME: //organization name
            		
                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgProgram) ) );                	
                    configureOrgTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                showOrganizationOptions();
                            }
                        }
                    );

                    mTextViewButton.setText("");

                    imageView.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Created once and kept in mOrgInfoDialog, so repeated taps show
                                // the same dialog instance.
                                if(mOrgInfoDialog == null)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle( getString(R.string.TAG_org_program) );
                                    builder.setMessage( getString(R.string.TAG_org_not_in_list) );

                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mOrgInfoDialog = builder.create();
                                }

                                mCurrentAlertDialog = mOrgInfoDialog;

                                mCurrentAlertDialog.show();
                            }
                        }
                    );
                    break;
            }//switch
        }//TitleTextButtonImageViewHolder() constructor

        /**
         * Only id 14 refreshes anything here. Any other id just sets the tag.
         */
        private void bind(int id)
        {
            super.bind(id);

            switch(id)
            {
            	case LIST_ITEM_ORG_NAME: //organization name
                    updateOrgNameButton();
                    break;
            	
            }//switch
        }//bind()

    }//TitleTextButtonImageViewHolder

    /**
     * A row with a title and two spinners side by side. Only position 22, the baseline commute
     * mode and days, configures its spinners. For any other position the spinners keep no adapter
     * or listener.
     */
    private class TitleSpinnerSpinnerViewHolder extends ProfileViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;
        private final BaseSpinner mSpinner2;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public BaseSpinner getSpinner2() {
            return mSpinner2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleSpinnerSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.partial_title_spinner_spinner);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            TextView titleView = itemView.findViewById(R.id.text_view_title);
            mSpinner = itemView.findViewById(R.id.spinner);
            mSpinner2 = itemView.findViewById(R.id.spinner2);

            // This has to run after the super constructor. setOnClickListener there makes the row
            // clickable again, so setting it to false earlier would have no effect.
            itemView.setClickable(false);
            titleView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner2.setClickable(true);

            // Any touch on the spinner opens it and hides the error callout. Returning false
            // leaves the event to the spinner's own handling.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            mSpinner2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner2.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (position) {
                // baseline commute: mode and days
                case LIST_ITEM_BASELINE: {
                    titleView.setText(Format.label(getString(R.string.title_commute)));
                    configureCommuteTitle(titleView);

                    mSpinner.setAdapter(new BaselineModesSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Index 0 of both adapters is the "select" placeholder, which clears
                            // the choice to null. Other rows are offset by one: position 3 picks
                            // getModes().get(2) or getDays().get(2).
                            if (mSpinner.userMadeSelection()) {
                                if (position == 0) {
                                    mBaselineCommuteMode = null;
                                } else {
                                    mBaselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    mSpinner2.setAdapter(new BaselineDaysSpinnerAdapter());
                    mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner2.userMadeSelection()) {
                                if (position == 0) {
                                    mBaselineCommuteDays = null;
                                } else {
                                    mBaselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
            }
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    /**
     * One row for each pairing of a gender with a smoking option. For example, 3 genders and 2
     * smoking options give 6 rows. MatchPreference maps a position to its title and back to its
     * gender and smoking values.
     */
    private class MembersSpinnerAdapter extends BaseSpinnerAdapter {
        private MembersSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), 0);
        }

        @Override
        public int getCount() {
            // One entry per gender and smoking pairing. For example, 3 genders × 2 smoking options
            // gives 6 rows, each titled by titleForPosition.
            return (mMatchPreference.getGenders().size() *
                    mMatchPreference.getSmokingOptions().size());
        }

        @Override
        public Object getItem(int i) {
            return mMatchPreference.titleForPosition(i);
        }
    }

    /**
     * While mGender is 1, no gender has been chosen yet. In that case the list starts with a
     * "select" row and every gender shifts down by one. Once a gender is chosen the placeholder is
     * gone and positions index mGenders directly.
     */
    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        private GenderSpinnerAdapter() {
            // When mGender is 1, a "select option" prompt is added at index 0. Otherwise there is
            // no prompt and the list starts with the first gender.
            super(getActivity(), (mGender == 1) ? getString(R.string.select_option) : null, 0);
        }

        @Override
        public int getCount() {
            if (mGender == 1) {
                // With 3 genders this gives 4 rows while unset, and 3 rows once a gender is
                // chosen.
                return mGenders.size() + 1;
            } else {
                return mGenders.size();
            }
        }

        @Override
        public Object getItem(int i) {
            String x;
            if (mGender == 1) {
                // Index 0 is the prompt, so gender indices shift by one: item 2 is
                // mGenders.get(1).
                if (i == 0) {
                    x = getString(R.string.select_option);
                } else {
                    x = mGenders.get(i - 1).getName();
                }
            } else {
                x = mGenders.get(i).getName();
            }
            return  x;
        }
    }

    /**
     * Positions map straight onto mCarpoolingRoles. No placeholder row is counted.
     */
    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {
        private CarpoolingRoleSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), 0);
        }

        @Override
        public int getCount() {
            return (mCarpoolingRoles.size());
        }

        @Override
        public Object getItem(int i) {
            return mCarpoolingRoles.get(i).getName();
        }
    }

    /**
     * Row 0 is the "select" placeholder and row n is mode n-1. The BaselineCommute is created
     * here, and only when the fragment is attached to an activity, because getCount and getItem
     * read its modes.
     */
    private class BaselineModesSpinnerAdapter extends BaseSpinnerAdapter {
        private BaselineModesSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
            // Both baseline adapters share one lazily built BaselineCommute. Whichever adapter is
            // made first creates it, and only while an activity is attached.
            if (mBaselineCommute == null) {
                if (getActivity() != null) {
                    mBaselineCommute = new BaselineCommute(getActivity());
                }
            }
        }

        @Override
        public int getCount() {
            // Include option for setting blank
            return (mBaselineCommute.getModes().size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // A non-null item from the base adapter takes precedence. Only when it returns null is
            // the label built here.
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            } else {
                if (position == 0) {
                    return getString(R.string.select);
                } else {
                    return mBaselineCommute.getModes().get(position - 1).getName();
                }
            }
        }
    }

    /**
     * A row with a title and one spinner. The position passed to the constructor picks the title,
     * the adapter and the selection handling. bind then moves the spinner onto the stored value
     * for that position.
     */
    private class TitleSpinnerViewHolder extends ProfileViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final TextView mTextView;
        private final BaseSpinner mSpinner;

        public TextView getTextView() {
            return mTextView;
        }

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * Positions not listed in the switch get a row with no title text and no adapter.
         */
        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.partial_title_spinner);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.text_view_title);
            mSpinner = itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mSpinner.setClickable(true);

            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (position) {
                // gender
                case LIST_ITEM_GENDER: {
                    mTextView.setText(Format.label(getString(R.string.title_general)));
                    configureGeneralTitle(mTextView);
                    mSpinner.setAdapter(new GenderSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                Gender gender = null;
                                // While unset, position 0 is the placeholder and 2 maps to
                                // mGenders.get(1). Once a gender is chosen, positions index
                                // mGenders directly.
                                if (mGender == 1) {
                                    if (position > 0) {
                                        position -= 1;
                                        if (position < mGenders.size()) {
                                            gender = mGenders.get(position);
                                        }
                                    }
                                } else {
                                    if (position < mGenders.size()) {
                                        gender = mGenders.get(position);
                                    }
                                }

                                if (gender != null) {
                                    mGender = gender.getValue();
                                } else {
                                    // Both the placeholder and an out-of-range position put
                                    // mGender back to 1. That makes the adapter show the "select"
                                    // row again.
                                    mGender = 1;
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // organization affiliation
                case LIST_ITEM_ORG_AFFILIATION: {
                    mTextView.setText(Format.label(getString(R.string.title_organization)));
                    configureOrgTitle(mTextView);
                    mSpinner.setAdapter(new OrgAffiliationSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // When a real affiliation (id > 0) is selected, positions index
                                // getAffiliations() directly. Otherwise position 0 is a
                                // placeholder and the affiliations start at 1.
                                if (mOrganization.getSelectedAffiliation() != null &&
                                        mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                                    if (position < mOrganization.getAffiliations().size()) {
                                        mOrganization.setSelectedAffiliation(mOrganization.getAffiliations().get(position));
                                    }
                                } else {
                                    // A blank affiliation object stands for "none chosen", so the
                                    // code below can set it without a null check.
                                    if (mOrganization.getSelectedAffiliation() == null) {
                                        mOrganization.setSelectedAffiliation(new OrganizationAffiliation());
                                    }

                                    // The placeholder does not null the selection. It resets the
                                    // existing object to id 0 with an empty name.
                                    if (position == 0) {
                                        mOrganization.getSelectedAffiliation().setAffiliationId(0);
                                        mOrganization.getSelectedAffiliation().setName("");
                                    } else if (position <= mOrganization.getAffiliations().size()) {
                                        mOrganization.setSelectedAffiliation(mOrganization.getAffiliations().get(position - 1));
                                    }
                                }

                                // Changing the affiliation can change which sections and titles
                                // are shown. For that reason these are rebuilt after every user
                                // selection.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // match preference members
                case LIST_ITEM_MEMBERS: {
                    mTextView.setText(Format.label(getString(R.string.text_members)));
                    configureCommuteTitle(mTextView);
                    mSpinner.setAdapter(new MembersSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // The single list position is split back into its gender and
                                // smoking option. bind turns this pair back into a position.
                                mMatchPreferenceGender = mMatchPreference.genderForPosition(position);
                                mMatchPreferenceSmoking = mMatchPreference.smokingOptionForPosition(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // organization subgroup
                case LIST_ITEM_ORG_SUBGROUP: {
                    mTextView.setText(orgSubgroupsLabel());
                    configureOrgTitle(mTextView);
                    mSpinner.setAdapter(new OrgSubgroupSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // Without an organization there is nothing to update, and the
                                // sections are not refreshed either.
                                if (mOrganization == null) {
                                    return;
                                }

                                // Same scheme as the affiliation row, except that "selected" here
                                // means a subgroup id other than 0. With one chosen, positions
                                // index getSubgroups() directly. Without one, position 0 is the
                                // placeholder.
                                if (mOrganization.getSelectedSubgroup() != null &&
                                        mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                                    if (position < mOrganization.getSubgroups().size()) {
                                        mOrganization.setSelectedSubgroup(mOrganization.getSubgroups().get(position));
                                    }
                                } else {
                                    if (mOrganization.getSelectedSubgroup() == null) {
                                        mOrganization.setSelectedSubgroup(new OrganizationSubgroup());
                                    }

                                    // Picking the placeholder keeps a subgroup object with id 0
                                    // and an empty name, not null.
                                    if (position == 0) {
                                        mOrganization.getSelectedSubgroup().setSubgroupId(0);
                                        mOrganization.getSelectedSubgroup().setName("");
                                    } else if (position <= mOrganization.getSubgroups().size()) {
                                        mOrganization.setSelectedSubgroup(mOrganization.getSubgroups().get(position - 1));
                                    }
                                }

                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // carpooling role
                case LIST_ITEM_CARPOOLING_ROLE: {
                    mTextView.setText(Format.label(getString(R.string.text_carpooling_role)));
                    configureCommuteTitle(mTextView);
                    mSpinner.setAdapter(new CarpoolingRoleSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // The position is used directly as an index into mCarpoolingRoles.
                                mCarpoolingRole = mCarpoolingRoles.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
            }
        }

        /**
         * Moves each spinner onto the value stored in the fragment. The row is left on its
         * adapter's default when the data or the held view is missing, or when nothing matches.
         */
        private void bind(int position) {
            super.bind(position);

            switch (position) {
                case LIST_ITEM_MEMBERS: {
                    if (mMatchPreference != null) {
                        if (mMatchPreferenceView != null) {
                            // A negative result means no row matches the stored gender and smoking
                            // pair, and the selection is left unchanged.
                            int position_mp = mMatchPreference.positionForGenderAndSmokingOption(mMatchPreferenceGender, mMatchPreferenceSmoking);
                            if (position_mp >= 0) {
                                mMatchPreferenceView.getSpinner().setSelection(position_mp);
                            }
                        }
                    }
                }
                break;
                case LIST_ITEM_GENDER: {
                    if (mGenders != null) {
                        if (mGenderView != null) {
                            // The loop index i is used with no placeholder offset. That fits the
                            // adapter only while a gender is chosen, when the list has no "select"
                            // row.
                            for (int i = 0 ; i < mGenders.size() ; i++) {
                                if (mGenders.get(i).getValue() == mGender) {
                                    mGenderView.getSpinner().setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                case LIST_ITEM_ORG_AFFILIATION: {
                    if (mOrganization != null) {
                        if (mOrganization.getAffiliations() != null
                                && !mOrganization.getAffiliations().isEmpty()) {
                            // A selection is applied only for an affiliation with id > 0. This
                            // matches the handler, which indexes the list directly in that state.
                            // With no affiliation chosen, the spinner stays on its default row.
                            if (mOrgAffiliationView != null
                                    && mOrganization.getSelectedAffiliation() != null
                                    && mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                                for (int i = 0 ; i < mOrganization.getAffiliations().size() ; i++) {
                                    if (mOrganization.getAffiliations().get(i).getAffiliationId() ==
                                            mOrganization.getSelectedAffiliation().getAffiliationId()) {
                                        mOrgAffiliationView.getSpinner().setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case LIST_ITEM_ORG_SUBGROUP: {
                    if (mOrganization != null) {
                        if (mOrganization.getSubgroups() != null
                            && !mOrganization.getSubgroups().isEmpty()) {
                            // As with affiliations, only a subgroup with a non-zero id is
                            // selected, at index i with no placeholder offset.
                            if (mOrgSubgroupView != null
                                    && mOrganization.getSelectedSubgroup() != null
                                    && mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                                for (int i = 0 ; i < mOrganization.getSubgroups().size() ; i++) {
                                    if (mOrganization.getSubgroups().get(i).getSubgroupId() ==
                                        mOrganization.getSelectedSubgroup().getSubgroupId()) {
                                        mOrgSubgroupView.getSpinner().setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case LIST_ITEM_CARPOOLING_ROLE: {
                    if (mCarpoolingRole != null) {
                        if (mCarpoolingRoleView != null) {
                            // Roles are compared by getValue(), not by object identity, so a role
                            // object from another source still matches.
                            for (int i = 0 ; i < mCarpoolingRoles.size() ; i++) {
                                if (mCarpoolingRoles.get(i).getValue() == mCarpoolingRole.getValue()) {
                                    mCarpoolingRoleView.getSpinner().setSelection(i);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Lists every CommuteTime by name. mCommuteTimes must be non-null before the adapter is
     * queried, or getCount throws.
     */
    private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private LeaveTimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.out_of_home), 0);
        }

        @Override
        public int getCount() {
            return (mCommuteTimes.size());
        }

        @Override
        public Object getItem(int i) {
            return mCommuteTimes.get(i).getName();
        }
    }

    /**
     * Uses the same mCommuteTimes list as the leave-time adapter, so both spinners offer identical
     * choices at identical positions.
     */
    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private ReturnTimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.out_of_home), 0);
        }

        @Override
        public int getCount() {
            return mCommuteTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mCommuteTimes.get(position).getName();
        }
    }

    /**
     * A list row with a title, two yes/no radio buttons and an info icon. actionTag picks the row:
     * 7 commute, 30 vaccination, 31 mask, 29 vehicle, 6 smoking. Any other tag leaves the buttons
     * unlabelled and without a listener.
     */
    private class TitleRadioGroupViewHolder extends ProfileViewHolder {
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ConstraintLayout mConstraintLayout;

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

        private void bind(int actionTag) {
            super.bind(actionTag);
        }

        /**
         * All wiring happens here once per holder, so the checked state reflects the fields as
         * they are when the holder is created.
         */
        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent,
                                          int actionTag) {
            super(inflater, parent, R.layout.action_radio);

            mConstraintLayout = (ConstraintLayout) this.itemView.
                    findViewById(R.id.constraint_layout);
            TextView titleTextView = (TextView) this.itemView.
                    findViewById(R.id.title_text_view);
            mRadioGroup = (RadioGroup) this.itemView.
                    findViewById(R.id.action_radio_radio_group);
            mRadioButton1 = (RadioButton) this.itemView.
                    findViewById(R.id.action_radio_button_1);
            mRadioButton2 = (RadioButton) this.itemView.
                    findViewById(R.id.action_radio_button_2);
            ImageView imageView = (ImageView) this.itemView.
                    findViewById(R.id.image_view);
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.black, null), PorterDuff.Mode.SRC_IN);

            // Spanish translations sometimes require wider buttons
            if (Device.usingSpanish()) {
                ViewGroup.LayoutParams layoutParams = mRadioButton1.getLayoutParams();
                // Only the first (yes) button is widened, to a fixed 70 units passed through
                // Device.scaledDimension.
                layoutParams.width = (int) Device.scaledDimension(70);
                mRadioButton1.setLayoutParams(layoutParams);
            }

            // Do not allow item responses
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            // Allow radio button and image clicks
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            imageView.setClickable(true);

            // Values: 7 commute, 30 vaccination, 31 mask, 29 vehicle, 6 smoking. Each case sets
            // labels, the info dialog, the initial check and the listener, in that order.
            switch (actionTag) {
                case LIST_ITEM_ORGANIZATION:
                    titleTextView.setText(getString(R.string.my_commute_is));
                    configureGeneralTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    // Only the commute row forces the icon visible and only the smoking row hides
                    // it. The other rows keep the layout's default visibility.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOrganizationInfo();
                        }
                    });

                    // Only 1 and 2 check a button. Any other value leaves both buttons unchecked.
                    switch (mCommuter) {
                        case 1:
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mRadioButton1.setChecked(true);
                            break;
                    }
                    // The listener is attached after the initial setChecked call above, so
                    // restoring the saved state does not hide the callout, open the organization
                    // dialog or refresh the list. Keep this order.
                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    // The "yes" button maps to 2 (carpool) and "no" to 1 (solo),
                                    // the reverse of the button order, so the two constants must
                                    // not be swapped to match the buttons.
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCommuter = 2;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCommuter = 1;
                                        // Picking "no" (solo) also opens the organization policy
                                        // dialog, the same one the info icon shows.
                                        showOrganizationInfo();
                                    }
                                    // Only the commute choice refreshes sections and title,
                                    // because solo versus carpool changes what the list shows. The
                                    // other radio rows only store their value.
                                    updateSectionsAndTitle();
                                    updateUI();
                                }
                            });

                    break;

                case LIST_ITEM_COVID_VACCINATION:
                    titleTextView.setText(Format.label(getString(R.string.covid_vaccination)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each info dialog is built once on first tap and reused afterwards.
                            // getActivity() must be non-null at that point.
                            if (mCovidVaccinationDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.privacy));
                                builder.setMessage(getString(R.string.policy_covid_vaccination));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mCovidVaccinationDialog = builder.create();
                            }

                            // mCurrentAlertDialog always holds the last info dialog shown from
                            // this fragment.
                            mCurrentAlertDialog = mCovidVaccinationDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    // A boolean field always resolves to yes or no, so unlike the commute and
                    // smoking rows one button is always checked.
                    if (mCovidVaccination) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCovidVaccination = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCovidVaccination = false;
                                    }
                                }
                            });

                    break;

                case LIST_ITEM_COVID_MASK:
                    titleTextView.setText(Format.label(getString(R.string.covid_social_distance)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCovidMaskDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.logo_profile));
                                builder.setMessage(getString(R.string.policy_covid_social_distance));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mCovidMaskDialog = builder.create();
                            }

                            mCurrentAlertDialog = mCovidMaskDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    if (mCovidMask) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCovidMask = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCovidMask = false;
                                    }
                                }
                            });

                    break;

                case LIST_ITEM_CARPOOLING_VEHICLE:
                    titleTextView.setText(Format.label(getString(R.string.my_vehicle_is)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mVehicleInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.vehicle));
                                builder.setMessage(getString(R.string.policy_carpooling_vehicle));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mVehicleInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mVehicleInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    if (mCarpoolingVehicle) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCarpoolingVehicle = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCarpoolingVehicle = false;
                                    }
                                }
                            });

                    break;

                case LIST_ITEM_SMOKER:
                    titleTextView.setText(getString(R.string.smoke));
                    configureGeneralTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setVisibility(View.GONE);

                    // Only 3 (yes) and 2 (no) check a button. Any other value leaves both
                    // unchecked, so a 0 or unset value shows no answer.
                    switch (mSmokes) {
                        case 3:
                            mRadioButton1.setChecked(true);
                            break;
                        case 2:
                            mRadioButton2.setChecked(true);
                            break;
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mSmokes = 3;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mSmokes = 2;
                                    }
                                }
                            });

                    break;

            }
        }

        /**
         * Lazily builds and caches the organization dialog, then records it as the current dialog
         * before showing it.
         */
        private void showOrganizationInfo() {
            if (mOrganizationDialog == null) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.organization));
                builder.setMessage(getString(R.string.policy_organization));
                builder.setPositiveButton(android.R.string.ok, null);
                mOrganizationDialog = builder.create();
            }

            mCurrentAlertDialog = mOrganizationDialog;
            mCurrentAlertDialog.show();
        }

    }

    /**
     * A list row with a title, a commute-time spinner and an info icon. Tag 24 is the leave time
     * and 25 the return time. Other tags get no adapter or listener.
     */
    private class TitleSpinnerImageViewHolder extends ProfileViewHolder {
        private final BaseSpinner mSpinner;
        private final ConstraintLayout mConstraintLayout;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * Restores the saved leave or return time into the spinner. This runs on every bind,
         * whereas the adapter and listeners are set once in the constructor.
         */
        private void bind(int actionTag) {
            super.bind(actionTag);

            switch (actionTag) {
                case LIST_ITEM_LEAVE_TIME:
                    // Select leave time
                    if (mLeaveTime != null && mLeaveTimeView != null) {
                        for (int i = 0; i < mCommuteTimes.size(); ++i) {
                            int time = mCommuteTimes.get(i).getTime();
                            if (time == mLeaveTime.getTime()) {
                                // This selects on the fragment's mLeaveTimeView spinner, not on
                                // this holder's mSpinner.
                                mLeaveTimeView.getSpinner().setSelection(i);
                                break;
                            }
                        }
                    }
                    break;

                case LIST_ITEM_RETURN_TIME:
                    // Select return time
                    if (mReturnTime != null && mReturnTimeView != null) {
                        for (int i = 0; i < mCommuteTimes.size(); ++i) {
                            int time = mCommuteTimes.get(i).getTime();
                            if (time == mReturnTime.getTime()) {
                                mReturnTimeView.getSpinner().setSelection(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }

        private TitleSpinnerImageViewHolder(LayoutInflater inflater, ViewGroup parent,
                                            int actionTag) {
            super(inflater, parent, R.layout.action_spinner_image);

            TextView titleTextView = (TextView) this.itemView.
                    findViewById(R.id.title_text_view);
            mConstraintLayout = (ConstraintLayout) this.itemView.
                    findViewById(R.id.constraint_layout);
            mSpinner = (BaseSpinner) this.itemView.
                    findViewById(R.id.action_spinner_image_spinner);
            ImageView imageView = (ImageView) this.itemView.
                    findViewById(R.id.image_view);
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.black, null), PorterDuff.Mode.SRC_IN);

            // Do not allow item responses
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mSpinner.setClickable(true);
            imageView.setClickable(true);

            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false means the touch is not consumed, so the spinner still opens
                    // its dropdown. This listener only adds a click event and hides the error
                    // callout.
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (actionTag) {
                case LIST_ITEM_LEAVE_TIME:
                    titleTextView.setText(Format.label(getString(R.string.my_commute_info)));
                    configureCommuteTitle(titleTextView);
                    mSpinner.setAdapter(new LeaveTimeSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            // Only selections that BaseSpinner reports as user-made overwrite
                            // mLeaveTime. Selections set in code, such as the one bind makes,
                            // leave it unchanged.
                            if (mSpinner.userMadeSelection()) {
                                // Both spinner adapters index mCommuteTimes directly, so the
                                // position is also the list index.
                                mLeaveTime = mCommuteTimes.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mLeaveTimeInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.leave_time));
                                builder.setMessage(getString(R.string.policy_leave_home_time));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mLeaveTimeInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mLeaveTimeInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;

                case LIST_ITEM_RETURN_TIME:
                    titleTextView.setText(Format.label(getString(R.string.qummute_info)));
                    configureCommuteTitle(titleTextView);
                    mSpinner.setAdapter(new ReturnTimeSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            // Same guard as the leave-time spinner: selections set in code do not
                            // overwrite mReturnTime.
                            if (mSpinner.userMadeSelection()) {
                                mReturnTime = mCommuteTimes.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mReturnTimeInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.return_time));
                                builder.setMessage(
                                        getString(R.string.policy_qummute_info));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mReturnTimeInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mReturnTimeInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    private class OrgSubgroupSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgSubgroupSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // Without a selected subgroup an extra prompt row comes first
            if (mOrganization == null || mOrganization.getSubgroups() == null) {
                return 0;
            } else if(mOrganization.getSelectedSubgroup() != null &&
                    mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                // A subgroup counts as selected when its id is non-zero, and the list is then
                // shown without the prompt row.
                return mOrganization.getSubgroups().size();
            } else {
                // For example, 3 subgroups and no selection give 4 rows: the prompt at 0 and the
                // names at 1 to 3.
                return (mOrganization.getSubgroups().size() + 1);
            }

        }

        @Override
        public Object getItem(int i) {
            // Returns the Integer 0 instead of a name when there is no organization or subgroup
            // list, and for an index past the last name.
            if (mOrganization == null || mOrganization.getSubgroups() == null) {
                return 0;
            } else if(mOrganization.getSelectedSubgroup() != null &&
                    mOrganization.getSelectedSubgroup().getSubgroupId() != 0 &&
                    i < mOrganization.getSubgroups().size()) {
                return mOrganization.getSubgroups().get(i).getName();
            } else if (i == 0) {
                return getString(R.string.org_subgroup_prompt);
            } else if (i - 1 < mOrganization.getSubgroups().size()){
                return mOrganization.getSubgroups().get(i - 1).getName();
            } else {
                return 0;
            }

        }
    }

    private class OrgAffiliationSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgAffiliationSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // Without a selected affiliation an extra prompt row comes first
            if (mOrganization == null || mOrganization.getAffiliations() == null) {
                return 0;
            } else if(mOrganization.getSelectedAffiliation() != null &&
                    mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                // An affiliation counts as selected only when its id is positive; zero or a
                // negative id keeps the prompt row.
                return mOrganization.getAffiliations().size();
            } else {
                return (mOrganization.getAffiliations().size() + 1);
            }

        }

        @Override
        public Object getItem(int i) {
            // Returns the Integer 0 instead of a name when there is no organization or affiliation
            // list.
            if (mOrganization == null || mOrganization.getAffiliations() == null) {
                return 0;
            } else if(mOrganization.getSelectedAffiliation() != null &&
                    mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                // There is no bounds check on this path or the one below, so i must stay below
                // getCount(); otherwise List.get throws IndexOutOfBoundsException.
                return mOrganization.getAffiliations().get(i).getName();
            } else if (i == 0) {
                return getString(R.string.org_subgroup_prompt);
            } else {
                return mOrganization.getAffiliations().get(i-1).getName();
            }

        }
    }


    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        /**
         * This is separate from the fragment's own mListItems. It holds the caller's list by
         * reference, so the caller's later edits to that list are seen here.
         */
        List<Integer> mListItems;

        private ProfileAdapter(List<Integer> itemList) {
            mListItems = itemList;
        }

        public void setListItems(List<Integer> listItems) {
            // This only swaps the reference, so the RecyclerView shows the new list only after one
            // of its notify methods is called.
            mListItems = listItems;
        }

        // View types 51 to 84 belong to list items 1 to 34; each holder is created once and reused
        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (itemType) {
                // Each case returns the single cached holder for its row, so an item id may appear
                // only once in the list; a second copy of the same id would get the same holder
                // and the same itemView.
                case RECYCLER_VIEW_TYPE_HEADER_GENERAL:
                    if(mHeaderGeneralView == null) {
                        mHeaderGeneralView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_GENERAL);
                    }
                    return mHeaderGeneralView;
                case RECYCLER_VIEW_TYPE_USERNAME:
                    if(mUsernameView == null) {
                        mUsernameView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_USERNAME);
                    }
                    return mUsernameView;
                case RECYCLER_VIEW_TYPE_FIRST_NAME:
                    if(mFirstNameView == null) {
                        mFirstNameView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_FIRST_NAME);
                    }
                    return mFirstNameView;
                case RECYCLER_VIEW_TYPE_LAST_NAME:
                    if(mLastNameView == null) {
                        mLastNameView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_LAST_NAME);
                    }
                    return mLastNameView;
                case RECYCLER_VIEW_TYPE_GENDER:
                    if(mGenderView == null) {
                        mGenderView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_GENDER);
                    }
                    return mGenderView;
                case RECYCLER_VIEW_TYPE_SMOKER:
                    if(mSmokerView == null) {
                        mSmokerView = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_SMOKER);
                    }
                    return mSmokerView;
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                    if(mOrganizationView == null) {
                        mOrganizationView = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_ORGANIZATION);
                    }
                    return mOrganizationView;
                case RECYCLER_VIEW_TYPE_LANGUAGES:
                    if(mLanguagesView == null) {
                        mLanguagesView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_LANGUAGES);
                    }
                    return mLanguagesView;
                case RECYCLER_VIEW_TYPE_ABOUT_ME:
                    if(mAboutMeView == null) {
                        mAboutMeView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_ABOUT_ME);
                    }
                    return mAboutMeView;
                case RECYCLER_VIEW_TYPE_HEADER_HOME:
                    if(mHeaderHomeView == null) {
                        mHeaderHomeView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_HOME);
                    }
                    return mHeaderHomeView;
                case RECYCLER_VIEW_TYPE_HOME_ADDRESS:
                    if(mHomeAddressView == null) {
                        mHomeAddressView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_HOME_ADDRESS);
                    }
                    return mHomeAddressView;
                case RECYCLER_VIEW_TYPE_HOME_MAP:
                    if(mHomeMapViewHolder == null) {
                        mHomeMapViewHolder = new MapViewHolder(inflater, parent, LIST_ITEM_HOME_MAP);
                    }
                    return mHomeMapViewHolder;
                case RECYCLER_VIEW_TYPE_HEADER_ORG:
                    if(mHeaderOrgView == null) {
                        mHeaderOrgView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_ORG);
                    }
                    return mHeaderOrgView;
                case RECYCLER_VIEW_TYPE_ORG_NAME:
                    if(mOrgNameView == null) {
                        mOrgNameView = new TitleTextButtonImageViewHolder(inflater, parent, LIST_ITEM_ORG_NAME);
                    }
                    return mOrgNameView;
                case RECYCLER_VIEW_TYPE_ORG_WEBSITE:
                    if(mOrgWebsiteView == null) {
                        mOrgWebsiteView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_ORG_WEBSITE);
                    }
                    return mOrgWebsiteView;
                case RECYCLER_VIEW_TYPE_ORG_SUBGROUP:
                    if(mOrgSubgroupView == null) {
                        mOrgSubgroupView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_ORG_SUBGROUP);
                    }
                    return mOrgSubgroupView;

                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION:
                    if(mOrgAffiliationView == null) {
                        mOrgAffiliationView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_ORG_AFFILIATION);
                    }
                    return mOrgAffiliationView;

                case RECYCLER_VIEW_TYPE_ORG_VERIFY_STATUS:
                    if(mOrgVerifyStatusView == null) {
                        mOrgVerifyStatusView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_ORG_VERIFY_STATUS);
                    }
                    return mOrgVerifyStatusView;
                case RECYCLER_VIEW_TYPE_ORG_ADDRESS:
                    if(mOrgAddressView == null) {
                        mOrgAddressView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_ORG_ADDRESS);
                    }
                    return mOrgAddressView;
                case RECYCLER_VIEW_TYPE_ORG_MAP:
                    if(mOrgMapViewHolder == null) {
                        mOrgMapViewHolder = new MapViewHolder(inflater, parent, LIST_ITEM_ORG_MAP);
                    }
                    return mOrgMapViewHolder;

                case RECYCLER_VIEW_TYPE_HEADER_COMMUTE:
                    if(mHeaderCommuteView == null) {
                        mHeaderCommuteView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_COMMUTE);
                    }
                    return mHeaderCommuteView;

                case RECYCLER_VIEW_TYPE_BASELINE:
                    if(mBaselineView == null) {
                        mBaselineView = new TitleSpinnerSpinnerViewHolder(inflater, parent, LIST_ITEM_BASELINE);
                    }
                    return mBaselineView;

                case RECYCLER_VIEW_TYPE_COMMUTE_DAYS:
                    if(mCommuteDaysView == null) {
                        mCommuteDaysView = new TitleTextButtonViewHolder(inflater, parent, LIST_ITEM_COMMUTE_DAYS);
                    }
                    return mCommuteDaysView;

                case RECYCLER_VIEW_TYPE_LEAVE_TIME:
                    if(mLeaveTimeView == null) {
                        mLeaveTimeView = new TitleSpinnerImageViewHolder(inflater, parent, LIST_ITEM_LEAVE_TIME);
                    }
                    return mLeaveTimeView;
                case RECYCLER_VIEW_TYPE_RETURN_TIME:
                    if(mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerImageViewHolder(inflater, parent, LIST_ITEM_RETURN_TIME);
                    }
                    return mReturnTimeView;
                case RECYCLER_VIEW_TYPE_MEMBERS:
                    if(mMatchPreferenceView == null) {
                        mMatchPreferenceView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_MEMBERS);
                    }
                    return mMatchPreferenceView;
                case RECYCLER_VIEW_TYPE_MODES:
                    if(mModesView == null) {
                        // Unlike the other rows, this holder is given no item id.
                        mModesView = new ModesViewHolder(inflater, parent);
                    }
                    return mModesView;

                case RECYCLER_VIEW_TYPE_CARPOOLING_ROLE:
                    if(mCarpoolingRoleView == null) {
                        mCarpoolingRoleView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_CARPOOLING_ROLE);
                    }
                    return mCarpoolingRoleView;

                case RECYCLER_VIEW_TYPE_CARPOOLING_VEHICLE:
                    if(mCarpoolingVehicleView == null) {
                        mCarpoolingVehicleView = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_CARPOOLING_VEHICLE);
                    }
                    return mCarpoolingVehicleView;
                case RECYCLER_VIEW_TYPE_COVID_VACCINATION:
                    if(mCovidVaccinationView == null) {
                        mCovidVaccinationView = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_COVID_VACCINATION);
                    }
                    return mCovidVaccinationView;

                case RECYCLER_VIEW_TYPE_COVID_MASK:
                    if(mCovidMaskView == null) {
                        mCovidMaskView = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_COVID_MASK);
                    }
                    return mCovidMaskView;

                case RECYCLER_VIEW_TYPE_HEADER_SAVE:
                    if(mHeaderSaveView == null) {
                        mHeaderSaveView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_SAVE);
                    }
                    return mHeaderSaveView;

                case RECYCLER_VIEW_TYPE_SAVE:
                    if(mSaveView == null) {
                        mSaveView = new ButtonViewHolder(inflater, parent, LIST_ITEM_SAVE);
                    }
                    return mSaveView;

                // This covers view type 84 and any type not listed above, and it always returns
                // the one footer holder.
                default:
                    if(mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }

        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {

            // Binding goes through the cached field, not the holder argument, so that field must
            // already exist for this id; onCreateViewHolder fills it when getItemViewType first
            // reports the matching view type.
            int itemType = mListItems.get(position);

            switch (itemType) {
                case LIST_ITEM_HEADER_GENERAL:
                    mHeaderGeneralView.bind(itemType);
                    break;
                case LIST_ITEM_USERNAME:
                    mUsernameView.bind(itemType);
                    break;
                case LIST_ITEM_FIRST_NAME:
                    mFirstNameView.bind(itemType);
                    break;
                case LIST_ITEM_LAST_NAME:
                    mLastNameView.bind(itemType);
                    break;
                case LIST_ITEM_GENDER:
                    mGenderView.bind(itemType);
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mOrganizationView.bind(itemType);
                    break;
                case LIST_ITEM_LANGUAGES:
                    mLanguagesView.bind(itemType);
                    break;
                case LIST_ITEM_ABOUT_ME:
                    mAboutMeView.bind(itemType);
                    break;
                case LIST_ITEM_HEADER_HOME:
                    mHeaderHomeView.bind(itemType);
                    break;
                case LIST_ITEM_HOME_ADDRESS:
                    mHomeAddressView.bind(itemType);
                    break;
                case LIST_ITEM_HOME_MAP:
                    mHomeMapViewHolder.bind(itemType);
                    break;
                case LIST_ITEM_HEADER_ORG:
                    mHeaderOrgView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_NAME:
                    mOrgNameView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_WEBSITE:
                    mOrgWebsiteView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    mOrgSubgroupView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mOrgAffiliationView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_VERIFY_STATUS:
                    mOrgVerifyStatusView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_ADDRESS:
                    mOrgAddressView.bind(itemType);
                    break;
                case LIST_ITEM_ORG_MAP:
                    mOrgMapViewHolder.bind(itemType);
                    break;
                case LIST_ITEM_HEADER_COMMUTE:
                    mHeaderCommuteView.bind(itemType);
                    break;
                case LIST_ITEM_BASELINE:
                    mBaselineView.bind(itemType);
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    mCommuteDaysView.bind(itemType);
                    break;
                case LIST_ITEM_LEAVE_TIME:
                    mLeaveTimeView.bind(itemType);
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mReturnTimeView.bind(itemType);
                    break;
                case LIST_ITEM_MEMBERS:
                    mMatchPreferenceView.bind(itemType);
                    break;
                case LIST_ITEM_MODES:
                    mModesView.bind(itemType);
                    break;

                case LIST_ITEM_CARPOOLING_ROLE:
                    mCarpoolingRoleView.bind(itemType);
                    break;

                case LIST_ITEM_CARPOOLING_VEHICLE:
                    mCarpoolingVehicleView.bind(itemType);
                    break;
                case LIST_ITEM_COVID_VACCINATION:
                    mCovidVaccinationView.bind(itemType);
                    break;

                case LIST_ITEM_COVID_MASK:
                    mCovidMaskView.bind(itemType);
                    break;

                case LIST_ITEM_SMOKER:
                    mSmokerView.bind(itemType);
                    break;
                case LIST_ITEM_HEADER_SAVE:
                    mHeaderSaveView.bind(itemType);
                    break;
                case LIST_ITEM_SAVE:
                    mSaveView.bind(itemType);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(itemType);
                    break;
                // Ids outside 1 to 34 get the footer view type in getItemViewType but are not
                // bound here, so such a row keeps whatever tag the shared footer view already had.
                default:
                    return;
            }

        }

        @Override
        public int getItemCount() {
            // The list must not be null; a null list throws here and in the other lookups.
            return mListItems.size();
        }

        // Maps list item 1 to 34 onto view type 51 to 84; anything else is the footer
        @Override
        public int getItemViewType(int position) {

            int itemType = mListItems.get(position);

            switch (itemType) {
                case LIST_ITEM_HEADER_GENERAL:
                    return RECYCLER_VIEW_TYPE_HEADER_GENERAL;
                case LIST_ITEM_USERNAME:
                    return RECYCLER_VIEW_TYPE_USERNAME;
                case LIST_ITEM_FIRST_NAME:
                    return RECYCLER_VIEW_TYPE_FIRST_NAME;
                case LIST_ITEM_LAST_NAME:
                    return RECYCLER_VIEW_TYPE_LAST_NAME;
                case LIST_ITEM_GENDER:
                    return RECYCLER_VIEW_TYPE_GENDER;
                case LIST_ITEM_ORGANIZATION:
                    return RECYCLER_VIEW_TYPE_ORGANIZATION;
                case LIST_ITEM_LANGUAGES:
                    return RECYCLER_VIEW_TYPE_LANGUAGES;
                case LIST_ITEM_ABOUT_ME:
                    return RECYCLER_VIEW_TYPE_ABOUT_ME;
                case LIST_ITEM_HEADER_HOME:
                    return RECYCLER_VIEW_TYPE_HEADER_HOME;
                case LIST_ITEM_HOME_ADDRESS:
                    return RECYCLER_VIEW_TYPE_HOME_ADDRESS;
                case LIST_ITEM_HOME_MAP:
                    return RECYCLER_VIEW_TYPE_HOME_MAP;
                case LIST_ITEM_HEADER_ORG:
                    return RECYCLER_VIEW_TYPE_HEADER_ORG;
                case LIST_ITEM_ORG_NAME:
                    return RECYCLER_VIEW_TYPE_ORG_NAME;
                case LIST_ITEM_ORG_WEBSITE:
                    return RECYCLER_VIEW_TYPE_ORG_WEBSITE;
                case LIST_ITEM_ORG_SUBGROUP:
                    return RECYCLER_VIEW_TYPE_ORG_SUBGROUP;
                case LIST_ITEM_ORG_AFFILIATION:
                    return RECYCLER_VIEW_TYPE_ORG_AFFILIATION;
                case LIST_ITEM_ORG_VERIFY_STATUS:
                    return RECYCLER_VIEW_TYPE_ORG_VERIFY_STATUS;
                case LIST_ITEM_ORG_ADDRESS:
                    return RECYCLER_VIEW_TYPE_ORG_ADDRESS;
                case LIST_ITEM_ORG_MAP:
                    return RECYCLER_VIEW_TYPE_ORG_MAP;
                case LIST_ITEM_HEADER_COMMUTE:
                    return RECYCLER_VIEW_TYPE_HEADER_COMMUTE;
                case LIST_ITEM_BASELINE:
                    return RECYCLER_VIEW_TYPE_BASELINE;
                case LIST_ITEM_COMMUTE_DAYS:
                    return RECYCLER_VIEW_TYPE_COMMUTE_DAYS;
                case LIST_ITEM_LEAVE_TIME:
                    return RECYCLER_VIEW_TYPE_LEAVE_TIME;
                case LIST_ITEM_RETURN_TIME:
                    return RECYCLER_VIEW_TYPE_RETURN_TIME;
                case LIST_ITEM_MEMBERS:
                    return RECYCLER_VIEW_TYPE_MEMBERS;
                case LIST_ITEM_MODES:
                    return RECYCLER_VIEW_TYPE_MODES;


                case LIST_ITEM_CARPOOLING_ROLE:
                    return RECYCLER_VIEW_TYPE_CARPOOLING_ROLE;

                case LIST_ITEM_CARPOOLING_VEHICLE:
                    return RECYCLER_VIEW_TYPE_CARPOOLING_VEHICLE;

                case LIST_ITEM_COVID_VACCINATION:
                    return RECYCLER_VIEW_TYPE_COVID_VACCINATION;

                case LIST_ITEM_COVID_MASK:
                    return RECYCLER_VIEW_TYPE_COVID_MASK;

                case LIST_ITEM_SMOKER:
                    return RECYCLER_VIEW_TYPE_SMOKER;

                case LIST_ITEM_HEADER_SAVE:
                    return RECYCLER_VIEW_TYPE_HEADER_SAVE;

                case LIST_ITEM_SAVE:
                    return RECYCLER_VIEW_TYPE_SAVE;

                default:
                    // Item 34 and any id not listed above all land here on the footer view type.
                    return RECYCLER_VIEW_TYPE_FOOTER;

            }
        }
    }

    private class ModesViewHolder extends ProfileViewHolder {
        private boolean mSettingInitialState;
        private final ConstraintLayout mConstraintLayout;
        private final RadioGroup mRideshareRadioGroup;
        private final RadioGroup mBikeRadioGroup;
        private final RadioGroup mWalkRadioGroup;
        private final RadioGroup mTransitRadioGroup;
        private final RadioButton mRideshareYesButton;
        private final RadioButton mRideshareNoButton;
        private final RadioButton mBikeYesButton;
        private final RadioButton mBikeNoButton;
        private final RadioButton mWalkYesButton;
        private final RadioButton mWalkNoButton;
        private final RadioButton mTransitYesButton;
        private final RadioButton mTransitNoButton;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public RadioGroup getRideshareRadioGroup() {
            return mRideshareRadioGroup;
        }

        public RadioGroup getBikeRadioGroup() {
            return mBikeRadioGroup;
        }

        public RadioGroup getWalkRadioGroup() {
            return mWalkRadioGroup;
        }

        public RadioGroup getTransitRadioGroup() {
            return mTransitRadioGroup;
        }

        public RadioButton getRideshareYesButton() {
            return mRideshareYesButton;
        }

        public RadioButton getRideshareNoButton() {
            return mRideshareNoButton;
        }

        public RadioButton getBikeYesButton() {
            return mBikeYesButton;
        }

        public RadioButton getBikeNoButton() {
            return mBikeNoButton;
        }

        public RadioButton getWalkYesButton() {
            return mWalkYesButton;
        }

        public RadioButton getWalkNoButton() {
            return mWalkNoButton;
        }

        public RadioButton getTransitYesButton() {
            return mTransitYesButton;
        }

        public RadioButton getTransitNoButton() {
            return mTransitNoButton;
        }


        private ModesViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_profile_modes);

            mConstraintLayout = itemView.findViewById(R.id.list_item_profile_modes_constraint_layout);

            TextView title = itemView.findViewById(R.id.list_item_profile_modes_text_view_title);
            TextView rideshareLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_rideshare);
            TextView bikeLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_bike);
            TextView walkLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_walk);
            TextView transitLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_transit);

            mRideshareRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_rideshare);
            mBikeRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_bike);
            mWalkRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_walk);
            mTransitRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_transit);

            mRideshareYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_rideshare_yes);
            mRideshareNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_rideshare_no);
            mBikeYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_bike_yes);
            mBikeNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_bike_no);
            mWalkYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_walk_yes);
            mWalkNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_walk_no);
            mTransitYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_transit_yes);
            mTransitNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_transit_no);

            // Spanish labels for "yes" need more room, so each yes button is widened to 70 scaled
            // units.
            if (Device.usingSpanish()) {
                int width = (int) Device.scaledDimension(70);
                ViewGroup.LayoutParams params = mRideshareYesButton.getLayoutParams();
                params.width = width;
                mRideshareYesButton.setLayoutParams(params);

                params = mBikeYesButton.getLayoutParams();
                params.width = width;
                mBikeYesButton.setLayoutParams(params);

                params = mWalkYesButton.getLayoutParams();
                params.width = width;
                mWalkYesButton.setLayoutParams(params);

                params = mTransitYesButton.getLayoutParams();
                params.width = width;
                mTransitYesButton.setLayoutParams(params);
            }

            // Only the radio buttons take clicks. The row and labels are made inert so taps go to
            // the buttons.
            itemView.setClickable(false);
            title.setClickable(false);
            rideshareLabel.setClickable(false);
            bikeLabel.setClickable(false);
            walkLabel.setClickable(false);
            transitLabel.setClickable(false);

            mRideshareYesButton.setClickable(true);
            mRideshareNoButton.setClickable(true);
            mBikeYesButton.setClickable(true);
            mBikeNoButton.setClickable(true);
            mWalkYesButton.setClickable(true);
            mWalkNoButton.setClickable(true);
            mTransitYesButton.setClickable(true);
            mTransitNoButton.setClickable(true);

            title.setText(getString(R.string.commute_profile_modes));
            rideshareLabel.setText(Format.label(getString(R.string.commute_profile_rideshare)));
            configureCommuteTitle(rideshareLabel);
            bikeLabel.setText(Format.label(getString(R.string.commute_profile_bike)));
            configureCommuteTitle(bikeLabel);
            walkLabel.setText(Format.label(getString(R.string.commute_profile_walk)));
            configureCommuteTitle(walkLabel);
            transitLabel.setText(Format.label(getString(R.string.commute_profile_transit)));
            configureCommuteTitle(transitLabel);

            mRideshareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    // Every mode listener hides the error callout, so a message about missing
                    // choices clears once any answer changes.
                    mCalloutError.hide();

                    if (checkid == mRideshareYesButton.getId()) {
                        mRideshare = true;
                    } else if (checkid == mRideshareNoButton.getId()) {
                        mRideshare = false;
                    }
                    // Only a real user change to rideshare refreshes sections and title. The bike,
                    // walk and transit listeners only record the value.
                    if (!mSettingInitialState) {
                        updateSectionsAndTitle();
                        updateUI();
                    }
                }
            });

            mBikeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mBikeYesButton.getId()) {
                        mBike = true;
                    } else if (checkid == mBikeNoButton.getId()) {
                        mBike = false;
                    }
                }
            });

            mWalkRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mWalkYesButton.getId()) {
                        mWalk = true;
                    } else if (checkid == mWalkNoButton.getId()) {
                        mWalk = false;
                    }
                }
            });

            mTransitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mTransitYesButton.getId()) {
                        mTransit = true;
                    } else if (checkid == mTransitNoButton.getId()) {
                        mTransit = false;
                    }
                }
            });
        }

        /**
         * The mode fields are the source of truth. Checking a button here writes the same value
         * back through its listener.
         */
        private void bind(int position) {
            super.bind(position);

            // setChecked below fires the radio listeners. This flag stops the rideshare listener
            // from calling updateSectionsAndTitle and updateUI, and so rebuilding the list, while
            // bind is still running.
            mSettingInitialState = true;

            // Preset the choices unless the commuter value has just been changed to 2
            if (User.get(getActivity()).getCommuter() == 2 || mCommuter != 2) {
                if (User.get(getActivity()).getProfileUpdatedDate() != null) {
                    // Show the previous choices unless an expired profile requires a new mode selection
                    if (!User.get(getActivity()).isProfileExpired()
                            || User.get(getActivity()).isProfileExpired()
                            && !User.get(getActivity()).isProfileModeSelectRequired()) {
                        if (mRideshare) {
                            mRideshareYesButton.setChecked(true);
                        } else {
                            mRideshareNoButton.setChecked(true);
                        }

                        if (mBike) {
                            mBikeYesButton.setChecked(true);
                        } else {
                            mBikeNoButton.setChecked(true);
                        }

                        if (mWalk) {
                            mWalkYesButton.setChecked(true);
                        } else {
                            mWalkNoButton.setChecked(true);
                        }

                        if (mTransit) {
                            mTransitYesButton.setChecked(true);
                        } else {
                            mTransitNoButton.setChecked(true);
                        }
                    }
                } else if (!Branding.get(getActivity()).isForceModeSelection()) {
                    // New profile without forced mode selection, so set default
                    mRideshareYesButton.setChecked(true);
                    mBikeYesButton.setChecked(true);
                    mWalkYesButton.setChecked(true);
                    mTransitYesButton.setChecked(true);
                }
            }

            mSettingInitialState = false;
        }
    }

    private class MapViewHolder extends ProfileViewHolder implements OnMapReadyCallback {
        private GoogleMap mMap;
        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_profile_map);

            itemView.setClickable(false);

            // Only positions 12 (home) and 20 (org) get a map. mListItem is stored so onMapReady,
            // which arrives later, knows which map to fill.
            switch (listItem) {
                case LIST_ITEM_HOME_MAP:
                    mListItem = listItem;
                    // The view is stored on the fragment so fragment code can reach the current
                    // home map view.
                    mHomeMapView = itemView.findViewById(R.id.list_item_profile_map_map_view);
                    // The map stays hidden until onMapReady has configured it and drawn the home
                    // or org data.
                    mHomeMapView.setVisibility(View.INVISIBLE);
                    // MapView needs onCreate before getMapAsync. The fragment's saved state is
                    // kept in mSavedInstanceState so holders created later can pass it on.
                    mHomeMapView.onCreate(mSavedInstanceState);
                    mHomeMapView.getMapAsync(this);
                    break;
                case LIST_ITEM_ORG_MAP:
                    mListItem = listItem;
                    mOrgMapView = itemView.findViewById(R.id.list_item_profile_map_map_view);
                    mOrgMapView.setVisibility(View.INVISIBLE);
                    mOrgMapView.onCreate(mSavedInstanceState);
                    mOrgMapView.getMapAsync(this);
                    break;
            }
        }

        private void bind(int position) {
            super.bind(position);

            // Binding can run before the map is ready. onMapReady repeats the update, so whichever
            // comes last draws the data.
            switch (position) {
                case LIST_ITEM_HOME_MAP:
                    mListItem = position;
                    updateHomeMap();
                    break;
                case LIST_ITEM_ORG_MAP:
                    mListItem = position;
                    updateOrgMap();
                    break;
                default:
                    showDefaultMap(mMap);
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
            // A tap on the map closes the keyboard and drops focus from the form fields, like
            // tapping outside them.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });
            // The my-location layer is turned on only when this location check passes.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            switch(mListItem) {
                case LIST_ITEM_HOME_MAP:
                    updateHomeMap();
                    mHomeMapView.setVisibility(View.VISIBLE);
                    break;
                case LIST_ITEM_ORG_MAP:
                    updateOrgMap();
                    mOrgMapView.setVisibility(View.VISIBLE);
                    break;
                default:
                    showDefaultMap(mMap);
            }
        }

    }

    private class BaselineDaysSpinnerAdapter extends BaseSpinnerAdapter {
        private BaselineDaysSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
            if (mBaselineCommute == null) {
                if (getActivity() != null) {
                    mBaselineCommute = new BaselineCommute(getActivity());
                }
            }
        }

        @Override
        public int getCount() {
            // One extra slot for the blank entry at index 0, so 7 day options give a count of 8.
            return (mBaselineCommute.getDays().size() + 1);
        }

        @Override
        public Object getItem(int i) {
            // Same lookup as the modes adapter: a base adapter item first, else the prompt at 0
            // and the day list offset by one.
            Object x = super.getItem(i);
            if (x != null) {
                return x;
            } else {
                if (i == 0) {
                    return  getString(R.string.select_option);
                } else {
                    return mBaselineCommute.getDays().get(i - 1).getName();
                }
            }
        }
    }

}
