/*
 * Shows an editable list of ride-search filters, works on a copy of the global match criteria, and
 * writes that copy back only when the user saves. updateSectionsAndTitle decides which rows appear
 * and stores their LIST_ITEM ids in mListItems. updateAdapter hands that list to
 * CriteriaOptionAdapter, which maps each id to one cached view holder whose constructor wires its
 * widgets to mCriteria. Most widget changes write straight into mCriteria, and some also rebuild
 * the row list so that dependent rows appear or vanish. EventBus messages about the user and the
 * organization refresh the subgroup and affiliation choices and the organization switch, while
 * saving or resetting hands control to the trip planner fragment to search again.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.MatchesCriteria;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters here: onCreate builds the option lists and the working criteria once per
 * instance, onCreateView registers for events and sets up the menu, and onResume rebuilds the
 * rows, attaches or refreshes the adapter and then refreshes organization data. The option lists
 * outlive view recreation, but the cached holders do not.
 */
public class RidesCriteriaFragment extends BaseFragment {
    /**
     * Value handed back to BaseFragment through getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    private static final String TAG = "QM_RidesCriteriaFrag";
    /**
     * Row ids kept in mListItems; updateSectionsAndTitle alone decides their order, and
     * getItemViewType translates each id into the matching RECYCLER_VIEW_TYPE value.
     */
    private static final int LIST_ITEM_HEADER_TRIP_PLANNER = 111;
    private static final int LIST_ITEM_ORGANIZATION = 9;
    private static final int LIST_ITEM_ORG_SUBGROUP = 10;
    private static final int LIST_ITEM_ORG_AFFILIATION = 11;
    private static final int LIST_ITEM_ORG_AFFILIATION_CLOSED = 12;
    private static final int LIST_ITEM_VACCINATED = 15;
    private static final int LIST_ITEM_MASK = 16;
    private static final int LIST_ITEM_SMOKERS = 17;
    private static final int LIST_ITEM_GENDER = 19;
    private static final int LIST_ITEM_LANGUAGE = 20;
    private static final int LIST_ITEM_JOIN_AFTER = 21;
    private static final int LIST_ITEM_ACTIVE = 22;
    private static final int LIST_ITEM_DEPART_TIME = 23;
    private static final int LIST_ITEM_RETURN_TIME = 24;
    private static final int LIST_ITEM_TIME_FLEXIBILITY = 25;
    private static final int LIST_ITEM_COMMUTE_DAYS = 26;
    private static final int LIST_ITEM_HEADER_OTHER = 27;
    private static final int LIST_ITEM_RESET_SEARCH = 28;
    private static final int LIST_ITEM_FOOTER = 29;

    /**
     * View types for the RecyclerView; each maps to exactly one cached holder field in
     * onCreateViewHolder, and the footer type doubles as the fallback for unknown ids.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TRIP_PLANNER = 555;
    private static final int RECYCLER_VIEW_TYPE_MASK = 66;
    private static final int RECYCLER_VIEW_TYPE_VACCINATED = 65;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 59;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP = 60;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION = 61;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION_CLOSED = 62;
    private static final int RECYCLER_VIEW_TYPE_SMOKERS = 67;
    private static final int RECYCLER_VIEW_TYPE_GENDER = 69;
    private static final int RECYCLER_VIEW_TYPE_LANGUAGE = 70;
    private static final int RECYCLER_VIEW_TYPE_JOIN_AFTER = 71;
    private static final int RECYCLER_VIEW_TYPE_ACTIVE = 72;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME = 73;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME = 74;
    private static final int RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY = 75;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS = 76;
    private static final int RECYCLER_VIEW_TYPE_HEADER_OTHER = 77;
    private static final int RECYCLER_VIEW_TYPE_RESET_SEARCH = 78;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 79;

    /**
     * True from onAnimationStart to onAnimationEnd of the animation built in onCreateAnimation;
     * while true, updateAdapter will not create the first adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter had to skip creating the adapter because an animation was running, so
     * onAnimationEnd knows to try again.
     */
    private boolean mRefreshAdapter;

    /**
     * Row ids in display order. The same list instance is passed to CriteriaOptionAdapter, so
     * updateSectionsAndTitle changes what the adapter sees at once, and a notify call must follow
     * before the RecyclerView is laid out again.
     */
    private List<Integer> mListItems;

    /**
     * Menu captured in onCreateMenu; stays null until the menu provider has run, which makes
     * updateOptionsMenu a no-op before then.
     */
    private Menu mOptionsMenu;
    /**
     * Looked up again after every inflate because clear() drops the previous items;
     * onMenuItemSelected compares by identity against this reference.
     */
    private MenuItem mSaveMenuItem;

    private RecyclerView mRecyclerView;
    private CriteriaOptionAdapter mAdapter;

    /**
     * Working criteria that every row edits; the global criteria in Matches are replaced by it
     * only in saveCriteria.
     */
    private MatchesCriteria mCriteria;
    /**
     * Spinner choices; a spinner position is an index into these lists, except the language
     * spinner, which shifts by one. The organization lists are rebuilt whenever organization data
     * arrives.
     */
    private List<OrganizationSubgroup> mOrgSubgroups;
    private List<OrganizationAffiliation> mOrgAffiliations;
    private List<Gender> mGenders;
    private List<LastActive> mActivity;
    private List<JoinDate> mJoinDates;
    private List<CommuteTime> mCommuteTimes;
    private List<TimeFlexibility> mTimeFlexibilities;

    /**
     * Dialogs are built lazily on first use and then reused for the life of the fragment, so their
     * text is fixed when they are first built.
     */
    private AlertDialog mNoOrganizationDialog;
    private AlertDialog mOrganizationInfoDialog;
    private AlertDialog mVaccinatedInfoDialog;
    private AlertDialog mMaskInfoDialog;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * One holder per row type, created on demand in onCreateViewHolder and cleared in
     * onDestroyView. Fragment code reaches rows through these fields, so each use checks for null
     * in case the row was never created.
     */
    private HeaderTextViewHolder mHeaderTripPlannerView;
    private TitleRadioGroup3ViewHolder mSmokersView;
    private TitleInfoSwitchViewHolder mOrganizationView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgAffiliationClosedView;
    private TitleInfoSwitchViewHolder mVaccinatedView;
    private TitleInfoSwitchViewHolder mMaskView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleSpinnerViewHolder mLanguageView;
    private TitleSpinnerViewHolder mJoinAfterView;
    private TitleSpinnerViewHolder mActiveView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mTimeFlexibilityView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private HeaderViewHolder mHeaderOtherView;
    private ButtonViewHolder mResetSearchView;
    private FooterViewHolder mFooterView;

    /**
     * Takes no arguments; all state comes from the Matches, User and Branding singletons.
     */
    public static RidesCriteriaFragment newInstance() {
        return new RidesCriteriaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Option lists built here live as long as the fragment instance, not its view.
        super.onCreate(savedInstanceState);

        // Edits go into this copy, so leaving without saving leaves the global criteria untouched.
        mCriteria = new MatchesCriteria(Matches.get().getCriteria());

        // Allocated before any row rebuild; the organization lists are filled from whatever
        // organization data the cached user already holds.
        mListItems = new ArrayList<>();
        updateOrgSubgroups();
        updateOrgAffiliations();

        // Label and value pairs: undefined carries 1, male 3, female 2 and, only when branding
        // enables it, non-binary 4. The spinner preselects by matching the value, so this order
        // only sets the display order.
        mGenders = new ArrayList<>();
        mGenders.add(new Gender(getString(R.string.string10_undefined), 1));
        mGenders.add(new Gender(getString(R.string.string10_male), 3));
        mGenders.add(new Gender(getString(R.string.string_female), 2));
        if (Branding.get(getActivity()).isNonBinary()) {
            mGenders.add(new Gender(getString(R.string.string_non_binary), 4));
        }

        // Last-active windows in days, with 0 for undefined. Example: a stored value of 90 matches
        // the fourth entry, so the spinner starts at index 3.
        mActivity = new ArrayList<>();
        mActivity.add(new LastActive(getString(R.string.string10_undefined), 0));
        mActivity.add(new LastActive(getString(R.string.string_num_months, "12"), 365));
        mActivity.add(new LastActive(getString(R.string.string_num_months, "6"), 180));
        mActivity.add(new LastActive(getString(R.string.string_num_months, "3"), 90));
        mActivity.add(new LastActive(getString(R.string.string_num_days), 30));

        // Builds 367 choices: undefined with a null date at index 0, today at index 1, then one
        // entry per earlier day, so index i (for i of 1 or more) is i minus 1 days before today.
        // Example: index 11 is ten days ago.
        mJoinDates = new ArrayList<>();
        mJoinDates.add(new JoinDate(getString(R.string.string10_undefined), null));
        Date today = Calendar.get().today();
        mJoinDates.add(new JoinDate(Format.get().dateWithTimeZoneId(today, -1), today));
        for (int i = 1; i <= 365; i++) {
            Date pastDate = Calendar.get().dateDaysBefore(i, today);
            mJoinDates.add(new JoinDate(Format.get().dateWithTimeZoneId(pastDate, -1), pastDate));
        }

        // One list shared by the depart and return spinners, matched by getTime in both.
        mCommuteTimes = CommuteTimes.commuteTimes(getActivity());

        // Choices of 15, 30, 45, 60 and 120 minutes; the 30-minute fallback set in saveCriteria
        // corresponds to index 1.
        mTimeFlexibilities = new ArrayList<>();
        mTimeFlexibilities.add(new TimeFlexibility(getString(R.string.string10_minutes, "15"), 15));
        mTimeFlexibilities.add(new TimeFlexibility(getString(R.string.string10_minutes, "30"), 30));
        mTimeFlexibilities.add(new TimeFlexibility(getString(R.string.string10_minutes, "45"), 45));
        mTimeFlexibilities.add(new TimeFlexibility(getString(R.string.string_hour), 60));
        mTimeFlexibilities.add(new TimeFlexibility(getString(R.string.string10_hours, "2"), 120));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with the view lifetime; greenrobot EventBus throws when the same
        // subscriber registers twice, so the unregister in onDestroyView must run before the next
        // onCreateView.
        EventBus.getDefault().register(this);
        View rootView = inflater.inflate(R.layout.fragment_rides_criteria, container, false);
        matchActivityBackgroundColor(rootView);

        mRecyclerView = rootView.findViewById(R.id.recyclerView_criteria_options);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout_criteria);
        // The layout contains a SwipeRefreshLayout, but pull-to-refresh is switched off for this
        // screen.
        swipeRefreshLayout.setEnabled(false);

        // Owned by the fragment: hidden in onPause and dismissed in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Bound to the view lifecycle owner at CREATED, so the provider is removed when the view
        // is destroyed and a recreated view adds a fresh one instead of stacking duplicates.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Keeps the menu so that onResume can rebuild it through updateOptionsMenu.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Identity check against the item found in updateOptionsMenu; any other item
                // returns false so the host or other providers can handle it.
                if (menuItem == mSaveMenuItem) {
                    saveCriteria();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return rootView;
    }

    /**
     * Clears before inflating so that calls from both onCreateMenu and onResume leave exactly one
     * save item. Does nothing while detached or before the menu has been handed over.
     */
    private void updateOptionsMenu() {
        if ((getActivity() != null) && (mOptionsMenu != null)) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_save, mOptionsMenu);
            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.string_save));
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no custom animation was requested, so the default from super is
        // used and mFragmentAnimating stays false.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Picks up an adapter creation that updateAdapter skipped while this animation
                    // was running.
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
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt before updateUI so the adapter receives the current list;
        // fetchUsersInfo runs last, and when mOrganizationView does not exist yet it only
        // refreshes the organization lists.
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateSectionsAndTitle();
        updateUI();
        fetchUsersInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden rather than dismissed because the same dialog object is reused after the fragment
        // resumes.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        // Every cached holder wraps views of the layout being destroyed; nulling them forces
        // onCreateViewHolder to inflate fresh ones for the next view. mAdapter is kept, and
        // updateAdapter reattaches it because the new RecyclerView starts without an adapter.
        super.onDestroyView();
        mHeaderTripPlannerView = null;
        mOrganizationView = null;
        mOrgSubgroupView = null;
        mOrgAffiliationView = null;
        mOrgAffiliationClosedView = null;
        mVaccinatedView = null;
        mMaskView = null;
        mSmokersView = null;
        mGenderView = null;
        mLanguageView = null;
        mJoinAfterView = null;
        mActiveView = null;
        mDepartTimeView = null;
        mReturnTimeView = null;
        mTimeFlexibilityView = null;
        mCommuteDaysView = null;
        mHeaderOtherView = null;
        mResetSearchView = null;
        mFooterView = null;
        // Final dismissal of the activity dialog, matching its creation in onCreateView.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Refreshes from the user data already cached, through the same path an organization-details
     * message would take.
     */
    private void fetchUsersInfo() {
        onGotOrgDetailsMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage message) {
        // A user with a positive organization id gets organization details requested; fetchDetails
        // receives a null second argument, and the organization subscribers below handle the
        // Organization messages. Any other user goes straight to the refresh using cached data.
        if ((User.get(getActivity()).getOrganization() != null)
                && (User.get(getActivity()).getOrganization().getOrganizationId() > 0)) {
            User.get(getActivity()).getOrganization().fetchDetails(getActivity(), null);
        } else {
            onGotOrgDetailsMessage(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage message) {
        // A failure follows the same route as success, working with whatever user data is cached;
        // the message itself is not read.
        onGotUserInfoMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage message) {
        // The new lists are picked up by existing spinner adapters because those read the fields
        // on every getCount and getItem call.
        updateOrgSubgroups();
        updateOrgAffiliations();

        // Only acts once user info has been loaded and the organization row exists. The switch is
        // forced on for a closed organization, otherwise it follows the saved global criteria, and
        // it is disabled for a closed organization so the user cannot turn it off. setChecked
        // fires the switch listener only when the state changes, which then writes mCriteria and
        // rebuilds the rows.
        if ((User.get(getActivity()).getInfoUpdatedDate() != null) && (mOrganizationView != null)) {
            mOrganizationView.getSwitch().setChecked(
                    (User.get(getActivity()).getOrganization().closedOrg()
                            || Matches.get().getCriteria().isOrg()));
            mOrganizationView.getSwitch().setEnabled(!User.get(getActivity()).getOrganization().closedOrg());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage message) {
        // Same refresh as on success, from whatever organization data is cached.
        onGotOrgDetailsMessage(null);
    }

    /**
     * Always starts with an All entry carrying id -1 at index 0, followed by the organization's
     * subgroups; a user without an organization or subgroups gets just that one entry. A new list
     * is built on each call.
     */
    private void updateOrgSubgroups() {
        mOrgSubgroups = new ArrayList<>();
        mOrgSubgroups.add(new OrganizationSubgroup(getString(R.string.string_all), -1));
        if ((User.get(getActivity()).getOrganization() != null)
                && (User.get(getActivity()).getOrganization().getSubgroups() != null)) {
            mOrgSubgroups.addAll(User.get(getActivity()).getOrganization().getSubgroups());
        }
    }

    /**
     * Same shape as the subgroups: All with id -1 first, then the organization's affiliations when
     * present.
     */
    private void updateOrgAffiliations() {
        mOrgAffiliations = new ArrayList<>();
        mOrgAffiliations.add(new OrganizationAffiliation(getString(R.string.string_all), -1));
        if ((User.get(getActivity()).getOrganization() != null)
                && (User.get(getActivity()).getOrganization().getAffiliations() != null)) {
            mOrgAffiliations.addAll(User.get(getActivity()).getOrganization().getAffiliations());
        }
    }

    /**
     * Null input is ignored. When the commute days row exists its text updates at once; otherwise
     * its next bind shows the new days from mCriteria.
     */
    public void changedCommuteDays(List<Integer> commuteDays) {
        if (commuteDays != null) {
            mCriteria.changeCommuteDays(commuteDays);
            if (mCommuteDaysView != null) {
                updateCommuteDaysButton();
            }
        }
    }

    private void selectCommuteDays() {
        // Opens the day picker with the days currently in the working criteria; the host must be a
        // BottomNavActivity or the cast throws ClassCastException.
        CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCriteria.getCommuteDays());
        BottomNavActivity parent = (BottomNavActivity) getActivity();
        if (parent != null) {
            parent.changeFragment(fragment);
        }
    }

    /**
     * Requires mCommuteDaysView to be non-null; the callers check that or call from the holder's
     * own bind.
     */
    private void updateCommuteDaysButton() {
        mCommuteDaysView.getTextViewButton()
                .setText(Calendar.get().daysOfWeek(getActivity(), mCriteria.getCommuteDays()));
    }

    private void configurePreferencesTitle(TextView textView) {
        // Gives every preference title the same fixed width, 115 scaled units when Spanish is in
        // use and 100 otherwise, so the controls beside the titles line up across rows.
        int width = (int) Device.scaledDimension(Device.usingSpanish() ? 115f : 100f);
        configureTitle(width, textView);
    }

    private void configureButtonPadding(TextView textView) {
        // Only the left padding is set to 6 scaled units; the other three sides are forced to
        // zero.
        textView.setPadding((int) Device.scaledDimension(6f), 0, 0, 0);
    }

    private void configureTitle(int width, TextView textView) {
        // Requires the view to already have layout params, which holds for views inflated from a
        // row layout; only the width is overwritten.
        ViewGroup.LayoutParams textViewParams = textView.getLayoutParams();
        textViewParams.width = width;
        textView.setLayoutParams(textViewParams);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    private void updateSectionsAndTitle() {
        // Builds the list in a local first and copies it in at the end, so mListItems never holds
        // a half-built order. Example: trip type 1, organization switch off and no COVID branding
        // gives 13 rows: header, organization, smokers, gender, language, join after, active,
        // depart, return, commute days, other header, reset and footer.
        List<Integer> items = new ArrayList<>();
        // Trip Planner -------------------------------------------------------------------------------
        items.add(LIST_ITEM_HEADER_TRIP_PLANNER);

        // The trip type is read from the global criteria, while the organization and time
        // conditions below read the working copy.
        if (Matches.get().getCriteria().getTripType() == 1) {
            items.add(LIST_ITEM_ORGANIZATION);

            // Organization sub-rows need the switch on in mCriteria and a user organization with a
            // positive id. Each sub-row also needs a non-empty list, and a closed-affiliation
            // organization gets a read-only text button instead of a spinner.
            if (mCriteria.isOrg()
                    && (User.get(getActivity()).getOrganization() != null)
                    && (User.get(getActivity()).getOrganization().getOrganizationId() > 0)) {
                if ((User.get(getActivity()).getOrganization().getSubgroups() != null)
                        && !User.get(getActivity()).getOrganization().getSubgroups().isEmpty()) {
                    items.add(LIST_ITEM_ORG_SUBGROUP);
                }

                if ((User.get(getActivity()).getOrganization().getAffiliations() != null)
                        && !User.get(getActivity()).getOrganization().getAffiliations().isEmpty()) {
                    if (User.get(getActivity()).getOrganization().isClosedAffiliation()) {
                        items.add(LIST_ITEM_ORG_AFFILIATION_CLOSED);
                    } else {
                        items.add(LIST_ITEM_ORG_AFFILIATION);
                    }
                }
            }
        }

        items.add(LIST_ITEM_SMOKERS);

        // The vaccinated and mask rows appear together or not at all, depending on branding.
        if (Branding.get(getActivity()).isCovidInfo()) {
            items.add(LIST_ITEM_VACCINATED);

            items.add(LIST_ITEM_MASK);
        }

        items.add(LIST_ITEM_GENDER);
        items.add(LIST_ITEM_LANGUAGE);
        items.add(LIST_ITEM_JOIN_AFTER);
        items.add(LIST_ITEM_ACTIVE);

        if (Matches.get().getCriteria().getTripType() == 1) {
            items.add(LIST_ITEM_DEPART_TIME);

            items.add(LIST_ITEM_RETURN_TIME);

            // The flexibility row shows when either time is chosen; -1 means none. Example: depart
            // set and return -1 shows the row, both -1 hides it.
            if ((mCriteria.getDepartTime() > -1) || (mCriteria.getReturnTime() > -1)) {
                items.add(LIST_ITEM_TIME_FLEXIBILITY);
            }

            items.add(LIST_ITEM_COMMUTE_DAYS);
        }

        // Other -------------------------------------------------------------------------------
        items.add(LIST_ITEM_HEADER_OTHER);

        items.add(LIST_ITEM_RESET_SEARCH);

        // Footer
        items.add(LIST_ITEM_FOOTER);

        // Clear and addAll keep the same list instance that the adapter holds, instead of swapping
        // in the local list.
        mListItems.clear();
        mListItems.addAll(items);
    }

    private void setTitle() {
        if (getActivity() != null) {
            // Sets the activity title rather than an action bar owned by this fragment, so it is
            // reapplied on every resume.
            getActivity().setTitle(getString(R.string.string_filter_list));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Three paths: create the adapter once no animation is running, reattach the kept adapter to a
     * RecyclerView that lost it when the view was recreated, or refresh an attached one. An empty
     * or null row list, or a detached fragment, skips everything.
     */
    private void updateAdapter() {
        if (isAdded() && (mListItems != null) && !mListItems.isEmpty()) {
            if (mAdapter == null) {
                if (!mFragmentAnimating) {
                    mAdapter = new CriteriaOptionAdapter(mListItems);
                    mAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            } else {
                if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setListItems(mListItems);
                    // Rebinds every row; because the holders are cached, this mainly refreshes row
                    // tags and the commute days text, while spinner and switch states set in the
                    // constructors stay as they are.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void saveCriteria() {
        // With no depart or return time chosen the flexibility is normalised to 30 minutes before
        // the comparison, so a leftover flexibility value alone does not count as a change.
        if ((mCriteria.getDepartTime() == -1) && (mCriteria.getReturnTime() == -1)) {
            mCriteria.setTimeFlex(30);
        }
        // Only a real change replaces the global criteria and triggers a new search; an unchanged
        // set simply closes the screen.
        if (!mCriteria.isEqualToMatchesCriteria(Matches.get().getCriteria())) {
            Matches.get().setCriteria(mCriteria);
            if (getActivity() != null) {
                BottomNavActivity parent = (BottomNavActivity) getActivity();
                // A new search runs only when the rides tab is showing and its current fragment is
                // the trip planner; in any other state the new criteria are stored without
                // searching.
                if ((parent != null) && parent.ridesTabSelected()) {
                    BaseFragment mapFragment = parent.currentRidesFragment();
                    if (mapFragment instanceof TripPlannerFragment) {
                        TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) mapFragment;
                        tripPlannerFragment.dismissCard();
                        tripPlannerFragment.conductSearch();
                        dismissFragment();
                    }
                }
            }
        }
        // Closing happens on every path, whether or not anything changed.
        dismissFragment();
    }

    /**
     * Like showSignIn and showProfile, this only acts when the rides tab is showing the trip
     * planner; otherwise nothing happens and this screen stays open.
     */
    private void showJoin() {
        if (getActivity() != null) {
            BottomNavActivity parent = (BottomNavActivity) getActivity();
            if ((parent != null) && parent.ridesTabSelected()) {
                BaseFragment mapFragment = parent.currentRidesFragment();
                if (mapFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) mapFragment;
                    tripPlannerFragment.showJoin();
                    dismissFragment();
                }
            }
        }
    }

    private void showSignIn() {
        if (getActivity() != null) {
            BottomNavActivity parent = (BottomNavActivity) getActivity();
            if ((parent != null) && parent.ridesTabSelected()) {
                BaseFragment mapFragment = parent.currentRidesFragment();
                if (mapFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) mapFragment;
                    tripPlannerFragment.showSignIn();
                    dismissFragment();
                }
            }
        }
    }

    private void showProfile() {
        if (getActivity() != null) {
            BottomNavActivity parent = (BottomNavActivity) getActivity();
            if ((parent != null) && parent.ridesTabSelected()) {
                BaseFragment mapFragment = parent.currentRidesFragment();
                if (mapFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) mapFragment;
                    tripPlannerFragment.showProfile();
                    dismissFragment();
                }
            }
        }
    }

    /**
     * Resets refine options on the global criteria, not on the working copy, then lets the trip
     * planner adjust for a closed organization and search again. The working copy is dropped when
     * the screen closes; outside the trip planner nothing happens.
     */
    private void resetCriteria() {
        if (getActivity() != null) {
            BottomNavActivity parent = (BottomNavActivity) getActivity();
            if ((parent != null) && parent.ridesTabSelected()) {
                BaseFragment mapFragment = parent.currentRidesFragment();
                if (mapFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) mapFragment;
                    Matches.get().getCriteria().resetRefineOptions();
                    tripPlannerFragment.updateMatchesCriteriaForClosedOrg();
                    tripPlannerFragment.dismissCard();
                    tripPlannerFragment.conductSearch();
                    dismissFragment();
                }
            }
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Holds a reference to the fragment's row list rather than a copy, so list changes show after
     * a notify call.
     */
    private class CriteriaOptionAdapter extends RecyclerView.Adapter<CriteriaOptionHolder> {
        List<Integer> mListItems;

        private CriteriaOptionAdapter(List<Integer> items) {
            mListItems = items;
        }

        @NonNull
        @Override
        public CriteriaOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_TRIP_PLANNER:
                    if (mHeaderTripPlannerView == null) {
                        mHeaderTripPlannerView = new HeaderTextViewHolder(layoutInflater, parent);
                    }
                    return mHeaderTripPlannerView;
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                    if (mOrganizationView == null) {
                        mOrganizationView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_ORGANIZATION);
                    }
                    return mOrganizationView;
                case RECYCLER_VIEW_TYPE_ORG_SUBGROUP:
                    if (mOrgSubgroupView == null) {
                        mOrgSubgroupView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ORG_SUBGROUP);
                    }
                    return mOrgSubgroupView;
                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION:
                    if (mOrgAffiliationView == null) {
                        mOrgAffiliationView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ORG_AFFILIATION);
                    }
                    return mOrgAffiliationView;
                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION_CLOSED:
                    if (mOrgAffiliationClosedView == null) {
                        mOrgAffiliationClosedView = new TitleTextButtonViewHolder(layoutInflater, parent, LIST_ITEM_ORG_AFFILIATION_CLOSED);
                    }
                    return mOrgAffiliationClosedView;
                case RECYCLER_VIEW_TYPE_VACCINATED:
                    if (mVaccinatedView == null) {
                        mVaccinatedView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_VACCINATED);
                    }
                    return mVaccinatedView;
                case RECYCLER_VIEW_TYPE_MASK:
                    if (mMaskView == null) {
                        mMaskView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_MASK);
                    }
                    return mMaskView;
                case RECYCLER_VIEW_TYPE_SMOKERS:
                    if (mSmokersView == null) {
                        mSmokersView = new TitleRadioGroup3ViewHolder(layoutInflater, parent, LIST_ITEM_SMOKERS);
                    }
                    return mSmokersView;
                case RECYCLER_VIEW_TYPE_GENDER:
                    if (mGenderView == null) {
                        mGenderView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_GENDER);
                    }
                    return mGenderView;
                case RECYCLER_VIEW_TYPE_LANGUAGE:
                    if (mLanguageView == null) {
                        mLanguageView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_LANGUAGE);
                    }
                    return mLanguageView;
                case RECYCLER_VIEW_TYPE_JOIN_AFTER:
                    if (mJoinAfterView == null) {
                        mJoinAfterView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_JOIN_AFTER);
                    }
                    return mJoinAfterView;
                case RECYCLER_VIEW_TYPE_ACTIVE:
                    if (mActiveView == null) {
                        mActiveView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ACTIVE);
                    }
                    return mActiveView;
                case RECYCLER_VIEW_TYPE_DEPART_TIME:
                    if (mDepartTimeView == null) {
                        mDepartTimeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_DEPART_TIME);
                    }
                    return mDepartTimeView;
                case RECYCLER_VIEW_TYPE_RETURN_TIME:
                    if (mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_RETURN_TIME);
                    }
                    return mReturnTimeView;
                case RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY:
                    if (mTimeFlexibilityView == null) {
                        mTimeFlexibilityView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_TIME_FLEXIBILITY);
                    }
                    return mTimeFlexibilityView;
                case RECYCLER_VIEW_TYPE_COMMUTE_DAYS:
                    if (mCommuteDaysView == null) {
                        mCommuteDaysView = new TitleTextButtonViewHolder(layoutInflater, parent, LIST_ITEM_COMMUTE_DAYS);
                    }
                    return mCommuteDaysView;
                case RECYCLER_VIEW_TYPE_HEADER_OTHER:
                    if (mHeaderOtherView == null) {
                        mHeaderOtherView = new HeaderViewHolder(layoutInflater, parent);
                    }
                    return mHeaderOtherView;
                case RECYCLER_VIEW_TYPE_RESET_SEARCH:
                    if (mResetSearchView == null) {
                        mResetSearchView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_RESET_SEARCH);
                    }
                    return mResetSearchView;
                case RECYCLER_VIEW_TYPE_FOOTER:
                // Unknown view types fall back to the footer, mirroring the default in
                // getItemViewType.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CriteriaOptionHolder holder,
                                     int position) {
            // Binds the cached field for the row id rather than the holder argument; both are the
            // same object because onCreateViewHolder only ever returns the cached field. The trip
            // planner header needs no binding and has no case.
            int item = mListItems.get(position);
            switch (item) {
                case LIST_ITEM_ORGANIZATION:
                    mOrganizationView.bind(item);
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    mOrgSubgroupView.bind(item);
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mOrgAffiliationView.bind(item);
                    break;
                case LIST_ITEM_ORG_AFFILIATION_CLOSED:
                    mOrgAffiliationClosedView.bind(item);
                    break;
                case LIST_ITEM_VACCINATED:
                    mVaccinatedView.bind(item);
                    break;
                case LIST_ITEM_MASK:
                    mMaskView.bind(item);
                    break;
                case LIST_ITEM_SMOKERS:
                    mSmokersView.bind(item);
                    break;
                case LIST_ITEM_GENDER:
                    mGenderView.bind(item);
                    break;
                case LIST_ITEM_LANGUAGE:
                    mLanguageView.bind(item);
                    break;
                case LIST_ITEM_JOIN_AFTER:
                    mJoinAfterView.bind(item);
                    break;
                case LIST_ITEM_ACTIVE:
                    mActiveView.bind(item);
                    break;
                case LIST_ITEM_DEPART_TIME:
                    mDepartTimeView.bind(item);
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mReturnTimeView.bind(item);
                    break;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    mTimeFlexibilityView.bind(item);
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    mCommuteDaysView.bind(item);
                    break;
                case LIST_ITEM_HEADER_OTHER:
                    mHeaderOtherView.bind(item);
                    break;
                case LIST_ITEM_RESET_SEARCH:
                    mResetSearchView.bind(item);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(item);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any id without a case, including the footer id, maps to the footer view type.
            int item = mListItems.get(position);
            switch (item) {
                case LIST_ITEM_HEADER_TRIP_PLANNER:
                    return RECYCLER_VIEW_TYPE_HEADER_TRIP_PLANNER;
                case LIST_ITEM_ORGANIZATION:
                    return RECYCLER_VIEW_TYPE_ORGANIZATION;
                case LIST_ITEM_ORG_SUBGROUP:
                    return RECYCLER_VIEW_TYPE_ORG_SUBGROUP;
                case LIST_ITEM_ORG_AFFILIATION:
                    return RECYCLER_VIEW_TYPE_ORG_AFFILIATION;
                case LIST_ITEM_ORG_AFFILIATION_CLOSED:
                    return RECYCLER_VIEW_TYPE_ORG_AFFILIATION_CLOSED;
                case LIST_ITEM_VACCINATED:
                    return RECYCLER_VIEW_TYPE_VACCINATED;
                case LIST_ITEM_MASK:
                    return RECYCLER_VIEW_TYPE_MASK;
                case LIST_ITEM_SMOKERS:
                    return RECYCLER_VIEW_TYPE_SMOKERS;
                case LIST_ITEM_GENDER:
                    return RECYCLER_VIEW_TYPE_GENDER;
                case LIST_ITEM_LANGUAGE:
                    return RECYCLER_VIEW_TYPE_LANGUAGE;
                case LIST_ITEM_JOIN_AFTER:
                    return RECYCLER_VIEW_TYPE_JOIN_AFTER;
                case LIST_ITEM_ACTIVE:
                    return RECYCLER_VIEW_TYPE_ACTIVE;
                case LIST_ITEM_DEPART_TIME:
                    return RECYCLER_VIEW_TYPE_DEPART_TIME;
                case LIST_ITEM_RETURN_TIME:
                    return RECYCLER_VIEW_TYPE_RETURN_TIME;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    return RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY;
                case LIST_ITEM_COMMUTE_DAYS:
                    return RECYCLER_VIEW_TYPE_COMMUTE_DAYS;
                case LIST_ITEM_HEADER_OTHER:
                    return RECYCLER_VIEW_TYPE_HEADER_OTHER;
                case LIST_ITEM_RESET_SEARCH:
                    return RECYCLER_VIEW_TYPE_RESET_SEARCH;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Does not notify; updateAdapter follows it with notifyDataSetChanged or a fresh
         * setAdapter.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base for every row: inflates the given layout and registers itself as the row's click
     * listener, though onClick does nothing. Subclasses mark the row non-clickable and put
     * listeners on their own controls.
     */
    private static abstract class CriteriaOptionHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private CriteriaOptionHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Tags the row view with its row id; subclasses call this from their own bind.
         */
        private void bind(int item) {
            itemView.setTag(item);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class HeaderTextViewHolder extends CriteriaOptionHolder {
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_list_item_header_text);
            // Fixed, centered title text set once; this header has no bind step.
            TextView titleTextView = itemView.findViewById(R.id.textView_header);
            titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            titleTextView.setText(getString(R.string.string_ride_preferences));
        }
    }

    private class HeaderViewHolder extends CriteriaOptionHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_list_item_header);
            TextView titleTextView = itemView.findViewById(R.id.textView_header);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            // This header shows no text; it only separates the reset button from the rows above.
            titleTextView.setText("");
        }

        private void bind(int item) {
            super.bind(item);
        }

    }

    private class FooterViewHolder extends CriteriaOptionHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_list_item_footer);
            // Footer rows take no taps and show nothing that depends on the criteria.
            itemView.setClickable(false);
        }

        private void bind(int item) {
            super.bind(item);
        }
    }

    private class ButtonViewHolder extends CriteriaOptionHolder {
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int item) {
            super(inflater, parent, R.layout.recycler_view_list_item_button);
            Button button = itemView.findViewById(R.id.button_item);
            itemView.setClickable(false);
            button.setClickable(true);

            // Only the reset row is configured; any other id would get a button with no text or
            // listener.
            switch (item) {
                case LIST_ITEM_RESET_SEARCH:
                    button.setText(getString(R.string.string_reset_filters));
                    // Colors need an attached activity; when detached the layout's own colors
                    // remain.
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.qummute_orange));
                        button.setTextColor(getActivity().getColor(R.color.black));
                    }
                    button.setOnClickListener(view -> resetCriteria());
                    break;
            }
        }

        private void bind(int item) {
            super.bind(item);
        }
    }

    private class TitleSpinnerViewHolder extends CriteriaOptionHolder {
        /**
         * Kept as fields so the anonymous listeners created in the constructor can reach the
         * spinner after construction.
         */
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int item) {
            super(inflater, parent, R.layout.recycler_view_list_item_title_spinner);
            mConstraintLayout = itemView.findViewById(R.id.constraintLayout_list_item);
            TextView titleTextView = itemView.findViewById(R.id.textView_title);
            mSpinner = itemView.findViewById(R.id.spinner_item);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mSpinner.setClickable(true);
            // Calls performClick on each touch event and returns false, so the spinner's own touch
            // handling still runs after the click.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mSpinner.performClick();
                    return false;
                }
            });

            switch (item) {
                case LIST_ITEM_ORG_SUBGROUP:
                    // Uses the organization's own subgroup descriptor as the title when it is
                    // non-empty, and the default title otherwise.
                    String defaultName = getString(R.string.title_joiners);
                    titleTextView.setText(((User.get(getActivity()).getOrganization() != null)
                            && (User.get(getActivity()).getOrganization().getSubgroupDescriptor() != null)
                            && !User.get(getActivity()).getOrganization().getSubgroupDescriptor().isEmpty())
                            ? User.get(getActivity()).getOrganization().getSubgroupDescriptor()
                            : defaultName);
                    configurePreferencesTitle(titleTextView);
                    mSpinner.setAdapter(new OrgSubgroupsSpinnerAdapter());
                    // Preselects the entry whose id equals the working criteria's subgroup id;
                    // when none matches, setSelection is never called and the spinner keeps its
                    // default position.
                    if (mOrgSubgroups != null) {
                        for (int i = 0; i < mOrgSubgroups.size(); i++) {
                            if (mOrgSubgroups.get(i).getSubgroupId() == mCriteria.getOrgSubgroupId()) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            // Writes only when userMadeSelection() is true, and bounds-checks
                            // against the current list because it can be replaced by organization
                            // messages.
                            if (mSpinner.userMadeSelection() && (pos < mOrgSubgroups.size())) {
                                mCriteria.setOrgSubgroupId(mOrgSubgroups.get(pos).getSubgroupId());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    titleTextView.setText(getString(R.string.string_organization_affiliation));
                    configurePreferencesTitle(titleTextView);
                    mSpinner.setAdapter(new OrgAffiliationsSpinnerAdapter());
                    // Same id-based preselection as for subgroups, using affiliation ids.
                    if (mOrgAffiliations != null) {
                        for (int i = 0; i < mOrgAffiliations.size(); i++) {
                            if (mOrgAffiliations.get(i).getAffiliationId() == mCriteria.getOrgAffiliationId()) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            if (mSpinner.userMadeSelection() && (pos < mOrgAffiliations.size())) {
                                mCriteria.setOrgAffiliationId(mOrgAffiliations.get(pos).getAffiliationId());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_GENDER:
                    titleTextView.setText(getString(R.string.string_gender));
                    configurePreferencesTitle(titleTextView);
                    mSpinner.setAdapter(new GenderAdapter());
                    // Matches on the gender value, not the position. Example: a stored 2 selects
                    // female at index 2.
                    for (int i = 0; i < mGenders.size(); i++) {
                        if (mGenders.get(i).getValue() == mCriteria.getGender()) {
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            if (mSpinner.userMadeSelection() && (pos < mGenders.size())) {
                                Gender gender = mGenders.get(pos);
                                mCriteria.setGender(gender.getValue());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_LANGUAGE:
                    titleTextView.setText(getString(R.string.string_language));
                    configurePreferencesTitle(titleTextView);
                    LanguagesAdapter languagesAdapter = new LanguagesAdapter();
                    mSpinner.setAdapter(languagesAdapter);
                    // Positions are one ahead of the language list because position 0 is the
                    // undefined label. Example: the language at index 2 is selected at spinner
                    // position 3. An empty or null stored language skips preselection.
                    if ((mCriteria.getLanguage() != null) && !mCriteria.getLanguage().isEmpty()) {
                        for (int i = 0; i < Languages.get(getActivity()).getLanguages().size(); i++) {
                            if (Languages.get(getActivity()).getLanguages().get(i).getLanguageId()
                                    .equals(mCriteria.getLanguage())) {
                                languagesAdapter.setSelectionNotMade(false);
                                mSpinner.setSelection(i + 1);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // Position 0 stores "-1"; any other position maps back to the
                                // language at pos minus 1, guarded against a list shorter than
                                // expected.
                                if (pos == 0) { // None selected
                                    mCriteria.setLanguage("-1");
                                } else if ((pos - 1) < Languages.get(getActivity()).getLanguages().size()) {
                                    Language language = Languages.get(getActivity()).getLanguages().get(pos - 1);
                                    mCriteria.setLanguage(language.getLanguageId());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_JOIN_AFTER:
                    titleTextView.setText(getString(R.string.string_join_after_header));
                    configurePreferencesTitle(titleTextView);
                    JoinAfterAdapter joinAfterAdapter = new JoinAfterAdapter();
                    mSpinner.setAdapter(joinAfterAdapter);
                    // A null stored date leaves the spinner unselected. Otherwise the first entry
                    // for which compareDates returns 0 is selected; the undefined entry carries a
                    // null date.
                    if (mCriteria.getJoinAfterDate() != null) {
                        for (int i = 0; i < mJoinDates.size(); i++) {
                            JoinDate joinDate = mJoinDates.get(i);
                            if (Calendar.get().compareDates(
                                    joinDate.getDate(),
                                    mCriteria.getJoinAfterDate()) == 0) {
                                joinAfterAdapter.setSelectionNotMade(false);
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            // Picking the undefined entry at index 0 stores a null join date.
                            if (mSpinner.userMadeSelection() && (pos < mJoinDates.size())) {
                                JoinDate joinDate = mJoinDates.get(pos);
                                mCriteria.setJoinAfterDate(joinDate.getDate());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_ACTIVE:
                    titleTextView.setText(getString(R.string.string10_active));
                    configurePreferencesTitle(titleTextView);
                    ActiveAdapter activeAdapter = new ActiveAdapter();
                    mSpinner.setAdapter(activeAdapter);
                    // A stored 0 matches the undefined entry at index 0; a value not in the list
                    // leaves the spinner unselected.
                    for (int i = 0; i < mActivity.size(); i++) {
                        if (mActivity.get(i).getDays() == mCriteria.getLastActiveDays()) {
                            activeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            if (mSpinner.userMadeSelection() && (pos < mActivity.size())) {
                                LastActive lastActive = mActivity.get(pos);
                                mCriteria.setLastActiveDays(lastActive.getDays());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case LIST_ITEM_DEPART_TIME:
                    titleTextView.setText(getString(R.string.string_depart_title));
                    configurePreferencesTitle(titleTextView);
                    DepartTimeAdapter departTimeAdapter = new DepartTimeAdapter();
                    mSpinner.setAdapter(departTimeAdapter);
                    // Matches the stored depart time against each entry's time; -1 selects only
                    // when an entry carries that time.
                    for (int i = 0; i < mCommuteTimes.size(); i++) {
                        if (mCommuteTimes.get(i).getTime() == mCriteria.getDepartTime()) {
                            departTimeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            if (mSpinner.userMadeSelection()) {
                                if (pos < mCommuteTimes.size()) {
                                    CommuteTime commuteTime = mCommuteTimes.get(pos);
                                    mCriteria.setDepartTime(commuteTime.getTime());
                                }
                                // Rebuilding the rows is what adds or removes the flexibility row,
                                // since its presence depends on the depart and return times.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    break;
                case LIST_ITEM_RETURN_TIME:
                    titleTextView.setText(getString(R.string.string_return_title));
                    configurePreferencesTitle(titleTextView);
                    ReturnTimeAdapter returnTimeAdapter = new ReturnTimeAdapter();
                    mSpinner.setAdapter(returnTimeAdapter);
                    // Same matching as the depart spinner, against the stored return time.
                    for (int i = 0; i < mCommuteTimes.size(); i++) {
                        if (mCommuteTimes.get(i).getTime() == mCriteria.getReturnTime()) {
                            returnTimeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            if (mSpinner.userMadeSelection()) {
                                if (pos < mCommuteTimes.size()) {
                                    CommuteTime commuteTime = mCommuteTimes.get(pos);
                                    mCriteria.setReturnTime(commuteTime.getTime());
                                }
                                // Rebuilds the rows so the flexibility row follows the new return
                                // time, as in the depart listener.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    break;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    titleTextView.setText(getString(R.string.string_time_flexibility));
                    configurePreferencesTitle(titleTextView);
                    TimeFlexibilityAdapter timeFlexibilityAdapter = new TimeFlexibilityAdapter();
                    mSpinner.setAdapter(timeFlexibilityAdapter);
                    for (int i = 0; i < mTimeFlexibilities.size(); i++) {
                        // Matches stored minutes. Example: 45 selects index 2; a stored value
                        // outside the five choices leaves the spinner unselected.
                        if (mTimeFlexibilities.get(i).getMinutes() == mCriteria.getTimeFlex()) {
                            timeFlexibilityAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view,
                                                   int pos, long l) {
                            if (mSpinner.userMadeSelection() && (pos < mTimeFlexibilities.size())) {
                                TimeFlexibility timeFlexibility = mTimeFlexibilities.get(pos);
                                mCriteria.setTimeFlex(timeFlexibility.getMinutes());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
            }
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        private void bind(int item) {
            super.bind(item);
        }
    }

    /**
     * Row showing a read-only value on a tappable text button, used for commute days and for a
     * closed affiliation.
     */
    private class TitleTextButtonViewHolder extends CriteriaOptionHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTextViewButton;

        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int item) {
            super(inflater, parent, R.layout.recycler_view_list_item_title_text_button);
            mConstraintLayout = itemView.findViewById(R.id.constraintLayout_list_item);
            TextView titleTextView = itemView.findViewById(R.id.textView_title);
            mTextViewButton = itemView.findViewById(R.id.textViewButton_item);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            switch (item) {
                case LIST_ITEM_COMMUTE_DAYS:
                    titleTextView.setText(getString(R.string.string_commute_days));
                    // Tapping opens the commute day picker rather than editing in place.
                    mTextViewButton.setOnClickListener(view -> selectCommuteDays());
                    break;
                case LIST_ITEM_ORG_AFFILIATION_CLOSED:
                    titleTextView.setText(getString(R.string.string_organization_affiliation));
                    // For a closed affiliation the button only explains; the value cannot be
                    // changed from this row.
                    mTextViewButton.setOnClickListener(view -> explainOrgCloseByAffiliation());
                    break;
            }

            // Applies the shared title width and button padding to both kinds of row after their
            // text is set.
            configurePreferencesTitle(titleTextView);
            configureButtonPadding(mTextViewButton);
            // Blank until bind fills in the days or the affiliation name.
            mTextViewButton.setText("");
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        private void bind(int item) {
            super.bind(item);
            // Commute days are re-read from mCriteria on every bind, so days changed while the row
            // was not visible show up at the next bind.
            if (item == LIST_ITEM_COMMUTE_DAYS) {
                updateCommuteDaysButton();
            } else if ((item == LIST_ITEM_ORG_AFFILIATION_CLOSED) && (mOrgAffiliations != null)) {
                for (int i = 0; i < mOrgAffiliations.size(); i++) {
                    if (mOrgAffiliations.get(i).getAffiliationId() == mCriteria.getOrgAffiliationId()) {
                        mTextViewButton.setText(mOrgAffiliations.get(i).getName());
                        break;
                    }
                }
            }
        }

        private void explainOrgCloseByAffiliation() {
            // Reads the user's organization directly; this row is only listed when that
            // organization exists with a positive id.
            showOKAlert(getString(R.string.string_organization_affiliation),
                    User.get(getActivity()).getOrganization().closedDescription(getActivity(), false));
        }
    }

    /**
     * Row with a title, a tinted info icon and a switch; used for the organization, vaccinated and
     * mask filters.
     */
    private class TitleInfoSwitchViewHolder extends CriteriaOptionHolder {
        private final SwitchCompat mSwitch;

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int item) {
            super(inflater, parent, R.layout.recycler_view_list_item_title_info_switch);
            TextView titleTextView = itemView.findViewById(R.id.textView_title_switch);
            ImageView infoButton = itemView.findViewById(R.id.imageButton_item_info);
            // SRC_IN replaces the icon's own colors with the header blue while keeping its shape.
            infoButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_blue_header, null),
                    PorterDuff.Mode.SRC_IN);
            mSwitch = itemView.findViewById(R.id.switch_item);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            infoButton.setClickable(true);
            mSwitch.setClickable(true);

            switch (item) {
                case LIST_ITEM_ORGANIZATION:
                    titleTextView.setText(getString(R.string.string_organization));
                    infoButton.setOnClickListener(view -> showOrgInfoDialog());
                    // The initial state is set before the listener is attached, so building the
                    // row neither writes mCriteria nor rebuilds the list.
                    mSwitch.setChecked(mCriteria.isOrg());
                    // Stores the new state first. Turning it on while signed out, or while the
                    // user has no organization with a positive id, flips the switch back off; that
                    // setChecked re-enters this listener with false, which stores false and
                    // rebuilds the rows again before the outer call finishes.
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mCriteria.setOrg(isChecked);
                        if (isChecked) {
                            if (!User.get(getActivity()).isLoggedIn()) {
                                if (mOrganizationView != null) {
                                    mOrganizationView.getSwitch().setChecked(false);
                                }
                                showOrgInfoDialog();
                            } else if ((User.get(getActivity()).getOrganization() == null)
                                    || (User.get(getActivity()).getOrganization().getOrganizationId() <= 0)) {
                                if (mOrganizationView != null) {
                                    mOrganizationView.getSwitch().setChecked(false);
                                }
                                // The no-organization dialog is built on first need and reused;
                                // its positive button goes to the trip planner's profile screen
                                // through showProfile.
                                if (mNoOrganizationDialog == null) {
                                    if (getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.string_account_not_linked));
                                        builder.setMessage(getString(R.string.string_no_organization_for_user));
                                        builder.setNegativeButton(android.R.string.cancel, null);
                                        builder.setPositiveButton(getString(R.string.string_update_profile),
                                                (dialog, which) -> showProfile());
                                        mNoOrganizationDialog = builder.create();
                                    }
                                }
                                mNoOrganizationDialog.show();
                            }
                        }
                        updateSectionsAndTitle();
                        updateUI();
                    });
                    // Once user info is loaded, the switch is disabled for a closed organization;
                    // before that it stays enabled.
                    if ((User.get(getActivity()).getInfoUpdatedDate() != null)
                            && (User.get(getActivity()).getOrganization() != null)) {
                        mSwitch.setEnabled(!User.get(getActivity()).getOrganization().isClosed());
                    }
                    break;
                case LIST_ITEM_VACCINATED:
                    titleTextView.setText(getString(R.string.string10_vaccinated));
                    // The vaccinated info dialog is built on the first tap with an attached
                    // activity and reused on later taps.
                    infoButton.setOnClickListener(view -> {
                        if ((mVaccinatedInfoDialog == null)
                                && (getActivity() != null)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.string_covid_which_matters));
                            builder.setMessage(getString(R.string.string_covid_info));
                            builder.setPositiveButton(android.R.string.ok, null);
                            mVaccinatedInfoDialog = builder.create();
                        }
                        mVaccinatedInfoDialog.show();
                    });
                    // Initial state is set before the listener, as in the organization case.
                    mSwitch.setChecked(mCriteria.isVaccinated());
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Each toggle writes the working criteria and rebuilds the rows.
                        mCriteria.setVaccinated(isChecked);
                        updateSectionsAndTitle();
                        updateUI();
                    });
                    break;

                case LIST_ITEM_MASK:
                    titleTextView.setText(getString(R.string.string_mask));
                    // Same lazy build and reuse as the vaccinated info dialog.
                    infoButton.setOnClickListener(view -> {
                        if ((mMaskInfoDialog == null)
                                && (getActivity() != null)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.string_mask_info_question));
                            builder.setMessage(getString(R.string.string_mask_info_answer));
                            builder.setPositiveButton(android.R.string.ok, null);
                            mMaskInfoDialog = builder.create();
                        }
                        mMaskInfoDialog.show();
                    });
                    // Initial state is set before the listener, so building the row does not write
                    // to mCriteria.
                    mSwitch.setChecked(mCriteria.isMask());
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mCriteria.setMask(isChecked);
                        updateSectionsAndTitle();
                        updateUI();
                    });
                    break;
            }
        }

        SwitchCompat getSwitch() {
            return mSwitch;
        }

        private void bind(int item) {
            super.bind(item);
        }

        /**
         * Built once and cached, so its buttons and text reflect the sign-in state at first
         * display. Signed-in users get the explanation, extended with the closed-organization
         * description when that applies, and an OK button; guests get Cancel, Join and Sign in.
         */
        private void showOrgInfoDialog() {
            if (mOrganizationInfoDialog == null) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.string_organization));
                    String message = getString(R.string.string_select_org_info);

                    if (User.get(getActivity()).isLoggedIn()) {
                        if (User.get(getActivity()).getOrganization().closedOrg()
                                && (getActivity() != null)) {
                            message += "\n\n" + User.get(getActivity()).getOrganization().closedDescription(getActivity(), false);
                        }
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, null);
                    } else {
                        builder.setMessage(message + " " + getString(R.string.string_default_join_message));

                        builder.setNeutralButton(android.R.string.cancel,
                                null);
                        builder.setNegativeButton(getString(R.string.string_join),
                                (dialog, whichButton) -> {
                                    // The flag is set before navigating so the join or sign-in
                                    // flow can see that it started from the trip planner.
                                    User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);
                                    showJoin();
                                });
                        builder.setPositiveButton(getString(R.string.string_signin),
                                (dialog, whichButton) -> {
                                    User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);
                                    showSignIn();
                                });
                    }
                    mOrganizationInfoDialog = builder.create();
                }
            }
            mOrganizationInfoDialog.show();
        }
    }

    /**
     * Three-choice radio row, used here only for the smokers filter.
     */
    private class TitleRadioGroup3ViewHolder extends CriteriaOptionHolder {
        private final ConstraintLayout mConstraintLayout;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButtonNo;
        private final RadioButton mRadioButtonYes;

        private TitleRadioGroup3ViewHolder(LayoutInflater inflater, ViewGroup parent, int item) {
            super(inflater, parent, R.layout.recycler_view_list_item_title_radiogroup3);
            mConstraintLayout = itemView.findViewById(R.id.constraintLayout_list_item);
            TextView titleTextView = itemView.findViewById(R.id.textView_title);
            mRadioGroup = itemView.findViewById(R.id.radioGroup3);
            mRadioButtonNo = itemView.findViewById(R.id.radioButton1);
            mRadioButtonYes = itemView.findViewById(R.id.radioButton2);
            // The third button needs no field because only the constructor touches it.
            RadioButton radioButtonDontCare = itemView.findViewById(R.id.radioButton3);
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButtonNo.setClickable(true);
            mRadioButtonYes.setClickable(true);
            radioButtonDontCare.setClickable(true);

            switch (item) {
                case LIST_ITEM_SMOKERS:
                    titleTextView.setText(getString(R.string.string_smokers));
                    configurePreferencesTitle(titleTextView);
                    mRadioButtonNo.setText(getString(R.string.string_no_riders));
                    mRadioButtonYes.setText(getString(R.string.string_yes_riders));
                    radioButtonDontCare.setText(getString(R.string.string_doesnt_matter));
                    // 1 = doesn't matter, 2 = no smokers, 3 = smokers
                    switch (mCriteria.getSmokers()) {
                        case 1:
                            radioButtonDontCare.setChecked(true);
                            break;
                        case 2:
                            mRadioButtonNo.setChecked(true);
                            break;
                        case 3:
                            mRadioButtonYes.setChecked(true);
                            break;
                    }
                    // Button ids map to stored values out of visual order: radioButton1 stores 2,
                    // radioButton2 stores 3 and radioButton3 stores 1.
                    mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                        if (checkedId == R.id.radioButton1) {
                            mCriteria.setSmokers(2);
                        } else if (checkedId == R.id.radioButton2) {
                            mCriteria.setSmokers(3);
                        } else if (checkedId == R.id.radioButton3) {
                            mCriteria.setSmokers(1);
                        }
                    });
                    break;
            }
        }

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButtonNo() {
            return mRadioButtonNo;
        }

        public RadioButton getRadioButtonYes() {
            return mRadioButtonYes;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private void bind(int item) {
            super.bind(item);
        }
    }

    /**
     * Shows gender names in the same order as mGenders, so spinner positions index straight into
     * that list.
     */
    private class GenderAdapter extends BaseSpinnerAdapter {
        private GenderAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mGenders.size();
        }

        @Override
        public Object getItem(int i) {
            return mGenders.get(i).getName();
        }
    }

    /**
     * Adds one leading entry for the undefined label ahead of the languages. Example: with 4
     * languages getCount is 5 and position 2 shows the language at index 1.
     */
    private class LanguagesAdapter extends BaseSpinnerAdapter {
        private LanguagesAdapter() {
            super(getActivity(), getString(R.string.string10_undefined), -1);
        }

        @Override
        public int getCount() {
            return Languages.get(getActivity()).getLanguages().size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Whatever the base adapter returns takes priority; the language names are used only
            // when it returns null.
            Object item = super.getItem(i);
            if (item != null) return item;
            if (i == 0) {
                return getNoSelectionText();
            } else {
                return Languages.get(getActivity()).getLanguages().get(i - 1).getName();
            }
        }
    }

    /**
     * Reads mOrgSubgroups on each call, so a list rebuilt by an organization message is seen
     * without replacing this adapter.
     */
    private class OrgSubgroupsSpinnerAdapter extends BaseSpinnerAdapter {
        private OrgSubgroupsSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mOrgSubgroups.size();
        }

        @Override
        public Object getItem(int i) {
            return mOrgSubgroups.get(i).getName();
        }
    }

    /**
     * Reads mOrgAffiliations on each call, like the subgroup adapter.
     */
    private class OrgAffiliationsSpinnerAdapter extends BaseSpinnerAdapter {
        private OrgAffiliationsSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mOrgAffiliations.size();
        }

        @Override
        public Object getItem(int i) {
            return mOrgAffiliations.get(i).getName();
        }
    }

    /**
     * Shows all 367 join date labels, positions matching mJoinDates.
     */
    private class JoinAfterAdapter extends BaseSpinnerAdapter {
        private JoinAfterAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mJoinDates.size();
        }

        @Override
        public Object getItem(int i) {
            return mJoinDates.get(i).getName();
        }
    }

    /**
     * Immutable label and date pair; the date is null for the undefined entry.
     */
    private static class JoinDate {
        private final String mName;
        private final Date mDate;

        private JoinDate(String name, Date date) {
            mName = name;
            mDate = date;
        }

        public String getName() {
            return mName;
        }

        public Date getDate() {
            return mDate;
        }
    }

    /**
     * Positions match mActivity, so a position maps straight to a number of days.
     */
    private class ActiveAdapter extends BaseSpinnerAdapter {
        private ActiveAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mActivity.size();
        }

        @Override
        public Object getItem(int i) {
            return mActivity.get(i).getName();
        }
    }

    /**
     * Immutable label and day count pair; 0 days stands for undefined.
     */
    private static class LastActive {
        private final String mName;
        private final int mDays;

        private LastActive(String name, int days) {
            mName = name;
            mDays = days;
        }

        public String getName() {
            return mName;
        }

        public int getDays() {
            return mDays;
        }
    }

    /**
     * Depart and return adapters both read the shared mCommuteTimes, so their positions mean the
     * same times.
     */
    private class DepartTimeAdapter extends BaseSpinnerAdapter {
        private DepartTimeAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mCommuteTimes.size();
        }

        @Override
        public Object getItem(int i) {
            return mCommuteTimes.get(i).getName();
        }
    }

    private class ReturnTimeAdapter extends BaseSpinnerAdapter {
        private ReturnTimeAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mCommuteTimes.size();
        }

        @Override
        public Object getItem(int i) {
            return mCommuteTimes.get(i).getName();
        }
    }

    /**
     * Positions match mTimeFlexibilities, so a position maps straight to minutes.
     */
    private class TimeFlexibilityAdapter extends BaseSpinnerAdapter {
        private TimeFlexibilityAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mTimeFlexibilities.size();
        }

        @Override
        public Object getItem(int i) {
            return mTimeFlexibilities.get(i).getName();
        }
    }

    /**
     * Immutable label and minutes pair used by the flexibility spinner.
     */
    private static class TimeFlexibility {
        private final String mName;
        private final int mMinutes;

        private TimeFlexibility(String name, int minutes) {
            mName = name;
            mMinutes = minutes;
        }

        public String getName() {
            return mName;
        }

        public int getMinutes() {
            return mMinutes;
        }
    }
}
