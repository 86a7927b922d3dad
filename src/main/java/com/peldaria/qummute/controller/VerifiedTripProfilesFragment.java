package com.peldaria.qummute.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.DoNotDisturb;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.TrackMe;
import com.peldaria.qummute.model.VerifiedTripProfile;
import com.peldaria.qummute.model.VerifiedTripProfiles;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the user's verified trip profiles, each with an auto-recording switch. It loads the
 * profiles first and then the do-not-disturb status, and runs the permission chain before turning
 * a profile on or adding one.
 */
public class VerifiedTripProfilesFragment extends BaseFragment {

    private RecyclerView            mRecyclerView;
    private VerifiedTripProfileAdapter mAdapter;
    private CalloutView             mCalloutView;
    private boolean                 mFragmentAnimating;
    /**
     * Set when an update is requested while the fragment is animating. The animation-end listener
     * then performs the deferred update.
     */
    private boolean                 mRefreshAdapter;
    private MenuItem                mDoNotDisturbMenuItem;
    private SwipeRefreshLayout      mSwipeRefreshLayout;
    /**
     * Guards against starting a second reload while one is in progress. Every result handler
     * clears it.
     */
    private boolean                 mRefreshing;
    /**
     * Target of delete, turn-on and turn-off requests. When it is null at the end of the
     * permission chain, a new profile is added instead.
     */
    private VerifiedTripProfile     mSelectedProfile;
    private SystemActivityDialog    mSystemActivityDialog;
    private AlertDialog             mTurnOffTrackingAlert;
    private Menu                    mOptionsMenu;
    /**
     * True while a system permission dialog is showing. It is cleared only when the chain reaches
     * updateVerifiedTripProfile or addVerifiedTripProfile, so a refused permission keeps onResume
     * from reloading until a later flow finishes.
     */
    private boolean                 mRequestingPermissions = false;

    private static final String TAG = "QM_VerTripProfsFragment";

    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_PROFILE = 2;
    private static final int RECYCLER_VIEW_TYPE_ADD_PROFILE = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 7;

    private static final String ARGUMENT_GOTO_AUTO_RECORDED_TRIP = "goto_auto_recorded_trip";
    private static final String ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID = "preselected_verified_trip_profile_id";

    private boolean                 mGotoAutoRecordedTrip;
    /**
     * Values of 0 or less mean there is no preselected profile. The value is set to -1 once a
     * match has been opened.
     */
    private int                     mPreselectedVerifiedTripProfileId;

    public VerifiedTripProfilesFragment() {
    }



    public static VerifiedTripProfilesFragment newInstance(boolean gotoAutoRecordedTrip, int preselectedId) {
        // Make a new instance
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_AUTO_RECORDED_TRIP, gotoAutoRecordedTrip);
        args.putInt(ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID, preselectedId);

        VerifiedTripProfilesFragment fragment = new VerifiedTripProfilesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments
        Bundle args = getArguments();
        // Without arguments the defaults (false and 0) apply, so the fragment never jumps to a
        // profile on its own.
        if (null != args) {
            mGotoAutoRecordedTrip = args.getBoolean(ARGUMENT_GOTO_AUTO_RECORDED_TRIP);
            mPreselectedVerifiedTripProfileId = args.getInt(ARGUMENT_PRESELECTED_VERIFIED_TRIP_PROFILE_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscribe to eventbus events
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Clear and hide the empty text
        TextView emptyTextView = (TextView)v.findViewById(R.id.empty_text);
        emptyTextView.setText("");
        emptyTextView.setVisibility(View.INVISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a pull while a reload is already in progress.
                if (!mRefreshing) {
                    refreshVerifiedTripProfiles();
                }
            }
        });

        // Create the helper allows us to swipe an item to delete it
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {



            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }



            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only the foreground view of a profile row is moved, so the background behind it
                // shows during the swipe.
                if (viewHolder instanceof TitleIconInfoSwitchViewHolder) {
                    TitleIconInfoSwitchViewHolder holder = (TitleIconInfoSwitchViewHolder) viewHolder;
                    getDefaultUIUtil().onSelected(holder.mForegroundView);
                }
            }



            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof TitleIconInfoSwitchViewHolder) {
                    TitleIconInfoSwitchViewHolder holder = (TitleIconInfoSwitchViewHolder) viewHolder;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, holder.mForegroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }



            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof TitleIconInfoSwitchViewHolder) {
                    TitleIconInfoSwitchViewHolder holder = (TitleIconInfoSwitchViewHolder) viewHolder;
                    getDefaultUIUtil().clearView(holder.mForegroundView);
                }
            }



            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof TitleIconInfoSwitchViewHolder) {
                    TitleIconInfoSwitchViewHolder holder = (TitleIconInfoSwitchViewHolder) viewHolder;
                    getDefaultUIUtil().onDraw(c, recyclerView, holder.mForegroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }



            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }



            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row stays swiped away until the list is rebound. Cancelling the confirmation
                // calls updateUI to bring it back.
                if (viewHolder instanceof TitleIconInfoSwitchViewHolder) {
                    TitleIconInfoSwitchViewHolder titleIconInfoHolder = (TitleIconInfoSwitchViewHolder) viewHolder;

                    // Save the selection
                    mSelectedProfile = titleIconInfoHolder.getProfile();

                    // Confirm the deletion
                    confirmVerifiedTripProfileDeletion();
                }
            }
        };

        // Add support for swiping to delete recycler view items
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutView = new CalloutView(getActivity(), 1);

        // Set up menu provider
        requireActivity().addMenuProvider(
                new MenuProvider() {


                    // Handle the creation of the menu
                    @Override
                    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {

                        // Remember the options menu
                        mOptionsMenu = menu;

                        // Update the options menu
                        updateOptionsMenu();
                    }


                    // Handle menu selections
                    @Override
                    public boolean onMenuItemSelected(MenuItem menuItem) {
                        boolean handled = false;

                        // Compared by reference against the item found in updateOptionsMenu, which
                        // is looked up again every time the menu is rebuilt.
                        if (menuItem == mDoNotDisturbMenuItem) {
                            showDoNotDisturb();

                            handled = true;
                        }

                        return handled;
                    }
                },
                getViewLifecycleOwner(),
                Lifecycle.State.CREATED
        );

        return v;
    }



    private void updateOptionsMenu() {

        if (null != getActivity()) {
            // Update the menu?
            if (null != mOptionsMenu) {

                // Clear the existing menu
                mOptionsMenu.clear();

                // Create the menu from the menu resource
                getActivity().getMenuInflater().inflate(R.menu.menu_item_do_not_disturb, mOptionsMenu);

                mDoNotDisturbMenuItem = mOptionsMenu.findItem(R.id.action_do_not_disturb);

                // Update the menu items
                updateOptionMenuItems();
            }
        }
    }



    private void updateOptionMenuItems() {

        // Make sure we have a do not disturb item
        if (null == mDoNotDisturbMenuItem || null == getActivity()) {
            return;
        }

        // Update the do not disturb menu item
        if (null != DoNotDisturb.get().getUpdatedDate()) {

            if (DoNotDisturb.get().isOn()) {
                mDoNotDisturbMenuItem.setIcon(R.drawable.ic_icon_dnd_warning_white_24dp);
            } else {
                mDoNotDisturbMenuItem.setIcon(R.drawable.ic_icon_dnd_off_white_24dp);
            }

            mDoNotDisturbMenuItem.setTitle("Sam");

            mDoNotDisturbMenuItem.setVisible(true);
        } else {
            mDoNotDisturbMenuItem.setVisible(false);
        }
    }



    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;

        // A nextAnim of 0 means no animation resource, so the default is used and no
        // deferred-update listener is attached.
        if (nextAnim > 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });
        }
        else {
            animation =  super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Are we visible?
        if (updateTripsFragment()) {
            showActionBar();

            updateOptionsMenu();

            setTitle();

            // Are we not waiting for permissions?
            if (!mRequestingPermissions) {
                // Get the verified trip profiles - this also gets the do not disturb status, which goes
                // back to our routine
                fetchVerifiedTripProfiles();
            }
        }
    }



    @Override
    public void onPause() {
        super.onPause();

        // Hide the system activity dialog
        mSystemActivityDialog.hide();

        // Hide the callout view
        mCalloutView.hide();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismiss the system activity dialog
        mSystemActivityDialog.dismiss();

        // Stop the swipe to refresh
        mSwipeRefreshLayout.setRefreshing(false);

        // Unsubscribe from eventbus
        EventBus.getDefault().unregister(this);
    }



    /**
     * Shows the loading dialog. The result arrives as an event bus message handled below.
     */
    private void fetchVerifiedTripProfiles() {
        if (null != getActivity()) {

            mSystemActivityDialog.showLoading(true);

            // Get the profiles
            VerifiedTripProfiles.get().refreshProfiles(getActivity(), null);
        }
    }



    /**
     * Shows no dialog of its own. It relies on the swipe indicator, or on a saving or deleting
     * dialog that is already showing, and the do-not-disturb handler hides that dialog.
     */
    private void refreshVerifiedTripProfiles() {
        if (null != getActivity()) {
            mRefreshing = true;

            // Get the profiles
            VerifiedTripProfiles.get().refreshProfiles(getActivity(), null);
        }
    }



    // Handle the got verified trip profiles message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVerifiedTripProfilesMessage(VerifiedTripProfiles.GotVerifiedTripProfilesMessage event) {

        // Get the do not disturb status
        fetchDoNotDisturb();
    }



    // Handle the failed to get verified trip profiles message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVerifiedTripProfilesMessage(VerifiedTripProfiles.FailedToGetVerifiedTripProfilesMessage event) {

        // Hide the system activity dialog
        mSystemActivityDialog.hide();

        // Stop the swipe to refresh
        mSwipeRefreshLayout.setRefreshing(false);
        // Both load failures close this screen once the user confirms the error.
        mRefreshing = false;

        // Show the error and close
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_summary));
        builder.setMessage(getString(R.string.err_cannot_get_verified_trip_profiles));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dismissFragment();
        });
        builder.show();
    }



    private void fetchDoNotDisturb() {

        if (null != getActivity()) {

            // Get the do not disturb status
            DoNotDisturb.get().fetchDoNotDisturb(getActivity(), null);
        }
    }



    // Handle the got verified trips do not disturb message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVerifiedTripsDoNotDisturbMessage(DoNotDisturb.GotVerifiedTripsDoNotDisturbMessage event) {

        // Update the options menu items
        updateOptionMenuItems();

        // Hide the system activity dialog
        mSystemActivityDialog.hide();

        // Stop the swipe to refresh
        mSwipeRefreshLayout.setRefreshing(false);
        mRefreshing = false;

        // Update the UI
        updateUI();

        // Should we go straight to the preselected profile? If so, select it so that the user
        // is directed to the verified trip.
        // Note: even if we don't end up with a selected profile, mGotoAutoRecordedTrip
        // is set to false so that this code is executed only once.
        if (mGotoAutoRecordedTrip && mPreselectedVerifiedTripProfileId > 0) {

            // We've done this action, so clear the flag
            mGotoAutoRecordedTrip = false;

            for (VerifiedTripProfile profile : VerifiedTripProfiles.get().getProfiles()) {
                if (profile.getVerifiedTripProfileId() == mPreselectedVerifiedTripProfileId) {
                    mSelectedProfile = profile;

                    mPreselectedVerifiedTripProfileId = - 1;

                    break;
                }
            }

            // If we have a selected profile, view it
            if (null != mSelectedProfile) {
                viewVerifiedTripProfile(mSelectedProfile);
            }
        }
    }



    // Handle the failed got verified trips do not disturb message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVerifiedTripsDoNotDisturbMessage(DoNotDisturb.FailedToGetVerifiedTripsDoNotDisturbMessage event) {

        // Hide the system activity dialog
        mSystemActivityDialog.hide();

        // Stop the swipe to refresh
        mSwipeRefreshLayout.setRefreshing(false);
        mRefreshing = false;

        // Show the error and close
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_summary));
        builder.setMessage(getString(R.string.err_cannot_get_verified_trip_do_not_disturb));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dismissFragment();
        });
        builder.show();
    }


    /**
     * Cancel rebinds the list so the swiped row slides back into place.
     */
    public void confirmVerifiedTripProfileDeletion() {
        // Confirm the deletion of this profile
        if (null != mSelectedProfile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.PatternTitle_ConfirmDeletion));
            builder.setMessage(getString(R.string.PatternMSG_AskDeleteVerifiedTripProfile, mSelectedProfile.getName()));
            builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                updateUI();
            });
            builder.setOnCancelListener(dialog -> updateUI());
            builder.setPositiveButton(getString(R.string.Delete), (dialog, which) -> {
                deleteVerifiedTripProfile();
            });
            builder.show();
        }
    }



    /**
     * On success the deleting dialog stays up through the refresh and is hidden when the
     * do-not-disturb result arrives.
     */
    public void deleteVerifiedTripProfile() {
        if (null != mSelectedProfile) {
            if (null != getActivity()) {
                // Show the deleting dialog
                mSystemActivityDialog.showDeleting(true);

                // Delete it
                VerifiedTripProfiles.get().deleteProfile(getActivity(), mSelectedProfile, new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
                    @Override
                    public void done(Exception e) {
                        // A result that arrives after the fragment has detached is dropped.
                        if (null != getActivity()) {

                            // Handle the result on the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Refresh, unless we got an error
                                    if (null == e) {

                                        // Refresh the verified trip profiles
                                        refreshVerifiedTripProfiles();
                                    } else {

                                        // Hide the progress dialog
                                        mSystemActivityDialog.hide();

                                        // Report the error
                                        showOKAlert(getString(R.string.error_summary), getString(R.string.error_detail));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }



    /**
     * Turns off profiles tracked on this device or on no device. Profiles tracked on another
     * device are left alone. The turn-offs are not awaited, so the list redraws right away.
     */
    public void disableAllTripTracking() {
        // Turn off every trip that is being auto-recorded on this device or on no device
        for (VerifiedTripProfile profile : VerifiedTripProfiles.get().getProfiles()) {
            if (null == profile.getTrackingDeviceId() || profile.getTrackingDeviceId().equals(Device.deviceId)) {
                profile.turnOff(getActivity(), null);
            }

            TrackMe.get().updateTracking(getActivity());
        }

        // Update the UI
        updateUI();
    }



    /**
     * Reached at the end of the permission chain, or directly when tracking is already running.
     */
    public void updateVerifiedTripProfile() {

        // We are no longer requesting permissions
        mRequestingPermissions = false;

        if (null != mSelectedProfile) {

            // Show the saving dialog
            mSystemActivityDialog.showSaving(true);

            mSelectedProfile.turnOn(getActivity(), new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
                @Override
                public void done(Exception e) {

                    // Handle the result on the UI thread
                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Check for errors
                                if (null == e) {

                                    // Refresh the verified trip profiles
                                    refreshVerifiedTripProfiles();
                                } else {

                                    // Hide the dialog
                                    mSystemActivityDialog.hide();

                                    // Update the UI
                                    updateUI();

                                    // Report the error
                                    showOKAlert(getString(R.string.error_summary), getString(R.string.err_cannot_save_verified_trip_profile));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Without a selected profile, just refresh the current profiles.
            refreshVerifiedTripProfiles();
        }
    }



    /**
     * Offers deletion as the only action, because a profile recorded on another device cannot be
     * toggled or viewed here.
     */
    public void alertUserAboutTrackingOnOtherDevice(VerifiedTripProfile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.auto_recording));
        builder.setMessage(getString(R.string.PatternMSG_CannotToggleVerifiedTripTracking));
        builder.setNegativeButton(getString(R.string.Cancel), null);

        builder.setPositiveButton(getString(R.string.Delete), (dialog, id) -> {
            // Delete this profile
            mSelectedProfile = profile;
            deleteVerifiedTripProfile();
        });

        builder.show();
    }


    private void viewVerifiedTripProfile(VerifiedTripProfile profile) {
        // Hide the callout view
        mCalloutView.hide();

        // View it
        VerifiedTripProfileFragment fragment = VerifiedTripProfileFragment.newInstance(profile, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        if (null != activity)
        {
            activity.changeFragment(fragment);
        }
    }



    /**
     * A SolvaRen user token must be fetched before the permission chain starts. On failure the
     * flow stops after the error.
     */
    private void fetchSolvaRenUserToken() {
        // Get the SolvaRen user token
        TrackMe.get().fetchSolvaRenUserToken(getActivity(), new TrackMe.TrackMeCallbackInterface() {


            @Override
            public void done(Exception e) {

                // Handle the result on the UI thread
                if (null != getActivity()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (null != e) {
                                showOKAlert(getString(R.string.error_summary), getString(R.string.PatternMSG_IssueFetchingSolvaRenUserToken));
                            } else {

                                // Move on to the next step
                                // Check the permissions
                                checkPermissions();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Permission chain, run in this order: location, physical activity, notifications, background
     * location, and finally doneCheckingPermissions. Background location comes last because
     * Android grants it only after foreground location has been granted.
     */
    private void checkPermissions() {
        // Start with the location permissions
        checkLocationPermissions();
    }



    private void checkLocationPermissions() {
        // The chain stops here if either foreground location or precise location is missing for
        // this app. Only when both are present does it move on to physical activity.
        if (!LocateMe.get(getActivity()).locationServicesOnForThisApp(getActivity()) || !LocateMe.get(getActivity()).preciseLocationEnabled(getActivity())) {
            if (null != getActivity()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String message = getString(R.string.do_you_mind_letting_app_access_location, Branding.get(getActivity()).getAppName());

                if (!LocateMe.get(getActivity()).locationAvailableOnDevice(getActivity())) {
                    // Location isn't available on this device
                    builder.setTitle(getString(R.string.no_location_available));
                    builder.setMessage(getString(R.string.pattern_err_location_not_available));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();

                    // Since we can't log trips, disable them all as they will never fire
                    disableAllTripTracking();
                } else if (!LocateMe.get(getActivity()).locationServicesOnForDevice(getActivity())) {
                    // Location services aren't turned on. Fix that!
                    builder.setTitle(getString(R.string.title_need_help));
                    builder.setMessage(message + "\n\n" + getString(R.string.err_location_not_on));
                    builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                        updateUI();
                    });
                    builder.setPositiveButton(getString(R.string.fix), (dialog, which) -> {
                        Intent intent = LocateMe.get(getActivity()).fixLocationServicesIntent(getActivity());
                        if (null != intent)
                        {
                            startActivity(intent);
                        }
                    });
                    builder.show();

                    // Since we can't log trips, disable them all as they will never fire
                    disableAllTripTracking();
                } else if (!LocateMe.get(getActivity()).backgroundLocationServicesOnForThisApp(getActivity()) && !LocateMe.get(getActivity()).preciseLocationEnabled(getActivity())) {
                    // Ask the permission
                    builder.setTitle(getString(R.string.grant_access_to_location));
                    builder.setMessage(message);
                    builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                        updateUI();
                    });
                    builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                        requestLocationPermission();
                    });
                    builder.show();
                } else {
                    // Fix either the background location or precise location
                    builder.setTitle(getString(R.string.turn_on_location_services));

                    // Build the message
                    String fullMessage;
                    // API 31 is Android 12, where the user can grant approximate location instead
                    // of precise location, so different instructions are shown.
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        fullMessage = message + "\n\n" + getString(R.string.location_permission_instructions_android_12, Branding.get(getActivity()).getAppName());
                    } else {
                        fullMessage = message + "\n\n" + getString(R.string.location_permission_instructions, Branding.get(getActivity()).getAppName());
                    }

                    builder.setMessage(fullMessage);
                    builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                        updateUI();
                    });
                    builder.setPositiveButton(getString(R.string.fix), (dialog, which) -> {
                        Intent intent = LocateMe.get(getActivity()).fixLocationServicesIntent(getActivity());
                        if (null != intent) {
                            startActivity(intent);
                        }
                    });
                    builder.show();

                    // Since we can't log trips, disable them all as they will never fire
                    disableAllTripTracking();
                }
            }
        } else {
            checkPhysicalActivityPermissions();
        }
    }



    /**
     * Result launchers are registered as field initializers so that registration happens before
     * the fragment is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> requestLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {

                    // Handle the got location permission
                    gotLocationPermission();

                } else {

                    // Handle the failed to get location permission
                    failedToGetLocationPermission();
                }
            });



    private void requestLocationPermission() {
        mSystemActivityDialog.hide();

        // Set before launching, because the system permission dialog pauses and resumes this
        // fragment. The flag stops onResume from reloading the list partway through the chain.
        mRequestingPermissions = true;
        requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }



    public void gotLocationPermission() {
        // Make sure we got an appropriate permission
        if (!LocateMe.get(getActivity()).locationServicesOnForThisApp(getActivity()) || !LocateMe.get(getActivity()).preciseLocationEnabled(getActivity())) {

            // Handle the permission failure
            failedToGetLocationPermission();
        } else {
            // Start checking to see if we have physical activity permissions
            checkPhysicalActivityPermissions();
        }
    }



    public void failedToGetLocationPermission() {
        // Show the error
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_summary));
        String message;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            message = getString(R.string.failed_to_get_permission_to_location_services_android_12, Branding.get(getActivity()).getAppName());
        } else {
            message = getString(R.string.failed_to_get_permission_to_location_services, Branding.get(getActivity()).getAppName());
        }
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
            updateUI();
        });
        builder.setPositiveButton(getString(R.string.fix), (dialog, which) -> {
            if (null != getActivity()) {
                startActivity(LocateMe.get(getActivity()).fixLocationServicesIntent(getActivity()));
            }
        });
        builder.show();

        // If we didn't get location permission, we can't really log any trips. Disable them
        disableAllTripTracking();
    }


    private void checkPhysicalActivityPermissions() {
        // Make sure we have physical activity permissions
        if (!TrackMe.get().physicalActivityOnForThisApp(getActivity())) {
            if (null != getActivity()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                if (!TrackMe.get().physicalActivityAvailableOnDevice(getActivity())) {
                    // Physical Activity isn't available on this device
                    builder.setTitle(getString(R.string.physical_activity_unavailable));
                    builder.setMessage(getString(R.string.pattern_err_physical_activity_unavailable));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();

                    // Since we can't log trips, disable them all as they will never fire
                    disableAllTripTracking();
                } else if (!TrackMe.get().physicalActivityServicesOnForDevice()) {
                    // Physical Activity services are not enabled on this device
                    builder.setTitle(getString(R.string.PatternTitle_StartPhysicalActivityService));
                    builder.setMessage(getString(R.string.PatternMSG_MustStartPhysicalActivityService));
                    builder.setNegativeButton(android.R.string.ok, (dialog, which) -> {
                        updateUI();
                    });
                    builder.show();

                    // Since we can't log trips, disable them all as they will never fire
                    disableAllTripTracking();
                } else if (!TrackMe.get().physicalActivityOnForThisApp(getActivity())) {
                    // Physical Activity is not enabled for this app
                    builder.setTitle(getString(R.string.PatternTitle_HaveUserEnablePhysicalActivityService));
                    builder.setMessage(getString(R.string.PatternMSG_ErrUserPhysicalActivityDisabled));
                    builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                        updateUI();
                    });
                    builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                        requestPhysicalActivityPermission();
                    });
                    builder.show();
                }
            }
        } else {
            checkNotificationsPermission();
        }
    }



    private final ActivityResultLauncher<String> requestPhysicalPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {

                    // Handle the got physical activity permission
                    gotPhysicalActivityPermission();

                } else {

                    // Handle the failed to get physical activity permission
                    failedToGetPhysicalActivityPermission();
                }
            });



    private void requestPhysicalActivityPermission() {
        mSystemActivityDialog.hide();

        mRequestingPermissions = true;
        requestPhysicalPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
    }



    public void gotPhysicalActivityPermission() {
        // Make sure we got an appropriate permission
        if (!TrackMe.get().physicalActivityServicesOnForDevice() || !TrackMe.get().physicalActivityOnForThisApp(getActivity())) {

            // Handle the permission failure
            failedToGetPhysicalActivityPermission();
        } else {
            // Start checking to see if we have notification permissions
            checkNotificationsPermission();
        }
    }



    public void failedToGetPhysicalActivityPermission() {
        // Show the error
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_summary));
        builder.setMessage(getString(R.string.failed_to_get_permission_to_physical_activity_services, Branding.get(getActivity()).getAppName()));
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
            updateUI();
        });
        builder.setPositiveButton(getString(R.string.fix), (dialog, which) -> {
            if (null != getActivity()) {
                startActivity(TrackMe.get().fixPhysicalActivityIntent(getActivity()));
            }
        });
        builder.show();

        // If we didn't get physical activity permission, we can't really log any trips. Disable them
        disableAllTripTracking();
    }



    public void checkNotificationsPermission() {

        // If we aren't Android TIRAMISU or newer, skip requesting permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || null == getActivity()) {
            doneGettingNotificationsPermission();
        } else {

            // See if we have the proper permission
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                // We already have permission, so move on!
                doneGettingNotificationsPermission();
            } else if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                // If we've requested before, we can't just try again. Move on...
                doneGettingNotificationsPermission();
            } else {

                // Ask for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.do_you_want_notifications));
                builder.setMessage(getString(R.string.we_will_send_you_notifications));
                builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> {
                    // Keep going...
                    doneGettingNotificationsPermission();
                });
                builder.setPositiveButton(getString(R.string.OK), (dialog, id) -> {
                    // Request the permission
                    requestNotificationsPermission();
                });
                builder.show();
            }
        }
    }



    private final ActivityResultLauncher<String> requestNotificationsPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Both outcomes continue, because the chain does not depend on notifications.
                if (isGranted) {

                    // Handle the got notification permission
                    doneGettingNotificationsPermission();

                } else {

                    // Handle the failed to get notification permission. Move on without it
                    doneGettingNotificationsPermission();
                }
            });



    private void requestNotificationsPermission() {

        // Don't try request notifications permission if we aren't TIRAMISU or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mSystemActivityDialog.hide();

            mRequestingPermissions = true;
            requestNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }



    public void doneGettingNotificationsPermission() {
        // Check for background locations
        checkBackgroundLocationsPermission();
    }



    public void checkBackgroundLocationsPermission() {
        // Do we have background location access?
        if (LocateMe.get(getActivity()).backgroundLocationServicesOnForThisApp(getActivity())) {

            // We have all our permissions!
            doneCheckingPermissions();
        } else {

            // Explain why background location access is needed
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.grant_access_to_location));
            // Picks the explanation for Android Q or for R and newer.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                builder.setMessage(getString(R.string.PatternMSG_AndroidQqLocationReason));
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setMessage(getString(R.string.PatternMSG_AndroidRqLocationReason));
            }
            builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> {
                updateUI();
            });

            builder.setPositiveButton(getString(R.string.PatternButton_GrantBackgroundLocationAccess), (dialog, id) -> {
                requestBackgroundLocationPermission();
            });
            builder.show();
        }
    }



    private final ActivityResultLauncher<String> requestBackgroundPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {

                    // Handle the got background location permission
                    gotBackgroundLocationPermission();

                } else {

                    // Handle the failed to get background location permission
                    failedToGetBackgroundLocationPermission();
                }
            });



    private void requestBackgroundLocationPermission() {
        mSystemActivityDialog.hide();

        mRequestingPermissions = true;
        requestBackgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }



    public void gotBackgroundLocationPermission() {

        // Make sure we got an appropriate permission
        if (!LocateMe.get(getActivity()).backgroundLocationServicesOnForThisApp(getActivity())) {

            // Handle the permission failure
            failedToGetBackgroundLocationPermission();
        } else {

            // Do the next step
            doneCheckingPermissions();
        }
    }



    public void failedToGetBackgroundLocationPermission() {
        // Show the error
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_summary));
        String message = "";

        // Pick the message for the Android version
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            message += getString(R.string.failed_to_get_permission_to_location_services_android_12, Branding.get(getActivity()).getAppName());
        } else {
            message += getString(R.string.failed_to_get_permission_to_location_services, Branding.get(getActivity()).getAppName());
        }
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
            updateUI();
        });

        builder.setPositiveButton(getString(R.string.fix), (dialog, which) -> {
            if (null != getActivity()) {
                startActivity(LocateMe.get(getActivity()).fixLocationServicesIntent(getActivity()));
            }
        });
        builder.show();

        // If we didn't get background location permission, we can't really log any trips. Disable them
        disableAllTripTracking();
    }



    /**
     * Final gate of the chain. With a selected profile, that profile is turned on. With none, the
     * add-profile screen opens.
     */
    public void doneCheckingPermissions() {
        // Are we ready to go?
        if (TrackMe.get().hasAllRequiredPermissions(getActivity())) {

            // Add it, or save it, depending on whether we have a selected profile
            if (null != mSelectedProfile) {

                // Update the profile
                updateVerifiedTripProfile();
            } else {

                // Add the profile
                addVerifiedTripProfile();
            }
        } else {

            // Tracking still isn't ready, so report it and let the user try again.
            showOKAlert(getString(R.string.error_summary), getString(R.string.err_cannot_save_verified_trip_profile));
        }
    }



    public void showContactUsForm() {
        BottomNavActivity activity = (BottomNavActivity) this.getActivity();

        // Clear the backstack
        clearBackStack();

        // Show the contact us screen
        MoreFragment fragment = MoreFragment.newInstance(false, true, false, false, false, false, false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);

        if (null != activity) {
            activity.changeBottomNavFragment(fragment);
        }
    }



    private void showDoNotDisturb() {
        // Hide the callout view
        mCalloutView.hide();

        // Show the fragment
        showFragment(DoNotDisturbFragment.newInstance(), false);
    }



    private void addVerifiedTripProfile() {

        // We are no longer requesting permissions
        mRequestingPermissions = false;

        // Switch to the add profile fragment
        VerifiedTripProfileFragment fragment = VerifiedTripProfileFragment.newInstance(null, true);
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        if (null != activity)
        {
            activity.changeFragment(fragment);
        }
    }



    private void setTitle() {
        // Are we visible?
        if (updateTripsFragment()) {

            // Set the title
            if (getActivity() != null) {

                getActivity().setTitle(getString(R.string.auto_record));
            }
        }
    }



    private void updateUI() {
        updateAdapter();
    }



    /**
     * The update is skipped once the fragment is detached, and deferred while it is animating.
     */
    private void updateAdapter() {
        // Still here?
        if (isAdded()) {

            // Don't update adapter if we are animating currently
            if (!mFragmentAnimating) {

                mRefreshAdapter = false;

                // Is the adapter null?
                if (mAdapter == null) {
                    mAdapter = new VerifiedTripProfileAdapter();

                    mRecyclerView.setAdapter(mAdapter);
                } else {

                    // Does the recycler view have no adapter yet?
                    if (mRecyclerView.getAdapter() == null) {

                        // Update the profiles, so we don't need to update items
                        mAdapter.updateProfiles();

                        mRecyclerView.setAdapter(mAdapter);
                    } else {

                        // Update the profiles, so we don't need to update items
                        mAdapter.updateProfiles();

                        // Update the list
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {

                // Refresh the adapter after we finish animating
                mRefreshAdapter = true;
            }
        }
    }



    /**
     * Each holder registers itself as its own click listener, with no action. Subclasses replace
     * the listener or make the item unclickable.
     */
    private abstract static class VerifiedTripProfileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {



        private VerifiedTripProfileHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {

            // Call base
            super(inflater.inflate(layoutId, parent, false));

            // Listen for clicks
            itemView.setOnClickListener(this);
        }



        @Override
        public void onClick(View v) { }
    }



    /**
     * mViewTypes holds one entry per row, and both getItemViewType and onBindViewHolder read from
     * it.
     */
    private class VerifiedTripProfileAdapter extends RecyclerView.Adapter<VerifiedTripProfileHolder> {

        private final List<Integer> mViewTypes;



        private VerifiedTripProfileAdapter() {

            // Make our view types list
            mViewTypes = new ArrayList<>();

            // Update the profiles
            updateProfiles();
        }



        @NonNull
        @Override
        public VerifiedTripProfileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            VerifiedTripProfileHolder holder;

            // What type of view is this?
            switch (viewType) {

                // Header
                case RECYCLER_VIEW_TYPE_HEADER:

                    holder = new HeaderTextViewHolder(inflater, parent);
                    break;

                // Profile
                case RECYCLER_VIEW_TYPE_PROFILE:

                    holder = new TitleIconInfoSwitchViewHolder(inflater, parent);
                    break;

                // Add profile button
                case RECYCLER_VIEW_TYPE_ADD_PROFILE:

                    holder = new ButtonViewHolder(inflater, parent);
                    break;

                // Footer
                default:

                    // Any type not listed, including the footer, gets a footer holder.
                    holder = new FooterViewHolder(inflater, parent);
                    break;
            }

            return holder;
        }



        @Override
        public void onBindViewHolder(@NonNull VerifiedTripProfileHolder holder, int position) {
            // What are we binding?
            switch (mViewTypes.get(position)) {

                // Header
                case RECYCLER_VIEW_TYPE_HEADER:

                    ((HeaderTextViewHolder) holder).bind();
                    break;

                // Profile
                case RECYCLER_VIEW_TYPE_PROFILE:

                    ((TitleIconInfoSwitchViewHolder) holder).bind(position - 1);
                    break;

                // Add profile button
                case RECYCLER_VIEW_TYPE_ADD_PROFILE:

                    ((ButtonViewHolder) holder).bind();
                    break;

                // Footer
                case RECYCLER_VIEW_TYPE_FOOTER:

                    break;

                // Unknown type
                default:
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
         * Rebuilds the row layout from the current profile list. With n profiles it is header, n
         * profile rows, a footer, the add button and an end footer, for n + 4 rows. With no
         * profiles the middle footer is dropped, leaving header, add button and footer (3 rows).
         */
        void updateProfiles() {

            // Make sure our view types list is clear
            mViewTypes.clear();

            // We always have an intro header
            mViewTypes.add(RECYCLER_VIEW_TYPE_HEADER);

            // Add the profiles
            for (VerifiedTripProfile profile : VerifiedTripProfiles.get().getProfiles()) {
                // Only the count of profiles matters here, because each row is bound later by its
                // index.
                mViewTypes.add(RECYCLER_VIEW_TYPE_PROFILE);
            }

            // Do we have any profiles?
            if (!VerifiedTripProfiles.get().getProfiles().isEmpty()) {

                // Add a footer after the profiles
                mViewTypes.add(RECYCLER_VIEW_TYPE_FOOTER);
            }

            // Add the add profile button
            mViewTypes.add(RECYCLER_VIEW_TYPE_ADD_PROFILE);

            // Add end of list footer
            mViewTypes.add(RECYCLER_VIEW_TYPE_FOOTER);
        }
    }



    private class TitleIconInfoSwitchViewHolder extends VerifiedTripProfileHolder {

        private final View mForegroundView;
        private final ConstraintLayout mConstraintLayout;
        private final TextView mTitleTextView;
        private final SwitchCompat mSwitch;
        private final ImageView mIconImageView;
        private final ImageView mInfoImageView;
        private VerifiedTripProfile mProfile;
        /**
         * When true, the next switch change comes from code rather than the user, and the
         * checked-change listener must not start a toggle flow.
         */
        private boolean mForceUpdate;



        SwitchCompat getSwitch() {
            return mSwitch;
        }


        public VerifiedTripProfile getProfile() {
            return mProfile;
        }


        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }


        /**
         * Sets the switch without running the toggle logic. Because setChecked only notifies when
         * the state actually changes, the flag is also cleared here in case the listener never
         * ran.
         */
        public void setSwitch(boolean value) {

            mForceUpdate = true;

            mSwitch.setChecked(value);

            mForceUpdate = false;
        }



        private TitleIconInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_verified_trip);

            // Set up the views
            mForegroundView = itemView.findViewById(R.id.list_item_view_holder_foreground);
            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
            mInfoImageView =  itemView.findViewById(R.id.info_image_view);
            mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(),R.color.material_green_100,null), PorterDuff.Mode.SRC_IN);
            mSwitch = itemView.findViewById(R.id.switch_compat);

            // Make sure the view is clickable
            itemView.setClickable(true);

            // Make sure the sub items are not clickable, so that we can click the item view
            mTitleTextView.setClickable(false);
            mIconImageView.setClickable(false);

            // Make the info image view clickable
            mInfoImageView.setClickable(true);

            mSwitch.setClickable(true);

            // Listen for clicks
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tracking device id counts as this device, so only profiles tracked on
                    // another device are blocked.
                    if (null != mProfile) {

                        // Can we show this profile?
                        if (mProfile.isTracking() &&
                            null != mProfile.getTrackingDeviceId() &&
                            !mProfile.getTrackingDeviceId().equals(Device.deviceId)) {

                            // We cannot show this profile because it is being auto-recorded on another device
                            alertUserAboutTrackingOnOtherDevice(mProfile);
                        } else {

                            viewVerifiedTripProfile(mProfile);
                        }
                    }
                }
            });

            mInfoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mProfile) {

                        showInfo();
                    }
                }
            });

            // Have the switch listen for on and off events
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (null != mProfile) {

                        // Are we doing a user toggle, or a "force update" toggle?
                        if (!mForceUpdate) {

                            // Is the user turning off a profile tracked on another device?
                            if (mProfile.isTracking() &&
                                null != mProfile.getTrackingDeviceId() &&
                                !mProfile.getTrackingDeviceId().equals(Device.deviceId) &&
                                !isChecked) {

                                // We cannot change this profile because it is being auto-recorded on another device
                                alertUserAboutTrackingOnOtherDevice(mProfile);

                                // Force setting the switch to on, since the user can't change it
                                setSwitch(true);
                            } else {

                                toggleVerification(isChecked);
                            }
                        }

                        // Clear the force update
                        mForceUpdate = false;
                    }
                }
            });
        }



        /**
         * An out-of-range index clears the profile, so clicks and toggles on that row do nothing.
         */
        private void bind(int item) {
            // Make sure item is valid
            if (item >= 0 && item < VerifiedTripProfiles.get().getProfiles().size()) {

                // Set the data
                mProfile = VerifiedTripProfiles.get().getProfiles().get(item);

                // Pick the icon for the profile's mode
                switch (mProfile.getMode()) {
                    case 5:
                        mIconImageView.setImageResource(R.drawable.ic_icon_placholder_drive);
                        break;

                    case 6:
                        mIconImageView.setImageResource(R.drawable.ic_icon_placholder_bike);
                        break;

                    case 7:
                        mIconImageView.setImageResource(R.drawable.ic_icon_placholder_walk);
                        break;

                    case 13:
                        mIconImageView.setImageResource(R.drawable.ic_icon_placholder_public);
                        break;
                }

                mTitleTextView.setText(mProfile.getName());

                // Uses setSwitch so that showing the stored tracking state does not count as a
                // user toggle.
                setSwitch(mProfile.isTracking());

                // Is this the first and only item, with nothing being tracked?
                if (item == 0 && VerifiedTripProfiles.get().getProfiles().size() == 1
                    && VerifiedTripProfiles.get().numberOfActiveTrackers() == 0) {
                    // Tell the user to turn on the switch, which will turn on Verified Trip for their profile
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCalloutTellingUserToTurnOnTracking();
                        }
                    }, 300);
                }
            } else
                // Clear the data
                mProfile = null;
        }




        private void showInfo() {
            if (null != mProfile) {

                // Can we show this profile?
                if (mProfile.isTracking() && null != mProfile.getTrackingDeviceId() && !mProfile.getTrackingDeviceId().equals(Device.deviceId)) {

                    // We cannot show this profile because it is being auto-recorded on another device
                    alertUserAboutTrackingOnOtherDevice(mProfile);

                } else {

                    String message = "";

                    // Is auto-recording on?
                    if (mProfile.isTracking()) {

                        message += getString(R.string.auto_recording_is_enabled);

                        // Are we using a SolvaRen profile?
                        if (mProfile.getMode() == 5) {

                            message += "\n\n" + getString(R.string.but_note_restrictions_for_rideshare);
                        }
                    } else {

                        message += getString(R.string.auto_recording_is_off);

                        // Determine what the correct health message is based on Android version number
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                            message += "\n\n" + getString(R.string.show_health_status);
                        } else {

                            message += "\n\n" + getString(R.string.this_profile_will_not);
                        }

                        // Are we using a SolvaRen profile?
                        if (mProfile.getMode() == 5) {

                            message += "\n\n" + getString(R.string.though_if_there_is_too_much_travel);
                        }
                    }

                    showOKAlert(getString(R.string.auto_recording), message);
                }
            }
        }



        private void toggleVerification(boolean on) {

            // Hide the callout view
            mCalloutView.hide();

            if (null != mProfile) {

                // Save the profile so that we can refer to it after the dialog is closed
                mSelectedProfile = mProfile;

                // Turning on auto recording?
                if (on) {

                    // We'll set the switch back to off till the user decides whether to proceed or not
                    setSwitch(false);

                    // It may be that our device has reached its limit on how many auto-trips we can
                    // record. Only 5 are allowed for a device!
                    if (VerifiedTripProfiles.get().numberOfActiveTrackersOnThisDevice() == 5) {

                        showOKAlert(getString(R.string.alert), getString(R.string.PatternErr_TooManyTrips, String.valueOf(5)));
                    } else if (!TrackMe.get().tracking()) {

                        // We need to do a startup process!

                        // Get the SolvaRen user token for this device
                        fetchSolvaRenUserToken();
                    } else {

                        // Update the verified trip profile
                        updateVerifiedTripProfile();
                    }
                } else {

                    // The turn-off confirmation is built for each request, bound to this row.
                    // Ask the user to confirm
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.PatternTitle_AreYouSureTurnOffTracking));
                    builder.setMessage(getString(R.string.PatternMSG_ReallyStopTracking));
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // The user changed their mind...
                        setSwitch(true);

                        mSelectedProfile = null;
                    });
                    builder.setPositiveButton(getString(R.string.PatternButton_ImSureTurnOffTracking), (dialog, which) -> {
                        turnOffAutoRecording();
                    });
                    mTurnOffTrackingAlert = builder.create();

                    mTurnOffTrackingAlert.show();
                }
            }
        }


        /**
         * Acts on mSelectedProfile, which toggleVerification set before showing the confirmation.
         */
        private void turnOffAutoRecording() {
            mSystemActivityDialog.showSaving(true);

            mSelectedProfile.turnOff(getActivity(), new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
                @Override
                public void done(Exception e) {
                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Refresh, unless we got an error
                                if (null == e) {

                                    // Tracking is updated after a successful turn-off so this
                                    // device follows the remaining active profiles, and then the
                                    // list is reloaded.
                                    TrackMe.get().updateTracking(getActivity());

                                    // Refresh the verified trip profiles
                                    refreshVerifiedTripProfiles();
                                } else {

                                    // Hide the dialog
                                    mSystemActivityDialog.hide();

                                    // Report the error
                                    showOKAlert(getString(R.string.error_summary), getString(R.string.err_cannot_save_verified_trip_profile));
                                }
                            }
                        });
                    }
                }
            });
        }



        /**
         * The callout appears only while some required permission is still missing. Once
         * everything is granted it is never shown.
         */
        private void showCalloutTellingUserToTurnOnTracking() {

            // Make sure we have permissions
            if (!TrackMe.get().hasAllRequiredPermissions(getActivity())){

                // Hide the callout view
                mCalloutView.hide();

                // Set the callout text
                mCalloutView.setText(getString(R.string.TurnOnAppToStart));
                mCalloutView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                mCalloutView.setNotchPosition(5);

                // Where should the notch be drawn at?
                // This is left of the switch and the info icon.
                ConstraintLayout.LayoutParams switchParams = (ConstraintLayout.LayoutParams) mSwitch.getLayoutParams();
                ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) mIconImageView.getLayoutParams();

                // Horizontal notch position, measured from the left edge of the row. For example,
                // with a row 400 wide, a scaled inset of 27, a switch 60 wide, switch margins of 8
                // + 8, an info icon 24 wide and icon margins of 8 + 8, x = 400 - 27 - 60 - 16 - 24
                // - 16 = 257.
                int x = mConstraintLayout.getWidth() -
                        (int)Device.scaledDimension(18) -
                         mSwitch.getWidth() -
                         switchParams.leftMargin -
                         switchParams.rightMargin -
                         mInfoImageView.getWidth() -
                         iconParams.leftMargin -
                         iconParams.rightMargin;

                // Vertically center the notch on the switch
                int y = switchParams.topMargin + (mSwitch.getHeight() / 2) - 2;

                // Point the notch accordingly
                mCalloutView.pointNotchTo(x, y);

                // Constrain the callout, then show it
                mCalloutView.constrainView(mIconImageView, ConstraintSet.START, mConstraintLayout, ConstraintSet.TOP, null, ConstraintSet.END, mConstraintLayout, ConstraintSet. BOTTOM);

                mCalloutView.show(mConstraintLayout);
            }
        }
    }



    private class HeaderTextViewHolder extends VerifiedTripProfileHolder {
                private final TextView mTextView;



        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_text);

            // Set up the textview
            mTextView = itemView.findViewById(R.id.text_view);
            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Make sure it and the item are not clickable
            itemView.setClickable(false);
            mTextView.setClickable(false);
        }



        /**
         * Picks the introduction text from the profile count and the number of active trackers,
         * both here and on other devices. Any "Contact us" or "Add verified trip" text is then
         * turned into a link.
         */
        private void bind() {
            // Get the texts that become links
            String addVerifiedTripTextString = getString(R.string.AddVerifiedTrip);
            String contactUsText = getString(R.string.ContactUs);

            // Shown for a single profile that isn't being tracked
            String introduction = getString(R.string.VerifiedTripInstructionTwoNoneOn);
            String multipleVerifiedTripsNoneOnIntroduction = getString(R.string.VerifiedTripInstructionOne);

            // Get the "more information" text, which holds the "contact us" link
            String moreInformationText = "\n\n" + getString(R.string.FinishMoreInformation, contactUsText);

            String trackingDetailMessage = getString(R.string.VerifiedTripTrackingDetail);
            String rideShareTrackingMessage = getString(R.string.VerifiedTripRideShareTracking);
            String noRideShareTrackingMessage = getString(R.string.VerifiedTripNoRideShareTracking);
            String hasVerifiedTripsWithActiveTripsMessage = getString(R.string.pattern_msg_verified_trips_tracking);
            String hasVerifiedTripWithActiveTripMessage = getString(R.string.PatternMSGThereIsAVerifiedTripTracking);
            String hasVerifiedTripsWithActiveTripsOnOtherDevicesMessage = getString(R.string.pattern_msg_verified_trips_tracking_on_other_devices);
            String needAtLeastOneVerifiedTripMessage = getString(R.string.err_need_verified_trip_for_verification, addVerifiedTripTextString);

            // Do we have no profiles?
            if (VerifiedTripProfiles.get().getProfiles().isEmpty()) {
                // Show no verified trips message
                introduction = needAtLeastOneVerifiedTripMessage;
            } else {

                // Is there a single verified trip?
                if (VerifiedTripProfiles.get().getProfiles().size() == 1) {

                    // Is it being tracked on any device?
                    if (VerifiedTripProfiles.get().numberOfActiveTrackers() != 0) {

                        // With a single profile tracked, exactly one tracker on this device means
                        // it is tracked here.
                        if (VerifiedTripProfiles.get().numberOfActiveTrackersOnThisDevice() == 1) {

                            // Is there a rideshare tracker?
                            if (VerifiedTripProfiles.get().numberOfActiveRideShareTrackersOnThisDevice() > 0) {
                                introduction = hasVerifiedTripsWithActiveTripsMessage + " " + trackingDetailMessage + "\n\n" + rideShareTrackingMessage + moreInformationText;
                            } else {
                                introduction = hasVerifiedTripsWithActiveTripsMessage + " " + trackingDetailMessage + "\n\n" + noRideShareTrackingMessage + moreInformationText;
                            }
                        } else {

                            // It is being tracked, but not on this device
                            introduction = hasVerifiedTripsWithActiveTripsOnOtherDevicesMessage + moreInformationText;
                        }
                    }
                } else {

                    if (VerifiedTripProfiles.get().numberOfActiveTrackers() == 0) {
                        introduction = multipleVerifiedTripsNoneOnIntroduction;
                    } else {

                        // Is there at least one verified trip being tracked on this device?
                        if (VerifiedTripProfiles.get().numberOfActiveTrackersOnThisDevice() > 0) {

                            if (VerifiedTripProfiles.get().numberOfActiveTrackers() == 1) {

                                // Is there a rideshare tracker?
                                if (VerifiedTripProfiles.get().numberOfActiveRideShareTrackers() > 0) {
                                    introduction = hasVerifiedTripWithActiveTripMessage + " " + trackingDetailMessage + "\n\n" + rideShareTrackingMessage + moreInformationText;
                                } else {
                                    introduction = hasVerifiedTripWithActiveTripMessage + " " + trackingDetailMessage + "\n\n" + noRideShareTrackingMessage + moreInformationText;
                                }
                            } else {

                                // Is there a rideshare tracker?
                                if (VerifiedTripProfiles.get().numberOfActiveRideShareTrackers() > 0) {
                                    introduction = hasVerifiedTripsWithActiveTripsMessage + " " + trackingDetailMessage + "\n\n" + rideShareTrackingMessage + moreInformationText;
                                } else {
                                    introduction = hasVerifiedTripsWithActiveTripsMessage + " " + trackingDetailMessage + "\n\n" + noRideShareTrackingMessage + moreInformationText;
                                }
                            }
                        } else {

                            // The trips are being tracked, but not on this device
                            introduction = hasVerifiedTripsWithActiveTripsOnOtherDevicesMessage + moreInformationText;
                        }
                    }
                }
            }

            // Make the spannable string and add the clickable spans to make the text clickable
            String spannableString = introduction + "\n ";
            SpannableString spannableStringWithClickableSpans = new SpannableString(spannableString);

            // Only the first occurrence becomes a link. When the text is absent (-1) no span is
            // added.
            int ix = spannableString.indexOf(contactUsText);
            if (ix >= 0) {
                final int startIndex = ix;
                final int endIndex = startIndex + contactUsText.length();

                spannableStringWithClickableSpans.setSpan(gotoContactUsClickableSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Allow this to be clickable
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            ix = spannableString.indexOf(addVerifiedTripTextString);
            if (ix >= 0) {
                final int startIndex = ix;
                final int endIndex = startIndex + addVerifiedTripTextString.length();

                spannableStringWithClickableSpans.setSpan(addATripClickableSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Allow this to be clickable
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            mTextView.setText(spannableStringWithClickableSpans);
        }


        private BaseClickableSpan gotoContactUsClickableSpan() {
            return new BaseClickableSpan() {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    // We support contact form by URL
                    String customIntakeFormUrl = "https://forms.example/trip-intake";
                    if (!customIntakeFormUrl.isEmpty()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customIntakeFormUrl));
                        startActivity(browserIntent);
                    } else {
                        // No intake form by URL; so show contact us form
                        showContactUsForm();
                    }
                }
            };
        }


        private BaseClickableSpan addATripClickableSpan() {
            return new BaseClickableSpan() {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    // Hide the callout view
                    mCalloutView.hide();

                    // Make sure there is no selected profile, since we are adding a new one
                    mSelectedProfile = null;

                    // Check permissions and add the profile
                    checkPermissions();
                }
            };
        }
    }



    private class FooterViewHolder extends VerifiedTripProfileHolder {



        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // Make sure the item is not clickable
            itemView.setClickable(false);
        }
    }



    private class ButtonViewHolder extends VerifiedTripProfileHolder {



        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_button);

            // Set up the button
            Button button = itemView.findViewById(R.id.button);

            // Make sure the item is not clickable but the button is clickable
            itemView.setClickable(false);

            button.setClickable(true);

            // The button text is chosen once, when the holder is created. bind does nothing, so a
            // reused holder keeps its text.
            if (null != getActivity()) {
                if (VerifiedTripProfiles.get().getProfiles().isEmpty()) {
                    button.setText(getString(R.string.addFirstVerifiedTrip));
                } else {
                    button.setText(getString(R.string.addVerifiedTrip));
                }

                button.setBackgroundColor(getActivity().getColor(R.color.brand_yellow));
                button.setTextColor(getActivity().getColor(R.color.brand_grey));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide the callout view
                    mCalloutView.hide();

                    // Make sure there is no selected profile, since we are adding a new one
                    mSelectedProfile = null;

                    // Check permissions and add the profile
                    checkPermissions();
                }
            });
        }



        private void bind() {
            // Nothing to do
        }
    }
}
