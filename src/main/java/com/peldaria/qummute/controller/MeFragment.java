package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The "Me" tab. It shows a list of dashboard, account and member items, and takes arguments that
 * select a screen to open directly.
 */
public class MeFragment extends BaseFragment {
    public static final String TAG = "QM_MeFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Keys for the arguments Bundle. newInstance writes each one and onCreate reads it back, so
     * the two methods must use the same constant.
     */
    private static final String ARGUMENT_EMAIL_VERIFY_CODE = "email_verify_code";
    private static final String ARGUMENT_PRESELECTED_EVENT_ID = "preselected_event_id";
    private static final String ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID = "preselected_volunteer_ride_profile_id";
    private static final String ARGUMENT_GOTO_CONTACT_INFO = "goto_contact_info";
    private static final String ARGUMENT_GOTO_DELETE_ACCOUNT = "goto_delete_account";
    private static final String ARGUMENT_GOTO_DO_NOT_CONTACT = "goto_do_not_contact";
    private static final String ARGUMENT_GOTO_EMAIL_JOIN = "goto_email_join";
    private static final String ARGUMENT_GOTO_EMAILS = "goto_emails";
    private static final String ARGUMENT_GOTO_EMAIL_SIGN_IN = "goto_email_sign_in";
    private static final String ARGUMENT_GOTO_JOIN = "goto_join";
    private static final String ARGUMENT_GOTO_LOCATIONS = "goto_locations";
    private static final String ARGUMENT_GOTO_PASSWORD = "goto_password";
    private static final String ARGUMENT_GOTO_PHOTO = "goto_photo";
    private static final String ARGUMENT_GOTO_PROFILE = "goto_profile";
    private static final String ARGUMENT_GOTO_PROFILE_USERNAME = "goto_username";
    private static final String ARGUMENT_GOTO_PROFILE_FIRST_NAME = "goto_profile_first_name";
    private static final String ARGUMENT_GOTO_PROFILE_LAST_NAME = "goto_profile_last_name";
    private static final String ARGUMENT_GOTO_PROFILE_GENDER = "goto_profile_gender";
    private static final String ARGUMENT_GOTO_PROFILE_SMOKER = "goto_profile_smoker";
    private static final String ARGUMENT_GOTO_PROFILE_TIMEZONE = "goto_profile_timezone";
    private static final String ARGUMENT_GOTO_PROFILE_HOME_ADDRESS = "goto_profile_home_address";
    private static final String ARGUMENT_GOTO_PROFILE_ORG_NAME = "goto_profile_org_name";
    private static final String ARGUMENT_GOTO_PROFILE_ORG_WEBSITE = "goto_profile_org_website";
    private static final String ARGUMENT_GOTO_PROFILE_ORG_ADDRESS = "goto_profile_org_address";
    private static final String ARGUMENT_GOTO_PROFILE_BASELINE = "goto_profile_baseline";
    private static final String ARGUMENT_GOTO_PROFILE_DEPART_TIME = "goto_profile_depart_time";
    private static final String ARGUMENT_GOTO_PROFILE_RETURN_TIME = "goto_profile_return_time";
    private static final String ARGUMENT_GOTO_PROFILE_TRAVEL_CRITERIA = "goto_profile_travel_criteria";
    private static final String ARGUMENT_GOTO_PROFILE_ABOUT_ME = "goto_profile_about_me";
    private static final String ARGUMENT_GOTO_PROFILE_LANGUAGES = "goto_profile_languages";
    private static final String ARGUMENT_GOTO_RACE_EVENT = "goto_race_event";
    private static final String ARGUMENT_GOTO_RACE_EVENT_INDIVIDUAL = "goto_race_event_individual";
    private static final String ARGUMENT_GOTO_RACE_EVENT_TEAM = "goto_race_event_team";
    private static final String ARGUMENT_GOTO_RACE = "goto_race";
    private static final String ARGUMENT_GOTO_SIGN_IN = "goto_sign_in";
    private static final String ARGUMENT_GOTO_SIGN_OUT = "goto_sign_out";
    private static final String ARGUMENT_GOTO_SUPERVISOR = "goto_supervisor";
    private static final String ARGUMENT_GOTO_TRANSIT_PASSES = "goto_transit_passes";
    private static final String ARGUMENT_GOTO_TRIP_PROFILES = "goto_trip_profiles";
    private static final String ARGUMENT_GOTO_VEHICLES = "goto_vehicles";
    private static final String ARGUMENT_GOTO_VOLUNTEER = "goto_volunteer";
    private static final String ARGUMENT_GOTO_WALLET = "goto_wallet";
    /**
     * View type numbers are separate from the list item ids. LIST_ITEM_MONEY_SAVED and
     * RECYCLER_VIEW_TYPE_TITLE are both 1 without conflict.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL = 3;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 5;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MEMBER_BENEFITS = 6;
    private static final int RECYCLER_VIEW_TYPE_FOOTER_TERMS_PRIVACY = 7;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 8;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_WELCOME = 100;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_ACTIVITY = 101;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_STATUS = 102;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_IMPACT = 103;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_BADGES = 104;
    private static final int RECYCLER_VIEW_TYPE_DASHBOARD_POINTS = 105;
    /**
     * The LIST_ITEM_, HEADER_ and FOOTER ids form one set of values with no repeats: 1 to 7, 12,
     * 14 to 27, 29 to 37 and 100 to 105. New entries must keep to that rule.
     */
    private static final int LIST_ITEM_MONEY_SAVED = 1;
    private static final int LIST_ITEM_REWARDS_REDEEMED = 2;
    private static final int LIST_ITEM_MILES_NOT_DRIVEN = 3;
    private static final int LIST_ITEM_GAS_SAVED = 4;
    private static final int LIST_ITEM_CALORIES_BURNED = 5;
    private static final int LIST_ITEM_EMISSIONS_PREVENTED = 6;
    private static final int LIST_ITEM_POINTS_EARNED = 7;
    private static final int LIST_ITEM_CONTACT_INFO = 14;
    private static final int LIST_ITEM_DO_NOT_CONTACT = 12;
    private static final int LIST_ITEM_EMAILS = 15;
    private static final int LIST_ITEM_LOCATIONS = 16;
    private static final int LIST_ITEM_PASSWORD = 17;
    private static final int LIST_ITEM_PHOTO = 18;
    private static final int LIST_ITEM_PROFILE = 19;
    private static final int LIST_ITEM_RACE = 20;
    private static final int LIST_ITEM_SUPERVISOR = 21;
    private static final int LIST_ITEM_VEHICLES = 22;
    private static final int LIST_ITEM_VOLUNTEER = 23;
    private static final int LIST_ITEM_WALLET = 24;
    private static final int LIST_ITEM_SIGN_OUT = 25;
    private static final int LIST_ITEM_DELETE_ACCOUNT = 26;
    /**
     * These dashboard ids reuse the same values as the RECYCLER_VIEW_TYPE_DASHBOARD_ constants,
     * 100 through 105, one for one.
     */
    private static final int LIST_ITEM_DASHBOARD_WELCOME = 100;
    private static final int LIST_ITEM_DASHBOARD_ACTIVITY = 101;
    private static final int LIST_ITEM_DASHBOARD_STATUS = 102;
    private static final int LIST_ITEM_DASHBOARD_IMPACT = 103;
    private static final int LIST_ITEM_DASHBOARD_BADGES = 104;
    private static final int LIST_ITEM_DASHBOARD_POINTS = 105;
    private static final int HEADER_GOOD_STUFF = 27;
    private static final int HEADER_MEMBERS = 29;
    private static final int HEADER_ACCOUNT = 30;
    private static final int HEADER_OTHER = 31;
    private static final int LIST_ITEM_JOIN = 32;
    private static final int LIST_ITEM_SIGN_IN = 33;
    private static final int HEADER_JOIN = 34;
    private static final int HEADER_SIGN_IN = 35;
    private static final int FOOTER_TERMS_PRIVACY = 36;
    private static final int FOOTER = 37;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MeAdapter mAdapter;
    private List<Integer> mListItems;
    /**
     * These three flags record list state alongside mListItems.
     */
    private boolean mUpdatedListItems;
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    private Menu mOptionsMenu;
    private MenuItem mGearMenuItem;
    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mBenefitDetailsDialog;
    private TextView mBenefitDetailsTextView;
    private ProgressBar mProgressBar;
    private TextView mErrorTextView;
    private SystemActivityDialog mSystemActivityDialog;
    private int mDashboardColorResource;
    private int mDashboardColorInt;

    /**
     * Holders for the dashboard cards, kept as fields so each card can be updated in place.
     */
    private DashboardWelcomeViewHolder mDashboardWelcomeView;
    private DashboardStatusViewHolder mDashboardStatusView;
    private DashboardActivityViewHolder mDashboardActivityView;
    private DashboardImpactViewHolder mDashboardImpactView;
    private DashboardBadgesViewHolder mDashboardBadgesView;
    private DashboardPointsViewHolder mDashboardPointsView;

    /**
     * Values read from the arguments in onCreate. The ids are 0 when not supplied.
     */
    private String mEmailVerifyCode;
    private int mPreselectedEventId;
    private int mPreselectedVolunteerRideProfileId;

    /**
     * Each flag is true when the matching screen was requested through newInstance. All are false
     * when the fragment has no arguments.
     */
    private boolean mGotoContactInfo;
    private boolean mGotoDeleteAccount;
    private boolean mGotoDoNotContact;
    private boolean mGotoEmails;
    private boolean mGotoEmailJoin;
    private boolean mGotoEmailSignIn;
    private boolean mGotoJoin;
    private boolean mGotoLocations;
    private boolean mGotoPassword;
    private boolean mGotoPhoto;

    private boolean mGotoProfile;
    private boolean mGotoProfileFirstName;
    private boolean mGotoProfileLastName;
    private boolean mGotoProfileUsername;
    private boolean mGotoProfileGender;
    private boolean mGotoProfileSmoker;
    private boolean mGotoProfileTimeZone;
    private boolean mGotoProfileHomeAddress;
    private boolean mGotoProfileOrgName;
    private boolean mGotoProfileOrgWebsite;
    private boolean mGotoProfileOrgAddress;
    private boolean mGotoProfileBaseline;
    private boolean mGotoProfileDepartTime;
    private boolean mGotoProfileReturnTime;
    private boolean mGotoProfileTravelCriteria;
    private boolean mGotoProfileAboutMe;
    private boolean mGotoProfileLanguages;

    private boolean mGotoRaceEvent;
    private boolean mGotoRaceEventIndividual;
    private boolean mGotoRaceEventTeam;
    private boolean mGotoRace;
    private boolean mGotoSignIn;
    private boolean mGotoSignOut;
    private boolean mGotoSupervisor;
    private boolean mGotoTransitPasses;
    private boolean mGotoTripProfiles;
    private boolean mGotoVehicles;
    private boolean mGotoVolunteer;
    private boolean mGotoWallet;

    /**
     * Every flag is positional, and many are adjacent booleans. Swapping two arguments at a call
     * site still compiles and opens the wrong screen, so callers must follow this exact order.
     */
    public static MeFragment newInstance(String verificationCode, int preselectedEventId, int preselectedVolunteerRideProfileId,
                                         boolean contactInfo, boolean deleteAccount, boolean doNotContact, boolean emailJoin,
                                         boolean emails, boolean emailSignIn, boolean join, boolean locations, boolean password,
                                         boolean photo, boolean profile, boolean username, boolean profileFirstName,
                                         boolean profileLastName, boolean profileGender, boolean profileSmoker, boolean profileTimezone,
                                         boolean profileHomeAddress, boolean profileOrgName, boolean profileOrgWebsite,
                                         boolean profileOrgAddress, boolean profileBaseline, boolean profileDepartTime,
                                         boolean profileReturnTime, boolean profileTravelCriteria, boolean profileAboutMe,
                                         boolean profileLanguages, boolean raceEvent, boolean raceEventIndividual, boolean raceEventTeam,
                                         boolean race, boolean signIn, boolean signOut, boolean supervisor, boolean transitPasses,
                                         boolean tripProfiles, boolean vehicles, boolean volunteer, boolean wallet) {
        // Values go into the arguments Bundle rather than fields. Fragment arguments survive
        // recreation, and onCreate reads them back from there.
        Bundle args = new Bundle();
        args.putString(ARGUMENT_EMAIL_VERIFY_CODE, verificationCode);
        args.putInt(ARGUMENT_PRESELECTED_EVENT_ID, preselectedEventId);
        args.putInt(ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID, preselectedVolunteerRideProfileId);
        args.putBoolean(ARGUMENT_GOTO_CONTACT_INFO, contactInfo);
        args.putBoolean(ARGUMENT_GOTO_DELETE_ACCOUNT, deleteAccount);
        args.putBoolean(ARGUMENT_GOTO_DO_NOT_CONTACT, doNotContact);
        args.putBoolean(ARGUMENT_GOTO_EMAIL_JOIN, emailJoin);
        args.putBoolean(ARGUMENT_GOTO_EMAILS, emails);
        args.putBoolean(ARGUMENT_GOTO_EMAIL_SIGN_IN, emailSignIn);
        args.putBoolean(ARGUMENT_GOTO_JOIN, join);
        args.putBoolean(ARGUMENT_GOTO_LOCATIONS, locations);
        args.putBoolean(ARGUMENT_GOTO_PASSWORD, password);
        args.putBoolean(ARGUMENT_GOTO_PHOTO, photo);
        args.putBoolean(ARGUMENT_GOTO_PROFILE, profile);
        // The username flag is written under ARGUMENT_GOTO_PROFILE_USERNAME, whose key is
        // "goto_username". onCreate must read the same constant.
        args.putBoolean(ARGUMENT_GOTO_PROFILE_USERNAME, username);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_FIRST_NAME, profileFirstName);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_LAST_NAME, profileLastName);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_GENDER, profileGender);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_SMOKER, profileSmoker);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_TIMEZONE, profileTimezone);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_HOME_ADDRESS, profileHomeAddress);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_ORG_NAME, profileOrgName);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_ORG_WEBSITE, profileOrgWebsite);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_ORG_ADDRESS, profileOrgAddress);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_BASELINE, profileBaseline);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_DEPART_TIME, profileDepartTime);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_RETURN_TIME, profileReturnTime);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_TRAVEL_CRITERIA, profileTravelCriteria);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_ABOUT_ME, profileAboutMe);
        args.putBoolean(ARGUMENT_GOTO_PROFILE_LANGUAGES, profileLanguages);
        args.putBoolean(ARGUMENT_GOTO_RACE_EVENT, raceEvent);
        args.putBoolean(ARGUMENT_GOTO_RACE_EVENT_INDIVIDUAL, raceEventIndividual);
        args.putBoolean(ARGUMENT_GOTO_RACE_EVENT_TEAM, raceEventTeam);
        args.putBoolean(ARGUMENT_GOTO_RACE, race);
        args.putBoolean(ARGUMENT_GOTO_SIGN_IN, signIn);
        args.putBoolean(ARGUMENT_GOTO_SIGN_OUT, signOut);
        args.putBoolean(ARGUMENT_GOTO_SUPERVISOR, supervisor);
        args.putBoolean(ARGUMENT_GOTO_TRANSIT_PASSES, transitPasses);
        args.putBoolean(ARGUMENT_GOTO_TRIP_PROFILES, tripProfiles);
        args.putBoolean(ARGUMENT_GOTO_VEHICLES, vehicles);
        args.putBoolean(ARGUMENT_GOTO_VOLUNTEER, volunteer);
        args.putBoolean(ARGUMENT_GOTO_WALLET, wallet);

        MeFragment meFragment = new MeFragment();
        meFragment.setArguments(args);
        return meFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, every goto flag stays false, both preselected ids stay 0 and the
        // verify code stays null. getInt and getBoolean also return 0 and false for any key that
        // is absent.
        if (args != null) {
            mEmailVerifyCode = args.getString(ARGUMENT_EMAIL_VERIFY_CODE);
            mPreselectedEventId = args.getInt(ARGUMENT_PRESELECTED_EVENT_ID);
            mPreselectedVolunteerRideProfileId = args.getInt(ARGUMENT_PRESELECTED_VOLUNTEER_RIDE_PROFILE_ID);
            mGotoContactInfo = args.getBoolean(ARGUMENT_GOTO_CONTACT_INFO);
            mGotoDeleteAccount = args.getBoolean(ARGUMENT_GOTO_DELETE_ACCOUNT);
            mGotoDoNotContact = args.getBoolean(ARGUMENT_GOTO_DO_NOT_CONTACT);
            mGotoEmailJoin = args.getBoolean(ARGUMENT_GOTO_EMAIL_JOIN);
            mGotoEmails = args.getBoolean(ARGUMENT_GOTO_EMAILS);
            mGotoEmailSignIn = args.getBoolean(ARGUMENT_GOTO_EMAIL_SIGN_IN);
            mGotoJoin = args.getBoolean(ARGUMENT_GOTO_JOIN);
            mGotoLocations = args.getBoolean(ARGUMENT_GOTO_LOCATIONS);
            mGotoPassword = args.getBoolean(ARGUMENT_GOTO_PASSWORD);
            mGotoPhoto = args.getBoolean(ARGUMENT_GOTO_PHOTO);
            mGotoProfile = args.getBoolean(ARGUMENT_GOTO_PROFILE);
            mGotoProfileUsername = args.getBoolean(ARGUMENT_GOTO_PROFILE_USERNAME);
            mGotoProfileFirstName = args.getBoolean(ARGUMENT_GOTO_PROFILE_FIRST_NAME);
            mGotoProfileLastName = args.getBoolean(ARGUMENT_GOTO_PROFILE_LAST_NAME);
            mGotoProfileGender = args.getBoolean(ARGUMENT_GOTO_PROFILE_GENDER);
            mGotoProfileSmoker = args.getBoolean(ARGUMENT_GOTO_PROFILE_SMOKER);
            mGotoProfileTimeZone = args.getBoolean(ARGUMENT_GOTO_PROFILE_TIMEZONE);
            mGotoProfileHomeAddress = args.getBoolean(ARGUMENT_GOTO_PROFILE_HOME_ADDRESS);
            mGotoProfileOrgName = args.getBoolean(ARGUMENT_GOTO_PROFILE_ORG_NAME);
            mGotoProfileOrgWebsite = args.getBoolean(ARGUMENT_GOTO_PROFILE_ORG_WEBSITE);
            mGotoProfileOrgAddress = args.getBoolean(ARGUMENT_GOTO_PROFILE_ORG_ADDRESS);
            mGotoProfileBaseline = args.getBoolean(ARGUMENT_GOTO_PROFILE_BASELINE);
            mGotoProfileDepartTime = args.getBoolean(ARGUMENT_GOTO_PROFILE_DEPART_TIME);
            mGotoProfileReturnTime = args.getBoolean(ARGUMENT_GOTO_PROFILE_RETURN_TIME);
            mGotoProfileTravelCriteria = args.getBoolean(ARGUMENT_GOTO_PROFILE_TRAVEL_CRITERIA);
            mGotoProfileAboutMe = args.getBoolean(ARGUMENT_GOTO_PROFILE_ABOUT_ME);
            mGotoProfileLanguages = args.getBoolean(ARGUMENT_GOTO_PROFILE_LANGUAGES);
            mGotoRaceEvent = args.getBoolean(ARGUMENT_GOTO_RACE_EVENT);
            mGotoRaceEventIndividual = args.getBoolean(ARGUMENT_GOTO_RACE_EVENT_INDIVIDUAL);
            mGotoRaceEventTeam = args.getBoolean(ARGUMENT_GOTO_RACE_EVENT_TEAM);
            mGotoRace = args.getBoolean(ARGUMENT_GOTO_RACE);
            mGotoSignIn = args.getBoolean(ARGUMENT_GOTO_SIGN_IN);
            mGotoSignOut = args.getBoolean(ARGUMENT_GOTO_SIGN_OUT);
            mGotoSupervisor = args.getBoolean(ARGUMENT_GOTO_SUPERVISOR);
            mGotoTransitPasses = args.getBoolean(ARGUMENT_GOTO_TRANSIT_PASSES);
            mGotoTripProfiles = args.getBoolean(ARGUMENT_GOTO_TRIP_PROFILES);
            mGotoVehicles = args.getBoolean(ARGUMENT_GOTO_VEHICLES);
            mGotoVolunteer = args.getBoolean(ARGUMENT_GOTO_VOLUNTEER);
            mGotoWallet = args.getBoolean(ARGUMENT_GOTO_WALLET);
        }
        // The list is created here rather than in onCreateView, so its contents outlive a
        // destroyed and recreated view.
        mListItems = new ArrayList<>();
        mDashboardColorResource = R.color.icon_grass;
        // If no activity is attached yet, mDashboardColorInt stays 0, which as an ARGB color is
        // fully transparent. The resource id is still set either way.
        if (getActivity() != null) mDashboardColorInt = getActivity().getColor(mDashboardColorResource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call registers with EventBus, which throws if this instance is already registered.
        // A matching unregister must run before the view is created again, or the second
        // onCreateView fails.
        EventBus.getDefault().register(this);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // The list is laid out as a single vertical column.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // Refresh is enabled for every user, but the listener only starts a fetch for a signed-in
        // user.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // Every path that starts no refresh calls setRefreshing(false). The paths that do start a
        // refresh leave the indicator spinning. A new branch must follow the same rule, or the
        // spinner never stops.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (User.get(getActivity()).isLoggedIn()) {
                    if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                        // While a dashboard fetch is in flight, a second swipe only stops the
                        // spinner instead of starting another request.
                        if (!Dashboard.get(getActivity()).isGettingDashboard()) {
                            // The sections and list are rebuilt straight after the request is
                            // issued, not when it completes.
                            Dashboard.get(getActivity()).refreshDashboard();
                            updateSectionsAndTitle();
                            updateUI();
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // On the benefits path, nothing in this listener rebuilds the list after
                        // the request is issued.
                        if (!Benefits.get().isGettingBenefits()) {
                            Benefits.get().refreshBenefits(getActivity());
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mProgressBar = view.findViewById(R.id.progress_bar);
        mErrorTextView = view.findViewById(R.id.error_text);

        // The provider is tied to the view lifecycle owner at CREATED, so it is removed when the
        // view is destroyed. A recreated view therefore adds one provider rather than stacking a
        // new one on the activity each time.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // The menu is captured and filled only while updateMeFragment() is true. Otherwise
                // mOptionsMenu keeps its previous value, which is null before the first capture.
                if (updateMeFragment()) {
                    mOptionsMenu = menu;
                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // This matches by identity against the stored gear item. It returns false for
                // every other item so the activity and other providers still get a chance to
                // handle it.
                if (menuItem == mGearMenuItem) {
                    showAccountOptions();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }
}
