package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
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
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile editing screen shown as one recycler list. Data loads through a chain of EventBus
 * replies: contact info, then record trip info, then profile, then organization details when an
 * organization is set, and finally finishLoadingProfile.
 */
public class ProfileFragment extends BaseFragment {
    // member variables
    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mCurrentAlertDialog;
    private CalloutView mCalloutError;
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;
    private Bundle mSavedInstanceState;

    // info for editing profile
    private boolean mFetchingProfile;
    private boolean mGotoUsername;
    private boolean mGotoFirstName;
    private boolean mGotoLastName;
    private boolean mGotoGender;
    private boolean mGotoSmoker;
    private boolean mGotoLanguages;
    private boolean mGotoAboutMe;
    private boolean mGotoTimeZone;
    private boolean mGotoHomeAddress;
    private boolean mGotoOrgName;
    private boolean mGotoOrgWebsite;
    private boolean mGotoOrgAddress;
    private boolean mGotoBaseline;
    private boolean mGotoDepartTime;
    private boolean mGotoReturnTime;
    private boolean mGotoTravelCriteria;
    private List<CommuteTime> mCommuteTimes;
    private List<CarpoolingRole> mCarpoolingRoles;
    private List<Integer> mCommuteDays;
    private int mCommuter;
    private boolean mCovidVaccination;
    private boolean mCovidMask;
    private Organization mOrganization;
    private int mGender;
    private int mSmokes;
    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private List<Language> mLanguages;
    private String mAboutMe;
    private TimeZone mTimeZone;

    // general
    private HeaderViewHolder mHeaderGeneralView;
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleRadioGroupViewHolder mSmokerView;
    private TitleRadioGroupViewHolder mOrganizationView;
    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mAboutMeView;

    // home address
    private Location mHome;
    private HeaderViewHolder mHeaderHomeView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private MapViewHolder mHomeMapViewHolder;

    // organization
    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private MapViewHolder mOrgMapViewHolder;

    // map views
    private MapView mHomeMapView;
    private MapView mOrgMapView;

    // commute
    private HeaderViewHolder mHeaderCommuteView;
    private TitleSpinnerSpinnerViewHolder mBaselineView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private CommuteTime mLeaveTime;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private CommuteTime mReturnTime;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private int mMatchPreferenceSmoking;
    private int mMatchPreferenceGender;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private boolean mTransit;
    private boolean mRideshare;
    private boolean mWalk;
    private boolean mBike;
    private ModesViewHolder mModesView;
    private CarpoolingRole mCarpoolingRole;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private boolean mCarpoolingVehicle;
    private TitleRadioGroupViewHolder mCarpoolingVehicleView;
    private TitleRadioGroupViewHolder mCovidVaccinationView;
    private TitleRadioGroupViewHolder mCovidMaskView;

    // save and footer
    private HeaderViewHolder mHeaderSaveView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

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
        // earlier value, which may be null. Ids with no matching Language are dropped.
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
}
