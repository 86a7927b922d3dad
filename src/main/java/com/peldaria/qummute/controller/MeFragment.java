/*
 * Builds the account screen as one RecyclerView whose rows come from a list of integer item ids.
 * Signed-out users get join and sign-in rows. Signed-in users get either benefit totals with
 * account links, or, when branding turns on the personal dashboard, a stack of dashboard cards.
 * Launch arguments become one-shot navigation flags; onResume acts on at most one of them, usually
 * after a 200 ms delay. Data arrives as EventBus messages from the User, Benefits and Dashboard
 * singletons, and each handler rebuilds the id list with updateSectionsAndTitle and then pushes it
 * to the adapter through updateUI. The dashboard card holders are created once per view and kept
 * in fields, so message handlers can rebind them directly; they are dropped in onDestroyView.
 */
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
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import com.peldaria.qummute.model.DashboardActivity;
import com.peldaria.qummute.model.DashboardBadges;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.model.DashboardStatus;
import com.peldaria.qummute.model.Messages;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.Intent;
import java.util.Date;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseURLSpan;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import android.widget.LinearLayout;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.AdapterView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.peldaria.qummute.view.BaseSpinner;
import com.github.mikephil.charting.charts.PieChart;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import androidx.fragment.app.FragmentActivity;
import android.animation.ValueAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import android.widget.CompoundButton;
import com.peldaria.qummute.view.ChartOverTimeXAxisFormatter;
import com.peldaria.qummute.view.ChartOverTimeYAxisFormatter;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Message handlers below only fire between onCreateView, which registers the fragment with
 * EventBus, and onDestroyView, which unregisters it, so every handler may assume the swipe layout
 * and recycler view exist.
 */
public class MeFragment extends BaseFragment {
    /**
     * getTAG returns its own copy of this literal rather than the constant, so renaming one does
     * not rename the other.
     */
    public static final String TAG = "QM_MeFragment";
    /**
     * getFragmentContainerType likewise returns the literal 1 instead of reading this constant;
     * the two values must be kept equal by hand.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Each ARGUMENT_ key names one Bundle entry that newInstance writes and onCreate reads back;
     * both sides must use the same key, and a key that is missing reads as null, 0 or false.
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
     * View types returned by getItemViewType and switched on in onCreateViewHolder; the dashboard
     * types 100 to 105 equal the matching LIST_ITEM_DASHBOARD ids, which lets the mapping between
     * them read one to one.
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
     * Item ids stored in mListItems; MeHolder.bind puts the id into the row's view tag and
     * MeHolder.onClick switches on it. All LIST_ITEM_, HEADER_ and FOOTER values share one list,
     * so they must stay distinct from each other (1–7, 12, 14–26, 27, 29–37, 100–105 as written).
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
     * Dashboard card ids; updateSectionsAndTitle adds them only for signed-in users with the
     * personal dashboard, and onBindViewHolder binds them through the cached holder fields rather
     * than through the holder argument.
     */
    private static final int LIST_ITEM_DASHBOARD_WELCOME = 100;
    private static final int LIST_ITEM_DASHBOARD_ACTIVITY = 101;
    private static final int LIST_ITEM_DASHBOARD_STATUS = 102;
    private static final int LIST_ITEM_DASHBOARD_IMPACT = 103;
    private static final int LIST_ITEM_DASHBOARD_BADGES = 104;
    private static final int LIST_ITEM_DASHBOARD_POINTS = 105;
    /**
     * Section header ids; getItemViewType maps HEADER_GOOD_STUFF, HEADER_MEMBERS, HEADER_ACCOUNT,
     * HEADER_OTHER and HEADER_SIGN_IN to the plain header layout, and HEADER_JOIN to the member
     * benefits header.
     */
    private static final int HEADER_GOOD_STUFF = 27;
    private static final int HEADER_MEMBERS = 29;
    private static final int HEADER_ACCOUNT = 30;
    private static final int HEADER_OTHER = 31;
    /**
     * Rows of the signed-out list; tapping them opens the join or sign-in flow through
     * MeHolder.onClick.
     */
    private static final int LIST_ITEM_JOIN = 32;
    private static final int LIST_ITEM_SIGN_IN = 33;
    private static final int HEADER_JOIN = 34;
    private static final int HEADER_SIGN_IN = 35;
    /**
     * FOOTER_TERMS_PRIVACY ends the signed-out list and carries a tappable legal-documents link;
     * FOOTER ends both signed-in lists and has no content to bind.
     */
    private static final int FOOTER_TERMS_PRIVACY = 36;
    private static final int FOOTER = 37;

    /**
     * Set in onCreateView; null before the view exists, which is why updateAdapter checks it
     * before touching the adapter.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created on the first updateAdapter call and kept across view recreation; a new RecyclerView
     * gets the same adapter re-attached.
     */
    private MeAdapter mAdapter;
    /**
     * The one list object created in onCreate; MeAdapter keeps a reference to it, so
     * updateSectionsAndTitle changes its contents in place instead of assigning a new list.
     */
    private List<Integer> mListItems;
    /**
     * True when the latest rebuild changed the number of rows; updateAdapter then re-attaches the
     * adapter instead of only notifying it, and resets this flag.
     */
    private boolean mUpdatedListItems;

    /**
     * True while a fragment transition animation runs; updateAdapter does no adapter work during
     * that time and records the request in mRefreshAdapter instead.
     */
    private boolean mFragmentAnimating = false;
    /**
     * Set when updateAdapter was skipped because of an animation or a missing view; the animation
     * end listener checks it and runs the skipped update.
     */
    private boolean mRefreshAdapter = false;
    /**
     * Menu handed over by the MenuProvider; updateOptionsMenu clears and refills it whenever the
     * signed-in or dashboard state may have changed.
     */
    private Menu mOptionsMenu;
    /**
     * Gear item found after inflation; onMenuItemSelected compares by identity against this
     * reference to open the account options.
     */
    private MenuItem mGearMenuItem;
    /**
     * The dialog most recently shown by this fragment; onPause dismisses it if showing, and the
     * benefit clickable spans hide it before navigating.
     */
    private AlertDialog mCurrentAlertDialog;
    /**
     * Benefit explanation dialog built once by explainBenefit and reused, with only its title and
     * text replaced on later calls.
     */
    private AlertDialog mBenefitDetailsDialog;
    /**
     * Text view inside the reused benefit dialog; explainBenefit writes the span-styled
     * explanation into it.
     */
    private TextView mBenefitDetailsTextView;
    private ProgressBar mProgressBar;
    private TextView mErrorTextView;
    /**
     * Loading and submitting indicator created in every onResume and discarded in onPause; each
     * use checks for null because messages can arrive while paused.
     */
    private SystemActivityDialog mSystemActivityDialog;
	/**
	 * Color resource used to tint dashboard icons through GraphicUtilities, which takes a resource
	 * id rather than a resolved color.
	 */
	private int mDashboardColorResource;
    /**
     * Resolved form of mDashboardColorResource for text and legend colors; it stays 0 if onCreate
     * runs without an activity.
     */
    private int mDashboardColorInt;

    /**
     * One cached holder per dashboard card. onCreateViewHolder hands back the same instance every
     * time it is asked, and message handlers rebind through these fields; onDestroyView sets all
     * six to null so a new view builds fresh ones.
     */
    private DashboardWelcomeViewHolder mDashboardWelcomeView;
    private DashboardStatusViewHolder mDashboardStatusView;
    private DashboardActivityViewHolder mDashboardActivityView;
    private DashboardImpactViewHolder mDashboardImpactView;
    private DashboardBadgesViewHolder mDashboardBadgesView;
    private DashboardPointsViewHolder mDashboardPointsView;

    /**
     * Email verification code from the launch arguments; onResume verifies it, and both
     * verification result handlers set it to null so the next resume does not verify again.
     */
    private String mEmailVerifyCode;
    /**
     * Event id passed into RaceFragment by showRace, which then resets it to 0.
     */
    private int mPreselectedEventId;
    /**
     * Ride profile id passed into VolunteerFragment by showVolunteer, which then resets it to -1.
     */
    private int mPreselectedVolunteerRideProfileId;

    /**
     * One-shot navigation flags read from the arguments. onResume opens the screen for the first
     * set flag, and each show method clears its own flag so the screen is not reopened on the next
     * resume.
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

    /**
     * The profile sub-flags are forwarded to ProfileFragment as they stand and then all cleared
     * together in showProfile; any one of them makes onResume open the profile.
     */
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

    /**
     * The race sub-flags are forwarded to RaceFragment by showRace and cleared right after;
     * mGotoRace alone triggers the navigation in onResume.
     */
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
     * Packs all 42 parameters into the arguments Bundle under the matching keys; callers pass them
     * by position, so a call site that swaps two neighbouring booleans compiles and opens the
     * wrong screen. Because onCreate reads these arguments every time it runs, a recreated
     * fragment starts again from the values given here.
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

        // Arguments must be set before the fragment is attached, which is why they are attached to
        // the new instance before it is returned.
        MeFragment meFragment = new MeFragment();
        meFragment.setArguments(args);
        return meFragment;
    }

    /**
     * Copies the launch arguments into fields, creates the item list and resolves the dashboard
     * color; it runs before onCreateView, so every field here is ready when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all flags keep their false defaults, the code stays null and both ids
        // stay 0.
        Bundle args = getArguments();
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
        // Created only here; the same object later backs the adapter, so it must never be
        // reassigned.
        mListItems = new ArrayList<>();
        // Every dashboard card tints with this one resource; changing it here recolors icons,
        // text, legends and chevrons together.
        mDashboardColorResource = R.color.icon_grass;
        // The resolved color is read only when an activity is present; otherwise
        // mDashboardColorInt keeps its default 0.
        if (getActivity() != null) mDashboardColorInt = getActivity().getColor(mDashboardColorResource);
    }

    /**
     * Registers for messages, inflates the shared recycler layout, wires pull-to-refresh and
     * installs the options menu provider; list content is filled in later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with the unregister call in onDestroyView; EventBus refuses
        // a second registration of the same subscriber, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // checkToScrollAndShowMenus casts the layout manager to LinearLayoutManager, so this must
        // remain a LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance that triggers a refresh comes from Device.swipeDistance rather than
        // the widget default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // A pull either starts one refresh or stops the spinner at once. When a fetch is already
        // running, the spinner is stopped here and the running fetch's messages update the screen
        // later.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Signed-out users have nothing to refresh, so the spinner is simply stopped.
                if (User.get(getActivity()).isLoggedIn()) {
                    if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                        if (!Dashboard.get(getActivity()).isGettingDashboard()) {
                            // After starting the refresh, the list is rebuilt right away; since
                            // the dashboard already has an updated date, the old cards stay
                            // visible until the new data arrives and the message handlers rebind
                            // them.
                            Dashboard.get(getActivity()).refreshDashboard();
                            updateSectionsAndTitle();
                            updateUI();
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // Benefits mode avoids a second concurrent fetch the same way;
                        // onGotBenefitsMessage or its failure twin stops the spinner later.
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

        // Both views are controlled by updateSectionsAndTitle, which shows the progress bar during
        // the first dashboard load and the error text when it fails.
        mProgressBar = view.findViewById(R.id.progress_bar);
        mErrorTextView = view.findViewById(R.id.error_text);

        // Tied to the view lifecycle owner at CREATED, so the provider is added with the view and
        // removed automatically when the view is destroyed; no manual removal is needed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // The menu reference is kept only when updateMeFragment returns true; otherwise
                // mOptionsMenu stays as it was and updateOptionsMenu has nothing new to fill.
                if (updateMeFragment()) {
                    mOptionsMenu = menu;
                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Only the gear item is handled here; returning false for anything else lets the
                // activity or other providers process it.
                if (menuItem == mGearMenuItem) {
                    showAccountOptions();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Rebuilds the options menu from scratch: clears it, then inflates the gear item only for
     * signed-in users of the personal dashboard, titled and tinted; in all other states the menu
     * ends up empty.
     */
    private void updateOptionsMenu() {
        Log.d("QM_MeFragment", "updateOptionsMenu: ");

        // Without an activity or before onCreateMenu has supplied a menu there is nothing to
        // update; onCreateMenu calls this again once the menu exists.
        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate gear items.
        mOptionsMenu.clear();

        if (
            Branding.get(getActivity()).isUsePersonalDashboard()
            && User.get(getActivity()).isLoggedIn()
        ) {
            getActivity().getMenuInflater().inflate(R.menu.menu_me_fragment, mOptionsMenu);

            // The stored reference is what onMenuItemSelected compares against; a stale item from
            // an earlier inflation would no longer match.
            mGearMenuItem = mOptionsMenu.findItem(R.id.menu_item_me_fragment_gear);

            if (mGearMenuItem != null) {
                mGearMenuItem.setTitle(getString(R.string.menu_item_gear_menu_item_title));

                // The icon is tinted with a SRC_IN blend filter, so its shape is kept and every
                // opaque pixel takes the fixed gear color.
                Drawable gearIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_gear_24);

                int gearColor = ResourcesCompat.getColor(getResources(), R.color.SymroadBlue, null);


                // getDrawable can return null, in which case the item keeps its inflated icon.
                if (gearIcon != null) {
                    gearIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(gearColor, BlendModeCompat.SRC_IN));
                    mGearMenuItem.setIcon(gearIcon);
                }
            }
        }
    }

    /**
     * Loads the transition animation itself so it can mark the fragment as animating; adapter
     * updates requested meanwhile wait until the animation ends and run once afterwards.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id; 0 means no transition, and the default handling is
        // used.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            // The listener snapshots the item list when the transition starts. An adapter refresh
            // asked for mid-animation runs when the transition ends.
            animation.setAnimationListener(new Animation.AnimationListener() {
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    // From here until onAnimationEnd, updateAdapter only records its request
                    // instead of touching the RecyclerView.
                    mFragmentAnimating = true;

                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag first lets the deferred updateAdapter call below pass its
                    // animation check.
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        // The deferred refresh always runs, because the adapter may not be attached
                        // yet or the row contents may have changed even when the ids did not.
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Runs on every resume in a fixed order: new loading dialog, early exit when updateMeFragment
     * says so, action bar and menu, then at most one pending action from a single if-else chain.
     * Verification and expiry dialogs fall through to the data fetch and list build at the end;
     * every delayed navigation branch returns early and skips them.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A fresh dialog each resume, because onPause dismisses the previous one and drops the
        // reference.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // When updateMeFragment returns false, nothing below runs: no menu, no navigation and no
        // data fetch.
        if (!updateMeFragment()) {
            return;
        }

        showActionBar();

        updateOptionsMenu();

        // A pending verification code wins over every other branch; its result messages show the
        // outcome dialog and clear the code.
        if (mEmailVerifyCode != null && !mEmailVerifyCode.isEmpty()) {
            User.get(getActivity()).verifyEmailWithCode(getActivity(), mEmailVerifyCode);

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isPasswordExpired()
            && !mGotoPassword
            && !mGotoProfile
        ) {
            // Not cancelable, so the only way out is OK, which opens the password screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.password_expired_fragment_title));
            builder.setMessage(getString(R.string.password_expired_msg));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPassword();
                }
            });

            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isProfileExpired()
            && !mGotoProfile
            && !mGotoPassword
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.profile_expired_fragment_title));
            builder.setMessage(getString(R.string.profile_expired_msg));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });

            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isVerifyEmail()
            && !mGotoProfile
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unverified_addresses_fragment_title));
            builder.setMessage(getString(R.string.unverified_profile_msg));

            builder.setPositiveButton(R.string.send_verification_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });

            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (mGotoContactInfo && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContactInfo();
                }
            }, 200);
            return;

        } else if (mGotoDeleteAccount && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDeleteAccount();
                }
            }, 200);
            return;

        } else if (mGotoDoNotContact && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDoNotContact();
                }
            }, 200);
            return;

        } else if (mGotoEmailJoin) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showJoinWithEmail();
                }
            }, 200);
            return;

        } else if (mGotoEmails && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmails();
                }
            }, 200);
            return;

        } else if (mGotoEmailSignIn && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSignInWithEmail();
                }
            }, 200);
            return;

        } else if (mGotoLocations && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLocations();
                }
            }, 200);
            return;

        } else if (mGotoPassword && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPassword();
                }
            }, 200);
            return;

        } else if (mGotoPhoto && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhoto();
                }
            }, 200);
            return;

        } else if (
            (
                mGotoProfile
                || mGotoProfileUsername
                || mGotoProfileFirstName
                || mGotoProfileLastName
                || mGotoProfileGender
                || mGotoProfileSmoker
                || mGotoProfileTimeZone
                || mGotoProfileHomeAddress
                || mGotoProfileOrgName
                || mGotoProfileOrgWebsite
                || mGotoProfileOrgAddress
                || mGotoProfileBaseline
                || mGotoProfileDepartTime
                || mGotoProfileReturnTime
                || mGotoProfileTravelCriteria
                || mGotoProfileAboutMe
                || mGotoProfileLanguages)
            && User.get(getActivity()).isLoggedIn()
        ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProfile();
                }
            }, 200);
            return;

        } else if (mGotoSupervisor && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSupervisor();
                }
            }, 200);
            return;

        } else if (mGotoRace && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRace();
                }
            }, 200);
            return;

        } else if (mGotoTransitPasses && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWallet();
                }
            }, 200);
            return;

        } else if (mGotoTripProfiles && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTripProfiles();
                }
            }, 200);
            return;

        } else if (mGotoVehicles && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVehicles();
                }
            }, 200);
            return;

        } else if (mGotoVolunteer && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVolunteer();
                }
            }, 200);
            return;

        } else if (mGotoWallet && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWallet();
                }
            }, 200);
            return;

        } else if (mGotoSignOut && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    signOut();
                }
            }, 200);
            return;
        }

        // Reached when no delayed navigation was scheduled. A signed-in user starts the fetch
        // matching the branding mode; a signed-out user with a join or sign-in flag is sent
        // straight there without a delay.
        if (User.get(getActivity()).isLoggedIn()) {
            if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                fetchDashboard();

            } else {
                fetchBenefits();
            }

        } else if (mGotoJoin) {
            showJoinWithEmail();

        } else if (mGotoSignIn) {
            showSignInWithEmail();
        }

        // The list is rebuilt even while a fetch is pending: dashboard users see the progress bar,
        // and the message handlers rebuild it again when data arrives.
        updateSectionsAndTitle();

        updateUI();
    }

    /**
     * Hides and dismisses the loading dialog and drops it; handlers that run before the next
     * resume find it null and skip it. An open alert is dismissed as well, so it does not outlive
     * the pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
            mSystemActivityDialog.dismiss();
        }
        mSystemActivityDialog = null;

        if (mCurrentAlertDialog != null && mCurrentAlertDialog.isShowing()) {
            mCurrentAlertDialog.dismiss();
        }
    }

    /**
     * Drops every reference to the destroyed view's card holders and stops receiving messages;
     * mAdapter survives and is re-attached to the next RecyclerView by updateAdapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.dismiss();
        }

        // Holders belong to the old RecyclerView; keeping them would make onCreateViewHolder hand
        // stale views to the new one.
        mDashboardWelcomeView = null;
        mDashboardActivityView = null;
        mDashboardStatusView = null;
        mDashboardImpactView = null;
        mDashboardBadgesView = null;
        mDashboardPointsView = null;

        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts the dashboard fetch; the result arrives as GotDashboardMessage or
     * FailedToGetDashboardMessage, which continue the chain with the points balance.
     */
    private void fetchDashboard() {
        if (getActivity() != null) {
            Dashboard.get(getActivity()).fetchDashboard();
        }
    }

    /**
     * Second step of the dashboard chain: after the dashboard, the points balance is fetched, and
     * its result messages rebuild the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardMessage(Dashboard.GotDashboardMessage message) {
        User.get(getActivity()).fetchPointsBalance(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardMessage(Dashboard.FailedToGetDashboardMessage message) {
        // Failure continues the chain exactly like success; updateSectionsAndTitle later shows the
        // error text because the dashboard reports an error.
        onGotDashboardMessage(null);
    }

    /**
     * Final step of the dashboard chain. Badges are fetched again only when they have loaded
     * before without error; otherwise the badges card fetches on its own when bound. The user is
     * sent to the trip planner if they joined or signed in from there; otherwise the spinner stops
     * and the list is rebuilt. Both message handlers in this chain pass null and never read their
     * argument.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPointsBalanceMessage(User.GotPointsBalanceMessage message) {
        if (
            DashboardBadges.get(getActivity()).getUpdatedDate() != null
            && DashboardBadges.get(getActivity()).getErrorGettingBadges() == null
        ) {
            DashboardBadges.get(getActivity()).fetchBadges(null);
        }

        if (User.get(getActivity()).isJoinOrSignInFromTripPlanner()) {
            // The trip-planner flag is cleared before navigating, so it redirects only once.
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);

            showRides();

        } else {
            mSwipeRefreshLayout.setRefreshing(false);

            updateSectionsAndTitle();

            updateUI();
        }

        // A new single-thread executor per call; shutdown stops it from accepting more tasks but
        // lets the queued refresh finish, after which the thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> Messages.get().refreshMessages(getActivity()));
        executorService.shutdown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPointsBalanceMessage(User.FailedToGetPointsBalanceMessage message) {
        onGotPointsBalanceMessage(null);
    }

    /**
     * Over-time results rebind only the activity card; the full list is not rebuilt, so other
     * cards keep their state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardActivityTripsOverTimeMessage(DashboardActivity.GotDashboardActivityTripsOverTimeMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardActivityView != null) {
            mDashboardActivityView.bind(LIST_ITEM_DASHBOARD_ACTIVITY);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardActivityTripsOverTimeMessage(DashboardActivity.FailedToGetDashboardActivityTripsOverTimeMessage message) {
        onGotDashboardActivityTripsOverTimeMessage(null);
    }

    /**
     * Status results rebind the status card through its cached holder; if no holder exists yet,
     * the data is shown when the holder is first bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardStatusMessage(DashboardStatus.GotDashboardStatusMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardStatusView != null) {
            mDashboardStatusView.bind(LIST_ITEM_DASHBOARD_STATUS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardStatusTimeMessage(DashboardStatus.FailedToGetDashboardStatusMessage message) {
        onGotDashboardStatusMessage(null);
    }

    /**
     * By-mode results share the activity card with over-time results; bind chooses which chart to
     * show from the saved chart and metric.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardActivityTripsByModeMessage(DashboardActivity.GotDashboardActivityTripsByModeMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardActivityView != null) {
            mDashboardActivityView.bind(LIST_ITEM_DASHBOARD_ACTIVITY);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardActivityTripsByModeMessage(DashboardActivity.FailedToGetDashboardActivityTripsByModeMessage message) {
        onGotDashboardActivityTripsByModeMessage(null);
    }

    /**
     * Impact results rebind the impact card, whose bind shows either the values or the error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardImpactMessage(DashboardImpact.GotDashboardImpactMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardImpactView != null) {
            mDashboardImpactView.bind(LIST_ITEM_DASHBOARD_IMPACT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardImpactsMessage(DashboardImpact.FailedToGetDashboardImpactsMessage message) {
        onGotDashboardImpactMessage(null);
    }

    /**
     * Badge results rebind the badges card; the refetch started in onGotPointsBalanceMessage also
     * ends here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardBadgesMessage(DashboardBadges.GotDashboardBadgesMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardBadgesView != null) {
            mDashboardBadgesView.bind(LIST_ITEM_DASHBOARD_BADGES);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardBadgesMessage(DashboardBadges.FailedToGetDashboardBadgesMessage message) {
        onGotDashboardBadgesMessage(null);
    }

    /**
     * Shows the loading dialog with false passed to showLoading, then asks Benefits to fetch;
     * onGotBenefitsMessage or its failure twin hides the dialog.
     */
    private void fetchBenefits() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.showLoading(false);
        }

        Benefits.get().fetchBenefits(getActivity());
    }

    /**
     * Handles both outcomes of a benefits fetch. The rows read their numbers from the Benefits
     * singleton when bound, so a failed fetch still shows whatever values Benefits holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotBenefitsMessage(Benefits.GotBenefitsMessage message) {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        if (User.get(getActivity()).isJoinOrSignInFromTripPlanner()) {
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);

            showRides();

        } else {
            mSwipeRefreshLayout.setRefreshing(false);

            updateSectionsAndTitle();

            updateUI();
        }

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> Messages.get().refreshMessages(getActivity()));
        executorService.shutdown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBenefitsMessage(Benefits.FailedToGetBenefitsMessage message) {
        onGotBenefitsMessage(null);
    }

    /**
     * Despite its name, this sets no title: it computes the row ids for the current user and
     * branding state and sets the progress bar and error text. It never touches the adapter, so
     * callers follow it with updateUI.
     */
    private void updateSectionsAndTitle() {

        List<Integer> newListItems = new ArrayList<>();
        if (User.get(getActivity()).isLoggedIn()) {
            if (Branding.get(getActivity()).isUsePersonalDashboard()) {

                // While the dashboard first loads show the progress bar; once loaded show the dashboard items,
                // or the error text if it could not be loaded
                if (Dashboard.get(getActivity()).isGettingDashboard() && Dashboard.get(getActivity()).getUpdatedDate() == null) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mErrorTextView != null) {
                        mErrorTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    // Cards need both a past update and no current error. For example, a refresh
                    // that fails after an earlier success has an updated date and an error, and
                    // lands in the error branch with an empty list.
                    if ((Dashboard.get(getActivity()).getUpdatedDate() != null) && (Dashboard.get(getActivity()).getErrorGettingDashboard() == null)) {
                        newListItems.add(LIST_ITEM_DASHBOARD_WELCOME);
                        newListItems.add(LIST_ITEM_DASHBOARD_ACTIVITY);
                        newListItems.add(LIST_ITEM_DASHBOARD_STATUS);
                        newListItems.add(LIST_ITEM_DASHBOARD_IMPACT);
                        // The badges card is optional, so the dashboard list has 7 rows with
                        // badges and 6 without.
                        if (Branding.get(getActivity()).isUseBadges()) {
                            newListItems.add(LIST_ITEM_DASHBOARD_BADGES);
                        }
                        newListItems.add(LIST_ITEM_DASHBOARD_POINTS);
                        newListItems.add(FOOTER);
                        if (mErrorTextView != null) {
                            mErrorTextView.setVisibility(View.INVISIBLE);
                        }
                    } else if ((mErrorTextView != null) && (getActivity() != null)) {
                        mErrorTextView.setTextColor(getActivity().getColor(R.color.primary_text));
                        String errorText = getString(R.string.internet_error_title) + " " + getString(R.string.internet_error);
                        mErrorTextView.setText(errorText);
                        mErrorTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Benefits layout: 26 rows in green mode, 25 without the emissions row, grouped
                // under four headers and closed by FOOTER.
                newListItems.add(HEADER_GOOD_STUFF);
                newListItems.add(LIST_ITEM_MONEY_SAVED);
                newListItems.add(LIST_ITEM_REWARDS_REDEEMED);
                newListItems.add(LIST_ITEM_MILES_NOT_DRIVEN);
                newListItems.add(LIST_ITEM_GAS_SAVED);
                newListItems.add(LIST_ITEM_CALORIES_BURNED);
                if (Branding.get(getActivity()).isGreenMode()) {
                    newListItems.add(LIST_ITEM_EMISSIONS_PREVENTED);
                }
                newListItems.add(LIST_ITEM_POINTS_EARNED);
                newListItems.add(HEADER_ACCOUNT);
                newListItems.add(LIST_ITEM_CONTACT_INFO);
                newListItems.add(LIST_ITEM_EMAILS);
                newListItems.add(LIST_ITEM_LOCATIONS);
                newListItems.add(LIST_ITEM_PASSWORD);
                newListItems.add(LIST_ITEM_PHOTO);
                newListItems.add(LIST_ITEM_PROFILE);
                newListItems.add(LIST_ITEM_RACE);
                newListItems.add(LIST_ITEM_SUPERVISOR);
                newListItems.add(LIST_ITEM_VEHICLES);
                newListItems.add(LIST_ITEM_VOLUNTEER);
                newListItems.add(LIST_ITEM_WALLET);
                newListItems.add(HEADER_MEMBERS);
                newListItems.add(LIST_ITEM_DO_NOT_CONTACT);
                newListItems.add(HEADER_OTHER);
                newListItems.add(LIST_ITEM_SIGN_OUT);
                newListItems.add(LIST_ITEM_DELETE_ACCOUNT);
                newListItems.add(FOOTER);
            }
        } else {
            // Signed-out layout: five rows, and the cached dashboard holders are dropped so a
            // later sign-in builds fresh cards. Only five of the six are nulled;
            // mDashboardPointsView is kept.
            newListItems.add(HEADER_JOIN);
            newListItems.add(LIST_ITEM_JOIN);
            newListItems.add(HEADER_SIGN_IN);
            newListItems.add(LIST_ITEM_SIGN_IN);
            newListItems.add(FOOTER_TERMS_PRIVACY);

            mDashboardWelcomeView = null;
            mDashboardActivityView = null;
            mDashboardStatusView = null;
            mDashboardImpactView = null;
            mDashboardBadgesView = null;
        }

        // If the number of list items changed then the adapter gets reset
        // Prevents resetting the adapter if there is no change which is unnecessary
        boolean isListSizeDifferent = newListItems.size() != mListItems.size();
        mUpdatedListItems = isListSizeDifferent;
        // Cleared and refilled in place because MeAdapter holds this same list object.
        mListItems.clear();
        mListItems.addAll(newListItems);
    }

    /**
     * Chooses the activity title: the dashboard title formatted with the user's first name, the
     * plain account title in benefits mode, or the signed-out title. Nothing changes unless
     * updateMeFragment returns true and an activity is attached.
     */
    private void setTitle() {
        if (updateMeFragment()) {
            if (getActivity() != null) {
                if (User.get(getActivity()).isLoggedIn()) {
                    if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                        getActivity().setTitle(getString(R.string.dashboard_welcome_text, User.get(getActivity()).getFirstName()));
                    } else {
                        getActivity().setTitle(getString(R.string.menu_item_me));
                    }
                } else {
                    getActivity().setTitle(getString(R.string.menu_item_go));
                }
            }
        }
    }

    /**
     * Applies a rebuilt list: title first, then the adapter, which may defer itself while a
     * transition runs.
     */
    private void updateUI() {
        setTitle();
        updateAdapter();
    }

    /**
     * Pushes mListItems into the RecyclerView one of three ways. It creates and attaches the
     * adapter the first time, re-attaches it after a row-count change or onto a fresh
     * RecyclerView, and otherwise only notifies it. During a transition or before the view exists,
     * it sets mRefreshAdapter so the animation end runs it later.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating && (mRecyclerView != null)) {
                // The pending flag is cleared here, before the work, so it reflects only requests
                // that were skipped.
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    // The adapter wraps mListItems itself, so later in-place changes to the list
                    // are what it shows after a notify.
                    mAdapter = new MeAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || (mRecyclerView.getAdapter() == null)) {
                    mUpdatedListItems = false;
                    // setListItems receives the same list object the adapter already holds.
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    // Same row count: every visible row is rebound from the updated list.
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Clears the flag first so a later resume does not sign out again, then shows the submitting
     * state; the result arrives as SignOutDone or SignOutFailed.
     */
    private void signOut() {
        mGotoSignOut = false;
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.showSubmitting(true);
        }
        User.get(getActivity()).signOut(getActivity());
    }

    /**
     * Sign-in completion switches the screen from the signed-out rows to the signed-in layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage message) {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        updateSectionsAndTitle();
        updateUI();
    }

    /**
     * Success and failure of sign-out both end in finishSigningOut, so the user sees the same
     * signed-out screen and alert either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutDoneMessage(User.SignOutDoneMessage message) {
        finishSigningOut();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutFailedMessage(User.SignOutFailedMessage message) {
        finishSigningOut();
    }

    /**
     * Rebuilds for the signed-out state, which also drops the dashboard holders, then shows the
     * signed-out alert as the current dialog.
     */
    private void finishSigningOut() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        updateSectionsAndTitle();
        updateUI();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.signed_out_alert_title));
        alertBuilder.setMessage(getString(R.string.signed_out_message));
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Clearing the code first stops onResume from sending it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailWithCodeDoneMessage(User.VerifyEmailWithCodeDoneMessage message) {
        mEmailVerifyCode = null;
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.email_verified_title));
        alertBuilder.setMessage(getString(R.string.email_verified_message));
        alertBuilder.setNegativeButton(getString(R.string.okay_all_caps), null);
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Failure also clears the code. The update button sets mGotoProfile before opening the
     * profile, and showProfile clears it again right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailWithCodeFailedMessage(User.VerifyEmailWithCodeFailedMessage message) {
        mEmailVerifyCode = null;
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.email_verified_fail_title));
        alertBuilder.setMessage(getString(R.string.email_verified_fail_message));
        alertBuilder.setNegativeButton(getString(R.string.okay_all_caps), null);
        alertBuilder.setPositiveButton(getString(R.string.update_all_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mGotoProfile = true;
                showProfile();
            }
        });
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Brings a dashboard card fully into view after its menus expand. The check is posted so it
     * runs after the next layout, once the menus have height. For example, a card at y 900 with
     * height 400 inside a 1200-pixel list ends at 1300, so the list scrolls smoothly to its
     * position. An off-screen card has no view, and nothing happens.
     */
    private void checkToScrollAndShowMenus(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                mRecyclerView.post(() -> {
                    if ((int) view.getY() + view.getHeight() > mRecyclerView.getLayoutManager().getHeight()) {
                        mRecyclerView.smoothScrollToPosition(position);
                    }
                });
            }
        }
    }

    /**
     * Opens the system chooser for plain-text sharing; without an activity or with null or empty
     * content, nothing happens.
     */
    private void showShareSheet(String content) {
        if ((getActivity() != null) && (content != null) && (!content.isEmpty())) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(sendIntent, ""));
        }
    }

    /**
     * Each show method builds the target fragment and hands it to the host activity. Every such
     * method casts the host to BottomNavActivity, so it only works inside that activity, and it
     * does nothing while no activity is attached. TripsFragment takes positional flags; here only
     * the eighth is true.
     */
    private void showCompletedTrips() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false, false, false, true, false,
                false, false, false, false, false, -1, -1, null, null, null, null, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Opens the account options screen from the gear menu item, hiding the loading dialog first.
     */
    private void showAccountOptions() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        AccountFragment fragment = AccountFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Clears the deep-link flag before navigating, so resuming this fragment later does not open
     * contact info again.
     */
    private void showContactInfo() {
        mGotoContactInfo = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        ContactInfoFragment fragment = ContactInfoFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * The more screen is opened with only its first flag set and every id argument -1.
     */
    private void showContactUs() {
        MoreFragment fragment = MoreFragment.newInstance(true, false, false, false, false, false,
                false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showDeleteAccount() {
        mGotoDeleteAccount = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        DeleteAccountReasonsFragment fragment = DeleteAccountReasonsFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Uses BaseFragment.showFragment with false, unlike the neighbouring methods, which call the
     * activity's changeFragment.
     */
    private void showDoNotContact() {
        mGotoDoNotContact = false;
        DoNotContactFragment fragment = DoNotContactFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * Both join flags are cleared, because either one leads here: mGotoEmailJoin from the delayed
     * branch, mGotoJoin from the signed-out branch.
     */
    private void showJoinWithEmail() {
        mGotoJoin = false;
        mGotoEmailJoin = false;

        RegionsFragment fragment = RegionsFragment.newInstance(null, null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showEmails() {
        mGotoEmails = false;
        EmailsFragment fragment = EmailsFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * Both sign-in flags are cleared for the same reason, since either flag can lead here.
     */
    private void showSignInWithEmail() {
        mGotoSignIn = false;
        mGotoEmailSignIn = false;

        SignInEmailFragment fragment = SignInEmailFragment.newInstance(null, null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * The more screen is opened with only its fifth flag set.
     */
    private void showLegalDocuments() {
        MoreFragment fragment = MoreFragment.newInstance(false, false, false, false, true, false,
                false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showLocations() {
        mGotoLocations = false;
        LocationsFragment fragment = LocationsFragment.newInstance(null, null);
        showFragment(fragment, false);
    }

    private void showPhoto() {
        mGotoPhoto = false;
        PhotoFragment fragment = PhotoFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * Reached from the deep link, the expired-password dialog and the password row; clearing the
     * flag stops the expiry check from being skipped on later resumes.
     */
    private void showPassword() {
        mGotoPassword = false;

        PasswordFragment fragment = PasswordFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * The fragment is built from the current sub-flags before they are cleared; clearing first
     * would always pass false and lose the target field.
     */
    private void showProfile() {
        ProfileFragment fragment = ProfileFragment.newInstance(mGotoProfileUsername, mGotoProfileFirstName, mGotoProfileLastName,
                mGotoProfileGender, mGotoProfileSmoker, mGotoProfileTimeZone, mGotoProfileHomeAddress, mGotoProfileOrgName,
                mGotoProfileOrgWebsite, mGotoProfileOrgAddress, mGotoProfileBaseline, mGotoProfileDepartTime,
                mGotoProfileReturnTime, mGotoProfileTravelCriteria, mGotoProfileAboutMe, mGotoProfileLanguages);

        mGotoProfile = false;
        mGotoProfileUsername = false;
        mGotoProfileFirstName = false;
        mGotoProfileLastName = false;
        mGotoProfileGender = false;
        mGotoProfileSmoker = false;
        mGotoProfileTimeZone = false;
        mGotoProfileHomeAddress = false;
        mGotoProfileOrgName = false;
        mGotoProfileOrgWebsite = false;
        mGotoProfileOrgAddress = false;
        mGotoProfileBaseline = false;
        mGotoProfileDepartTime = false;
        mGotoProfileReturnTime = false;
        mGotoProfileTravelCriteria = false;
        mGotoProfileAboutMe = false;
        mGotoProfileLanguages = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Same order: the event flags and the preselected event id go into RaceFragment first, then
     * reset, the id to 0.
     */
    private void showRace() {
        mGotoRace = false;

        RaceFragment fragment = RaceFragment.newInstance(mGotoRaceEvent, mGotoRaceEventIndividual, mGotoRaceEventTeam, mPreselectedEventId);
        mGotoRaceEvent = false;
        mGotoRaceEventIndividual = false;
        mGotoRaceEventTeam = false;
        mPreselectedEventId = 0;
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        showFragment(fragment, false);
    }

    /**
     * TripsFragment with only its fourth flag set and the current date as its date argument.
     */
    private void showRecordTrip() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, true, false,
                false, false, false, false, false, false, false, false, false,
                -1, -1, null, null, null,
                new Date(), -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Rewards screen with false and two -1 ids.
     */
    private void showRewards() {
        RewardsFragment fragment = RewardsFragment.newInstance(false, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * TripsFragment with only its fourteenth flag set.
     */
    private void showRewardsRedeemed() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, false, false, false, false, true,
                -1, -1, null, null, null, null, -1);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * When the fragment already in the container is a TripPlannerFragment, it is passed back to
     * changeBottomNavFragment instead of building a new one.
     */
    private void showRides() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {

            // Reuse the current trip planner fragment if it is showing, else create a new one
            BaseFragment fragment = (BaseFragment) bottomNavActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TripPlannerFragment) {
                bottomNavActivity.changeBottomNavFragment((TripPlannerFragment) fragment);
            } else {
                TripPlannerFragment tripPlannerFragment = TripPlannerFragment.newInstance(false, false, false, false, false, false, false, false);
                bottomNavActivity.changeBottomNavFragment(tripPlannerFragment);
            }
        }
    }

    private void showSupervisor() {
        mGotoSupervisor = false;
        SupervisorFragment fragment = SupervisorFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Plain trips screen with every flag false; it also clears mGotoTripProfiles.
     */
    private void showTrips() {
        mGotoTripProfiles = false;
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, -1, -1,
                null, null, null, null, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * TripsFragment with only its tenth flag set.
     */
    private void showTripProfiles() {
        mGotoTripProfiles = false;
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, true,
                false, false, false, false, -1, -1,
                null, null, null, null, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showVehicles() {
        mGotoVehicles = false;
        VehiclesFragment fragment = VehiclesFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * The ride profile id is passed in and then reset to -1.
     */
    private void showVolunteer() {
        mGotoVolunteer = false;
        VolunteerFragment fragment = VolunteerFragment.newInstance(mPreselectedVolunteerRideProfileId, null, false);
        mPreselectedVolunteerRideProfileId = -1;
        showFragment(fragment, false);
    }

    /**
     * Both wallet flags are cleared, since mGotoWallet and mGotoTransitPasses both lead here.
     */
    private void showWallet() {
        mGotoWallet = false;
        WalletFragment fragment = WalletFragment.newInstance();
        mGotoTransitPasses = false;
        showFragment(fragment, false);
    }

    /**
     * Picks the money-saved explanation from the state of the user's benefits: savings, trips,
     * always-driven trips, primary vehicle and account setup. Nothing shows before benefits have
     * loaded. For example, savings 0 with 5 trips all driven gives the record-trip message, with
     * the button label tappable. Each link span starts where indexOf finds the link text inside
     * the formatted message, so each message resource must contain its placeholder text.
     */
    private void explainMoneySaved() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_money_saved);
            SpannableString dialogMessage = null;
            if (Benefits.get().getSavings() > 0) {
                String irs = getString(R.string.link_irs_external);
                String message = getString(R.string.help_benefit_money_saved, irs);
                dialogMessage = new SpannableString(message);
                // The tab stop span covers the whole message and formats its paragraphs.
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(irs);
                // The link text opens a fixed external web address and is underlined explicitly.
                dialogMessage.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"),
                                      index, index + irs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialogMessage.setSpan(new UnderlineSpan(), index, index + irs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                // With trips but no savings, the text names the most likely reason: every trip was
                // driven, no primary vehicle is set, or neither.
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_money_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_money_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    dialogMessage = new SpannableString(getString(R.string.help_benefit_money_notsaved));
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_money_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_money_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_money_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_money_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch above assigns a message, so only an empty resource string skips the
            // dialog.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Same decision shape as the money-saved text, keyed on redeemed rewards, trips, points
     * balance and redemptions. For example, rewards 0, 4 trips and a points balance of 120 give
     * the points message, linking to the rewards screen.
     */
    private void explainRewardsRedeemed() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_rewards_redeemed);
            SpannableString dialogMessage = null;
            if (Benefits.get().getRewards() > 0) {
                String rewardsRedeemed = getString(R.string.link_rewards_redeemed);
                String message = getString(R.string.help_benefit_rewards_redeemed, rewardsRedeemed);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(rewardsRedeemed);
                dialogMessage.setSpan(benefitGotoRewardsRedeemedClickableSpan(),
                                      index, index + rewardsRedeemed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                // A points balance takes precedence over past redemptions when deciding what to
                // tell a user with trips but no redeemed rewards.
                if (Benefits.get().getPointsBalance() > 0) {
                    String qummutePoints = getString(R.string.label_qummute_points);
                    String message = getString(R.string.help_benefit_rewards_input, qummutePoints);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(qummutePoints);
                    dialogMessage.setSpan(benefitGotoRewardsClickableSpan(),
                                          index, index + qummutePoints.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (Benefits.get().isRedemptions()) {
                    String rewardsRedeemed = getString(R.string.link_rewards_redeemed);
                    String message = getString(R.string.help_benefit_rewards_redeemed, rewardsRedeemed);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(rewardsRedeemed);
                    dialogMessage.setSpan(benefitGotoRewardsRedeemedClickableSpan(),
                                          index, index + rewardsRedeemed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (User.get(getActivity()).isAccountSetup()) {
                    String rewards = getString(R.string.link_rewards);
                    String message = getString(R.string.help_benefit_rewards_notredeemed, rewards);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(rewards);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + rewards.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String profile = getString(R.string.label_profile);
                    String message = getString(R.string.help_benefit_incompleteprofile_norewards, profile);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(profile);
                    dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                          index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (Benefits.get().getPointsBalance() > 0) {
                String qummutePoints = getString(R.string.label_qummute_points);
                String message = getString(R.string.help_benefit_rewards_input, qummutePoints);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(qummutePoints);
                dialogMessage.setSpan(benefitGotoRewardsClickableSpan(),
                                      index, index + qummutePoints.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (User.get(getActivity()).isAccountSetup()) {
                String rewards = getString(R.string.link_rewards);
                String message = getString(R.string.help_benefit_rewards_notredeemed, rewards);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(rewards);
                dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                      index, index + rewards.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_incompleteprofile_norewards, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Miles-not-driven explanation. With miles the text links to the completed trips list;
     * without, it follows the same trips, vehicle and profile checks as the money-saved text.
     */
    private void explainMilesNotDriven() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_miles_not_driven);
            SpannableString dialogMessage = null;
            if (Benefits.get().getMiles() > 0) {
                String seeMyTrips = getString(R.string.link_see_my_trips);
                String message = getString(R.string.help_benefit_miles_completed_trip, seeMyTrips);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(seeMyTrips);
                dialogMessage.setSpan(benefitGotoCompletedTripsClickableSpan(),
                                      index, index + seeMyTrips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_miles_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_miles_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String noneDeclined = getString(R.string.help_benefit_miles_none);
                    dialogMessage = new SpannableString(noneDeclined);
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_miles_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_miles_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_miles_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_miles_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Gas-saved explanation. With gas saved, the vehicles link opens the vehicles screen and is
     * underlined; otherwise the same trips, vehicle and profile checks apply.
     */
    private void explainGasSaved() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_gas_saved);
            SpannableString dialogMessage = null;
            if (Benefits.get().getGas() > 0) {
                String vehicles = getString(R.string.link_vehicles);
                String message = getString(R.string.help_benefit_gas_entries, vehicles);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(vehicles);
                dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                      index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialogMessage.setSpan(new UnderlineSpan(), index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_gas_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_gas_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String noneDriven = getString(R.string.help_benefit_gas_none);
                    dialogMessage = new SpannableString(noneDriven);
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_gas_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_gas_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_gas_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_gas_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Builds one walking paragraph and one biking paragraph from fixed numbers passed into string
     * resources, chosen by the gender code. For example, 3 walking trips, no biking trips and
     * gender code 1 give only the walking paragraph, with its default string. If calories are
     * positive but both trip counts are 0, the message is empty and no dialog appears.
     */
    private void explainCaloriesBurned() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_calories_burned);
            SpannableString dialogMessage = null;
            if (Benefits.get().getCalories() > 0) {
                // Gender codes 2 and 3 select their own calorie estimates; any other code uses the default one.
                boolean female = (Benefits.get().getGender() == 2);
                boolean transgender = (Benefits.get().getGender() == 3);

                // Starts empty so the blank-line separator is added only when both paragraphs
                // exist.
                String message = "";
                String walkCalories = null;
                String bikeCalories = null;
                if (Benefits.get().getWalkTrips() > 0) {
                    if (female) {
                        walkCalories = getString(R.string.help_benefit_calories_calorie_female, String.valueOf(255));
                    } else if (transgender) {
                        walkCalories = getString(R.string.help_benefit_calories_calorie_transgender, String.valueOf(204));
                    } else {
                        walkCalories = getString(R.string.help_benefit_calories_calorie_male, String.valueOf(230));
                    }
                    message = message + getString(R.string.help_benefit_calories_walking, String.valueOf(2), walkCalories);
                }

                if (Benefits.get().getBikeTrips() > 0) {
                    if (female) {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_female, String.valueOf(364));
                    } else if (transgender) {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_transgender, String.valueOf(292));
                    } else {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_male, String.valueOf(328));
                    }
                    // Two blank lines keep the biking paragraph apart from the walking one.
                    if (!message.isEmpty()) {
                        message += "\n\n";
                    }
                    message = message + getString(R.string.help_benefit_calories_bicycling, String.valueOf(10), bikeCalories);
                }

                // The tab stop span is applied even when the message is empty; a zero-length range
                // is allowed.
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Each calorie phrase gets a link to a fixed external page plus an underline,
                // found by searching the joined text.
                if (walkCalories != null) {
                    int index = message.indexOf(walkCalories);
                    dialogMessage.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"),
                                          index, index + walkCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialogMessage.setSpan(new UnderlineSpan(), index, index + walkCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (bikeCalories != null) {
                    // lastIndexOf finds the later occurrence, the one in the biking paragraph,
                    // even if the same phrase also appears earlier in the text.
                    int index = message.lastIndexOf(bikeCalories);
                    dialogMessage.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"),
                                          index, index + bikeCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialogMessage.setSpan(new UnderlineSpan(), index, index + bikeCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (Benefits.get().getBikeTrips() == 0 && Benefits.get().getWalkTrips() == 0) {
                if (User.get(getActivity()).isAccountSetup()) {
                    String recordTrip = getString(R.string.link_record_trip_calories);
                    String message = getString(R.string.help_benefit_calories_nobiketrips, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String profile = getString(R.string.label_profile);
                    String message = getString(R.string.help_benefit_calories_incompleteprofile, profile);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(profile);
                    dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                          index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                String team = getString(R.string.link_us);
                String message = getString(R.string.help_benefit_calories_noentries, team);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(team);
                dialogMessage.setSpan(benefitGotoContactUsClickableSpan(),
                                      index, index + team.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Emissions explanation, using the same trips, vehicle and profile checks as the other
     * benefits, with different resource strings.
     */
    private void explainEmissionsPrevented() {
        if (Benefits.get().getUpdatedDate() == null) {
            // Nothing to explain until the benefits have been updated
            return;
        }

        final SpannableString message;
        final String title = getString(R.string.me_mysubscriptiondetails_emissions_tag);

        // With prevented emissions, the amount comes from a fixed value formatted into its own
        // string; it is underlined but carries no link.
        if (Benefits.get().getEmissions() > 0) {

            final String carbonDioxideEmissions = getString(R.string.explain_benefit_emissions_amount, String.valueOf(19.6));
            {
                final String explainBenefit = getString(R.string.explain_benefit_emissions, carbonDioxideEmissions);
                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Underline the emissions amount
                {
                    final int start = explainBenefit.indexOf(carbonDioxideEmissions);
                    final int end = start + carbonDioxideEmissions.length();

                    message.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Make subscript
                {
                    // Looks for the digit 2 and lowers it at its first and last occurrence; a 2
                    // earlier than intended would be lowered instead, and a message with a single
                    // 2 gets both spans on that one character.
                    final String targetTag = "2";

                    {
                        final int start = explainBenefit.indexOf(targetTag);
                        final int end = start + targetTag.length();

                        message.setSpan(BaseSpans.SubscriptSizeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message.setSpan(new BaseSubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    {
                        final int start = explainBenefit.lastIndexOf(targetTag);
                        final int end = start + targetTag.length();

                        message.setSpan(BaseSpans.SubscriptSizeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message.setSpan(new BaseSubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                explainBenefit(title, new SpannableString(message));
            }

        } else if (Benefits.get().getTotalTrips() > 0) {

            // With trips but no emissions, the text names the likely reason: every trip was
            // driven, no primary vehicle is set, or neither.
            if (Benefits.get().alwaysDrove()) {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String rewardsTag = getString(R.string.qummute_recordtrip_tracktrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_zeromiles, rewardsTag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(rewardsTag);
                    final int end = start + rewardsTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoVehiclesClickableSpan();
                {
                    final String vehiclesTag = getString(R.string.me_vehicles_link_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_zeromiles_novehicle, vehiclesTag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(vehiclesTag);
                    final int end = start + vehiclesTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                message = new SpannableString(getString(R.string.explain_benefit_emissions_zeromiles_normal));

            }


        } else if (User.get(getActivity()).isAccountSetup() == true) {

            if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoVehiclesClickableSpan();
                {
                    final String vehiclesTag = getString(R.string.me_vehicles_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_novehicles, vehiclesTag);

                    message = new SpannableString(explainBenefit);

                    // Format the paragraph tabs
                    message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final int start = explainBenefit.indexOf(vehiclesTag);
                    final int end = start + vehiclesTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String profileTag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_normal, profileTag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } else {

            if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
                final String profileTag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_noprofileorvehicle, profileTag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                {
                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
                final String profileTag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_noprofile, profileTag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                {
                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }

        // Every branch assigns message, so it is never null here; an empty resource string skips
        // the dialog.
        if (message.length() > 0) {
            explainBenefit(title, message);
        }
    }

    /**
     * Points explanation: positive points link to recording a trip, with wording that depends on
     * whether trips exist. No points but trips link to the contact screen. No trips link to
     * recording a trip for set-up accounts, otherwise to the profile.
     */
    private void explainPointsEarned() {
        if (Benefits.get().getUpdatedDate() == null) {
            // Nothing to explain until the benefits have been updated
            return;
        }

        final SpannableString message;
        final String title = getString(R.string.nav_level_points_tag);

        if (Benefits.get().getPoints() > 0) {

            if (Benefits.get().getTotalTrips() > 0) {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String tag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_points_normal, tag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(tag);
                    final int end = start + tag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String tag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_points_zeropoints, tag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(tag);
                    final int end = start + tag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } else if (Benefits.get().getTotalTrips() > 0) {

            final BaseClickableSpan urlSpan = benefitGotoContactUsClickableSpan();
            {
                final String tag = getString(R.string.contact_us_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_zeropointsmiles, tag);

                message = new SpannableString(explainBenefit);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else if (User.get(getActivity()).isAccountSetup() == true) {

            final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
            {
                final String tag = getString(R.string.qummute_recordtrip_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_noplan, tag);

                message = new SpannableString(explainBenefit);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {

            final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
            {
                final String tag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_noprofile, tag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (message.length() > 0) {
            explainBenefit(title, message);
        }
    }

    /**
     * Creates the explanation dialog on first use and then reuses it, changing only the title and
     * text on each call. Either way it becomes mCurrentAlertDialog, so onPause and the clickable
     * spans can reach it.
     */
    private void explainBenefit(final String title, final SpannableString description) {
        if (mBenefitDetailsDialog == null && getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflated with the RecyclerView as parent so layout parameters resolve, but not
            // attached to it; the dialog owns the view.
            final View view = inflater.inflate(R.layout.dialog_muted_text, mRecyclerView, false);
            mBenefitDetailsTextView = view.findViewById(R.id.text_view);
            mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());  // Make hyperlinks clickable

            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);

            mBenefitDetailsDialog = builder.create();
        }

        // On a reused dialog, the new title and text replace the previous explanation's.
        mBenefitDetailsDialog.setTitle(title);
        mBenefitDetailsTextView.setText(description);

        mCurrentAlertDialog = mBenefitDetailsDialog;
        mCurrentAlertDialog.show();
    }

    /**
     * Each span factory returns a new link span that hides the current dialog and then navigates.
     * Hiding rather than dismissing keeps the reusable dialog alive, and each link uses its own
     * span object.
     */
    private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showVehicles();
            }
        };
    }

    /**
     * Used by most explanation texts; it opens trip recording through showRecordTrip, with the
     * current date.
     */
    private BaseClickableSpan benefitGotoRecordTripClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRecordTrip();
            }
        };
    }

    /**
     * Opens the profile using whatever profile sub-flags are currently set, normally none by this
     * time.
     */
    private BaseClickableSpan benefitGotoProfileClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showProfile();
            }
        };
    }

    /**
     * Opens the rewards screen in the bottom navigation.
     */
    private BaseClickableSpan benefitGotoRewardsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRewards();
            }
        };
    }

    /**
     * Opens the trips screen configured for redeemed rewards.
     */
    private BaseClickableSpan benefitGotoRewardsRedeemedClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRewardsRedeemed();
            }
        };
    }

    /**
     * Opens the trips screen configured for completed trips.
     */
    private BaseClickableSpan benefitGotoCompletedTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showCompletedTrips();
            }
        };
    }

    /**
     * Opens the more screen with its contact option set.
     */
    private BaseClickableSpan benefitGotoContactUsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showContactUs();
            }
        };
    }

    /**
     * The spinner adapters read the Dashboard singleton on every call instead of keeping a copy,
     * so the menus show whatever option lists Dashboard holds; an out-of-range position yields an
     * empty label.
     */
    private class StatusMetricSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusMetricSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getMetrics().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getMetrics().size()) {
                return Dashboard.get(getActivity()).getMetrics().get(position).getLabel();
            }

            return "";
        }
    }

    /**
     * Status time periods come from getStatusTimePeriods, a list kept apart from the one the
     * impact and activity cards use.
     */
    private class StatusTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusTimePeriodSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getStatusTimePeriods().size();
        }
        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getStatusTimePeriods().size()) {
                return Dashboard.get(getActivity()).getStatusTimePeriods().get(position).getLabel();
            }
            return "";
        }
    }

    /**
     * Organization locations for the competitor that shows the extra location menu.
     */
    private class StatusCompetitorOrgLocationSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorOrgLocationSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getCompetitorOrgLocations().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitorOrgLocations().size()) {
                return Dashboard.get(getActivity()).getCompetitorOrgLocations().get(position).getLabel();
            }

            return "";
        }
    }

    /**
     * Competitor choices for the status card.
     */
    private class StatusCompetitorSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getCompetitors().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitors().size()) {
                return Dashboard.get(getActivity()).getCompetitors().get(position).getLabel();
            }

            return "";
        }
    }

    @Override
    public String getTAG() {
        return "QM_MeFragment";
    }
    @Override
    public int getFragmentContainerType() {
        return 1;
    }

    /**
     * Base of every row holder: makes the whole row clickable, stores the item id in the row tag,
     * and sends taps to the matching explain or show method. Ids with no case, such as headers,
     * footers and dashboard cards, ignore the tap. The header and footer holders call
     * setClickable(false) after this constructor.
     */
    private abstract class MeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private MeHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        private MeHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        /**
         * Every subclass bind calls this first, so the tag always holds the current id before a
         * tap can be handled.
         */
        private void bind(int id) {
            itemView.setTag(id);

        }

        @Override
        public void onClick(View view) {
            // The tag is an Integer set by bind; tapping a row that was never bound would find no
            // tag.
            final int id = (int) view.getTag();

            switch (id) {
                case LIST_ITEM_MONEY_SAVED: {
                    explainMoneySaved();
                } break;

                case LIST_ITEM_REWARDS_REDEEMED: {
                    explainRewardsRedeemed();
                } break;

                case LIST_ITEM_MILES_NOT_DRIVEN: {
                    explainMilesNotDriven();
                } break;

                case LIST_ITEM_GAS_SAVED: {
                    explainGasSaved();
                } break;

                case LIST_ITEM_CALORIES_BURNED: {
                    explainCaloriesBurned();
                } break;

                case LIST_ITEM_EMISSIONS_PREVENTED: {
                    explainEmissionsPrevented();
                } break;

                case LIST_ITEM_POINTS_EARNED: {
                    explainPointsEarned();
                } break;

                case LIST_ITEM_SIGN_IN: {
                    showSignInWithEmail();
                } break;

                case LIST_ITEM_JOIN: {
                    showJoinWithEmail();
                } break;

                case LIST_ITEM_DO_NOT_CONTACT: {
                    showDoNotContact();
                } break;

                case LIST_ITEM_CONTACT_INFO: {
                    showContactInfo();
                } break;

                case LIST_ITEM_EMAILS: {
                    showEmails();
                } break;

                case LIST_ITEM_LOCATIONS: {
                    showLocations();
                } break;

                case LIST_ITEM_PASSWORD: {
                    showPassword();
                } break;

                case LIST_ITEM_PHOTO: {
                    showPhoto();
                } break;

                case LIST_ITEM_PROFILE: {
                    showProfile();
                } break;

                case LIST_ITEM_RACE: {
                    showRace();
                } break;

                case LIST_ITEM_SUPERVISOR: {
                    showSupervisor();
                } break;

                case LIST_ITEM_VEHICLES: {
                    showVehicles();
                } break;

                case LIST_ITEM_VOLUNTEER: {
                    showVolunteer();
                } break;

                case LIST_ITEM_WALLET: {
                    showWallet();
                } break;
                case LIST_ITEM_SIGN_OUT: {
                    signOut();
                } break;
                case LIST_ITEM_DELETE_ACCOUNT: {
                    showDeleteAccount();
                } break;
            }
        }
    }

    /**
     * Single-title row, used for the join and sign-in rows of the signed-out list.
     */
    private class TitleViewHolder extends MeHolder {
        private final TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_me_title);

            mTitleTextView = itemView.findViewById(R.id.item_title_text_view);
        }

        private void bind(final String title, final int id) {
            super.bind(id);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Benefit row: icon, title and the formatted value shown as detail.
     */
    private class TitleIconDetailViewHolder extends MeHolder {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_title_icon_detail);

            itemView.setOnClickListener(this);

            mIconImageView = (ImageView) itemView.findViewById(R.id.imageViewDetailIcon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.textViewDetailTitle);
            mDetailTextView = (TextView) itemView.findViewById(R.id.textViewDetail);
        }

        /**
         * The color filter is cleared each time, so benefit icons always show in their own colors.
         */
        private void bind(int iconDrawableId, final String title, final String detail, final int id) {
            super.bind(id);

            mIconImageView.setImageResource(iconDrawableId);
            mIconImageView.clearColorFilter();
            mTitleTextView.setText(title);
            mDetailTextView.setText(detail);
        }
    }

    private class TitleIconViewHolder extends MeHolder {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.textViewIconTitle);
            mIconImageView = (ImageView) itemView.findViewById(R.id.imageViewIcon);
        }

        /**
         * -1 means no tint; any other value is applied as a SRC_IN color. Opaque white is also -1
         * as an int, so white cannot be requested as a tint.
         */
        private void bind(int iconDrawableId, int colorId, final String title, final int id) {
            super.bind(id);

            mIconImageView.setImageResource(iconDrawableId);
            if (colorId != -1) {
                mIconImageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.clearColorFilter();
            }

            mTitleTextView.setText(title);
        }
    }

    /**
     * Field initializers run after the super constructor returns, so itemView is already inflated
     * when this lookup runs.
     */
    private class FooterTextViewHolder extends MeHolder {
        private final TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textViewFooterTitle);

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_footer_text);

            itemView.setClickable(false);
        }

        /**
         * The legal-documents listener goes on the text only; the row itself stays non-clickable.
         */
        private void bind(int position) {
            super.bind(position);

            mTitleTextView.setText(getString(R.string.title_me_footer_text));
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLegalDocuments();
                }
            });
        }
    }

    /**
     * Empty footer row; its bind only records the id.
     */
    private class FooterViewHolder extends MeHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    /**
     * Header of the signed-out list; its three check marks are reset and tinted green on every
     * bind.
     */
    private class HeaderMemberBenefitsViewHolder extends MeHolder {
        private final ImageView mImageViewCheck1 = (ImageView) itemView.findViewById(R.id.imageViewCheck1);
        private final ImageView mImageViewCheck2 = (ImageView) itemView.findViewById(R.id.imageViewCheck2);
        private final ImageView mImageViewCheck3 = (ImageView) itemView.findViewById(R.id.imageViewCheck3);

        private HeaderMemberBenefitsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_header_member_benefits);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);

            mImageViewCheck1.setImageResource(R.drawable.ic_check_circle);
            mImageViewCheck2.setImageResource(R.drawable.ic_check_circle);
            mImageViewCheck3.setImageResource(R.drawable.ic_check_circle);

            int qummuteGreen = ResourcesCompat.getColor(getResources(), R.color.qummuteGreen, null);

            mImageViewCheck1.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
            mImageViewCheck2.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
            mImageViewCheck3.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Plain section header; both the row and its title ignore taps.
     */
    private class HeaderViewHolder extends MeHolder {
        private final TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textViewHeaderTitle);

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_header);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title, int position) {
            super.bind(position);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Adapts the shared id list to rows. getItemViewType chooses the layout and onBindViewHolder
     * fills it, and the casts there depend on the two mappings agreeing.
     */
    private class MeAdapter extends RecyclerView.Adapter<MeHolder> {
        private List<Integer> mListItems;

        private MeAdapter(List<Integer> arrayList) {
            mListItems = arrayList;
        }

        /**
         * Dashboard types return their cached holder, so each card has exactly one holder per
         * view, which is what the message handlers rebind. This relies on each dashboard id
         * appearing at most once in the list.
         */
        @Override
        public MeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL:
                    return new TitleIconDetailViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_MEMBER_BENEFITS:
                    return new HeaderMemberBenefitsViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER_TERMS_PRIVACY:
                    return new FooterTextViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_DASHBOARD_WELCOME:
                    if (mDashboardWelcomeView == null) {
                        mDashboardWelcomeView = new DashboardWelcomeViewHolder(layoutInflater, parent);
                    }

                    return mDashboardWelcomeView;
                case RECYCLER_VIEW_TYPE_DASHBOARD_ACTIVITY:
                    if (mDashboardActivityView == null) {
                        mDashboardActivityView = new DashboardActivityViewHolder(layoutInflater, parent);
                    }

                    return mDashboardActivityView;
                case RECYCLER_VIEW_TYPE_DASHBOARD_STATUS:
                    if (mDashboardStatusView == null) {
                        mDashboardStatusView = new DashboardStatusViewHolder(layoutInflater, parent);
                    }

                    return mDashboardStatusView;
                case RECYCLER_VIEW_TYPE_DASHBOARD_IMPACT:
                    if (mDashboardImpactView == null) {
                        mDashboardImpactView = new DashboardImpactViewHolder(layoutInflater, parent);
                    }

                    return mDashboardImpactView;
                case RECYCLER_VIEW_TYPE_DASHBOARD_BADGES:
                    if (mDashboardBadgesView == null) {
                        mDashboardBadgesView = new DashboardBadgesViewHolder(layoutInflater, parent);
                    }

                    return mDashboardBadgesView;
                case RECYCLER_VIEW_TYPE_DASHBOARD_POINTS:
                    if (mDashboardPointsView == null) {
                        mDashboardPointsView = new DashboardPointsViewHolder(layoutInflater, parent);
                    }

                    return mDashboardPointsView;
                // Account links and any id without its own type fall back to the icon-and-title
                // row.
                default:
                    return new TitleIconViewHolder(layoutInflater, parent);
            }
        }

        /**
         * Binds by item id through nested switches. Each cast must match the holder that
         * onCreateViewHolder made for that id's view type. Dashboard ids bind through the cached
         * fields, which are the same objects as holder, and any id not listed ends in the footer
         * cast.
         */
        @Override
        public void onBindViewHolder(MeHolder holder, int position) {
            int itemViewType = mListItems.get(position);

            switch (itemViewType) {
                case LIST_ITEM_MONEY_SAVED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_money_savings, getString(R.string.title_me_dashboard_savings), Format.get().moneyDollars(Benefits.get().getSavings()), itemViewType);
                    return;
                case LIST_ITEM_REWARDS_REDEEMED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_money_rewards, getString(R.string.title_me_dashboard_rewards), Format.get().moneyDollars(Benefits.get().getRewards()), itemViewType);
                    return;
                case LIST_ITEM_MILES_NOT_DRIVEN:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_miles, getString(R.string.title_me_dashboard_miles), Format.get().miles(getActivity(), Benefits.get().getMiles(), false), itemViewType);
                    return;
                case LIST_ITEM_GAS_SAVED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_fuel, getString(R.string.title_me_dashboard_gas), Format.get().gas(getActivity(), Benefits.get().getGas(), true), itemViewType);
                    return;
                case LIST_ITEM_CALORIES_BURNED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_calories, getString(R.string.title_me_dashboard_calories), Format.get().calories(Benefits.get().getCalories()), itemViewType);
                    return;
                case LIST_ITEM_EMISSIONS_PREVENTED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_emissions, getString(R.string.title_me_dashboard_emissions), Format.get().emissions(getActivity(), Benefits.get().getEmissions(), true), itemViewType);
                    return;
                case LIST_ITEM_POINTS_EARNED:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_points, getString(R.string.title_me_dashboard_points), Format.get().points(Benefits.get().getPoints()), itemViewType);
                    return;
                default:
                    switch (itemViewType) {
                        case LIST_ITEM_DO_NOT_CONTACT:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_report_problem, -1, getString(R.string.do_not_contact_list), itemViewType);
                            return;
                        case LIST_ITEM_CONTACT_INFO:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_account_circle, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.contact_info), itemViewType);
                            return;
                        case LIST_ITEM_EMAILS:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_mail, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_emails), itemViewType);
                            return;
                        case LIST_ITEM_LOCATIONS:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_map, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_locations), itemViewType);
                            return;
                        case LIST_ITEM_PASSWORD:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_vpn_key, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.change_password), itemViewType);
                            return;
                        case LIST_ITEM_PHOTO:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_photo, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_photo), itemViewType);
                            return;
                        case LIST_ITEM_PROFILE:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_profile, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.my_profile), itemViewType);
                            return;
                        case LIST_ITEM_RACE:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_ethnicity_race, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_race), itemViewType);
                            return;
                        case LIST_ITEM_SUPERVISOR:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_people, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_supervisor), itemViewType);
                            return;
                        case LIST_ITEM_VEHICLES:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_car, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_vehicles), itemViewType);
                            return;
                        case LIST_ITEM_VOLUNTEER:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_volunteer_activism, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_volunteer), itemViewType);
                            return;
                        case LIST_ITEM_WALLET:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_wallet, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.manage_wallet), itemViewType);
                            return;
                        case LIST_ITEM_SIGN_OUT:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_account_signout, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.sign_out), itemViewType);
                            return;
                        case LIST_ITEM_DELETE_ACCOUNT:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_destroy, -1, getString(R.string.delete_account), itemViewType);
                            return;
                        // HEADER_GOOD_STUFF is bound as a plain header here, matching its early
                        // exit in getItemViewType.
                        case HEADER_GOOD_STUFF:
                            ((HeaderViewHolder) holder).bind(getString(R.string.header_me_account), itemViewType);
                            return;
                        default:
                            switch (itemViewType) {
                                case HEADER_MEMBERS:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_support), itemViewType);
                                    return;
                                case HEADER_ACCOUNT:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_community), itemViewType);
                                    return;
                                case HEADER_OTHER:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_dashboard), itemViewType);
                                    return;
                                case LIST_ITEM_JOIN:
                                    ((TitleViewHolder) holder).bind(getString(R.string.title_me_footer_demo_mode), itemViewType);
                                    return;
                                case LIST_ITEM_SIGN_IN:
                                    ((TitleViewHolder) holder).bind(getString(R.string.title_me_footer_offline_mode), itemViewType);
                                    return;
                                case HEADER_JOIN:
                                    ((HeaderMemberBenefitsViewHolder) holder).bind(itemViewType);
                                    return;
                                case HEADER_SIGN_IN:
                                    ((HeaderViewHolder) holder).bind("", itemViewType);
                                    return;
                                case FOOTER_TERMS_PRIVACY:
                                    ((FooterTextViewHolder) holder).bind(itemViewType);
                                    return;
                                default:
                                    switch (itemViewType) {
                                        case LIST_ITEM_DASHBOARD_WELCOME:
                                            mDashboardWelcomeView.bind(itemViewType);
                                            return;
                                        case LIST_ITEM_DASHBOARD_ACTIVITY:
                                            mDashboardActivityView.bind(itemViewType);
                                            return;
                                        case LIST_ITEM_DASHBOARD_STATUS:
                                            mDashboardStatusView.bind(itemViewType);
                                            return;
                                        case LIST_ITEM_DASHBOARD_IMPACT:
                                            mDashboardImpactView.bind(itemViewType);
                                            return;
                                        case LIST_ITEM_DASHBOARD_BADGES:
                                            mDashboardBadgesView.bind(itemViewType);
                                            return;
                                        case LIST_ITEM_DASHBOARD_POINTS:
                                            mDashboardPointsView.bind(itemViewType);
                                            return;
                                        default:
                                            ((FooterViewHolder) holder).bind(itemViewType);
                                            return;
                                    }
                            }
                    }
            }
        }

        /**
         * Row count is the shared list's current size, so it updates as soon as the list is
         * refilled in place.
         */
        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Maps an item id to a layout type. HEADER_GOOD_STUFF and the four ids in the break case
         * reach the final header return. For example, 29 breaks out and returns 5; 16 reaches the
         * inner default and returns 2.
         */
        @Override
        public int getItemViewType(int position) {
            int i = mListItems.get(position);
            if (i != HEADER_GOOD_STUFF) {
                switch (i) {
                    case LIST_ITEM_MONEY_SAVED:
                    case LIST_ITEM_REWARDS_REDEEMED:
                    case LIST_ITEM_MILES_NOT_DRIVEN:
                    case LIST_ITEM_GAS_SAVED:
                    case LIST_ITEM_CALORIES_BURNED:
                    case LIST_ITEM_EMISSIONS_PREVENTED:
                    case LIST_ITEM_POINTS_EARNED:
                        return RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL;
                    default:
                        switch (i) {
                            case HEADER_MEMBERS:
                            case HEADER_ACCOUNT:
                            case HEADER_OTHER:
                            case HEADER_SIGN_IN:
                                break;
                            case LIST_ITEM_JOIN:
                            case LIST_ITEM_SIGN_IN:
                                return RECYCLER_VIEW_TYPE_TITLE;
                            case HEADER_JOIN:
                                return RECYCLER_VIEW_TYPE_HEADER_MEMBER_BENEFITS;
                            case FOOTER_TERMS_PRIVACY:
                                return RECYCLER_VIEW_TYPE_FOOTER_TERMS_PRIVACY;
                            case FOOTER:
                                return RECYCLER_VIEW_TYPE_FOOTER;
                            default:
                                switch (i) {
                                    case LIST_ITEM_DASHBOARD_WELCOME:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_WELCOME;
                                    case LIST_ITEM_DASHBOARD_ACTIVITY:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_ACTIVITY;
                                    case LIST_ITEM_DASHBOARD_STATUS:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_STATUS;
                                    case LIST_ITEM_DASHBOARD_IMPACT:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_IMPACT;
                                    case LIST_ITEM_DASHBOARD_BADGES:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_BADGES;
                                    case LIST_ITEM_DASHBOARD_POINTS:
                                        return RECYCLER_VIEW_TYPE_DASHBOARD_POINTS;
                                    default:
                                        return RECYCLER_VIEW_TYPE_TITLE_ICON;
                                }
                        }
                }
            }

            return RECYCLER_VIEW_TYPE_HEADER;
        }

        /**
         * Replaces the adapter's list reference; callers pass the fragment's own list.
         */
        public void setListItems(List<Integer> newListItems) {
            mListItems = newListItems;
        }
    }

    /**
     * Welcome card: profile photo plus shortcuts to rides, trips and rewards, tinted with the
     * dashboard color.
     */
    private class DashboardWelcomeViewHolder extends MeHolder {
        private final ShapeableImageView mImageView = (ShapeableImageView) itemView.findViewById(R.id.imageView);
        private final ProgressBar mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        private DashboardWelcomeViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_dashboard_welcome);
            TextView welcomeTextView = (TextView) itemView.findViewById(R.id.textViewWelcome);
            TextView rideCountTextView = (TextView) itemView.findViewById(R.id.textViewRideCount);
            TextView tripCountTextView = (TextView) itemView.findViewById(R.id.textViewTripCount);
            TextView pointsCountTextView = (TextView) itemView.findViewById(R.id.textViewPointsCount);
            ImageView imageViewRides = (ImageView) itemView.findViewById(R.id.imageViewRides);
            ImageView imageViewTrips = (ImageView) itemView.findViewById(R.id.imageViewTrips);
            ImageView imageViewRewards = (ImageView) itemView.findViewById(R.id.imageViewRewards);
            LinearLayout ridesLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutRides);
            LinearLayout tripsLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutTrips);
            LinearLayout pointsLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutPoints);
            // Rounds all corners of the photo by a scaled size of 30.
            mImageView.setShapeAppearanceModel(mImageView.getShapeAppearanceModel().toBuilder()
                    .setAllCornerSizes((int) Device.scaledDimension(30.0f)).build());
            // Tinting is skipped without an activity, leaving the inflated colors.
            if (getActivity() != null) {
                welcomeTextView.setTextColor(mDashboardColorInt);
                rideCountTextView.setTextColor(mDashboardColorInt);
                pointsCountTextView.setTextColor(mDashboardColorInt);
                tripCountTextView.setTextColor(mDashboardColorInt);
                GraphicUtilities.colorImageView(getActivity(), imageViewRides, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), imageViewTrips, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), imageViewRewards, mDashboardColorResource);
            }
            welcomeTextView.setText(getString(R.string.title_dashboard_welcome));
            ridesLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRides();
                }
            });
            tripsLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrips();
                }
            });
            pointsLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRewards();
                }
            });
        }

        /**
         * The photo is reloaded on every bind, so a changed photo shows after the next dashboard
         * rebuild.
         */
        private void bind(int itemViewType) {
            super.bind(itemViewType);

            updatePhoto();
        }

        /**
         * Loads the user's photo URL with Picasso and hides the spinner on success or error,
         * falling back to the default photo on error. Without a URL, gender code 2 shows
         * profile_photo_male, 3 shows profile_photo_female, and any other code shows the default.
         */
        public void updatePhoto() {
            if (getActivity() != null) {
                if (!(User.get(getActivity()).getPhotoURL() == null || User.get(getActivity()).getPhotoURL().isEmpty())) {
                    mImageView.setContentDescription(getString(R.string.title_profile_photo));
                    Picasso.get().load(User.get(getActivity()).getPhotoURL()).into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            if (getActivity() != null) {
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo));
                            }

                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (getActivity() != null) {
                    switch (User.get(getActivity()).getGender()) {
                        case 2:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo_male));
                            return;
                        case 3:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo_female));
                            return;
                        default:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo));
                            return;
                    }
                }
            }
        }
    }

    /**
     * Impact time periods share Dashboard.getTimePeriods with the activity card's time spinner.
     */
    private class ImpactTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
		private ImpactTimePeriodSpinnerAdapter() {

			super(MeFragment.this.getActivity(), null, 0);

		}

		@Override
		public int getCount() {
			return Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size();
		}

        @Override
        public Object getItem(int i) {
            if (i < Dashboard.get(getActivity()).getTimePeriods().size()) {
                return Dashboard.get(getActivity()).getTimePeriods().get(i).getLabel();
            }
            return "";
        }


    }

    /**
     * Status card: a ring chart of the user's share for the chosen metric, plus metric,
     * competitor, location and time menus. The constructor restores the saved choices and starts a
     * fetch. The result comes back through onGotDashboardStatusMessage, which calls bind to show
     * the chart or the error.
     */
    private class DashboardStatusViewHolder extends MeHolder {
        // status chart views
        private final ConstraintLayout mChartLayout = itemView.findViewById(R.id.pie_chart_layout);
        private final PieChart mChart = itemView.findViewById(R.id.status_chart);
        private final BaseSpinner mMetricSpinner = itemView.findViewById(R.id.status_metric_spinner);
        private final BaseSpinner mCompetitorSpinner =
                itemView.findViewById(R.id.competitor_spinner);
        private final BaseSpinner mCompetitorOrgLocationSpinner =
                itemView.findViewById(R.id.competitor_org_location_spinner);
        private final BaseSpinner mTimePeriodSpinner = itemView.findViewById(R.id.status_time_period_spinner);
        private final ImageView mMetricIcon = itemView.findViewById(R.id.status_metric_imageview);
        private final ImageView mPinIcon = itemView.findViewById(R.id.status_pin_imageview);
        private final ImageView mShareIcon = itemView.findViewById(R.id.status_share_imageview);
        private final ImageView mMenuIcon =
                itemView.findViewById(R.id.me_card_menu_icon_image_view);
        private final ProgressBar mProgressBar = itemView.findViewById(R.id.status_progressBar);
        private final TextView mStatusErrorTextView = itemView.findViewById(R.id.status_error_textview);
        private final ConstraintLayout mMenusLayout = itemView.findViewById(R.id.status_spinner_menus_layout);
        private final TextView mSummaryTextView = itemView.findViewById(R.id.status_summary_textview);
        private Drawable mPinUnselected, mPinSelected;
        private Drawable mDownChevron, mUpChevron;

        private DashboardStatusViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_row_status);

            SwitchCompat editSwitch = itemView.findViewById(R.id.dashboard_item_edit_switch);
            TextView editLabel = itemView.findViewById(R.id.edit_label);
            // The edit controls in the shared row layout are hidden on this screen.
            editSwitch.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);

            // Drawing Parameters
            mChart.getDescription().setEnabled(false);
            mChart.setDrawEntryLabels(false);
            mChart.setDrawHoleEnabled(true);
            mChart.setRotationEnabled(false);
            mChart.setHoleColor(Color.TRANSPARENT);
            // A 60 percent hole turns the pie into a ring, leaving the center for the percentage
            // text.
            mChart.setHoleRadius(60);
            mChart.setTransparentCircleAlpha(0);
            mChart.setDrawCenterText(true);
            mChart.getLegend().setEnabled(false);

            // Pin Icon
            mPinUnselected = null;
            mPinSelected = null;
            if (getActivity() != null) {
                mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pin_unselected);
                mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pin_selected);
                GraphicUtilities.colorDrawable(getActivity(), mPinUnselected, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mPinSelected, mDashboardColorResource);
            }

            // Menu Icon
            mDownChevron = null;
            mUpChevron = null;
            if (getActivity() != null) {
                mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_down);
                mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_up);
                GraphicUtilities.colorDrawable(getActivity(), mDownChevron, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mUpChevron, mDashboardColorResource);
            }

            // Share Icon
            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);
            }

            // Layout
            mChartLayout.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            mMenusLayout.setVisibility(View.GONE);

            // Clickable Elements
            mMetricSpinner.setClickable(true);
            mCompetitorSpinner.setClickable(true);
            mCompetitorOrgLocationSpinner.setClickable(true);
            mTimePeriodSpinner.setClickable(true);
            mStatusErrorTextView.setClickable(true);

            // Labels
            TextView statusLabel = itemView.findViewById(R.id.status_label);
            statusLabel.setText(getString(R.string.status).toUpperCase());
            mSummaryTextView.setText("");
            mSummaryTextView.setTextColor(mDashboardColorInt);

            // Error TextView
            String tryAgain = getString(R.string.try_again);
            String errorMessage = getString(R.string.communication_error_prompt) + " " + tryAgain;
            SpannableString ss = new SpannableString(errorMessage);
            int startIndex = errorMessage.indexOf(tryAgain);
            int endIndex = startIndex + tryAgain.length();
            ss.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // EventListeners //
            mStatusErrorTextView.setText(ss);
            mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { fetchStatus(); }
            });

            // Toggles the menu row; updateMenus then flips the chevron and scrolls the card into
            // view when it opens.
            mMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenusLayout.getVisibility() == View.GONE) {
                        mMenusLayout.setVisibility(View.VISIBLE);
                    } else {
                        mMenusLayout.setVisibility(View.GONE);
                    }
                    updateMenus();
                }
            });

            // The pinned state lives in DashboardStatus; the icon only mirrors it.
            mPinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DashboardStatus.get(getActivity()).togglePinnedView();
                    updatePinIcon();
                }
            });
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share link callback may come off the main thread, so the chooser is
                    // started through runOnUiThread.
                    DashboardStatus.get(getActivity()).generateShareLink(new DashboardStatus.DashboardStatusShareLinkCallbackInterface() {
                        @Override
                        public void doneGettingShareLink(String shareLink, Exception exception) {
                            if (exception == null && shareLink != null && !shareLink.isEmpty()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareSheet(shareLink);
                                        }
                                    });
                                }
                            }
                        }
                    });

                }
            });
            // The saved metric is restored before the listener is attached. The spinner can still
            // report the restored position once, and the equality check in the listener makes that
            // report a no-op.
            mMetricSpinner.setAdapter(new StatusMetricSpinnerAdapter());
            int currentMetric = DashboardStatus.get(getActivity()).getSelectedMetric();
            for (int index = 0; index < Dashboard.get(getActivity()).getMetrics().size(); index++) {
                Dashboard.DashboardMetricOption metricOption = Dashboard.get(getActivity()).getMetrics().get(index);
                if (metricOption.getMetric() == currentMetric) {
                    mMetricSpinner.setSelection(index);
                    updateIconsForSelectedMetric();
                    break;
                }
            }
            mMetricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A real change stores the metric, refreshes the icon, menus and pin, then
                    // refetches.
                    if (position < Dashboard.get(getActivity()).getMetrics().size()) {
                        Dashboard.DashboardMetricOption metricOption = Dashboard.get(getActivity()).getMetrics().get(position);

                        if (metricOption.getMetric() != DashboardStatus.get(getActivity()).getSelectedMetric()) {
                            DashboardStatus.get(getActivity()).setSelectedMetric(metricOption.getMetric());
                            updateIconsForSelectedMetric();
                            updateMenus();
                            updatePinIcon();
                            fetchStatus();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Each touch also calls performClick, then returns false so the spinner still handles
            // the touch itself.
            mMetricSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mMetricSpinner.performClick();
                    return false;
                }
            });

            // The competitor choice is always stored, but a fetch starts only when
            // userMadeSelection reports true, so restoring the menu does not start a request.
            mCompetitorSpinner.setAdapter(new StatusCompetitorSpinnerAdapter());
            updateCompetitorMenu();
            mCompetitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getCompetitors().size()) {
                        Dashboard.DashboardCompetitorOption competitorOption = Dashboard.get(getActivity()).getCompetitors().get(position);

                        if (competitorOption.getCompetitor() != DashboardStatus.get(getActivity()).getSelectedCompetitor()) {
                            DashboardStatus.get(getActivity()).setSelectedCompetitor(competitorOption.getCompetitor());
                            updatePinIcon();
                            updateMenus();
                            if (mCompetitorSpinner.userMadeSelection()) { fetchStatus(); }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            mCompetitorSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCompetitorSpinner.performClick();
                    return false;
                }
            });

            // The location choice follows the same rule: stored always, fetched only on a user
            // selection.
            mCompetitorOrgLocationSpinner.setAdapter(new StatusCompetitorOrgLocationSpinnerAdapter());
            updateCompetitorOrgLocationMenu();
            mCompetitorOrgLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getCompetitorOrgLocations().size()) {
                        Dashboard.DashboardCompetitorOrgLocationOption competitorOrgLocationOption =
                                Dashboard.get(getActivity()).getCompetitorOrgLocations().get(position);

                        if (competitorOrgLocationOption.getLocationId() != DashboardStatus.get(getActivity()).getSelectedCompetitorOrgLocation()) {
                            DashboardStatus.get(getActivity()).setSelectedCompetitorOrgLocation(competitorOrgLocationOption.getLocationId());
                            updatePinIcon();
                            if (mCompetitorOrgLocationSpinner.userMadeSelection()) { fetchStatus(); }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            mCompetitorOrgLocationSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCompetitorOrgLocationSpinner.performClick();
                    return false;
                }
            });

            // Restores the saved status time period. Basic periods select the first matching
            // option and stop. Period 8 with a custom range also has to match the saved custom id
            // and keeps scanning. For example, options with custom ids 4 and 7 and a saved id of 7
            // select the second.
            mTimePeriodSpinner.setAdapter(new StatusTimePeriodSpinnerAdapter());

            int currentTimePeriod = DashboardStatus.get(getActivity()).getSelectedTimePeriod();
            int currentCustomTimePeriodId = DashboardStatus.get(getActivity()).getSelectedCustomTimePeriodId();
            for (int index = 0; index < Dashboard.get(getActivity()).getStatusTimePeriods().size(); index++) {
                Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(getActivity()).getStatusTimePeriods().get(index);
                Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
                if (timePeriodOption.getTimePeriod() == currentTimePeriod) { // Basic Time Period
                    if (currentTimePeriod != 8 || customTimePeriod == null) {
                        mTimePeriodSpinner.setSelection(index);
                        break;
                    } else if (currentCustomTimePeriodId == customTimePeriod.getId()) { // Custom time period with matching id
                        mTimePeriodSpinner.setSelection(index);
                    }
                }
            }
            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getStatusTimePeriods().size()) {
                        Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(getActivity()).getStatusTimePeriods().get(position);
                        Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();

                        int currentTimePeriod = DashboardStatus.get(getActivity()).getSelectedTimePeriod();
                        int currentCustomTimePeriodId = DashboardStatus.get(getActivity()).getSelectedCustomTimePeriodId();

                        // A change is either a different period or the same period with a custom
                        // range of a different id. Custom ids above 0 are stored, and anything
                        // else stores 0.
                        if (timePeriodOption.getTimePeriod() != currentTimePeriod ||
                                (customTimePeriod != null && customTimePeriod.getId() != currentCustomTimePeriodId)) {
                            DashboardStatus.get(getActivity()).setSelectedTimePeriod(timePeriodOption.getTimePeriod());
                            if (customTimePeriod != null && customTimePeriod.getId() > 0) {
                                DashboardStatus.get(getActivity()).setSelectedCustomTimePeriodId(customTimePeriod.getId());
                            } else {
                                DashboardStatus.get(getActivity()).setSelectedCustomTimePeriodId(0);
                            }
                            updatePinIcon();
                            fetchStatus();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTimePeriodSpinner.performClick();
                    return false;
                }
            });

            // Initial state: pin and menus drawn from the stored choices, then the first status
            // fetch.
            updatePinIcon();
            updateMenus();
            fetchStatus();
        }

        /**
         * Shows the spinner while a fetch runs, starts one if status has never loaded or failed,
         * and otherwise shows the result or the error.
         */
        private void bind(int position) {
            super.bind(position);

            if (DashboardStatus.get(getActivity()).isGettingStatus()) {
                fetchingStatus();
            } else if (DashboardStatus.get(getActivity()).getUpdatedDate() == null &&
                    DashboardStatus.get(getActivity()).getErrorGettingStatus() == null) {
                fetchStatus();
            } else {
                doneFetchingStatus(DashboardStatus.get(getActivity()).getErrorGettingStatus());
            }
        }

        /**
         * Icon and tint come from Dashboard for the selected metric; a missing drawable leaves the
         * old icon.
         */
        private void updateIconsForSelectedMetric() {
            if (getActivity() != null) {
                int iconRes = Dashboard.get(getActivity()).metricIcon(DashboardStatus.get(getActivity()).getSelectedMetric());
                int color = Dashboard.get(getActivity()).metricColor(DashboardStatus.get(getActivity()).getSelectedMetric());
                Drawable drawable = ContextCompat.getDrawable(getActivity(), iconRes);
                if (drawable != null) {
                    GraphicUtilities.colorDrawable(getActivity(), drawable, color);
                    mMetricIcon.setImageDrawable(drawable);
                }
            }
        }

        /**
         * UI first, then the request; the result message calls bind, which reaches
         * doneFetchingStatus.
         */
        private void fetchStatus() {
            fetchingStatus();
            DashboardStatus.get(getActivity()).fetchStatus(null);
        }

        /**
         * Dims and disables every control while loading; image alpha 75 of 255 matches the 0.3
         * view alpha used for the spinners.
         */
        private void fetchingStatus() {
            mShareIcon.setImageAlpha(75);
            mMetricSpinner.setAlpha(0.3f);
            mCompetitorSpinner.setAlpha(0.3f);
            mCompetitorOrgLocationSpinner.setAlpha(0.3f);
            mTimePeriodSpinner.setAlpha(0.3f);
            mShareIcon.setEnabled(false);
            mMetricSpinner.setEnabled(false);
            mCompetitorSpinner.setEnabled(false);
            mCompetitorOrgLocationSpinner.setEnabled(false);
            mTimePeriodSpinner.setEnabled(false);

            // Graphs
            mChartLayout.setVisibility(View.INVISIBLE);
            mChart.highlightValues(null);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);

            // ProgressBar
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Restores the controls; on success redraws summary, center text and chart, on error shows
         * the retry text.
         */
        private void doneFetchingStatus(Exception e) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mShareIcon.setImageAlpha(255);
            mMetricSpinner.setAlpha(1.0f);
            mCompetitorSpinner.setAlpha(1.0f);
            mCompetitorOrgLocationSpinner.setAlpha(1.0f);
            mTimePeriodSpinner.setAlpha(1.0f);
            mShareIcon.setEnabled(true);
            mMetricSpinner.setEnabled(true);
            mCompetitorSpinner.setEnabled(true);
            mCompetitorOrgLocationSpinner.setEnabled(true);
            mTimePeriodSpinner.setEnabled(true);

            if (e != null) {
                mStatusErrorTextView.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) {
                    updateStatusSummary();
                    updateStatusCenterText();
                    updateStatusPieChart();
                }
            }
        }

        /**
         * Treats the user result as a fraction. For example, 0.35 draws a 0.35 slice in the metric
         * color and a 0.65 grey slice. A result of 0 or below draws one full grey slice.
         */
        private void updateStatusPieChart() {
            if(getActivity() != null) {
                // pie chart data entries
                ArrayList<PieEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();

                // get user result
                double userResult = DashboardStatus.get(getActivity()).getUserResult();

                // user has metric data
                if (userResult > 0.0) {
                    // user result to highlight
                    entries.add(new PieEntry((float) userResult, ""));
                    // remaining result
                    entries.add(new PieEntry((float) (1.0 - userResult),
                            ""));

                    // highlighted portion is metric type color
                    colors.add(getActivity().getColor(Dashboard.get(getActivity()).metricColor(
                            DashboardStatus.get(getActivity()).getSelectedMetric())));

                    // remaining result is the light grey color
                    colors.add(getActivity().getColor(R.color.md_grey_300));
                    // user has no metric data
                } else {
                    entries.add(new PieEntry(1.0F,
                            ""));

                    // no data is light grey color
                    colors.add(getActivity().getColor(R.color.md_grey_300));
                }

                // pie chart data set
                PieDataSet dataSet = new PieDataSet(entries, "");
                // set size for gap between slices
                dataSet.setSliceSpace(4.0F);
                // hide values
                dataSet.setDrawValues(false);
                // colors of slices
                dataSet.setColors(colors);

                // pie chart data
                PieData pieData = new PieData(dataSet);

                mChart.setData(pieData);
                mChart.highlightValues(null);
                // show the chart
                mChartLayout.setVisibility(View.VISIBLE);
                // update chart
                mChart.invalidate();

                // entry animation
                mChart.animateXY(300,
                        300);
            }
        }

        /**
         * update the pin icon state
         */
        private void updatePinIcon() {
            // Without an activity the unselected pin is shown.
            if (getActivity() != null && DashboardStatus.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                // update content description
                mPinIcon.setContentDescription(getString(R.string.accessibility_pin_selected));
            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                // update content description
                mPinIcon.setContentDescription(getString(R.string.accessibility_pin_unselected));
            }
        }

        /**
         * update the menus display
         */
        private void updateMenus() {
            // competitor with organization locations is selected
            if (DashboardStatus.get(getActivity()).getSelectedCompetitor() == 2) {
                mCompetitorOrgLocationSpinner.setVisibility(View.VISIBLE);
            // other competitor keep org location spinner hidden
            } else {
                mCompetitorOrgLocationSpinner.setVisibility(View.GONE);
            }

            // showing menus
            if (mMenusLayout.getVisibility() == View.VISIBLE) {
                // menu icon is up chevron
                mMenuIcon.setImageDrawable(mUpChevron);
                // update content description
                mMenuIcon.setContentDescription(getString(
                        R.string.accessibility_menu_icon_hide_menus));
                // get current layout position of me card
                int layoutPosition = getLayoutPosition();
                // ensure the me card is visible
                checkToScrollAndShowMenus(layoutPosition);
            // not showing menus
            } else {
                // menu icon is down chevron
                mMenuIcon.setImageDrawable(mDownChevron);
                // update content description
                mMenuIcon.setContentDescription(getString(
                        R.string.accessibility_menu_icon_show_menus));
            }
        }

        /**
         * update the summary text view of the status
         */
        private void updateStatusSummary() {
            // Summary text comes ready-made from DashboardStatus.
            mSummaryTextView.setText(DashboardStatus.get(getActivity()).summary());
        }

        /**
         * update the text displayed in the center of the status pie chart
         */
        private void updateStatusCenterText() {
            // The whole percent string is styled: start is always 0, because a string is found in
            // itself at index 0, and end is its length. For example, a formatted 35% gets all
            // three spans over its full length.
            String centerText = Format.get().percentString(
                    DashboardStatus.get(getActivity()).getUserResult());

            SpannableString spannable = new SpannableString(centerText);
            // center text range, start index
            int start = centerText.indexOf(centerText);
            // center text range, end index
            int end = centerText.length() + start;

            spannable.setSpan(new RelativeSizeSpan(1.6F), start, end, 0);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

            mChart.setCenterText(spannable);
        }

        /**
         * update the competitor menu
         */
        private void updateCompetitorMenu() {
            // get current selected competitor
            int currentCompetitor = DashboardStatus.get(getActivity()).getSelectedCompetitor();
            // match competitor in menu
            for (int i = 0; i < Dashboard.get(getActivity()).getCompetitors().size(); i++) {
                // is this the competitor menu that matches the current competitor
                if (Dashboard.get(getActivity()).getCompetitors().get(i).getCompetitor() ==
                        currentCompetitor) {
                    // then update selected position
                    mCompetitorSpinner.setSelection(i);
                    return;
                }
            }
        }

        /**
         * update the competitor organization location menu
         */
        private void updateCompetitorOrgLocationMenu() {
            // get current selected competitor organization location
            int currentCompetitorOrgLocation =
                    DashboardStatus.get(getActivity()).getSelectedCompetitorOrgLocation();
            // match competitor organization location in menu
            for (int i = 0;
                 i < Dashboard.get(getActivity()).getCompetitorOrgLocations().size();
                 i++) {
                // is this the competitor organization location menu that matches the
                // current competitor organization location
                if (Dashboard.get(getActivity()).getCompetitorOrgLocations()
                        .get(i).getLocationId() == currentCompetitorOrgLocation) {
                    // then update selected position
                    mCompetitorOrgLocationSpinner.setSelection(i);
                    return;
                }
            }
        }
    }

    //endregion status view holder

//region points view holder

    private class DashboardPointsViewHolder extends MeHolder {
        // points views
        private final TextView mPointsAwardedTextView;
        private final TextView mPointsBalanceTextView;

        private DashboardPointsViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.me_points_card);

            ImageView pointsAwardedIcon = itemView.findViewById(R.id.points_awarded_image_view);
            ImageView pointsBalanceIcon = itemView.findViewById(R.id.points_balance_image_view);
            mPointsAwardedTextView = itemView.findViewById(R.id.points_awarded_text_view);
            mPointsBalanceTextView = itemView.findViewById(R.id.points_balance_text_view);

            // color my points icons
            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), pointsAwardedIcon,
                        mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), pointsBalanceIcon,
                        mDashboardColorResource);
            }
        }

        /**
         * Values come from User when bound, so the card shows the balance fetched at the end of
         * the dashboard chain.
         */
        private void bind(int position) {
            super.bind(position);

            // set points awarded value
            mPointsAwardedTextView.setText(
                    Format.get().points(User.get(getActivity()).getPointsAwarded()));
            // set points balance value
            mPointsBalanceTextView.setText(
                    Format.get().points(User.get(getActivity()).getPointsBalance()));
        }
    }

    /**
     * Impact card: one row per impact result with icon, value, label and an expandable analogy,
     * plus a time menu. Row views are found by numbered resource names, so the layout must define
     * every index up to the impact count.
     */
    private class DashboardImpactViewHolder extends MeHolder {
		private final ConstraintLayout mImpactLayout;
        private final ProgressBar mProgressBar;
        private final TextView mStatusErrorTextView;
        private final ConstraintLayout mMenusLayout;
		private final BaseSpinner mTimePeriodSpinner;
        private final ImageView mMenuIcon;
        private final ImageView mPinIcon;
        private final ImageView mShareIcon;
        private final TextView mSummaryTextView;
        // impact chart arrays
        private final List<ImageView> mImpactIcons;
        private final List<TextView> mImpactValues;
        private final List<TextView> mImpactLabels;
        private final List<TextView> mImpactAnalogies;
        private final List<ImageView> mImpactMenus;
        private final List<Drawable> mImpactMenuDownChevrons;
        private final List<Drawable> mImpactMenuUpChevrons;
        // graphics
        private Drawable mImpactLastRowIconBackgroundClosed;
        private Drawable mImpactLastRowIconBackgroundOpen;
        private Drawable mPinUnselected;
        private Drawable mPinSelected;
        private Drawable mDownChevron;
        private Drawable mUpChevron;




		/**
		 * Builds the rows from the impacts known at construction time, restores the time period
		 * and starts a fetch. It reads the last impact, so at least one impact result must exist.
		 */
		private DashboardImpactViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.fragment_me_dashboard_impact);

			mImpactLayout = (ConstraintLayout) itemView.findViewById(R.id.impactDataLayout);
			ImageView logoImageView = (ImageView) itemView.findViewById(R.id.impactLogoImageView);
			mPinIcon = (ImageView) itemView.findViewById(R.id.impactPinIcon);
			mShareIcon = (ImageView) itemView.findViewById(R.id.impactShareIcon);
			mMenuIcon = (ImageView) itemView.findViewById(R.id.impactMenuIcon);
			mProgressBar = (ProgressBar) itemView.findViewById(R.id.impactProgressBar);
			mStatusErrorTextView = (TextView) itemView.findViewById(R.id.impactStatusErrorTextView);
			mMenusLayout = (ConstraintLayout) itemView.findViewById(R.id.impactMenusLayout);
			mSummaryTextView = (TextView) itemView.findViewById(R.id.impactSummaryTextView);
			mTimePeriodSpinner = (BaseSpinner) itemView.findViewById(R.id.impactTimePeriodSpinner);
			// Hide Lifetime summary feature
			SwitchCompat separateLifetimeSwitch = (SwitchCompat) itemView.findViewById(R.id.impactSeparateLifetimeSwitch);
			TextView separateLifetimeTextView = (TextView) itemView.findViewById(R.id.impactSeparateLifetimeTextView);
			separateLifetimeSwitch.setVisibility(View.GONE);
			separateLifetimeTextView.setVisibility(View.GONE);
			// Hide the other spinners
			BaseSpinner secondSpinner = (BaseSpinner) itemView.findViewById(2131427925);
			BaseSpinner thirdSpinner = (BaseSpinner) itemView.findViewById(2131427926);
			BaseSpinner fourthSpinner = (BaseSpinner) itemView.findViewById(2131427927);
			secondSpinner.setVisibility(View.GONE);
			thirdSpinner.setVisibility(View.GONE);
			fourthSpinner.setVisibility(View.GONE);
			mImpactIcons = new ArrayList<>();
			mImpactValues = new ArrayList<>();
			mImpactLabels = new ArrayList<>();
			mImpactAnalogies = new ArrayList<>();
			mImpactMenus = new ArrayList<>();
			mImpactMenuDownChevrons = new ArrayList<>();
			mImpactMenuUpChevrons = new ArrayList<>();
			mImpactLastRowIconBackgroundClosed = null;
			mImpactLastRowIconBackgroundOpen = null;


			/*
				I) General
			 */

			// Get Activity
			FragmentActivity activity = MeFragment.this.getActivity();
			// All row and graphic setup needs an activity; without one the card keeps its inflated
			// look.
			if (activity != null) {

				// Setup Impact Image
				Drawable heartLeavesBackground = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.heart_with_leaves);

				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), heartLeavesBackground, mDashboardColorResource);

				logoImageView.setImageDrawable(heartLeavesBackground);

				// Setup the interface for each impact
				for (int i = 0; i < DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() ; i++) {
					// Get row and icon
					DashboardImpact.DashboardImpactResult result = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(i);
					// Row i uses views named with the suffix i. getIdentifier returns 0 for a name
					// the layout lacks.
					int resId = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_row_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId2 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_icon_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId3 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_value_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId4 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_label_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId5 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_menu_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId6 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_analogy_" + i, "id", MeFragment.this.getActivity().getPackageName());

					Drawable middleDrawable;
					Drawable iconDrawable;

					// Row shapes by position: rounded top for the first, rounded bottom for the
					// last, a rectangle in between. With a single impact, the first-row shapes
					// win.
					if(i == 0) {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_top);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_top_closed);
					} else if(i == DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() - 1) {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom_closed);
					} else {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rectangle);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_middle_closed);
					}

					// Icon background and analogy strip take the impact's color; the icon itself
					// is tinted white.
					int impactIconColor = (Dashboard.get(MeFragment.this.getActivity())).impactColor(result.getImpact());
					int impactIcon = Dashboard.get(MeFragment.this.getActivity()).impactIcon(result.getImpact());
					ConstraintLayout constraintLayout = (ConstraintLayout) itemView.findViewById(resId);
					ImageView imageView = (ImageView) itemView.findViewById(resId2);
					TextView textView = (TextView) itemView.findViewById(resId3);
					TextView textView2 = (TextView) itemView.findViewById(resId4);
					TextView analogyTextView = (TextView) itemView.findViewById(resId6);
					ImageView menuImageView = (ImageView) itemView.findViewById(resId5);
					mImpactIcons.add(imageView);
					mImpactValues.add(textView);
					mImpactLabels.add(textView2);
					mImpactMenus.add(menuImageView);
					mImpactAnalogies.add(analogyTextView);
					// Made visible here, then collapsed to zero height below; the analogy opens by
					// animating its height.
					analogyTextView.setVisibility(View.VISIBLE);
					constraintLayout.setBackground(middleDrawable);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), iconDrawable, impactIconColor);
					imageView.setBackground(iconDrawable);
					analogyTextView.setBackgroundColor(MeFragment.this.getActivity().getColor(impactIconColor));
					Drawable impactDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), impactIcon);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), impactDrawable, R.color.White);
					imageView.setImageDrawable(impactDrawable);
					Drawable menuDownChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_down);
					Drawable menuUpChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_up);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), menuDownChevron, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), menuUpChevron, mDashboardColorResource);
					mImpactMenuDownChevrons.add(menuDownChevron);
					mImpactMenuUpChevrons.add(menuUpChevron);
					menuImageView.setImageDrawable(menuDownChevron);
					// The chevron tap toggles this row's analogy; selectImpact closes any other
					// open one first.
					menuImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							selectImpact(analogyTextView);
						}
					});
					// Hide the emissions row when not in green mode
					if (!Branding.get(MeFragment.this.getActivity()).isGreenMode() && result.getImpact() == 32) {
						constraintLayout.setVisibility(View.GONE);
					}
				}

				// Setup icon backgrounds for last row
				DashboardImpact.DashboardImpactResult lastItem = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() - 1);
				int lastItemColor = (Dashboard.get(MeFragment.this.getActivity())).impactColor(lastItem.getImpact());
				mImpactLastRowIconBackgroundClosed = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom_closed);
				mImpactLastRowIconBackgroundOpen = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_middle_closed);

				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mImpactLastRowIconBackgroundClosed, lastItemColor);
				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mImpactLastRowIconBackgroundOpen, lastItemColor);

				// Configure initial analogy
				for(TextView textView : mImpactAnalogies) {
					hideAnalogy(textView, false);
				}

				// Configure pin variables
				mPinUnselected = null;
				mPinSelected = null;
				if (MeFragment.this.getActivity() != null) {
					mPinUnselected = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.pin_unselected);
					mPinSelected = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.pin_selected);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mPinUnselected, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mPinSelected, mDashboardColorResource);
				}

				mDownChevron = null;
				mUpChevron = null;
				if (MeFragment.this.getActivity() != null) {
					mDownChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_down);
					mUpChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_up);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mDownChevron, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mUpChevron, mDashboardColorResource);
				}
				// Colorize icons
				GraphicUtilities.colorImageView(MeFragment.this.getActivity(), mShareIcon, mDashboardColorResource);

				// Default settings
				mImpactLayout.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mStatusErrorTextView.setVisibility(View.INVISIBLE);
				mMenusLayout.setVisibility(View.GONE);
				mTimePeriodSpinner.setClickable(true);
				mStatusErrorTextView.setClickable(true);

				// Title
				TextView impactTextView = (TextView) itemView.findViewById(R.id.impactTextView);
				impactTextView.setText(getString(R.string.dashboard_impact).toUpperCase());

				// Summary
				mSummaryTextView.setText("");
				mSummaryTextView.setTextColor(mDashboardColorInt);
			}

			// Underline error text
			String statusErrorSearchString = getString(R.string.error_loading_impact_later);
			String statusErrorString = getString(R.string.error_loading_impact) + " " + statusErrorSearchString;
			Spannable statusErrorSpannable = new SpannableString(statusErrorString);

			int startIndex = statusErrorString.indexOf(statusErrorSearchString);
			int endIndex = startIndex + statusErrorSearchString.length();
			statusErrorSpannable.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mStatusErrorTextView.setText(statusErrorSpannable);

			// Setup listeners
			mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fetchImpacts();
				}
			});
			// Toggles the menu row; updateMenus then flips the chevron and scrolls the card into
			// view when it opens.
			mMenuIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle menu display
					if (mMenusLayout.getVisibility() == View.GONE) {
						mMenusLayout.setVisibility(View.VISIBLE);
					} else {
						mMenusLayout.setVisibility(View.GONE);
					}

					updateMenus();
				}
			});
			// The pinned state lives in DashboardImpact; the icon only mirrors it.
			mPinIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle value
					DashboardImpact.get(MeFragment.this.getActivity()).togglePinnedView();
					updatePinIcon();
				}
			});
			mShareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The share link callback may come off the main thread, so the chooser is
					// started through runOnUiThread.
					DashboardImpact.get(MeFragment.this.getActivity()).generateShareLink(new DashboardImpact.DashboardImpactShareLinkCallbackInterface() {
						@Override
						public void doneGettingShareLink(String urlString, Exception error) {
							if (error == null && urlString != null && !urlString.isEmpty() && MeFragment.this.getActivity() != null) {
								MeFragment.this.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showShareSheet(urlString);
									}
								});
							}
						}
					});
				}
			});

			// Setup spinner
			mTimePeriodSpinner.setAdapter(new MeFragment.ImpactTimePeriodSpinnerAdapter());
			int selectedTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedTimePeriod();
			int selectedCustomTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedCustomTimePeriodId();
			for (int i = 0; i < Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size(); i++) {
				Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().get(i);
				Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
				if (timePeriodOption.getTimePeriod() == selectedTimePeriod) {
					if (selectedTimePeriod == 8 && customTimePeriod != null) {
						if (selectedCustomTimePeriod == customTimePeriod.getId()) {
							mTimePeriodSpinner.setSelection(i);
						}
					} else {
						mTimePeriodSpinner.setSelection(i);
						break;
					}
				}
			}

			// Refetches only on a real change: a different period, or the same period with a
			// custom range of a different id. The custom id is stored when above 0, otherwise 0.
			mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (i < Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size()) {
						boolean timePeriodChanged = false;
						Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().get(i);
						Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
						int selectedTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedTimePeriod();
						int selectedCustomTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedCustomTimePeriodId();
						if (timePeriodOption.getTimePeriod() != selectedTimePeriod) {
							timePeriodChanged = true;
						} else if (customTimePeriod != null) {
							if (customTimePeriod.getId() != selectedCustomTimePeriod) {
								timePeriodChanged = true;
							}
						}
						if (timePeriodChanged) {
							DashboardImpact.get(MeFragment.this.getActivity()).setSelectedTimePeriod(timePeriodOption.getTimePeriod());
							if (customTimePeriod != null && customTimePeriod.getId() > 0) {
								DashboardImpact.get(MeFragment.this.getActivity()).setSelectedCustomTimePeriodId(customTimePeriod.getId());
							} else {
								DashboardImpact.get(MeFragment.this.getActivity()).setSelectedCustomTimePeriodId(0);
							}
							updatePinIcon();
							fetchImpacts();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					mTimePeriodSpinner.performClick();
					return false;
				}
			});

			// Update the interface and start fetching data
			updatePinIcon();
			updateMenus();
			fetchImpacts();
		}

		/**
		 * Shows the spinner while a fetch runs and otherwise the current result or error; fetching
		 * here always starts through the constructor or the error text.
		 */
		private void bind(int position) {
			super.bind(position);

			if (DashboardImpact.get(MeFragment.this.getActivity()).isGettingImpact()) {
				fetchingImpacts();
			} else {
				doneFetchingImpacts(DashboardImpact.get(MeFragment.this.getActivity()).getErrorGettingImpact());
			}
		}

		/**
		 * UI first, then the request; the result message calls bind, which reaches
		 * doneFetchingImpacts.
		 */
		private void fetchImpacts() {
			fetchingImpacts();
			DashboardImpact.get(MeFragment.this.getActivity()).fetchImpact(null);
		}

		/**
		 * Collapses any open analogy, dims and disables the menu and share icon, and swaps the
		 * rows for the spinner.
		 */
		private void fetchingImpacts() {
			hideAnalogies();
			mShareIcon.setImageAlpha(75);
			mTimePeriodSpinner.setAlpha(0.3f);
			mShareIcon.setEnabled(false);
			mTimePeriodSpinner.setEnabled(false);
			mImpactLayout.setVisibility(View.INVISIBLE);
			mStatusErrorTextView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Restores the controls; on success fills the rows, on error shows the retry text.
		 */
		private void doneFetchingImpacts(Exception error) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mShareIcon.setImageAlpha(255);
			mTimePeriodSpinner.setAlpha(1.0f);
			mShareIcon.setEnabled(true);
			mTimePeriodSpinner.setEnabled(true);
			if (error != null) {
				mStatusErrorTextView.setVisibility(View.VISIBLE);
			} else {
				if (MeFragment.this.getActivity() != null) {
					updateImpacts();
				}
			}
		}

		/**
		 * Writes the summary and fills each row by index from the latest results. Unknown impact
		 * codes leave that row's label and value as they were.
		 */
		private void updateImpacts() {
			// Set the content

			if (MeFragment.this.getActivity() != null) {
				mSummaryTextView.setText(DashboardImpact.get(MeFragment.this.getActivity()).summary());

				for (int i = 0; i < DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size(); i++) {
					DashboardImpact.DashboardImpactResult result = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(i);

					// Analogies
					updateAnalogy(i, result.getImpact(), result.getValue());

					// Values
					switch (result.getImpact()) {
						case 31:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_energy));
							mImpactValues.get(i).setText(Format.get().calories(result.getValue()));
							break;
						case 32:
							// Code 32 switches label at a value of 2000: 2500 gets impact_gain,
							// 1500 or exactly 2000 gets impact_savings; the value is formatted
							// without units either way.
							double co2Value = result.getValue();
							if (co2Value > 2000) {
								mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_gain));
							} else {
								mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_savings));
							}
							mImpactValues.get(i).setText(Format.get().emissions(MeFragment.this.getActivity(), co2Value, false));
							break;
						case 33:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_gasoline));
							mImpactValues.get(i).setText(Format.get().gas(MeFragment.this.getActivity(), result.getValue(), false));
							break;
						case 34:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_distance));
							mImpactValues.get(i).setText(Format.get().miles(MeFragment.this.getActivity(), result.getValue(), false));
							break;
						case 35:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_money));
							mImpactValues.get(i).setText(Format.get().moneySaved(result.getValue()));
							break;
					}
				}

				mImpactLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * An empty analogy hides the row's chevron but keeps its space, so the rows stay aligned.
		 */
		private void updateAnalogy(int index, int impact, double value) {
			String analogy = DashboardImpact.get(MeFragment.this.getActivity()).analogy(impact, value);
			mImpactAnalogies.get(index).setText(analogy);
			if (analogy.isEmpty()) {
				mImpactMenus.get(index).setVisibility(View.INVISIBLE);
			} else {
				mImpactMenus.get(index).setVisibility(View.VISIBLE);
			}
		}

        private void hideAnalogies() {
            for (TextView analogy : mImpactAnalogies) {
                hideAnalogy(analogy, false);
            }
        }

        /**
         * Animates the analogy height from its current value to 0 by rewriting the layout params
         * each frame. With animated false, the duration is 0 and the height is set on the next
         * frame.
         */
        private void hideAnalogy(View view, boolean animated) {
            updateImpactMenu(view, false);

            final View analogy = view;
            final ViewGroup.LayoutParams layoutParams = analogy.getLayoutParams();

            ValueAnimator valueAnimator = ValueAnimator.ofInt(analogy.getLayoutParams().height, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    layoutParams.height = (Integer) animator.getAnimatedValue();
                    analogy.requestLayout();
                }
            });
            valueAnimator.setDuration(animated ? 300 : 0);
            valueAnimator.start();
        }

        /**
         * Measures the analogy at the parent's exact width with no height limit to find its full
         * wrapped height, then animates from the current height to it. For example, text that
         * wraps to 180 pixels grows from 0 to 180 over 300 ms.
         */
        private void showAnalogy(View view) {
            updateImpactMenu(view, true);

            view.requestLayout();

            // Measure the full height of the analogy at the parent's width.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthMeasureSpec, heightMeasureSpec);

            final View analogy = view;
            final ViewGroup.LayoutParams layoutParams = analogy.getLayoutParams();

            ValueAnimator valueAnimator = ValueAnimator.ofInt(analogy.getLayoutParams().height, analogy.getMeasuredHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    layoutParams.height = (Integer) animator.getAnimatedValue();
                    analogy.requestLayout();
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }

        /**
         * Resets every chevron to down except the one whose analogy is opening, and swaps the last
         * row's icon background to match. Views other than TextView are ignored.
         */
        private void updateImpactMenu(View view, boolean open) {
            if (view instanceof TextView) {
                for (int i = 0; i < mImpactAnalogies.size(); i++) {
                    if (mImpactAnalogies.get(i) == view && open) {
                        mImpactMenus.get(i).setImageDrawable(mImpactMenuUpChevrons.get(i));
                    } else {
                        mImpactMenus.get(i).setImageDrawable(mImpactMenuDownChevrons.get(i));
                    }

                    if (i == mImpactAnalogies.size() - 1) {
                        if (mImpactAnalogies.get(i) == view && open) {
                            mImpactIcons.get(i).setBackground(mImpactLastRowIconBackgroundOpen);
                        } else {
                            mImpactIcons.get(i).setBackground(mImpactLastRowIconBackgroundClosed);
                        }
                    }
                }
            }
        }

        /**
         * A layout height above 0 means open. Tapping an open analogy closes it; tapping a closed
         * one closes the open one first, then opens the tapped one.
         */
        private void selectImpact(View sender) {
            TextView selectedFactoid = null;

            if (sender.getLayoutParams().height > 0) {
                hideAnalogy(sender, true);
            } else {
                // Only one analogy is open at a time: close the open one first.
                for (TextView formatPiece : mImpactAnalogies) {
                    if (formatPiece.getLayoutParams().height > 0) {
                        selectedFactoid = formatPiece;
                        break;
                    }
                }

                if (selectedFactoid != null) {
                    hideAnalogy(selectedFactoid, true);
                }

                showAnalogy(sender);
            }
        }

        /**
         * The pin content descriptions come from two literal string ids.
         */
        private void updatePinIcon() {
            if (getActivity() != null && DashboardImpact.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                mPinIcon.setContentDescription(getString(2132018914));
            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                mPinIcon.setContentDescription(getString(2132018928));
            }
        }

        /**
         * Open menus show the up chevron and scroll the card into view; closed menus show the down
         * chevron.
         */
        private void updateMenus() {
            if (mMenusLayout.getVisibility() == View.VISIBLE) {
                mMenuIcon.setImageDrawable(mUpChevron);
                mMenuIcon.setContentDescription(getString(2132018911));
                checkToScrollAndShowMenus(getLayoutPosition());
            } else {
                mMenuIcon.setImageDrawable(mDownChevron);
                mMenuIcon.setContentDescription(getString(2132018922));
            }
        }
    }

    /**
     * Badges card: one badge at a time from either the earned or the available list, with previous
     * and next buttons, swipes, a counter and sharing for earned badges. Badge type 1 selects the
     * earned list and any other value the available list; each list keeps its own index.
     */
    private class DashboardBadgesViewHolder extends MeHolder {

        private final ProgressBar mProgressBar;
        private final TextView mStatusErrorTextView;
        private final ConstraintLayout mBadgesLayout;
        private final TextView mEarnedTextView;
        private final TextView mAvailableTextView;
        private final ImageView mShareIcon;
        private final ImageView mBadgeImageView;
        private final TextView mBadgeTitle;
        private final TextView mBadgeDescription;
        private final TextView mBadgeCount;
        private Drawable mAvailableBadgeBackground;
        private Drawable mAvailableBadgeSelectedBackground;
        private int mAvailableBadgeIndex;
        private Drawable mEarnedBadgeBackground;
        private Drawable mEarnedBadgeSelectedBackground;
        private int mEarnedBadgeIndex;

        private DashboardBadgesViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {

            // The layout, backgrounds, icons and strings in this holder are referenced by literal
            // resource ids.
            super(layoutInflater, parent, 2131624024);

            mBadgesLayout = itemView.findViewById(R.id.fragment_dashboard_holder_badge_layout);
            ConstraintLayout badgeLayout = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_layout);
            ImageView badgeIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_icon);
            ImageView commuteBuddyIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_commute_buddy_icon);
            mShareIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_share_icon);
            ImageView shareButton = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_share_button);

            mProgressBar = itemView.findViewById(R.id.fragment_dashboard_holder_badge_progress_bar);
            mStatusErrorTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_status_error_text_view);

            mBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_image_view);
            mBadgeTitle = itemView.findViewById(R.id.fragment_dashboard_holder_badge_title);
            mBadgeDescription = itemView.findViewById(R.id.fragment_dashboard_holder_badge_description);
            mBadgeCount = itemView.findViewById(R.id.fragment_dashboard_holder_badge_count);
            ImageView previousBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_previous_image_view);
            ImageView nextBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_next_image_view);
            mEarnedTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_earned_title);
            mAvailableTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_available_title);

            // Four tab backgrounds: earned and available, each with a selected variant.
            if (getActivity() != null) {
                mEarnedBadgeBackground = ContextCompat.getDrawable(getActivity(), 2131230848);
                mEarnedBadgeSelectedBackground = ContextCompat.getDrawable(getActivity(), 2131230846);
                mAvailableBadgeBackground = ContextCompat.getDrawable(getActivity(), 2131230847);
                mAvailableBadgeSelectedBackground = ContextCompat.getDrawable(getActivity(), 2131230845);
            }

            commuteBuddyIcon.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            if (getActivity() != null) {
                Drawable eye = ContextCompat.getDrawable(getActivity(), 2131230924);
                GraphicUtilities.colorDrawable(getActivity(), eye, mDashboardColorResource);
                badgeIcon.setImageDrawable(eye);
            }

            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);
            }

            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), previousBadgeImageView, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), nextBadgeImageView, mDashboardColorResource);
            }

            mBadgesLayout.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            // Sharing starts invisible and disabled; updateBadgeTypeButtons enables it only while
            // earned badges are shown.
            mShareIcon.setImageAlpha(0);
            mShareIcon.setEnabled(false);

            mStatusErrorTextView.setClickable(true);

            ((TextView) itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_title)).setText(getString(2132017595).toUpperCase());

            // Underline the retry link that follows the error message.
            String statusErrorString = getString(2132018677);
            String viewAllBadgesString = getString(2132018678);
            String fullString = statusErrorString + " " + viewAllBadgesString;
            SpannableString spannableString = new SpannableString(fullString);
            int start = fullString.indexOf(viewAllBadgesString);
            int end = viewAllBadgesString.length() + start;
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mStatusErrorTextView.setText(spannableString);
            mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchBadges();
                }
            });

            // Shares only an earned badge at a valid index; an empty link shares nothing. After
            // opening the chooser, the share is also reported through postShare.
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEarnedBadgeIndex >= 0 && mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size()) {

                        DashboardBadges.DashboardBadge badge = DashboardBadges.get(getActivity()).getEarnedBadges().get(mEarnedBadgeIndex);
                        String badgeLink = Dashboard.get(getActivity()).shareBadgeLink(badge.getId());

                        if (!badgeLink.isEmpty()) {
                            showShareSheet(badgeLink);

                            DashboardBadges.get(getActivity()).postShare(badge.getId(), null);
                        }
                    }
                }
            });

            previousBadgeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPreviousBadge();
                }
            });

            nextBadgeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextBadge();
                }
            });

            // A horizontal swipe moves to the previous or next badge, once per gesture.
            badgeLayout.setOnTouchListener(new View.OnTouchListener() {

                float dx;
                float startX;
                boolean swiped;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = motionEvent.getX();
                            swiped = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dx = motionEvent.getX() - startX;
                            if (dx > 0 && !swiped) {
                                swiped = true;
                                showPreviousBadge();
                            } else if (dx < 0 && !swiped) {
                                swiped = true;
                                showNextBadge();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }

                    return true;
                }
            });

            mEarnedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBadgesType(1);
                }
            });

            mAvailableTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBadgesType(2);
                }
            });

            // The constructor starts the first fetch itself; the result arrives through
            // onGotDashboardBadgesMessage.
            fetchBadges();
        }

        /**
         * Three states: a first load in progress shows the spinner, no data and no error starts a
         * fetch, and everything else shows the result. A refresh over earlier data reaches the
         * third branch and keeps showing the old badges.
         */
        private void bind(int position) {
            super.bind(position);

            if (DashboardBadges.get(getActivity()).isGettingBadges() && DashboardBadges.get(getActivity()).getUpdatedDate() == null) {

                fetchingBadges();
            } else if (DashboardBadges.get(getActivity()).getUpdatedDate() == null && DashboardBadges.get(getActivity()).getErrorGettingBadges() == null) {

                fetchBadges();
            } else {

                doneFetchingBadges(DashboardBadges.get(getActivity()).getErrorGettingBadges());
            }
        }

        /**
         * UI first, then the request; the result message calls bind, which reaches
         * doneFetchingBadges.
         */
        private void fetchBadges() {

            fetchingBadges();
            DashboardBadges.get(getActivity()).fetchBadges(null);
        }

        private void fetchingBadges() {
            mBadgesLayout.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * On success the buttons, badge and layout are refreshed; on error only the retry text
         * shows.
         */
        private void doneFetchingBadges(Exception exception) {
            mProgressBar.setVisibility(View.INVISIBLE);
            if (exception != null) {
                mStatusErrorTextView.setVisibility(View.VISIBLE);
            } else {
                updateBadges();
            }
        }

        /**
         * Wraps around the end of the list. For example, with 3 earned badges, index 2 moves to 0;
         * with an empty list the index stays 0 and updateBadge finds nothing to show.
         */
        private void showNextBadge() {
            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                if (mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size() - 1) {
                    mEarnedBadgeIndex++;
                } else {
                    mEarnedBadgeIndex = 0;
                }
                updateBadge();
            } else {
                if (mAvailableBadgeIndex < DashboardBadges.get(getActivity()).getAvailableBadges().size() - 1) {
                    mAvailableBadgeIndex++;
                } else {
                    mAvailableBadgeIndex = 0;
                }
                updateBadge();
            }
        }

        /**
         * Wraps around the start. For example, index 0 of 3 moves to 2; with an empty list it
         * becomes -1, which updateBadge rejects.
         */
        private void showPreviousBadge() {
            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                if (mEarnedBadgeIndex > 0) {
                    mEarnedBadgeIndex--;
                } else {
                    mEarnedBadgeIndex = DashboardBadges.get(getActivity()).getEarnedBadges().size() - 1;
                }
                updateBadge();
            } else {
                if (mAvailableBadgeIndex > 0) {
                    mAvailableBadgeIndex--;
                } else {
                    mAvailableBadgeIndex = DashboardBadges.get(getActivity()).getAvailableBadges().size() - 1;
                }
                updateBadge();
            }
        }

        /**
         * Shows a 1-based position over the list size. For example, index 0 of 5 shows 1 / 5; an
         * empty list shows 0 / 0.
         */
        private void updatePreviousNextButtons() {
            int index = 0;
            int count = 0;

            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                index = mEarnedBadgeIndex + 1;
                count = DashboardBadges.get(getActivity()).getEarnedBadges().size();
            } else {
                index = mAvailableBadgeIndex + 1;
                count = DashboardBadges.get(getActivity()).getAvailableBadges().size();
            }

            String text = Format.get().integer(index) + " / " + Format.get().integer(count);
            mBadgeCount.setText(text);
        }

        /**
         * Switching type only redraws; each type keeps its own index, so returning to a list shows
         * the badge left there.
         */
        private void selectBadgesType(int badgesType) {
            if (getActivity() != null) {
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() != badgesType) {
                    DashboardBadges.get(getActivity()).setSelectedBadgeType(badgesType);

                    updateBadgeTypeButtons();

                    updateBadge();
                }
            }
        }

        /**
         * Marks the selected type in bold with its selected background, and shows sharing only for
         * earned badges. Both titles carry their list sizes.
         */
        private void updateBadgeTypeButtons() {
            if (getActivity() != null) {
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                    mEarnedTextView.setBackground(mEarnedBadgeSelectedBackground);
                    mEarnedTextView.setTypeface(null, Typeface.BOLD);
                    mAvailableTextView.setBackground(mAvailableBadgeBackground);
                    mAvailableTextView.setTypeface(null, Typeface.NORMAL);
                    mShareIcon.setImageAlpha(255);
                    mShareIcon.setEnabled(true);
                } else {
                    mEarnedTextView.setBackground(mEarnedBadgeBackground);
                    mEarnedTextView.setTypeface(null, Typeface.NORMAL);
                    mAvailableTextView.setBackground(mAvailableBadgeSelectedBackground);
                    mAvailableTextView.setTypeface(null, Typeface.BOLD);
                    mShareIcon.setImageAlpha(0);
                    mShareIcon.setEnabled(false);
                }

                mEarnedTextView.setText(getString(2132017593, Format.get().integer(DashboardBadges.get(getActivity()).getEarnedBadges().size())));
                mAvailableTextView.setText(getString(2132017592, Format.get().integer(DashboardBadges.get(getActivity()).getAvailableBadges().size())));
            }
        }

        /**
         * Updates the counter, then shows the badge at the current index if it is valid. The image
         * is hidden and the spinner shown until Picasso reports success or error.
         */
        private void updateBadge() {
            if (getActivity() != null) {
                updatePreviousNextButtons();

                DashboardBadges.DashboardBadge badge = null;
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                    if (mEarnedBadgeIndex >= 0 && mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size()) {
                        badge = DashboardBadges.get(getActivity()).getEarnedBadges().get(mEarnedBadgeIndex);
                    }
                } else {
                    if (mAvailableBadgeIndex >= 0 && mAvailableBadgeIndex < DashboardBadges.get(getActivity()).getAvailableBadges().size()) {
                        badge = DashboardBadges.get(getActivity()).getAvailableBadges().get(mAvailableBadgeIndex);
                    }
                }

                if (badge != null) {
                    mBadgeTitle.setText(badge.getName());
                    mBadgeDescription.setText(badge.getDescription());

                    String url = badge.getImageLightUrlString();
                    if (!url.isEmpty()) {
                        mBadgeImageView.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);

                        Picasso.get().load(url).into(mBadgeImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mBadgeImageView.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception exception) {
                                mBadgeImageView.setVisibility(View.INVISIBLE);
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Shows the layout only after buttons and badge are filled.
         */
        private void updateBadges() {
            if (getActivity() != null) {
                updateBadgeTypeButtons();
                updateBadge();

                mBadgesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Activity card: a bar chart of trips over time against a goal, or a ring chart of trips by
     * mode, with mode, time and chart menus. It also listens for chart taps, showing a tapped
     * bar's or slice's detail for one second before falling back to the totals.
     */
    private class DashboardActivityViewHolder extends MeHolder implements OnChartValueSelectedListener {

        private final ImageView mModeIcon;
        /**
         * Holds the pending reset so a newer tap can cancel it; the handler uses the looper of the
         * thread that builds the holder.
         */
        private Runnable mChartSelectionRunnable;
        private Handler mChartSelectionHandler = new Handler();

        /**
         * These initializers run after the super constructor has inflated itemView.
         */
        private BarChart     mChartOverTime = (BarChart)itemView.findViewById(R.id.chartOverTime);
        private ConstraintLayout mChartOverTimeLayout = (ConstraintLayout)itemView.findViewById(R.id.chartOverTimeLayout);

        private PieChart     mChartByMode = (PieChart)itemView.findViewById(R.id.chartByMode);
        private ConstraintLayout mChartByModeLayout = (ConstraintLayout)itemView.findViewById(R.id.chartByModeLayout);

        private BaseSpinner   mModeSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerMode);
        private BaseSpinner   mTimePeriodSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerTimePeriod);
        private BaseSpinner   mChartSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerChart);
        private final ImageView mPinIcon;
        private final ImageView mMenuIcon;
        private final ConstraintLayout mMenusLayout;
        private final ImageView mShareIcon;
        private final ProgressBar mProgressBar;
        private final TextView mActivityErrorTextView;

        private final TextView mTripsOverTimeTotal;
        private final TextView mTripsOverTimeSummary;
        private final SwitchCompat mPercentSwitch;
        private final TextView mPercentTextView;

        private Drawable mPinUnselected, mPinSelected;

        private Drawable mDownChevron, mUpChevron;

        private DashboardActivityViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
            super(layoutInflater, container, R.layout.card_dashboard_activity);

            // An extra spinner in the layout is hidden.
            BaseSpinner invisibleSpinner = (BaseSpinner)itemView.findViewById(R.id.invisibleSpinner);

            mModeIcon = (ImageView)itemView.findViewById(R.id.modeIcon);
            mPinIcon = (ImageView)itemView.findViewById(R.id.pinIcon);
            mShareIcon = (ImageView)itemView.findViewById(R.id.shareIcon);
            mMenuIcon = (ImageView)itemView.findViewById(R.id.menuIcon);

            mProgressBar = (ProgressBar)itemView.findViewById(R.id.activityProgressBar);
            mActivityErrorTextView = (TextView)itemView.findViewById(R.id.textActivityError);
            mMenusLayout = (ConstraintLayout)itemView.findViewById(R.id.menusLayout);

            mTripsOverTimeTotal = (TextView)itemView.findViewById(R.id.textTripsOverTimeTotal);
            mTripsOverTimeSummary = (TextView)itemView.findViewById(R.id.textTripsOverTimeSummary);

            mPercentSwitch = (SwitchCompat)itemView.findViewById(R.id.percentSwitch);
            mPercentTextView = (TextView)itemView.findViewById(R.id.percentTextView);

            // Zoom, pinch, double tap and drag are all off, so a tap is the only interaction left,
            // and it selects a bar.
            mChartOverTime.setOnChartValueSelectedListener(this);
            mChartOverTime.setDrawBarShadow(false);
            mChartOverTime.setDrawValueAboveBar(false);
            mChartOverTime.getDescription().setEnabled(false);
            mChartOverTime.setMaxVisibleValueCount(60);
            mChartOverTime.setPinchZoom(false);
            mChartOverTime.setScaleEnabled(false);
            mChartOverTime.setDoubleTapToZoomEnabled(false);
            mChartOverTime.setDragEnabled(false);

            mChartOverTime.setDrawGridBackground(false);

            mChartOverTime.getXAxis().setDrawAxisLine(false);
            mChartOverTime.getXAxis().setDrawLabels(true);
            mChartOverTime.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            mChartOverTime.getXAxis().setTextColor(ResourcesCompat.getColor(getResources(), R.color.chartTextColor, null));
            mChartOverTime.getXAxis().setDrawGridLines(false);
            mChartOverTime.getXAxis().setValueFormatter(new ChartOverTimeXAxisFormatter(getActivity()));

            mChartOverTime.getAxisLeft().setDrawAxisLine(false);
            mChartOverTime.getAxisLeft().setDrawLabels(true);
            mChartOverTime.getAxisLeft().setTextColor(ResourcesCompat.getColor(getResources(), R.color.chartTextColor, null));
            mChartOverTime.getAxisLeft().setDrawGridLines(false);
            // The value axis always starts at 0, so short bars are not exaggerated.
            mChartOverTime.getAxisLeft().setAxisMinimum(0.0f);
            mChartOverTime.getAxisLeft().setValueFormatter(new ChartOverTimeYAxisFormatter());

            mChartOverTime.getAxisRight().setDrawAxisLine(false);
            mChartOverTime.getAxisRight().setDrawLabels(false);
            mChartOverTime.getAxisRight().setDrawGridLines(false);

            // Extra bottom space keeps the horizontal legend clear of the axis labels.
            mChartOverTime.setExtraBottomOffset(8.0f);

            Legend overTimeLegend = mChartOverTime.getLegend();

            overTimeLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            overTimeLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            overTimeLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            overTimeLegend.setDrawInside(false);
            overTimeLegend.setXEntrySpace(16.0f);
            overTimeLegend.setXOffset(0.0f);

            overTimeLegend.setTextColor(mDashboardColorInt);
            overTimeLegend.setTextSize(11.0f);
            overTimeLegend.setEnabled(true);

            // The ring chart reserves 60 units on the right for the vertical legend.
            mChartByMode.setOnChartValueSelectedListener(this);
            mChartByMode.getDescription().setEnabled(false);

            mChartByMode.setRotationEnabled(false);
            mChartByMode.setDrawEntryLabels(false);
            mChartByMode.setDrawHoleEnabled(true);
            mChartByMode.setHoleColor(Color.TRANSPARENT);
            mChartByMode.setHoleRadius(60.0f);
            mChartByMode.setTransparentCircleAlpha(0);
            mChartByMode.setDrawCenterText(true);
            mChartByMode.setExtraOffsets(0.0f, 8.0f, 60.0f, 8.0f);

            Legend byModeLegend = mChartByMode.getLegend();

            byModeLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            byModeLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            byModeLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
            byModeLegend.setDrawInside(false);
            byModeLegend.setXOffset(0.0f);
            byModeLegend.setXEntrySpace(0.0f);
            byModeLegend.setTextColor(mDashboardColorInt);
            byModeLegend.setTextSize(13.0f);
            byModeLegend.setForm(Legend.LegendForm.CIRCLE);

            invisibleSpinner.setVisibility(View.GONE);

            mPinUnselected = null;
            mPinSelected = null;

            if (getActivity() != null) {
                mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.pin);
                mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.pin_selected);

                GraphicUtilities.colorDrawable(getActivity(), mPinUnselected, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mPinSelected, mDashboardColorResource);
            }

            mDownChevron = null;
            mUpChevron = null;

            if (getActivity() != null) {
                mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.chevron_down);
                mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.chevron_up);

                GraphicUtilities.colorDrawable(getActivity(), mDownChevron, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mUpChevron, mDashboardColorResource);

                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);

                mChartOverTimeLayout.setVisibility(View.INVISIBLE);
                mChartByModeLayout.setVisibility(View.INVISIBLE);

                mProgressBar.setVisibility(View.INVISIBLE);
                mActivityErrorTextView.setVisibility(View.INVISIBLE);
                mMenusLayout.setVisibility(View.GONE);

                mModeSpinner.setClickable(true);
                mTimePeriodSpinner.setClickable(true);
                mChartSpinner.setClickable(true);

                mActivityErrorTextView.setClickable(true);

                TextView titleTextView = (TextView)itemView.findViewById(R.id.myActivityText);

                titleTextView.setText(getString(R.string.myActivityText).toUpperCase());

                mTripsOverTimeTotal.setText("");
                mTripsOverTimeSummary.setText("");

                mTripsOverTimeTotal.setTextColor(getActivity().getColor(R.color.avenirNextDemiBoldColor));
                mTripsOverTimeSummary.setTextColor(mDashboardColorInt);
            }

            // Only the retry text is underlined; a tap anywhere on it refetches.
            String linkText = getString(R.string.tapToRetryText);
            String combinedLinkText = getString(R.string.internetUnavailableText) + " " + linkText;

            SpannableString spannableString = new SpannableString(combinedLinkText);

            int i1 = combinedLinkText.indexOf(linkText);
            int i2 = i1 + linkText.length();

            spannableString.setSpan(new UnderlineSpan(), i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mActivityErrorTextView.setText(spannableString);

            mActivityErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchData();
                }
            });

            // The percent choice only relabels the ring chart, so toggling redraws without a
            // fetch.
            mPercentSwitch.setChecked(DashboardActivity.get(getActivity()).isSelectedChartPercentages());
            mPercentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DashboardActivity.get(getActivity()).setSelectedChartPercentages(isChecked);

                    updatePinIcon();

                    updateChartByMode();
                }
            });

            // Toggles the menu row; updateMenus then flips the chevron and may force the chart
            // menu.
            mMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMenusLayout.getVisibility() == View.GONE) {
                        mMenusLayout.setVisibility(View.VISIBLE);
                    } else {
                        mMenusLayout.setVisibility(View.GONE);
                    }

                    updateMenus();
                }
            });

            // The pinned state lives in DashboardActivity; the icon only mirrors it.
            mPinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardActivity.get(getActivity()).togglePinnedView();

                    updatePinIcon();
                }
            });

            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share link callback may come off the main thread, so the chooser is
                    // started through runOnUiThread.
                    DashboardActivity.get(getActivity()).generateShareLink(new DashboardActivity.DashboardActivityShareLinkCallbackInterface() {
                        @Override
                        public void doneGettingShareLink(final String urlString, Exception e) {
                            if (e == null && urlString != null && !urlString.isEmpty()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareSheet(urlString);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });

            mModeSpinner.setAdapter(new ActivityModeSpinnerAdapter());

            // The saved mode is stored under the name selected metric; the mode menu is matched
            // against it.
            int savedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

            for (int i = 0; i < Dashboard.get(getActivity()).getModes().size(); i++) {
                Dashboard.DashboardModeOption option = Dashboard.get(getActivity()).getModes().get(i);

                if (option.getMode() == savedMetric) {
                    mModeSpinner.setSelection(i);

                    updateIconsForSelectedMode();
                    break;
                }
            }

            // A real mode change refreshes icon, menus, pin and percent switch, then refetches.
            mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getModes().size()) {
                        Dashboard.DashboardModeOption option = Dashboard.get(getActivity()).getModes().get(position);

                        if (option.getMode() != DashboardActivity.get(getActivity()).getSelectedMetric()) {
                            DashboardActivity.get(getActivity()).setSelectedMetric(option.getMode());

                            updateIconsForSelectedMode();
                            updateMenus();
                            updatePinIcon();

                            updatePercentSwitch();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mModeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mModeSpinner.performClick();

                    return false;
                }
            });

            mTimePeriodSpinner.setAdapter(new ActivityTimePeriodSpinnerAdapter());

            // Restores the saved time period with the same basic and custom-range rules as the
            // other cards.
            int savedTimePeriod = DashboardActivity.get(getActivity()).getSelectedTimePeriod(), savedCustomId = DashboardActivity.get(getActivity()).getSelectedCustomTimePeriodId();

            for (int i = 0; i < Dashboard.get(getActivity()).getTimePeriods().size(); i++) {
                Dashboard.DashboardTimePeriodOption option = Dashboard.get(getActivity()).getTimePeriods().get(i);
                Dashboard.DashboardCustomTimePeriod customPeriod = option.getCustomTimePeriod();

                if (option.getTimePeriod() == savedTimePeriod) {
                    // Time period 8 with a custom period also has to match the saved custom id
                    if (savedTimePeriod == 8 && customPeriod != null) {
                        if (savedCustomId == customPeriod.getId()) {
                            mTimePeriodSpinner.setSelection(i);
                        }
                    } else {
                        mTimePeriodSpinner.setSelection(i);

                        break;
                    }
                }
            }

            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getTimePeriods().size()) {
                        Dashboard.DashboardTimePeriodOption option = Dashboard.get(getActivity()).getTimePeriods().get(position);
                        Dashboard.DashboardCustomTimePeriod customPeriod = option.getCustomTimePeriod();

                        int savedTimePeriod = DashboardActivity.get(getActivity()).getSelectedTimePeriod(), savedCustomId = DashboardActivity.get(getActivity()).getSelectedCustomTimePeriodId();

                        // Refetches only on a real change: a different period, or the same period
                        // with a custom range of a different id. The custom id is stored when
                        // above 0, otherwise 0.
                        if (option.getTimePeriod() != savedTimePeriod || (customPeriod != null && customPeriod.getId() != savedCustomId)) {
                            DashboardActivity.get(getActivity()).setSelectedTimePeriod(option.getTimePeriod());

                            if (customPeriod != null && customPeriod.getId() > 0) {
                                DashboardActivity.get(getActivity()).setSelectedCustomTimePeriodId(customPeriod.getId());
                            } else {
                                DashboardActivity.get(getActivity()).setSelectedCustomTimePeriodId(0);
                            }

                            updatePinIcon();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTimePeriodSpinner.performClick();

                    return false;
                }
            });

            mChartSpinner.setAdapter(new ActivityChartSpinnerAdapter());

            // Restores the saved chart choice; without a match the spinner stays at its first
            // position.
            int savedActivityChart = DashboardActivity.get(getActivity()).getSelectedChart();

            for (int i = 0; i < Dashboard.get(getActivity()).getActivityCharts().size(); i++) {
                Dashboard.DashboardActivityChartOption option = Dashboard.get(getActivity()).getActivityCharts().get(i);

                if (option.getChart() == savedActivityChart) {
                    mChartSpinner.setSelection(i);

                    break;
                }
            }

            updatePercentSwitch();

            mChartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getActivityCharts().size()) {
                        Dashboard.DashboardActivityChartOption option = Dashboard.get(getActivity()).getActivityCharts().get(position);

                        // A chart change also updates the percent switch, which appears only for
                        // the ring chart.
                        if (option.getChart() != DashboardActivity.get(getActivity()).getSelectedChart()) {
                            DashboardActivity.get(getActivity()).setSelectedChart(option.getChart());

                            updatePinIcon();

                            updatePercentSwitch();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mChartSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mChartSpinner.performClick();

                    return false;
                }
            });

            // Initial state: pin and menus from the stored choices, then the first fetch.
            updatePinIcon();

            updateMenus();

            fetchData();
        }

        /**
         * Chart 11 with metric 0 or 20 uses the by-mode data; every other combination uses the
         * over-time data. Each path shows the spinner, fetches when the data never loaded or
         * failed, or shows the result.
         */
        private void bind(int position) {
            super.bind(position);

            int selectedChart = DashboardActivity.get(getActivity()).getSelectedChart();
            int selectedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

            // check if getting data
            if(selectedChart == 11 &&
                    (selectedMetric == 0 ||
                            selectedMetric == 20)
            ) {
                if (DashboardActivity.get(getActivity()).isGettingTripsByMode()) {
                    fetchingData();
                } else {
                    if (DashboardActivity.get(getActivity()).getTripsByModeUpdatedDate() == null &&
                            DashboardActivity.get(getActivity()).getErrorGettingTripsByMode() == null) {
                        fetchData();
                    } else {
                        doneFetchingData(DashboardActivity.get(getActivity()).getErrorGettingTripsByMode());
                    }
                }
            } else {
                if (DashboardActivity.get(getActivity()).isGettingTripsOverTime()) {
                    fetchingData();
                } else {
                    if (DashboardActivity.get(getActivity()).getTripsOverTimeUpdatedDate() == null &&
                            DashboardActivity.get(getActivity()).getErrorGettingTripsOverTime() == null) {
                        fetchData();
                    } else {
                        doneFetchingData(DashboardActivity.get(getActivity()).getErrorGettingTripsOverTime());
                    }
                }
            }
        }

        /**
         * Mode icon and tint come from Dashboard for the saved mode; a missing drawable leaves the
         * old icon.
         */
        private void updateIconsForSelectedMode() {
            if(getActivity() != null) {
                int iconResId = Dashboard.get(getActivity()).modeIcon(DashboardActivity.get(getActivity()).getSelectedMetric());
                int iconColor = Dashboard.get(getActivity()).modeColor(DashboardActivity.get(getActivity()).getSelectedMetric());
                Drawable icon = ContextCompat.getDrawable(getActivity(), iconResId);
                if(icon != null) {
                    GraphicUtilities.colorDrawable(getActivity(), icon, iconColor);
                    mModeIcon.setImageDrawable(icon);
                }
            }
        }

        /**
         * UI first, then the request; the by-mode or over-time result message rebinds the card.
         */
        private void fetchData() {
            fetchingData();
            DashboardActivity.get(getActivity()).fetchData(null);
        }

        /**
         * Dims and disables the controls and clears any chart highlight before hiding the charts.
         */
        private void fetchingData() {
            // grey out
            mShareIcon.setImageAlpha(75);
            mModeSpinner.setAlpha(0.3f);
            mTimePeriodSpinner.setAlpha(0.3f);
            mChartSpinner.setAlpha(0.3f);
            // disable
            mShareIcon.setEnabled(false);
            mModeSpinner.setEnabled(false);
            mTimePeriodSpinner.setEnabled(false);
            mChartSpinner.setEnabled(false);
            // reset and hide charts
            mChartOverTime.highlightValues(null);
            mChartOverTimeLayout.setVisibility(View.INVISIBLE);
            mChartByMode.highlightValues(null);
            mChartByModeLayout.setVisibility(View.INVISIBLE);
            // hide error bar
            mActivityErrorTextView.setVisibility(View.INVISIBLE);
            // show progress bar
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Restores the controls, then draws whichever chart bind would choose. Over-time bars that
         * are positive but short are raised to a tenth of the tallest bar or goal so they stay
         * visible. For example, counts 1, 0 and 12 with goals of 20 give a floor of 2, so the bars
         * draw as 2, 0 and 12.
         */
        private void doneFetchingData(Exception error) {
            mProgressBar.setVisibility(View.INVISIBLE);

            // restore
            mShareIcon.setImageAlpha(255);
            mModeSpinner.setAlpha(1.0f);
            mTimePeriodSpinner.setAlpha(1.0f);
            mChartSpinner.setAlpha(1.0f);
            // enable
            mShareIcon.setEnabled(true);
            mModeSpinner.setEnabled(true);
            mTimePeriodSpinner.setEnabled(true);
            mChartSpinner.setEnabled(true);

            if(error != null) {
                // show error
                mActivityErrorTextView.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) {
                    int selectedChart = DashboardActivity.get(getActivity()).getSelectedChart();
                    int selectedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

                    if (selectedChart == 11 && (selectedMetric == 0 ||
                            selectedMetric == 20)) {
                        updatePieChartCenterText(-1);
                        updateChartByMode();
                    } else {
                        updateTripsOverTimeSummary(-1);

                        ArrayList<BarEntry> entries = new ArrayList<>();
                        ArrayList<BarEntry> maxEntries = new ArrayList<>();

                        List<DashboardActivity.DashboardActivityTripsOverTime> data = DashboardActivity.get(getActivity()).getTripsOverTime();

                        int maxCount = 0;
                        int maxRecommended = 0;
                        for (int i = 0; i < data.size(); i++) {
                            DashboardActivity.DashboardActivityTripsOverTime item = data.get(i);
                            maxCount = Math.max(maxCount, item.getCount());
                            // Taking the running maxCount here makes maxRecommended the largest of
                            // all counts and all goals.
                            maxRecommended = Math.max(maxRecommended, Math.max(maxCount, item.getRecommended()));
                        }
                        // smallest visible height for a non-empty bar
                        int minVisible = (int) (maxRecommended * 0.1);

                        for (int i = 0; i < data.size(); i++) {
                            DashboardActivity.DashboardActivityTripsOverTime item = data.get(i);
                            int count = item.getCount();
                            if (count > 0 && count < minVisible) {
                                count = minVisible;
                            }
                            entries.add(new BarEntry(i, count));

                            maxEntries.add(new BarEntry(i, item.getRecommended()));
                        }

                        // Below 10 trips, whole-number steps keep the value axis from showing
                        // fractions.
                        if (maxCount < 10) {
                            mChartOverTime.getAxisLeft().setGranularity(1.0f);
                        }

                        // One x label per bar, so every period is labeled.
                        mChartOverTime.getXAxis().setLabelCount(entries.size());

                        BarDataSet set1 = new BarDataSet(entries, "");
                        BarDataSet set2 = new BarDataSet(maxEntries, "");

                        set1.setDrawValues(false);
                        set2.setDrawValues(false);

                        set1.setColor(getActivity().getColor(Dashboard.get(getActivity()).metricColor(selectedMetric)));
                        set2.setColor(getActivity().getColor(2131099719));

                        List<LegendEntry> legendEntries = new ArrayList<>();
                        legendEntries.add(new LegendEntry(Dashboard.get(getActivity()).modeLabel(selectedMetric),
                                Legend.LegendForm.CIRCLE, 8f, 0f, null, getActivity().getColor(Dashboard.get(getActivity()).metricColor(selectedMetric))));
                        // Metric 16 shows no goal entry in the legend, although the goal bars are
                        // still added.
                        if (selectedMetric != 16) {
                            legendEntries.add(new LegendEntry(getString(R.string.Goal), Legend.LegendForm.CIRCLE, 8f, 0f, null, getActivity().getColor(2131099719)));
                        }

                        mChartOverTime.getLegend().setCustom(legendEntries);

                        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                        // Goal bars are added before count bars at the same x positions, so each
                        // count bar is drawn over its goal bar.
                        dataSets.add(set2);
                        dataSets.add(set1);

                        BarData data2 = new BarData(dataSets);

                        mChartOverTime.setData(data2);

                        mChartOverTimeLayout.setVisibility(View.VISIBLE);

                        mChartOverTime.invalidate();

                        mChartOverTime.animateXY(300, 300);
                    }
                }
            }
        }

        /**
         * Builds one slice per mode as a share of the total. For example, counts 3 and 1 with a
         * total of 4 give 0.75 and 0.25, labeled with percents or counts as the switch says. A
         * total of 0 gives one placeholder slice with the legend hidden.
         */
        private void updateChartByMode() {
            if(getActivity() != null) {
                ArrayList<PieEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();

                List<DashboardActivity.DashboardActivityTripsByMode> data = DashboardActivity.get(getActivity()).getTripsByMode();
                float total = DashboardActivity.get(getActivity()).getTotalTripsByMode();
                if (total > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        DashboardActivity.DashboardActivityTripsByMode tripsByMode = data.get(i);

                        // get %
                        float percent = (float) tripsByMode.getCount() / total;

                        String label = ((DashboardActivity.get(getActivity()).isSelectedChartPercentages()) ?
                                Format.get().percentString(percent) : Format.get().integer(tripsByMode.getCount())) +
                                " - " + DashboardActivity.get(getActivity()).legend(tripsByMode.getMode());
                        entries.add(new PieEntry(percent, label));
                        colors.add(getActivity().getColor(Dashboard.get(getActivity()).modeColor(tripsByMode.getMode())));
                    }
                }

                if(entries.isEmpty()) {
                    entries.add(new PieEntry(1.0f, ""));
                    colors.add(getActivity().getColor(2131099719));
                    mChartByMode.getLegend().setEnabled(false);
                } else {
                    mChartByMode.getLegend().setEnabled(true);
                }

                PieDataSet set1 = new PieDataSet(entries, "");
                set1.setSliceSpace(4f);
                set1.setDrawValues(false);
                set1.setColors(colors);

                PieData pieData = new PieData(set1);

                mChartByMode.setData(pieData);
                // undo all highlights
                mChartByMode.highlightValues(null);
                // show chart
                mChartByModeLayout.setVisibility(View.VISIBLE);
                // invalidate
                mChartByMode.invalidate();
                // animate
                mChartByMode.animateXY(300, 300);
            }
        }

        /**
         * Pin and content description follow DashboardActivity's pinned flag.
         */
        private void updatePinIcon() {
            if (getActivity() != null && DashboardActivity.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                mPinIcon.setContentDescription(getString(R.string.Unpin_Stats));

            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                mPinIcon.setContentDescription(getString(R.string.Pin_Stats));
            }
        }

        /**
         * The percent switch belongs to the ring chart, so it shows only for chart 11 with metric
         * 0 or 20.
         */
        private void updatePercentSwitch() {
            if(DashboardActivity.get(getActivity()).getSelectedChart() == 11 &&
                    (DashboardActivity.get(getActivity()).getSelectedMetric() == 0 ||
                            DashboardActivity.get(getActivity()).getSelectedMetric() == 20)) {
                mPercentSwitch.setVisibility(View.VISIBLE);
                mPercentTextView.setVisibility(View.VISIBLE);

            } else {
                mPercentSwitch.setVisibility(View.GONE);
                mPercentTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Other metrics have no ring chart, so the chart menu is hidden and moved to position 1.
         * If that option differs from the saved chart, the chart listener stores it and refetches.
         */
        private void updateMenus() {
            // show or hide charts
            if(DashboardActivity.get(getActivity()).getSelectedMetric() == 0 ||
                    DashboardActivity.get(getActivity()).getSelectedMetric() == 20) {
                mChartSpinner.setVisibility(View.VISIBLE);
            } else {
                mChartSpinner.setVisibility(View.GONE);
                mChartSpinner.setSelection(1);
            }

            // show or hide
            if(mMenusLayout.getVisibility() == View.VISIBLE) {
                mMenuIcon.setImageDrawable(mUpChevron);
                mMenuIcon.setContentDescription(getString(R.string.Hide_Menus));

                // scroll into view if not visible at all
                checkToScrollAndShowMenus(getLayoutPosition());

            } else {
                mMenuIcon.setImageDrawable(mDownChevron);
                mMenuIcon.setContentDescription(getString(R.string.Show_Menus));
            }
        }

        /**
         * Index -1 or any index outside the data shows the overall total and description; a valid
         * index shows that bar's count and its own text.
         */
        private void updateTripsOverTimeSummary(int barIndex) {
            if(barIndex < 0 || getActivity() == null || barIndex >= DashboardActivity.get(getActivity()).getTripsOverTime().size()) {
                mTripsOverTimeTotal.setText(DashboardActivity.get(getActivity()).getTotalTripsOverTimeFormatted());
                mTripsOverTimeSummary.setText(DashboardActivity.get(getActivity()).getTripsOverTimeDescription());
            } else {
                DashboardActivity.DashboardActivityTripsOverTime tripsOverTime = DashboardActivity.get(getActivity()).getTripsOverTime().get(barIndex);
                mTripsOverTimeTotal.setText(Format.get().integer(tripsOverTime.getCount()));
                mTripsOverTimeSummary.setText(DashboardActivity.get(getActivity()).resultsPerBarMark(barIndex));
            }
        }

        /**
         * Center text has two lines: a large bold black number over a label in the dashboard
         * color. For example, slice 0 with 3 of 4 trips in percent mode shows 75% over that mode's
         * legend; -1 shows the formatted total over the trips label.
         */
        private void updatePieChartCenterText(int pieIndex) {

            String number = null;
            String label = null;
            if(pieIndex >= 0 && pieIndex < (DashboardActivity.get(getActivity()).getTripsByMode().size())) {
                DashboardActivity.DashboardActivityTripsByMode data = DashboardActivity.get(getActivity()).getTripsByMode().get(pieIndex);
                if(DashboardActivity.get(getActivity()).isSelectedChartPercentages()) {
                    double percent = 0.0f;
                    if(DashboardActivity.get(getActivity()).getTotalTripsByMode() > 0) {
                        percent = ((double)data.getCount()) / DashboardActivity.get(getActivity()).getTotalTripsByMode();
                    }

                    number = Format.get().percentString(percent);
                } else {
                    number = Format.get().integer(data.getCount());
                }
                label = DashboardActivity.get(getActivity()).legend(data.getMode());
            } else {
                number = DashboardActivity.get(getActivity()).getTotalTripsByModeFormatted();
                label = getString(R.string.Trips);
            }
            String text = number + "\n" + label;
            SpannableString s = new SpannableString(text);

            int start = text.indexOf(number);
            int end = start + number.length();
            s.setSpan(new RelativeSizeSpan(1.6f), start, end, 0);
            s.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

            start = text.indexOf(label);
            end = start + label.length();
            s.setSpan(new ForegroundColorSpan(mDashboardColorInt), start, end, 0);

            mChartByMode.setCenterText(s);
        }

        /**
         * A tapped slice or bar updates the center or summary text, and a reset runs one second
         * later. Any earlier pending reset is cancelled first, so only the latest tap's timer
         * remains.
         */
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if(e instanceof PieEntry) {
                if(h.getX() < 0)
                    return;

                updatePieChartCenterText((int) h.getX());

                if(mChartSelectionRunnable != null)
                    mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);

                mChartSelectionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mChartByMode.highlightValues(null);
                        updatePieChartCenterText(-1);
                    }
                };
                mChartSelectionHandler.postDelayed(mChartSelectionRunnable, 1000);

            } else if(e instanceof BarEntry) {
                if(e.getX() < 0)
                    return;

                updateTripsOverTimeSummary((int) e.getX());

                if(mChartSelectionRunnable != null)
                    mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);

                mChartSelectionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mChartOverTime.highlightValues(null);
                        updateTripsOverTimeSummary(-1);
                    }
                };
                mChartSelectionHandler.postDelayed(mChartSelectionRunnable, 1000);
            }
        }

        /**
         * Clearing a selection resets the summary at once and cancels any pending reset.
         */
        @Override
        public void onNothingSelected() {

            updateTripsOverTimeSummary(-1);

            // cancel
            if(mChartSelectionRunnable != null)
                mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);
        }

        public DashboardActivityViewHolder(View itemView) {
            super(itemView);

            mChartSelectionHandler = new Handler();

            // activity charts
            mChartOverTime = itemView.findViewById(R.id.chart_over_time);
            mChartOverTimeLayout = itemView.findViewById(R.id.dashboard_chart_over_time_layout);
            mChartByMode = itemView.findViewById(R.id.chart_by_mode);
            mChartByModeLayout = itemView.findViewById(R.id.dashboard_chart_by_mode_layout);

            // set descriptions
            mChartOverTime.getDescription().setEnabled(false);
            mChartByMode.getDescription().setEnabled(false);

            // set no data text
            mChartOverTime.setNoDataText("");
            mChartByMode.setNoDataText("");

            // disable touch gestures
            mChartOverTime.setTouchEnabled(false);
            mChartByMode.setTouchEnabled(false);

            // set non touch config
            mChartOverTime.setScaleEnabled(false);
            mChartOverTime.setDrawBarShadow(false);
            mChartOverTime.setDrawValueAboveBar(false);
            mChartOverTime.setDrawGridBackground(false);

            mChartByMode.setUsePercentValues(false);
            mChartByMode.setExtraOffsets(0f, 0f, 0f, 0f);
            mChartByMode.setDragDecelerationFrictionCoef(0.95f);
            mChartByMode.setDrawHoleEnabled(true);
            mChartByMode.setHoleColor(Color.WHITE);
            mChartByMode.setTransparentCircleColor(Color.WHITE);
            mChartByMode.setTransparentCircleAlpha(110);
            mChartByMode.setHoleRadius(70f);
            mChartByMode.setTransparentCircleRadius(15f);
            mChartByMode.setDrawCenterText(true);
            mChartByMode.setRotationEnabled(false);
            mChartByMode.setHighlightPerTapEnabled(false);
            mChartByMode.setMaxAngle((float) 240d);
            mChartByMode.setRotationAngle((float) 270d);
            mChartByMode.setCenterText("");

            // mode spinner
            mModeSpinner = itemView.findViewById(R.id.dashboard_mode_spinner);
            mModeSpinner.setAdapter(new ActivityModeSpinnerAdapter());

            // mode icon
            mModeIcon = itemView.findViewById(R.id.trips_over_time_icon);

            // time period spinner
            mTimePeriodSpinner = itemView.findViewById(R.id.dashboard_time_period_spinner);
            mTimePeriodSpinner.setAdapter(new ActivityTimePeriodSpinnerAdapter());

            // chart spinner
            mChartSpinner = itemView.findViewById(R.id.dashboard_chart_spinner);
            mChartSpinner.setAdapter(new ActivityChartSpinnerAdapter());

            // summary
            mTripsOverTimeTotal = itemView.findViewById(R.id.dashboard_trips_over_time_total);
            mTripsOverTimeSummary = itemView.findViewById(R.id.dashboard_trips_over_time_summary);

            // percent switch and textview
            mPercentSwitch = itemView.findViewById(R.id.dashboard_percent_switch);
            mPercentTextView = itemView.findViewById(R.id.dashboard_percent_textview);

            // menus layout
            mMenusLayout = itemView.findViewById(R.id.dashboard_menus_layout);

            mMenuIcon = itemView.findViewById(R.id.dashboard_down_chevron);
            mMenuIcon.setOnClickListener(this);

            // progress bar
            mProgressBar = itemView.findViewById(R.id.dashboard_progress);
            mActivityErrorTextView = itemView.findViewById(R.id.dashboard_activity_error);

            // share icon
            mShareIcon = itemView.findViewById(R.id.dashboard_share_icon);
            Drawable shareDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_share_grey_24);
            if(shareDrawable != null) {
                mShareIcon.setImageDrawable(shareDrawable);
            }

            // pin icon
            mPinIcon = itemView.findViewById(R.id.dashboard_pin_icon);
            mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_push_pin_off_24);
            mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_push_pin_grey_24);

            // down chevron
            mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_keyboard_arrow_down_white_24);

            // up chevron
            mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_keyboard_arrow_up_white_24);

            // update percent switch
            updatePercentSwitch();

            // listeners for menus
            mModeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mModeSpinner.isEnabled()) {
                        mModeSpinner.performClick();
                    }
                    return true;
                }
            });
            mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DashboardActivity.get(getActivity()).setSelectedMetric(position);
                    fetchData();
                    // update the icons
                    updateIconsForSelectedMode();
                    // update percent switch
                    updatePercentSwitch();
                    // update chart spinner
                    updateMenus();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mTimePeriodSpinner.isEnabled()) {
                        mTimePeriodSpinner.performClick();
                    }
                    return true;
                }
            });
            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DashboardActivity.get(getActivity()).setSelectedTimePeriod(position);
                    fetchData();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mChartSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mChartSpinner.isEnabled()) {
                        mChartSpinner.performClick();
                    }
                    return true;
                }
            });
            mChartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DashboardActivity.get(getActivity()).setSelectedChart(position);
                    fetchData();

                    // update percent switch
                    updatePercentSwitch();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }

    /**
     * Mode labels read live from Dashboard.getModes.
     */
    private class ActivityModeSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityModeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getModes().size();
        }

        @Override
        public Object getItem(int i) {
            if (i >= Dashboard.get(getActivity()).getModes().size()) {
                return "";
            } else {
                return Dashboard.get(getActivity()).getModes().get(i).getLabel();
            }
        }
    }

    /**
     * Activity time periods share Dashboard.getTimePeriods with the impact card.
     */
    private class ActivityTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityTimePeriodSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getTimePeriods().size();
        }

        @Override
        public Object getItem(int i) {
            if (i >= Dashboard.get(getActivity()).getTimePeriods().size()) {
                return "";
            } else {
                return Dashboard.get(getActivity()).getTimePeriods().get(i).getLabel();
            }
        }
    }

    /**
     * Chart choices read live from Dashboard.getActivityCharts.
     */
    private class ActivityChartSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityChartSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getActivityCharts().size();
        }

        @Override
        public Object getItem(int i) {
            if (i >= Dashboard.get(getActivity()).getActivityCharts().size()) {
                return null;
            } else {
                return Dashboard.get(getActivity()).getActivityCharts().get(i).getLabel();
            }
        }
    }


    //endregion impact view holder

    // endregion private inner classes

}
