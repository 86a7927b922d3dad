/*
 * Shows a volunteer profile (pickup, dropoff, a route map, a date range, weekly time windows, an
 * about text and a name) as one RecyclerView form that is either read-only or editable, and
 * validates, saves or deletes it. onCreate copies the profile into the mSelected*, mAbout and
 * mName fields. Row widgets write edits back into those fields, and checkToSave builds a new
 * profile from them. updateSections fixes the row order, and the adapter caches one holder per row
 * type in fragment fields, so code can update rows and aim the error callout at them directly. The
 * fragment forwards its own lifecycle calls to the MapView.
 */
package com.peldaria.qummute.controller;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripTimes;
import com.peldaria.qummute.model.VolunteerDayTimes;
import com.peldaria.qummute.model.VolunteerProfile;
import com.peldaria.qummute.model.VolunteerProfiles;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BorderConstraintLayout;
import com.peldaria.qummute.view.BorderTextView;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on BaseFragment helpers used throughout: showActionBar, showOKAlert, closeKeyboard,
 * showKeyboard, dismissFragment and matchActivityBackgroundColor. Form state below outlives view
 * recreation. The view holder references do not, because onDestroyView clears them.
 */
public class VolunteerProfileFragment extends BaseFragment {

    private static final String TAG = "QM_VolProfileFragment";

    private static final String ARGUMENT_VOLUNTEER_PROFILE = "volunteer_profile";
    private static final String ARGUMENT_CAN_EDIT = "can_edit";

    /**
     * Tags that each show*Error method stores on mCalloutError. A method that finds the callout
     * already visible with its own tag returns early, so repeated save taps do not rebuild the
     * same callout. The from-time and to-time errors share ERROR_NO_TIME.
     */
    private static final int ERROR_NO_PICKUP = 11;
    private static final int ERROR_NO_DROPOFF = 12;
    private static final int ERROR_NO_FROM = 13;
    private static final int ERROR_NO_TO = 14;
    private static final int ERROR_NO_DAYS = 15;
    private static final int ERROR_NO_TIME = 16;
    private static final int ERROR_NO_ABOUT = 17;
    private static final int ERROR_NAME_INVALID = 18;

    /**
     * Row identifiers. mListItems holds a sequence of these, and positionForListItem maps one back
     * to an adapter position. Each has a matching RECYCLER_VIEW_TYPE_* constant exactly 20 higher,
     * used as the view type: HEADER_ROUTE 1 maps to 21 and FOOTER 18 maps to 38.
     */
    private static final int LIST_ITEM_HEADER_ROUTE = 1;
    private static final int LIST_ITEM_PICKUP = 2;
    private static final int LIST_ITEM_DROPOFF = 3;
    private static final int LIST_ITEM_MAP = 4;
    private static final int LIST_ITEM_MAP_FOOTER = 5;
    private static final int LIST_ITEM_HEADER_WHEN = 6;
    private static final int LIST_ITEM_FROM = 7;
    private static final int LIST_ITEM_TO = 8;
    private static final int LIST_ITEM_DAYS_TIMES = 9;
    private static final int LIST_ITEM_HEADER_ABOUT = 10;
    private static final int LIST_ITEM_ABOUT = 11;

    private static final int LIST_ITEM_HEADER_NAME = 12;
    private static final int LIST_ITEM_NAME = 13;

    private static final int LIST_ITEM_HEADER_BUTTONS = 14;

    private static final int LIST_ITEM_SAVE = 15;
    private static final int LIST_ITEM_EDIT = 16;
    private static final int LIST_ITEM_DELETE = 17;

    private static final int LIST_ITEM_FOOTER = 18;

    /**
     * View types returned by getItemViewType and switched on by onCreateViewHolder. A type not
     * listed there falls through to the footer holder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_ROUTE = 21;
    private static final int RECYCLER_VIEW_TYPE_PICKUP = 22;
    private static final int RECYCLER_VIEW_TYPE_DROPOFF = 23;
    private static final int RECYCLER_VIEW_TYPE_MAP = 24;
    private static final int RECYCLER_VIEW_TYPE_MAP_FOOTER = 25;
    private static final int RECYCLER_VIEW_TYPE_HEADER_WHEN = 26;
    private static final int RECYCLER_VIEW_TYPE_FROM = 27;
    private static final int RECYCLER_VIEW_TYPE_TO = 28;
    private static final int RECYCLER_VIEW_TYPE_DAYS_TIMES = 29;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ABOUT = 30;
    private static final int RECYCLER_VIEW_TYPE_ABOUT = 31;

    private static final int RECYCLER_VIEW_TYPE_HEADER_NAME = 32;
    private static final int RECYCLER_VIEW_TYPE_NAME = 33;

    private static final int RECYCLER_VIEW_TYPE_HEADER_BUTTONS = 34;

    private static final int RECYCLER_VIEW_TYPE_SAVE = 35;
    private static final int RECYCLER_VIEW_TYPE_EDIT = 36;
    private static final int RECYCLER_VIEW_TYPE_DELETE = 37;

    private static final int RECYCLER_VIEW_TYPE_FOOTER = 38;

    /* Fragment containers */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /* Generic recycler view */
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private VolunteerRideAdapter mAdapter;

    /* Options menu */
    private Menu mOptionsMenu;
    /**
     * Re-fetched every time updateOptionsMenu inflates the menu. onMenuItemSelected compares the
     * tapped item against this reference, so it must come from the latest inflation.
     */
    private MenuItem mSaveMenuItem;

    /**
     * One error bubble shared by every form row. Showing it for one row moves it there, and most
     * user edits call hide() on it.
     */
    private CalloutView mCalloutError;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Current row order built by updateSections. The adapter keeps its own reference until
     * updateAdapter hands it the new list.
     */
    private List<Integer> mListItems;

    /**
     * One cached holder per row, filled by onCreateViewHolder and set back to null in
     * onDestroyView so the next view gets fresh holders. The fragment uses these to refresh rows
     * and to anchor error callouts.
     */
    private HeaderViewHolder mRouteHeaderViewHolder;
    private TitleTextViewHolder mPickupViewHolder;
    private TitleTextViewHolder mDropoffViewHolder;

    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterViewHolder;

    private HeaderViewHolder mWhenHeaderViewHolder;
    private TitleTextImageViewHolder mFromViewHolder;
    private TitleTextImageViewHolder mToViewHolder;
    private DaysTimesViewHolder mDaysTimesViewHolder;

    private HeaderViewHolder mAboutHeaderViewHolder;
    private TextAreaViewHolder mAboutViewHolder;

    private HeaderViewHolder mNameHeaderViewHolder;
    private TitleEditTextViewHolder mNameViewHolder;

    private HeaderViewHolder mButtonsHeaderViewHolder;
    private ButtonViewHolder mSaveButtonViewHolder;
    private ButtonViewHolder mEditButtonViewHolder;
    private ButtonViewHolder mDeleteButtonViewHolder;

    private FooterViewHolder mFooterViewHolder;

    /**
     * Assigned by the MapViewHolder constructor, not by onCreateView. Until the map row has been
     * built, every lifecycle forwarder below skips the map.
     */
    private MapView mMapView;
    /**
     * Created lazily by updatePickup and updateDropoff once a map holder exists; after that they
     * are only repositioned.
     */
    private Marker mPickupMarker;
    private Marker mDropoffMarker;
    /**
     * Null until the first successful directions result, and MapFooterViewHolder shows its
     * disclaimer only when this is non-null. Each route segment adds two entries, stroke then
     * fill.
     */
    private List<Polyline> mPolylines;

    /**
     * Kept so that MapViewHolder, built later when the list first lays out the map row, can pass
     * it to MapView.onCreate.
     */
    private Bundle mSavedInstanceState;

    private VolunteerProfile mVolunteerProfile;
    private boolean mCanEdit;

    /**
     * Selectable times shared by all fourteen time spinners and their adapters. Selection always
     * matches on the getTime() value. Stays null if onCreate ran without an activity.
     */
    private List<TripTime> mTripTimes;
    /**
     * The address holder that opened the location picker, so that changedLocation knows whether
     * the result belongs to pickup or dropoff.
     */
    private TitleTextViewHolder mSelectedAddressViewHolder;
    private Location mSelectedPickup;
    private Location mSelectedDropoff;

    /**
     * Working copies of the form. They are seeded from the profile in onCreate, written by the row
     * listeners and read by checkToSave. mSelectedDaysTimes always has seven entries indexed by
     * day 0 to 6.
     */
    private Date mSelectedFromDate;
    private Date mSelectedToDate;
    private List<VolunteerDayTimes> mSelectedDaysTimes;
    private String mAbout;
    private String mName;

    /**
     * Scratch calendar shared by both date pickers, setDate and checkToSave. Most uses set its
     * time first. The pickers' date-set listeners do not: they keep whatever hour, minute and
     * second it last held.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Built on the first delete request and reused afterwards; only its message is refreshed
     * before each show.
     */
    private AlertDialog mConfirmDeletionDialog;

    /**
     * Packs the profile and the edit flag into arguments so they survive fragment recreation, and
     * onCreate unpacks them. A null profile gives the creation form with a Save button.
     */
    public static VolunteerProfileFragment newInstance(VolunteerProfile volunteerProfile, boolean canEdit) {

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_VOLUNTEER_PROFILE, volunteerProfile);
        args.putBoolean(ARGUMENT_CAN_EDIT, canEdit);
        VolunteerProfileFragment fragment = new VolunteerProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave mVolunteerProfile null and mCanEdit false. updateSections still
        // shows Save in that case, because a null profile is treated as a new one.
        Bundle args = getArguments();
        if (args != null) {
            mVolunteerProfile = (VolunteerProfile)args.getSerializable(ARGUMENT_VOLUNTEER_PROFILE);
            mCanEdit = args.getBoolean(ARGUMENT_CAN_EDIT);
        }

        /* Retrieve the time selections */
        if (getActivity() != null) {
            // Loads the list of selectable times that every time spinner uses. Without an activity
            // it stays null.
            mTripTimes = TripTimes.tripTimes(getActivity());
        }

        mListItems = new ArrayList<>();

        // One slot per weekday, indexes 0 to 6, each a fresh VolunteerDayTimes for that day.
        // Arrays.asList gives a fixed-size list, so later code may call set() on entries but can
        // never add or remove any.
        mSelectedDaysTimes = Arrays.asList(new VolunteerDayTimes(0),
                new VolunteerDayTimes(1),
                new VolunteerDayTimes(2),
                new VolunteerDayTimes(3),
                new VolunteerDayTimes(4),
                new VolunteerDayTimes(5),
                new VolunteerDayTimes(6));

        // A new profile skips this block, leaving every selection null and all seven days at their
        // fresh defaults, so checkToSave reports the missing pickup first.
        if (mVolunteerProfile != null) {

            mSelectedPickup = mVolunteerProfile.getPickup();
            mSelectedDropoff = mVolunteerProfile.getDropoff();

            mSelectedFromDate = mVolunteerProfile.getFromDate();
            mSelectedToDate = mVolunteerProfile.getToDate();

            // Copies each stored day into the slot equal to its getDay() value. A profile listing
            // only days 1 and 3 fills slots 1 and 3 and leaves the rest at their defaults, and
            // days of 7 or more are skipped. Each slot gets a new object, so edits here do not go
            // through the profile's own instances.
            for (int index = 0; index < mVolunteerProfile.getDaysTimes().size(); index++) {
                VolunteerDayTimes volunteerDayTimes = mVolunteerProfile.getDaysTimes().get(index);
                if (volunteerDayTimes.getDay() < mSelectedDaysTimes.size()) {
                    mSelectedDaysTimes.set(volunteerDayTimes.getDay(), new VolunteerDayTimes(volunteerDayTimes));
                }
            }

            mAbout = mVolunteerProfile.getAbout();
            mName = mVolunteerProfile.getName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so keyboard-dismissed events arrive
        // only while a view exists.
        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View v = inflater.inflate(R.layout.fragment_recycler_view_swipe_refresh, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.recycler_view_swipe_refresh_layout);
        // The shared layout wraps the list in a swipe-refresh container. This screen has nothing
        // to refresh, so the gesture is switched off.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView)v.findViewById(R.id.recycler_view_empty_list_text_view);

        // One progress dialog serves both saving and deleting; onPause hides it and onDestroyView
        // dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        // Bound to the view lifecycle, so the provider goes away with the view. onCreateMenu only
        // records the menu and lets updateOptionsMenu fill it; onResume calls updateOptionsMenu as
        // well.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                // Only the Save item is handled here. It runs the same validation and save as the
                // Save button; any other item returns false.
                if (menuItem == mSaveMenuItem) {
                    checkToSave();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears the menu before inflating, so calling this from both onCreateMenu and onResume never
     * leaves duplicate items, and mSaveMenuItem is re-fetched to match. Does nothing until both an
     * activity and a menu exist.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.profile_action_bar, mOptionsMenu);
            mSaveMenuItem = mOptionsMenu.findItem(R.id.save_menu_item);
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.Save));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();

        // The MapView has to be driven through the fragment lifecycle by hand. Each forwarder
        // checks for null because the map row may not exist yet.
        if (mMapView != null) {
            mMapView.onResume();
        }

        setTitle();

        // Recomputes the rows and rebinds every holder on each resume, so fields changed while the
        // screen was hidden, such as an address picked elsewhere, are repainted.
        updateSections();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // The callout and the progress dialog belong to this screen, so both are hidden when it
        // leaves the foreground.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A NullPointerException thrown by MapView.onDestroy is logged and swallowed so the rest
        // of the teardown continues.
        if (mMapView != null) {
            try {
                mMapView.onDestroy();
            }
            catch (NullPointerException e) {
                Log.e(TAG, "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every holder reference so that the next onCreateView builds fresh holders for its
        // new RecyclerView. The markers are dropped too, since they were added to the old map.
        mRouteHeaderViewHolder = null;
        mPickupViewHolder = null;
        mDropoffViewHolder = null;

        mMapViewHolder = null;
        mMapFooterViewHolder = null;
        mPickupMarker = null;
        mDropoffMarker = null;

        mWhenHeaderViewHolder = null;
        mFromViewHolder = null;
        mToViewHolder = null;

        mDaysTimesViewHolder = null;

        mAboutHeaderViewHolder = null;
        mAboutViewHolder = null;

        mNameHeaderViewHolder = null;
        mNameViewHolder = null;

        mButtonsHeaderViewHolder = null;

        mSaveButtonViewHolder = null;
        mEditButtonViewHolder = null;
        mDeleteButtonViewHolder = null;

        mFooterViewHolder = null;

        // Dismissed here, whereas onPause only hides it. EventBus is unregistered last, matching
        // the register call in onCreateView.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread when a BaseEditText reports the keyboard was dismissed. Focus
     * then moves off the form fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    /**
     * Builds the fourteen rows common to every mode, then the button rows. A new profile or an
     * editable one gets Save; a read-only existing profile gets Edit and Delete. A viewer
     * therefore sees 17 rows and an editor 16, each list ending with the footer. Only mListItems
     * changes here; updateAdapter must run for the list to show the new rows.
     */
    private void updateSections() {
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER_ROUTE);
        listItems.add(LIST_ITEM_PICKUP);
        listItems.add(LIST_ITEM_DROPOFF);
        listItems.add(LIST_ITEM_MAP);
        listItems.add(LIST_ITEM_MAP_FOOTER);
        listItems.add(LIST_ITEM_HEADER_WHEN);
        listItems.add(LIST_ITEM_FROM);
        listItems.add(LIST_ITEM_TO);
        listItems.add(LIST_ITEM_DAYS_TIMES);
        listItems.add(LIST_ITEM_HEADER_ABOUT);
        listItems.add(LIST_ITEM_ABOUT);
        listItems.add(LIST_ITEM_HEADER_NAME);
        listItems.add(LIST_ITEM_NAME);
        listItems.add(LIST_ITEM_HEADER_BUTTONS);

        if (mVolunteerProfile != null) {
            if (mCanEdit) {
                listItems.add(LIST_ITEM_SAVE);
            } else {
                listItems.add(LIST_ITEM_EDIT);
                listItems.add(LIST_ITEM_DELETE);
            }
        } else {
            listItems.add(LIST_ITEM_SAVE);
        }

        listItems.add(LIST_ITEM_FOOTER);

        mListItems = listItems;
    }

    /**
     * Works only in edit mode. It hides any error, records which address holder asked, and
     * replaces this screen with the location picker through BottomNavActivity. With no activity
     * nothing opens, but the holder stays recorded.
     */
    private void selectLocation(TitleTextViewHolder titleTextViewHolder)
    {
        if(mCanEdit) {
            mCalloutError.hide();
            mSelectedAddressViewHolder = titleTextViewHolder;
            SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(true, true, false,
                    false, null, null);
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if(bottomNavActivity != null) {
                bottomNavActivity.changeFragment(selectLocationFragment);
            }
        }
    }

    /**
     * Applies a picked location to the row that selectLocation recorded, matched by reference
     * against the current pickup and dropoff holders; if the recorded holder is neither, the
     * location is ignored. Each branch updates the row text and its marker, then requests a new
     * route.
     */
    public void changedLocation(Location location) {
        if (mSelectedAddressViewHolder == mPickupViewHolder) {
            mSelectedPickup = location;
            // The marker and the row are updated before updateRoute, which reads both selected
            // endpoints.
            updatePickup();
            updateRoute();
        } else if (mSelectedAddressViewHolder == mDropoffViewHolder) {
            mSelectedDropoff = location;
            updateDropoff();
            updateRoute();
        }
    }

    /**
     * Moves focus to the empty-list text view, pulling it away from whichever edit text held it.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Gives each row title the same width so the values line up: 60 scaled units under English and
     * 70 under any other language, converted by Device.scaledDimension. The title is also aligned
     * to the view's start edge.
     */
    private void configureListItemTitle(TextView titleTextView) {
        /* Set the title text view width */
        final float TitleTextViewWidthPortraitEnglish = 60.0F;
        final float TitleTextViewWidthPortraitSpanish = 70.0F;
        ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
        layoutParams.width = (int) Device.scaledDimension(Device.usingEnglish() ? TitleTextViewWidthPortraitEnglish : TitleTextViewWidthPortraitSpanish);
        titleTextView.setLayoutParams(layoutParams);

        /* Align to the start of the view */
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Refreshes the pickup row text whenever its holder exists. The map is touched only for a
     * location with coordinates. The marker is created once, at 0,0 with the flag icon, the first
     * time a map holder and an activity both exist, and is then moved onto the pickup. Later calls
     * only move it. onMapReady calls this again once the map is available.
     */
    private void updatePickup() {
        if (mPickupViewHolder != null) {
            mPickupViewHolder.updateAddressTextView(mSelectedPickup);
        }

        if (mSelectedPickup != null && mSelectedPickup.haveLatitudeAndLongitude()) {
            if (mPickupMarker == null && mMapViewHolder != null && getActivity() != null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .title("")
                        .snippet("")
                        .position(new LatLng(0, 0))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.a_time_flag)));

                mPickupMarker = mMapViewHolder.getMap().addMarker(markerOptions);
            }

            if (mPickupMarker != null && getActivity() != null) {
                mPickupMarker.setPosition(mSelectedPickup.getLatLng());
            }
        }
    }

    /**
     * Same flow as updatePickup, applied to the dropoff row and the dropoff marker.
     */
    private void updateDropoff() {
        if (mDropoffViewHolder != null) {
            mDropoffViewHolder.updateAddressTextView(mSelectedDropoff);
        }

        if (mSelectedDropoff != null && mSelectedDropoff.haveLatitudeAndLongitude()) {
            if (mDropoffMarker == null && mMapViewHolder != null && getActivity() != null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .title("")
                        .snippet("")
                        .position(new LatLng(0, 0))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.a_time_flag)));

                mDropoffMarker = mMapViewHolder.getMap().addMarker(markerOptions);
            }

            if (mDropoffMarker != null && getActivity() != null) {
                mDropoffMarker.setPosition(mSelectedDropoff.getLatLng());
            }
        }
    }

    /**
     * Removes the drawn route lines first, then requests a route through
     * VolunteerProfile.directions only when both ends have coordinates. The result is handled on
     * the UI thread. On success the camera is fitted to the two endpoints, two polylines are added
     * per route segment, and the map footer's disclaimer is refreshed.
     */
    private void updateRoute() {

        if (mPolylines != null && !mPolylines.isEmpty()) {
            for (Polyline polyline : mPolylines) {
                polyline.remove();
            }
        }

        if (mSelectedPickup == null || !mSelectedPickup.haveLatitudeAndLongitude() || mSelectedDropoff == null || !mSelectedDropoff.haveLatitudeAndLongitude()) {
            return;
        }

        VolunteerProfile.directions(getActivity(), mSelectedPickup, mSelectedDropoff, new VolunteerProfile.FetchVolunteerProfileDirectionsCallbackInterface() {

            @Override
            public void doneFetchingVolunteerProfileDirections(Route route, Exception e) {

                // A fragment that has lost its activity ignores the result.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A failed request or a null route draws nothing, and the lines removed at
                        // the start stay removed.
                        if (e == null && route != null) {
                            // The bounds contain only the pickup and dropoff points, with zero
                            // padding passed to newLatLngBounds.
                            LatLngBounds.Builder latlngBounds = new LatLngBounds.Builder();
                            latlngBounds.include(mSelectedPickup.getLatLng());
                            latlngBounds.include(mSelectedDropoff.getLatLng());
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latlngBounds.build(), 0);

                            if (mMapViewHolder != null && mMapViewHolder.getMap() != null) {
                                mMapViewHolder.getMap().moveCamera(cu);

                                // A fresh list replaces the old reference, so only lines from this
                                // result are tracked for the next removal.
                                mPolylines = new ArrayList<>();
                                for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                                    routePolyline.setUserRoute(true);
                                    routePolyline.setMatchRoute(false);
                                    mPolylines.add(mMapViewHolder.getMap().addPolyline(routePolyline.userStrokePolylineOptions(getActivity())));
                                    mPolylines.add(mMapViewHolder.getMap().addPolyline(routePolyline.userFillPolylineOptions(getActivity())));
                                }
                            }

                            if (mMapFooterViewHolder != null) {
                                mMapFooterViewHolder.updateRouteDisclaimer();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Span placed over the explain-route phrase of the map disclaimer. A tap runs the base span's
     * onClick, then shows an OK alert with the route explanation.
     */
    private BaseClickableSpan explainRouteClickableSpan() {

        BaseClickableSpan clickableSpan = new BaseClickableSpan() {

            @Override
            public void onClick(View view) {
                super.onClick(view);

                showOKAlert(getString(R.string.volunteer_profile_explain_route_dialog_title), getString(R.string.volunteer_profile_explain_route_dialog_message));
            }
        };

        return clickableSpan;
    }

    /**
     * Switches a read-only profile into edit mode. With mCanEdit set, updateSections swaps Edit
     * and Delete for Save, and updateUI rebinds every row, which re-enables the switches and the
     * name field. Address colour is set only by updateAddressTextView, which binding never calls,
     * so both address rows are repainted here; the date rows are repainted the same way.
     */
    private void editVolunteerProfile() {
        mCanEdit = true;

        updateSections();
        updateUI();

        if (mPickupViewHolder != null) {
            mPickupViewHolder.updateAddressTextView(mSelectedPickup);
        }
        if (mDropoffViewHolder != null) {
            mDropoffViewHolder.updateAddressTextView(mSelectedDropoff);
        }

        if (mFromViewHolder != null) {
            mFromViewHolder.updateDateTextView(mSelectedFromDate);
        }
        if (mToViewHolder != null) {
            mToViewHolder.updateDateTextView(mSelectedToDate);
        }
    }

    /**
     * Builds the confirmation dialog the first time it is needed, then reuses it. Cancel does
     * nothing and Delete calls deleteVolunteerProfile.
     */
    private void confirmVolunteerProfileDeletion() {

        if (mConfirmDeletionDialog == null && getActivity() != null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(R.string.volunteer_profile_confirm_delete_dialog_title));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteVolunteerProfile();
                }
            });

            mConfirmDeletionDialog = alertDialogBuilder.create();
        }

        // The message, naming the profile being deleted, is reset before every show.
        if (mVolunteerProfile != null) {
            mConfirmDeletionDialog.setMessage(getString(R.string.volunteer_profile_confirm_delete_dialog_message, mVolunteerProfile.getName()));
        }

        mConfirmDeletionDialog.show();
    }

    /**
     * Shows the deleting indicator and asks VolunteerProfiles to delete the profile. On the UI
     * thread it then hides the indicator: success leaves the screen through doneSavingOrDeleting,
     * and failure shows a generic error alert. Nothing happens without a profile or an activity.
     */
    private void deleteVolunteerProfile() {

        if (mVolunteerProfile == null || getActivity() == null) {
            return;
        }

        mSystemActivityDialog.showDeleting(true);
        VolunteerProfiles.get().deleteVolunteerProfile(getActivity(), mVolunteerProfile, new VolunteerProfiles.VolunteerProfilesCallbackInterface() {

            @Override
            public void doneUpdatingProfiles(Exception e) {

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        mSystemActivityDialog.hide();

                        if (e == null) {
                            doneSavingOrDeleting();
                            return;
                        }

                        // A failed delete keeps the screen open with the profile still shown.
                        showOKAlert(null, (getString(R.string.volunteer_profile_delete_dialog_error_message)));
                    }
                });
            }
        });
    }

    /**
     * Validates the form in screen order and stops at the first problem, showing one callout
     * through showError, which scrolls to the row first when needed. The order is: pickup,
     * dropoff, from date, to date, at least one included day, times on every included day,
     * non-empty about text, then a name of at least three characters. A new profile is built and
     * saved only when every check passes.
     */
    private void checkToSave() {

        closeKeyboard();

        if (mSelectedPickup == null) {
            showError(LIST_ITEM_PICKUP, new Runnable() {
                @Override
                public void run() {
                    showPickupError();
                }
            });
            return;
        }

        if (mSelectedDropoff == null) {
            showError(LIST_ITEM_DROPOFF, new Runnable() {
                @Override
                public void run() {
                    showDropoffError();
                }
            });
            return;
        }

        if (mSelectedFromDate == null) {
            showError(LIST_ITEM_FROM, new Runnable() {
                @Override
                public void run() {
                    showFromError();
                }
            });
            return;
        }
        if (mSelectedToDate == null) {
            showError(LIST_ITEM_TO, new Runnable() {
                @Override
                public void run() {
                    showToError();
                }
            });
            return;
        }

        boolean includeDay = false;

        // At least one day switch must be on; with all seven off the days error is shown.
        for (VolunteerDayTimes volunteerDayTimes : mSelectedDaysTimes) {
            if (volunteerDayTimes.isInclude()) {
                includeDay = true;
                break;
            }
        }
        if (!includeDay) {
            showError(LIST_ITEM_DAYS_TIMES, new Runnable() {
                @Override
                public void run() {
                    showDaysError();
                }
            });
            return;
        }

        // Finds the first included day that lacks a time, where a negative value means no time was
        // chosen. The from time is checked before the to time. Day 2 included with from 480 and to
        // -1 reports a missing to time at index 2, while a day lacking both reports its from time.
        boolean missingFromTime = false;
        boolean missingToTime = false;
        int missingFromOrToTimeIndex = 0;

        for (int index = 0; index < mSelectedDaysTimes.size(); index++) {
            VolunteerDayTimes volunteerDayTimes = mSelectedDaysTimes.get(index);
            if (volunteerDayTimes.isInclude()) {
                if (volunteerDayTimes.getFromTime() < 0) {
                    missingFromTime = true;
                    missingFromOrToTimeIndex = index;
                    break;
                }
                if (volunteerDayTimes.getToTime() < 0) {
                    missingToTime = true;
                    missingFromOrToTimeIndex = index;
                    break;
                }
            }
        }
        // Copied to a final local so the deferred runnables below can capture it.
        final int missingDay = missingFromOrToTimeIndex;
        if (missingFromTime) {
            showError(LIST_ITEM_DAYS_TIMES, new Runnable() {
                @Override
                public void run() {
                    showFromTimeError(missingDay);
                }
            });
            return;
        }
        if (missingToTime) {
            showError(LIST_ITEM_DAYS_TIMES, new Runnable() {
                @Override
                public void run() {
                    showToTimeError(missingDay);
                }
            });
            return;
        }

        // The about text is trimmed and written back into the field before the check, so text of
        // only spaces counts as empty. updateEditText sets the flag that stops the watcher from
        // hiding the callout for this programmatic change.
        if (mAbout != null) {
            mAbout = mAbout.trim();
        }

        if (mAboutViewHolder != null) {
            mAboutViewHolder.updateEditText(mAbout);
        }

        if (mAbout == null || mAbout.isEmpty()) {
            showError(LIST_ITEM_ABOUT, new Runnable() {
                @Override
                public void run() {
                    showAboutError();
                }
            });
            return;
        }

        // Same trim-and-write-back for the name. The limit applies after trimming, so "  Al "
        // becomes "Al" (two characters) and fails.
        if (mName != null) {
            mName = mName.trim();
        }
        if (mNameViewHolder != null) {
            mNameViewHolder.updateEditText(mName);
        }

        if (mName == null || mName.length() < 3) {
            showError(LIST_ITEM_NAME, new Runnable() {
                @Override
                public void run() {
                    showNameError();
                }
            });
            return;
        }

        // A fresh profile object is always built. When editing, the existing profile id is copied
        // across so the save refers to the same profile.
        VolunteerProfile volunteerProfile = new VolunteerProfile();

        if (mVolunteerProfile != null) {
            volunteerProfile.setProfileId(mVolunteerProfile.getProfileId());
        }

        volunteerProfile.setPickup(mSelectedPickup);
        volunteerProfile.setDropoff(mSelectedDropoff);

        volunteerProfile.setName(mName);
        volunteerProfile.setAbout(mAbout);

        // Widens the range to whole days. The from date moves to 00:00:00.000 of its day and the
        // to date to 23:59:59.000 of its day, so a to date that carried 09:15 still covers that
        // whole day. Both dates are non-null here because the checks above returned otherwise.
        if (mSelectedFromDate != null) {
            mCalendar.setTime(mSelectedFromDate);
            mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE),
                    0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            volunteerProfile.setFromDate(mCalendar.getTime());
        }
        if (mSelectedToDate != null) {
            mCalendar.setTime(mSelectedToDate);
            mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE),
                    23, 59, 59);
            mCalendar.set(Calendar.MILLISECOND, 0);
            volunteerProfile.setToDate(mCalendar.getTime());
        }

        // Only included days are sent; excluded days are left out even if they have times. The
        // objects added are the same ones held in mSelectedDaysTimes, not copies.
        for (VolunteerDayTimes volunteerDayTimes : mSelectedDaysTimes) {
            if (volunteerDayTimes.isInclude()) {
                volunteerProfile.getDaysTimes().add(volunteerDayTimes);
            }
        }

        // The result is handled on the UI thread, and it is dropped if the fragment has lost its
        // activity by then.
        mSystemActivityDialog.showSaving(true);
        VolunteerProfiles.get().saveVolunteerProfile(getActivity(), volunteerProfile, new VolunteerProfiles.VolunteerProfilesCallbackInterface() {

            @Override
            public void doneUpdatingProfiles(Exception e) {

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    // The saving indicator is hidden for both outcomes before anything else is
                    // shown.
                    mSystemActivityDialog.hide();

                    if (e == null) {
                        doneSavingOrDeleting();
                        return;
                    }

                    String errorMessage;

                    // On failure, the error code VolunteerProfiles recorded for the last save
                    // picks the message. Codes 7 and 8 share the dates message, and any code not
                    // listed gets the generic save error.
                    switch (VolunteerProfiles.get().getSaveProfileErrorCode()) {
                        case 1:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_user_message);
                            break;
                        case 2:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_pickup_message);
                            break;
                        case 3:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_dropoff_message);
                            break;
                        case 5:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_time_message);
                            break;
                        case 6:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_work_days_message);
                            break;
                        case 7:
                        case 8:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_dates_message);
                            break;
                        case 10:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_no_about_message);
                            break;
                        default:
                            errorMessage = getString(R.string.volunteer_profile_save_dialog_error_message);
                            break;
                    }

                    showOKAlert(null, errorMessage);
                });
            }
        });
    }

    /**
     * A successful save and a successful delete both just close this screen.
     */
    private void doneSavingOrDeleting() {
        dismissFragment();
    }

    /**
     * Runs the callout at once if the row for that item is completely on screen. Otherwise it
     * registers a scroll listener and smooth-scrolls to the row, running the callout once
     * scrolling stops with the row fully visible. Waiting matters because each callout positions
     * itself from the row's current views and layout.
     */
    private void showError(int listItem, Runnable runnable) {

        final int errorPosition = positionForListItem(listItem);

        if (positionCompletelyVisible(errorPosition)) {
            runnable.run();
            return;
        }

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The listener removes itself before running the callout, so the callout shows
                // once. A scroll that stops with the row only partly visible leaves the listener
                // waiting.
                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                    mRecyclerView.removeOnScrollListener(this);
                    runnable.run();
                }
            }
        });

        mRecyclerView.smoothScrollToPosition(errorPosition);
    }

    /**
     * Anchors the error callout to the pickup address text. The notch sits 10 scaled units right
     * of the text's left padding and 28 below its top margin, and the callout is constrained to
     * the text's start and the row's top inside the row layout. Skipped when the row has no holder
     * yet or this error is already showing.
     */
    private void showPickupError() {

        if (mPickupViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_PICKUP) {
            return;
        }

        mCalloutError.setText(getString(R.string.add_driver_ride_no_pickup));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        // The cast requires the address text's layout params to be ConstraintLayout params.
        ConstraintLayout.LayoutParams pickupAddressTextViewLayoutParams = (ConstraintLayout.LayoutParams)mPickupViewHolder.getAddressTextView().getLayoutParams();
        mCalloutError.pointNotchTo(mPickupViewHolder.getAddressTextView().getPaddingLeft() + (int) Device.scaledDimension(10.0F),
                pickupAddressTextViewLayoutParams.topMargin + (int)Device.scaledDimension(28.0F));

        mCalloutError.setCalloutTag(ERROR_NO_PICKUP);
        mCalloutError.constrainView(mPickupViewHolder.getAddressTextView(), ConstraintLayout.LayoutParams.START, mPickupViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mPickupViewHolder.getConstraintLayout());
    }

    /**
     * Same placement as showPickupError, applied to the dropoff row under its own tag.
     */
    private void showDropoffError() {

        if (mDropoffViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_DROPOFF) {
            return;
        }

        mCalloutError.setText(getString(R.string.add_driver_ride_no_pickup));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams dropoffAddressTextViewLayoutParams = (ConstraintLayout.LayoutParams)mDropoffViewHolder.getAddressTextView().getLayoutParams();
        mCalloutError.pointNotchTo(mDropoffViewHolder.getAddressTextView().getPaddingLeft() + (int) Device.scaledDimension(10.0F),
                dropoffAddressTextViewLayoutParams.topMargin + (int)Device.scaledDimension(28.0F));

        mCalloutError.setCalloutTag(ERROR_NO_DROPOFF);
        mCalloutError.constrainView(mDropoffViewHolder.getAddressTextView(), ConstraintLayout.LayoutParams.START, mDropoffViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mDropoffViewHolder.getConstraintLayout());
    }

    /**
     * Points the callout at the from date text: 60 scaled units past its left padding, and halfway
     * down the row vertically. The callout is constrained to the date text's start and the row's
     * top.
     */
    private void showFromError() {

        if (mFromViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_FROM) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_create_from_date_error_message));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        mCalloutError.pointNotchTo(mFromViewHolder.getDateTextView().getPaddingLeft() + (int) Device.scaledDimension(60.0F),
                mFromViewHolder.getConstraintLayout().getHeight() / 2);

        mCalloutError.setCalloutTag(ERROR_NO_FROM);
        mCalloutError.constrainView(mFromViewHolder.getDateTextView(), ConstraintLayout.LayoutParams.START, mFromViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mFromViewHolder.getConstraintLayout());
    }

    /**
     * Same placement as showFromError, applied to the to row under its own tag.
     */
    private void showToError() {

        if (mToViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_TO) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_create_from_date_error_message));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        mCalloutError.pointNotchTo(mToViewHolder.getDateTextView().getPaddingLeft() + (int) Device.scaledDimension(60.0F),
                mToViewHolder.getConstraintLayout().getHeight() / 2);

        mCalloutError.setCalloutTag(ERROR_NO_TO);
        mCalloutError.constrainView(mToViewHolder.getDateTextView(), ConstraintLayout.LayoutParams.START, mToViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mToViewHolder.getConstraintLayout());
    }

    /**
     * Points at the first day row. Horizontally the notch sits 8 scaled units inside the visible
     * right edge of day 0's cell. Vertically it sits at the visible bottom of the Days header cell
     * plus half a day row's height, the middle of day 0's row. The callout is constrained to the
     * table layout.
     */
    private void showDaysError() {

        if (mDaysTimesViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_DAYS) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_days_times_error_message));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        Rect dayTextViewRect = new Rect();
        // getLocalVisibleRect measures only the on-screen part of a view. The rectangles are
        // full-size only because showError waits until the days row is completely visible.
        mDaysTimesViewHolder.getDayTextView().getLocalVisibleRect(dayTextViewRect);

        BorderConstraintLayout borderConstraintLayout = mDaysTimesViewHolder.getDayLayouts().get(0);

        Rect dayRect = new Rect();
        borderConstraintLayout.getLocalVisibleRect(dayRect);
        mCalloutError.pointNotchTo(dayRect.right - (int) Device.scaledDimension(8.0F),
                                   dayTextViewRect.bottom + borderConstraintLayout.getHeight() / 2);

        mCalloutError.setCalloutTag(ERROR_NO_DAYS);
        mCalloutError.constrainView(mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.START, mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mDaysTimesViewHolder.getTableConstraintLayout());
    }

    /**
     * Places the notch over the from-time column of the given day. x is the day column width plus
     * half the from column width, the centre of that column. y starts at the header height. Day 0
     * adds its row height minus 2 scaled units, pointing at that row's bottom. A later day adds
     * the heights of all earlier rows plus 2 units, pointing at its own top. With a 40 px header
     * and 50 px rows, day 3 gives 40 + 150 px plus 2 units.
     */
    private void showFromTimeError(int index) {

        if (mDaysTimesViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_TIME) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_days_times_time_required_error_messsage));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        final BorderTextView dayBorderTextView = mDaysTimesViewHolder.getDayTextView();
        final BorderTextView fromBorderTextView = mDaysTimesViewHolder.getFromTextView();

        int notchX = dayBorderTextView.getWidth() + fromBorderTextView.getWidth() / 2;
        int notchY = fromBorderTextView.getHeight();

        // First row: notch on top of the callout
        if (index == 0) {
            mCalloutError.setNotchPosition(2);

            BorderConstraintLayout fromBorderConstraintLayout = mDaysTimesViewHolder.getFromLayouts().get(index);
            notchY += fromBorderConstraintLayout.getHeight() - (int)Device.scaledDimension(2.0F);
        } else {
            mCalloutError.setNotchPosition(8);

            for (int i = 0; i < index; i++) {
                BorderConstraintLayout fromBorderConstraintLayout = mDaysTimesViewHolder.getFromLayouts().get(i);
                notchY += fromBorderConstraintLayout.getHeight();
            }

            notchY += (int)Device.scaledDimension(2.0F);
        }

        mCalloutError.pointNotchTo(notchX, notchY);

        mCalloutError.constrainView(mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.START, mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);

        mCalloutError.setCalloutTag(ERROR_NO_TIME);
        mCalloutError.show(mDaysTimesViewHolder.getTableConstraintLayout());
    }

    /**
     * Mirror of showFromTimeError for the to-time column. x is the day and from column widths plus
     * half the to column width, the text is end-aligned, and the same row arithmetic gives y.
     */
    private void showToTimeError(int index) {

        if (mDaysTimesViewHolder == null) {
            return;
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_TIME) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_days_times_time_required_error_messsage));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        final BorderTextView dayBorderTextView = mDaysTimesViewHolder.getDayTextView();
        final BorderTextView fromBorderTextView = mDaysTimesViewHolder.getFromTextView();
        final BorderTextView toBorderTextView = mDaysTimesViewHolder.getToTextView();

        int notchX = dayBorderTextView.getWidth() + fromBorderTextView.getWidth() + toBorderTextView.getWidth() / 2;
        int notchY = toBorderTextView.getHeight();

        // First row: notch on top of the callout
        if (index == 0) {
            mCalloutError.setNotchPosition(3);

            BorderConstraintLayout toBorderConstraintLayout = mDaysTimesViewHolder.getToLayouts().get(index);
            notchY += toBorderConstraintLayout.getHeight() - (int)Device.scaledDimension(2.0F);
        } else {
            mCalloutError.setNotchPosition(9);

            for (int i = 0; i < index; i++) {
                BorderConstraintLayout toBorderConstraintLayout = mDaysTimesViewHolder.getToLayouts().get(i);
                notchY += toBorderConstraintLayout.getHeight();
            }

            notchY += (int)Device.scaledDimension(2.0F);
        }

        mCalloutError.pointNotchTo(notchX, notchY);

        mCalloutError.constrainView(mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.START, mDaysTimesViewHolder.getTableConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);

        mCalloutError.setCalloutTag(ERROR_NO_TIME);
        mCalloutError.show(mDaysTimesViewHolder.getTableConstraintLayout());
    }

    /**
     * Focuses the about field and raises the keyboard even when the callout is already showing.
     * Otherwise it places the notch 10 scaled units inside the edit text's left margin plus
     * padding and its top margin plus padding.
     */
    private void showAboutError() {

        if (mAboutViewHolder == null) {
            return;
        }

        BaseEditText editText = mAboutViewHolder.getEditText();

        mAboutViewHolder.focusOnEditText();
        showKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_ABOUT) {
            return;
        }

        mCalloutError.setText(getString(R.string.volunteer_profile_about_empty_error_message));

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(10);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(layoutParams.leftMargin + editText.getPaddingLeft() + (int) Device.scaledDimension(10.0F),
                                   layoutParams.topMargin + editText.getPaddingTop() + (int) Device.scaledDimension(10.0F));

        mCalloutError.setCalloutTag(ERROR_NO_ABOUT);
        mCalloutError.constrainView(mAboutViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.START, mAboutViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mAboutViewHolder.getConstraintLayout());
    }

    /**
     * Focuses the name field first. A name that is non-empty but too short gets the format message
     * filled with 3; an empty name gets the empty-name message. The notch sits 4 scaled units past
     * the field's left padding and 15 below its top margin.
     */
    private void showNameError() {

        if (mNameViewHolder == null) {
            return;
        }

        BaseEditText nameEditText = mNameViewHolder.getEditText();

        mNameViewHolder.focusOnEditText();
        showKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NAME_INVALID) {
            return;
        }

        if (mName != null && !mName.isEmpty()) {
            mCalloutError.setText(getString(R.string.create_profile_driver_name_valid_format_error_message, String.valueOf(3)));
        } else {
            mCalloutError.setText(getString(R.string.volunteer_profile_name_empty_error_message));
        }

        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) nameEditText.getLayoutParams();
        mCalloutError.pointNotchTo(nameEditText.getPaddingLeft() + (int) Device.scaledDimension(4.0F),
                                   layoutParams.topMargin + (int)Device.scaledDimension(15.0F));

        mCalloutError.setCalloutTag(ERROR_NAME_INVALID);
        mCalloutError.constrainView(nameEditText, ConstraintLayout.LayoutParams.START, mNameViewHolder.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
        mCalloutError.show(mNameViewHolder.getConstraintLayout());
    }

    /**
     * Linear search of the current row order; returns 0, the top row, when the item is absent. The
     * first fourteen rows are the same in every mode, so LIST_ITEM_FROM is always at index 6 and
     * LIST_ITEM_NAME at 12.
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
     * True only when the row lies between the first and last completely visible positions. A
     * partly clipped row counts as not visible, so showError scrolls to it.
     */
    private boolean positionCompletelyVisible(int position) {

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();

        if (linearLayoutManager != null && position >= linearLayoutManager.findFirstCompletelyVisibleItemPosition() && position <= linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
            return true;
        }

        return false;
    }

    private void setTitle() {

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.volunteer_profile_title));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Skipped while the fragment is not attached. The first call creates the adapter over
     * mListItems. Later calls hand it the new list and refresh everything, since button rows may
     * have been added or removed. The adapter is set on the RecyclerView each time, which also
     * attaches it to a list built for a new view.
     */
    private void updateAdapter() {

        if (!isAdded()) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new VolunteerRideAdapter(mListItems);
        } else {
            mAdapter.setListItems(mListItems);
            mAdapter.notifyDataSetChanged();
        }

        mRecyclerView.setAdapter(mAdapter);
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
     * Base of every row holder. It inflates the given layout into the parent without attaching it
     * and registers itself as the row's click listener, with an empty handler. Subclasses declare
     * their own private bind, which hides this one rather than overriding it. The adapter calls
     * bind through the typed holder fields, so the subclass version runs and chains here through
     * super.bind.
     */
    private abstract static class VolunteerRideHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private VolunteerRideHolder(LayoutInflater layoutInflater, ViewGroup parent, int layout) {
            super(layoutInflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {}

        /**
         * Stores the row id as the row view's tag.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }
    }

    /**
     * Adapter over the row-id list. Each view type maps to one holder cached in a fragment field,
     * so two holders of the same type never exist and each row keeps its views for as long as the
     * fragment's view lives.
     */
    private class VolunteerRideAdapter extends RecyclerView.Adapter<VolunteerRideHolder> {

        List<Integer> mListItems;

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }

        private VolunteerRideAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public VolunteerRideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Holders inflate with the activity's context, not the parent's.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_ROUTE:
                    if (mRouteHeaderViewHolder == null) {
                        mRouteHeaderViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_ROUTE);
                    }
                    return mRouteHeaderViewHolder;
                case RECYCLER_VIEW_TYPE_PICKUP:
                    if (mPickupViewHolder == null) {
                        mPickupViewHolder = new TitleTextViewHolder(layoutInflater, parent, LIST_ITEM_PICKUP);
                    }
                    return mPickupViewHolder;
                case RECYCLER_VIEW_TYPE_DROPOFF:
                    if (mDropoffViewHolder == null) {
                        mDropoffViewHolder = new TitleTextViewHolder(layoutInflater, parent, LIST_ITEM_DROPOFF);
                    }
                    return mDropoffViewHolder;
                case RECYCLER_VIEW_TYPE_MAP:
                    if (mMapViewHolder == null) {
                        mMapViewHolder = new MapViewHolder(layoutInflater, parent, LIST_ITEM_MAP);
                    }
                    return mMapViewHolder;
                case RECYCLER_VIEW_TYPE_MAP_FOOTER:
                    if (mMapFooterViewHolder == null) {
                        mMapFooterViewHolder = new MapFooterViewHolder(layoutInflater, parent);
                    }
                    return mMapFooterViewHolder;
                case RECYCLER_VIEW_TYPE_HEADER_WHEN:
                    if (mWhenHeaderViewHolder == null) {
                        mWhenHeaderViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_WHEN);
                    }
                    return mWhenHeaderViewHolder;
                case RECYCLER_VIEW_TYPE_FROM:
                    if (mFromViewHolder == null) {
                        mFromViewHolder = new TitleTextImageViewHolder(layoutInflater, parent, LIST_ITEM_FROM);
                    }
                    return mFromViewHolder;
                case RECYCLER_VIEW_TYPE_TO:
                    if (mToViewHolder == null) {
                        mToViewHolder = new TitleTextImageViewHolder(layoutInflater, parent, LIST_ITEM_TO);
                    }
                    return mToViewHolder;
                case RECYCLER_VIEW_TYPE_DAYS_TIMES:
                    if (mDaysTimesViewHolder == null) {
                        mDaysTimesViewHolder = new DaysTimesViewHolder(layoutInflater, parent);
                    }
                    return mDaysTimesViewHolder;
                case RECYCLER_VIEW_TYPE_HEADER_ABOUT:
                    if (mAboutHeaderViewHolder == null) {
                        mAboutHeaderViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_ABOUT);
                    }
                    return mAboutHeaderViewHolder;
                case RECYCLER_VIEW_TYPE_ABOUT:
                    if (mAboutViewHolder == null) {
                        mAboutViewHolder = new TextAreaViewHolder(layoutInflater, parent);
                    }
                    return mAboutViewHolder;
                case RECYCLER_VIEW_TYPE_HEADER_NAME:
                    if (mNameHeaderViewHolder == null) {
                        mNameHeaderViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_NAME);
                    }
                    return mNameHeaderViewHolder;
                case RECYCLER_VIEW_TYPE_NAME:
                    if (mNameViewHolder == null) {
                        mNameViewHolder = new TitleEditTextViewHolder(layoutInflater, parent);
                    }
                    return mNameViewHolder;
                case RECYCLER_VIEW_TYPE_HEADER_BUTTONS:
                    if (mButtonsHeaderViewHolder == null) {
                        mButtonsHeaderViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_BUTTONS);
                    }
                    return mButtonsHeaderViewHolder;
                case RECYCLER_VIEW_TYPE_SAVE:
                    if (mSaveButtonViewHolder == null) {
                        mSaveButtonViewHolder = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SAVE);
                    }
                    return mSaveButtonViewHolder;
                case RECYCLER_VIEW_TYPE_EDIT:
                    if (mEditButtonViewHolder == null) {
                        mEditButtonViewHolder = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_EDIT);
                    }
                    return mEditButtonViewHolder;
                case RECYCLER_VIEW_TYPE_DELETE:
                    if (mDeleteButtonViewHolder == null) {
                        mDeleteButtonViewHolder = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_DELETE);
                    }
                    return mDeleteButtonViewHolder;
                // The footer and any unrecognised type share the footer holder.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterViewHolder == null) {
                        mFooterViewHolder = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterViewHolder;
            }
        }

        /**
         * Binds through the cached field for the row id, not through the holder argument. The two
         * are the same object, because onCreateViewHolder returns the cached holder for each type.
         */
        @Override
        public void onBindViewHolder(@NonNull VolunteerRideHolder holder, int position) {

            Integer listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER_ROUTE:
                    mRouteHeaderViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_PICKUP:
                    mPickupViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_DROPOFF:
                    mDropoffViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_MAP:
                    mMapViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_MAP_FOOTER:
                    mMapFooterViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_WHEN:
                    mWhenHeaderViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_FROM:
                    mFromViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_TO:
                    mToViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_DAYS_TIMES:
                    mDaysTimesViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_ABOUT:
                    mAboutHeaderViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_ABOUT:
                    mAboutViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_NAME:
                    mNameHeaderViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_NAME:
                    mNameViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_BUTTONS:
                    mButtonsHeaderViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_SAVE:
                    mSaveButtonViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_EDIT:
                    mEditButtonViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_DELETE:
                    mDeleteButtonViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterViewHolder.bind(listItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Maps each row id to its view type one to one; an unknown id becomes the footer type.
         */
        @Override
        public int getItemViewType(int position) {
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_ROUTE:
                    return RECYCLER_VIEW_TYPE_HEADER_ROUTE;
                case LIST_ITEM_PICKUP:
                    return RECYCLER_VIEW_TYPE_PICKUP;
                case LIST_ITEM_DROPOFF:
                    return RECYCLER_VIEW_TYPE_DROPOFF;
                case LIST_ITEM_MAP:
                    return RECYCLER_VIEW_TYPE_MAP;
                case LIST_ITEM_MAP_FOOTER:
                    return RECYCLER_VIEW_TYPE_MAP_FOOTER;
                case LIST_ITEM_HEADER_WHEN:
                    return RECYCLER_VIEW_TYPE_HEADER_WHEN;
                case LIST_ITEM_FROM:
                    return RECYCLER_VIEW_TYPE_FROM;
                case LIST_ITEM_TO:
                    return RECYCLER_VIEW_TYPE_TO;
                case LIST_ITEM_DAYS_TIMES:
                    return RECYCLER_VIEW_TYPE_DAYS_TIMES;
                case LIST_ITEM_HEADER_ABOUT:
                    return RECYCLER_VIEW_TYPE_HEADER_ABOUT;
                case LIST_ITEM_ABOUT:
                    return RECYCLER_VIEW_TYPE_ABOUT;
                case LIST_ITEM_HEADER_NAME:
                    return RECYCLER_VIEW_TYPE_HEADER_NAME;
                case LIST_ITEM_NAME:
                    return RECYCLER_VIEW_TYPE_NAME;
                case LIST_ITEM_HEADER_BUTTONS:
                    return RECYCLER_VIEW_TYPE_HEADER_BUTTONS;
                case LIST_ITEM_SAVE:
                    return RECYCLER_VIEW_TYPE_SAVE;
                case LIST_ITEM_EDIT:
                    return RECYCLER_VIEW_TYPE_EDIT;
                case LIST_ITEM_DELETE:
                    return RECYCLER_VIEW_TYPE_DELETE;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    /**
     * Row with a fixed-width title and a tappable address, used for pickup and dropoff. The list
     * item passed in decides the title, the starting text and which location the tap edits.
     */
    private class TitleTextViewHolder extends VolunteerRideHolder {

        private final ConstraintLayout mConstraintLayout;
        private final TextView mAddressTextView;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public TextView getAddressTextView() {
            return mAddressTextView;
        }

        private TitleTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.list_item_title_text_recycler_view);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.list_item_constraint_layout);

            TextView titleTextView = (TextView)itemView.findViewById(R.id.list_item_title_text_view);
            mAddressTextView = (TextView)itemView.findViewById(R.id.list_item_text_view);

            configureListItemTitle(titleTextView);

            // The row itself does not react to taps; only the address text does.
            itemView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_PICKUP:
                    titleTextView.setText(Format.label(getString(R.string.Pickup)));

                    updateAddressTextView(mSelectedPickup);

                    mAddressTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // mCanEdit is read at tap time, so the row follows edit mode switched
                            // on later without being rebuilt.
                            if (mCanEdit) {
                                mCalloutError.hide();
                                selectLocation(mPickupViewHolder);
                            }
                        }
                    });
                    break;
                case LIST_ITEM_DROPOFF:
                    titleTextView.setText((Format.label(getString(R.string.Dropoff))));

                    updateAddressTextView(mSelectedDropoff);

                    mAddressTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mCanEdit) {
                                mCalloutError.hide();
                                selectLocation(mDropoffViewHolder);
                            }
                        }
                    });
                    break;
            }
        }

        /**
         * A null location shows the finding-address text in placeholder colour. A location shows
         * its displayName, in normal text colour when editable and in placeholder colour when
         * read-only. Does nothing without an activity.
         */
        private void updateAddressTextView(Location location) {

            if (getActivity() == null) {
                return;
            }

            if (location == null) {
                mAddressTextView.setText(getString(R.string.FindingAddress));
                mAddressTextView.setTextColor(getActivity().getColor(R.color.placeholder_text));
            } else {
                mAddressTextView.setText(location.displayName());
                if (mCanEdit) {
                    mAddressTextView.setTextColor(getActivity().getColor(R.color.text));
                } else {
                    mAddressTextView.setTextColor(getActivity().getColor(R.color.placeholder_text));
                }
            }
        }

        /**
         * Binding leaves the address text alone. Only updatePickup, updateDropoff and
         * editVolunteerProfile refresh it.
         */
        private void bind(int listItem) {
            super.bind(listItem);

        }
    }

    /**
     * Date row for the from and to dates, with an info icon. Each instance builds its own
     * DatePickerDialog lazily. The icon is visible and tappable only on the from row; on the to
     * row it stays invisible but still takes its space.
     */
    private class TitleTextImageViewHolder extends VolunteerRideHolder {

        private final ConstraintLayout mConstraintLayout;
        private final TextView mDateTextView;

        private SimpleDateFormat mDateFormat;
        private DatePickerDialog mDatePickerDialog;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public TextView getDateTextView() {
            return mDateTextView;
        }

        private TitleTextImageViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.list_item_title_text_drop_down_recycler_view);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.list_item_constraint_layout);

            TextView titleTextView = (TextView)itemView.findViewById(R.id.list_item_title_text_view);
            mDateTextView = (TextView)itemView.findViewById(R.id.list_item_text_view);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.list_item_image_view);
            // Tints the icon with the primary colour. SRC_IN keeps the icon's shape and replaces
            // its colours.
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primary, null), PorterDuff.Mode.SRC_IN);

            configureListItemTitle(titleTextView);

            // setOnClickListener below makes the date text clickable again, so only the row view
            // itself ends up non-clickable.
            itemView.setClickable(false);
            mDateTextView.setClickable(false);
            imageView.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_FROM:
                    titleTextView.setText(Format.label(getString(R.string.volunteer_profile_from_title)));

                    mDateTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!mCanEdit) {
                                return;
                            }

                            mCalloutError.hide();

                            // The dialog is built on the first tap. It starts at the current from
                            // date, or at whatever mCalendar last held when no date is chosen.
                            // Later taps reuse it, and setDate keeps it in step when the other row
                            // moves this date.
                            if (mDatePickerDialog == null && getActivity() != null) {
                                if (mSelectedFromDate != null) {
                                    mCalendar.setTime(mSelectedFromDate);
                                }

                                // Replaces only the date and keeps the calendar's current time of
                                // day; checkToSave later normalises the time anyway. If the new
                                // from date lies after the to date by compareDates, the to date
                                // becomes a copy of the from date and its row is refreshed,
                                // keeping the range ordered.
                                DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, monthOfYear, dayOfMonth) -> {
                                    mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
                                    mSelectedFromDate = mCalendar.getTime();
                                    updateDateTextView(mSelectedFromDate);

                                    if (mSelectedFromDate != null && mSelectedToDate != null && com.peldaria.qummute.model.Calendar.get().compareDates(mSelectedFromDate, mSelectedToDate) > 0) {
                                        mSelectedToDate = new Date(mSelectedFromDate.getTime());
                                        if (mToViewHolder != null) {
                                            mToViewHolder.setDate(mSelectedToDate);
                                        }
                                    }
                                };

                                mDatePickerDialog = new DatePickerDialog(getActivity(),
                                        R.style.DateTimePickerDialogTheme,
                                        onDateSetListener,
                                        mCalendar.get(Calendar.YEAR),
                                        mCalendar.get(Calendar.MONTH),
                                        mCalendar.get(Calendar.DAY_OF_MONTH));
                            }

                            mDatePickerDialog.show();

                            setMinDate();
                        }
                    });
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.volunteer_profile_when), getString(R.string.volunteer_profile_from_to_date_info_message));
                        }
                    });
                    break;
                case LIST_ITEM_TO:
                    titleTextView.setText((Format.label(getString(R.string.volunteer_profile_to_title))));

                    mDateTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!mCanEdit) {
                                return;
                            }

                            mCalloutError.hide();

                            if (mDatePickerDialog == null && getActivity() != null) {
                                if (mSelectedToDate != null) {
                                    mCalendar.setTime(mSelectedToDate);
                                }

                                // Mirror of the from listener: a to date earlier than the from
                                // date pulls the from date back to the same moment.
                                DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, monthOfYear, dayOfMonth) -> {
                                    mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
                                    mSelectedToDate = mCalendar.getTime();
                                    updateDateTextView(mSelectedToDate);

                                    if (mSelectedFromDate != null && mSelectedToDate != null && com.peldaria.qummute.model.Calendar.get().compareDates(mSelectedFromDate, mSelectedToDate) > 0) {
                                        mSelectedFromDate = new Date(mSelectedToDate.getTime());
                                        if (mFromViewHolder != null) {
                                            mFromViewHolder.setDate(mSelectedFromDate);
                                        }
                                    }
                                };

                                mDatePickerDialog = new DatePickerDialog(getActivity(),
                                        R.style.DateTimePickerDialogTheme,
                                        onDateSetListener,
                                        mCalendar.get(Calendar.YEAR),
                                        mCalendar.get(Calendar.MONTH),
                                        mCalendar.get(Calendar.DAY_OF_MONTH));
                            }

                            mDatePickerDialog.show();

                            setMinDate();
                        }
                    });
                    imageView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * No date shows the select-date prompt in normal text colour. A date is shown as
         * abbreviated weekday, abbreviated month, day of month and four-digit year in the device
         * locale. It is in normal colour when editable and placeholder colour when read-only. The
         * formatter is created once per holder.
         */
        private void updateDateTextView(Date date) {

            if (getActivity() == null) {
                return;
            }

            if (date == null) {
                mDateTextView.setText(getString(R.string.add_driver_ride_select_date));
                mDateTextView.setTextColor(getActivity().getColor(R.color.text));
            } else {
                if (mDateFormat == null) {
                    mDateFormat = new SimpleDateFormat("E, MMM d, yyyy", Locale.getDefault());
                }
                mDateTextView.setText(mDateFormat.format(date));
                if (mCanEdit) {
                    mDateTextView.setTextColor(getActivity().getColor(R.color.text));
                } else {
                    mDateTextView.setTextColor(getActivity().getColor(R.color.placeholder_text));
                }
            }
        }

        /**
         * Called after every show. The earliest selectable day is now, or the stored profile's
         * original from date when that is earlier, so an existing profile whose range began in the
         * past can keep its start.
         */
        private void setMinDate() {
            Date minDate = new Date();
            if (mVolunteerProfile != null && mVolunteerProfile.getFromDate() != null && mVolunteerProfile.getFromDate().getTime() < minDate.getTime()) {
                minDate = mVolunteerProfile.getFromDate();
            }
            mDatePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }

        /**
         * Used by the other date row when it had to move this row's date. Notifying the adapter
         * rebinds this row, whose bind re-reads the selected date. The picker, if already built,
         * moves to the same day so it opens there.
         */
        private void setDate(Date date) {
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(getBindingAdapterPosition());
            }

            // This overwrites the shared calendar, including the time of day that the date-set
            // listeners reuse.
            mCalendar.setTime(date);
            if (mDatePickerDialog != null) {
                mDatePickerDialog.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            }
        }

        /**
         * Re-reads the matching selected date, so the text and colour follow both date edits and
         * edit-mode changes.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            switch (listItem) {
                case LIST_ITEM_FROM:
                    updateDateTextView(mSelectedFromDate);
                    break;
                case LIST_ITEM_TO:
                    updateDateTextView(mSelectedToDate);
                    break;
            }
        }
    }

    /**
     * Single-line name field of up to 50 characters that copies every change into mName. Done on
     * the keyboard closes it, clears focus and runs checkToSave, and losing focus closes the
     * keyboard.
     */
    private class TitleEditTextViewHolder extends VolunteerRideHolder {

        /**
         * Set just before a programmatic setText so the watcher copies the text but leaves the
         * callout visible. The watcher clears the flag on that same change.
         */
        private boolean mForceChangeText;
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }
        public BaseEditText getEditText() {
            return mEditText;
        }

        private TitleEditTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_edit_text_recycler_view);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.list_item_constraint_layout);

            TextView titleTextView = (TextView)itemView.findViewById(R.id.list_item_edit_title_text_view);
            mEditText = itemView.findViewById(R.id.list_item_edit_text);

            configureListItemTitle(titleTextView);

            itemView.setClickable(false);

            // Returning false lets the edit text handle the touch normally. The touch also hides
            // any error callout.
            mEditText.setOnTouchListener((view, motionEvent) -> {
                mEditText.performClick();
                mCalloutError.hide();
                return false;
            });
            titleTextView.setText(Format.label(getString(R.string.volunteer_profile_name_title)));

            mEditText.setHint(getString(R.string.volunteer_profile_name_hint));
            if (mName != null && !mName.isEmpty()) {
                mEditText.setText(mName);
            }

            // Text with sentence capitalisation, and Done as the keyboard action.
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mEditText.setMaxLength(50);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // mName mirrors the field untrimmed; checkToSave does the trimming.
                    mName = editable.toString();

                    if (!mForceChangeText) {
                        mCalloutError.hide();
                    } else {
                        mForceChangeText = false;
                    }
                }
            });

            mEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard();
                    clearFormFocus();
                    checkToSave();
                }
                // Every editor action is consumed, including actions other than Done.
                return true;
            });

            mEditText.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });
        }

        void updateEditText(String text) {
            mForceChangeText = true;
            // setText fires the watcher, which consumes the flag set on the previous line.
            mEditText.setText(text);
        }

        void focusOnEditText() {
            mEditText.requestFocus();
            showKeyboard();
        }

        private void bind(int listItem) {
            super.bind(listItem);

            // The field accepts input only in edit mode. The rebind after editVolunteerProfile
            // enables it.
            mEditText.setEnabled(mCanEdit);
        }
    }

    /**
     * Supplies a spinner with the names from mTripTimes, one item per entry, so a spinner position
     * is also an index into mTripTimes. The AnyTime string and 0 are passed to BaseSpinnerAdapter.
     */
    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {

        private TimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.AnyTime), 0);
        }
        @Override
        public int getCount() { return mTripTimes.size(); }

        @Override
        public Object getItem(int position) { return mTripTimes.get(position).getName(); }
    }

    /**
     * Multi-line about field, up to 253 characters, that mirrors each change into mAbout. It has
     * no Done or focus-loss handling.
     */
    private class TextAreaViewHolder extends VolunteerRideHolder {

        private boolean mForceChangeText;
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;

        BaseEditText getEditText() {
            return mEditText;
        }
        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TextAreaViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_multiline_text_edit_recycler_view);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.list_item_constraint_layout);

            mEditText = itemView.findViewById(R.id.list_item_edit_text);

            itemView.setClickable(false);

            mEditText.setClickable(true);

            // In read-only mode the touch is consumed, so the field cannot take focus or input. In
            // edit mode the touch passes through after hiding the callout.
            mEditText.setOnTouchListener((view, motionEvent) -> {
                if (mCanEdit) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                } else  {
                    return true;
                }
            });

            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mEditText.setMaxLength(253);

            mEditText.setHint(getString(R.string.volunteer_profile_about_hint));

            // Always sets the text, to an empty string when there is no about text.
            if (mAbout != null && !mAbout.isEmpty()) {
                mEditText.setText(mAbout);
            } else {
                mEditText.setText("");
            }

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // mAbout mirrors the field untrimmed; checkToSave trims it and writes it back.
                    mAbout = editable.toString();

                    if (!mForceChangeText) {
                        mCalloutError.hide();
                    } else {
                        mForceChangeText = false;
                    }
                }
            });
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and the keyboard only when the field does not already have focus.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Hosts the route map. The constructor gives the inflated MapView to the fragment field,
     * starts it with the stored saved state and requests the map asynchronously. onMapReady then
     * configures the map and draws the current selection.
     */
    private class MapViewHolder extends VolunteerRideHolder implements OnMapReadyCallback {

        private GoogleMap mMap;
        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.list_item_map_recycler_view);

            itemView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_MAP:
                    mListItem = listItem;
                    mMapView = (MapView)itemView.findViewById(R.id.list_item_map_view);
                    mMapView.setVisibility(View.INVISIBLE);
                    // Uses the state stored in onCreateView, because this constructor runs only
                    // when the list first lays out the map row.
                    mMapView.onCreate(mSavedInstanceState);
                    mMapView.getMapAsync(this);
                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);

            // Recording the row id lets onMapReady draw only when this holder really is the map
            // row.
            switch (listItem) {
                case LIST_ITEM_MAP:
                    mListItem = listItem;
                    break;
            }
        }

        /**
         * Centres the camera on the branding's default centre and zoom. A route result later
         * replaces this view with the fitted bounds.
         */
        private void showDefaultMap(GoogleMap map) {
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom()));
            }
        }

        /**
         * Stores the map and switches off the toolbar, indoor picker, my-location button, compass,
         * tilt and rotation. It then adds a tap handler, optionally shows the device location,
         * moves to the default area and draws the current selection.
         */
        @Override
        public void onMapReady(final GoogleMap map) {

            // Set the map
            mMap = map;

            // Configure the map
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // Configure event listeners
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping the map dismisses the keyboard and moves focus off the form.
                    closeKeyboard();
                    clearFormFocus();
                }
            });

            // Show the user's location when location services are on
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Set the map area to the default area
            showDefaultMap(mMapViewHolder.getMap());

            // Update the map
            if (mListItem == LIST_ITEM_MAP) {
                // Runs the marker and route updates that could not draw before the map existed,
                // then reveals the map.
                updatePickup();
                updateDropoff();
                updateRoute();
                mMapView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Disclaimer under the map with a tappable explain-route phrase. The phrase is inserted into
     * the disclaimer string, then found with indexOf so the span covers exactly that substring.
     * LinkMovementMethod is what lets the span receive taps.
     */
    private class MapFooterViewHolder extends VolunteerRideHolder {

        private final TextView mTextView;

        private MapFooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_map_footer_recycler_view);

            itemView.setClickable(false);

            mTextView = (TextView)itemView.findViewById(R.id.list_item_footer_text_view);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String explainRoute = getString(R.string.volunteer_profile_explain_route);
            String text = getString(R.string.volunteer_profile_route_disclaimer,explainRoute);

            final SpannableString spannableString = new SpannableString(text);

            int selectionPoint = text.indexOf(explainRoute);
            spannableString.setSpan(explainRouteClickableSpan(), selectionPoint, selectionPoint + explainRoute.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTextView.setText(spannableString);

            // Starts hidden unless a route was already drawn before this holder was created.
            updateRouteDisclaimer();
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Hidden while mPolylines is null, that is until a route result has been drawn, and
         * visible after that.
         */
        private void updateRouteDisclaimer() {

            if (mPolylines == null) {
                mTextView.setVisibility(View.GONE);
                return;
            }
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Section header. Route, When and About get titles, while the Name and Buttons headers get
     * empty text.
     */
    private class HeaderViewHolder extends VolunteerRideHolder {

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.list_item_header_text_view_recycler_view);

            itemView.setClickable(false);

            TextView headerTextView = (TextView)itemView.findViewById(R.id.list_item_header_text_view);

            switch (listItem) {
                case LIST_ITEM_HEADER_ROUTE:
                    headerTextView.setText(getString(R.string.volunteer_profile_route));
                    break;
                case LIST_ITEM_HEADER_WHEN:
                    headerTextView.setText(getString(R.string.volunteer_profile_when));
                    break;
                case LIST_ITEM_HEADER_ABOUT:
                    headerTextView.setText(getString(R.string.volunteer_profile_about));
                    break;
                case LIST_ITEM_HEADER_NAME:
                case LIST_ITEM_HEADER_BUTTONS:
                    headerTextView.setText("");
                    break;
                    default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Trailing row; no content is set in code.
     */
    private class FooterViewHolder extends VolunteerRideHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer_view_recycler_view);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Weekly table with seven rows below a header. Each day has an include switch, from and to
     * spinners for editing, and from and to labels for read-only display. Views are found by
     * numbered id names 0 to 6, so the layout must define ids such as day_layout_N and
     * from_spinner_N for every day. Every widget writes straight into mSelectedDaysTimes.
     */
    private class DaysTimesViewHolder extends VolunteerRideHolder {

        /**
         * Values, in the units of TripTime.getTime(), given to an unset from or to cell on its
         * first tap. They apply only if mTripTimes holds that exact value.
         */
        private final static int defaultFromTimeInMinutes = 450;
        private final static int defaultToTimeInMinutes = 900;

        private final BorderTextView mDayTextView;
        private final BorderTextView mFromTextView;
        private final BorderTextView mToTextView;

        private final ConstraintLayout mConstraintLayout;
        private final ConstraintLayout mTableConstraintLayout;

        private final List<BorderConstraintLayout> mDayLayouts;
        private final List<BorderConstraintLayout> mFromLayouts;
        private final List<BorderConstraintLayout> mToLayouts;

        private final List<SwitchCompat> mDaySwitches;
        private final List<BaseSpinner> mFromSpinners;
        private final List<BaseSpinner> mToSpinners;
        private final List<TextView> mFromTextViews;
        private final List<TextView> mToTextViews;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public ConstraintLayout getTableConstraintLayout() { return mTableConstraintLayout; }

        public BorderTextView getDayTextView() {
            return mDayTextView;
        }

        public BorderTextView getFromTextView() { return mFromTextView; }

        public BorderTextView getToTextView() { return mToTextView; }

        public List<BorderConstraintLayout> getDayLayouts() {
            return mDayLayouts;
        }

        public List<BorderConstraintLayout> getFromLayouts() {
            return mFromLayouts;
        }

        public List<BorderConstraintLayout> getToLayouts() {
            return mToLayouts;
        }

        public List<SwitchCompat> getDaySwitches() {
            return mDaySwitches;
        }

        public List<BaseSpinner> getFromSpinners() { return mFromSpinners; }

        public List<BaseSpinner> getToSpinners() { return mToSpinners; }

        private DaysTimesViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_days_times_recycler_view);

            itemView.setClickable(false);

            mDayTextView = (BorderTextView)itemView.findViewById(R.id.day_text_view);
            mFromTextView = (BorderTextView)itemView.findViewById(R.id.from_text_view);
            mToTextView = (BorderTextView)itemView.findViewById(R.id.to_text_view);

            mDayTextView.setText(getString(R.string.volunteer_profile_days));
            mFromTextView.setText(getString(R.string.volunteer_profile_from));
            mToTextView.setText(getString(R.string.volunteer_profile_to));

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.list_item_constraint_layout);
            mTableConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.table_constraint_layout);

            mDayLayouts = new ArrayList<>();
            mFromLayouts = new ArrayList<>();
            mToLayouts = new ArrayList<>();

            if (getActivity() != null) {
                // Row containers for days 0 to 6, looked up by name. The callout methods measure
                // them to place the notch.
                for (int index = 0; index < 7; index++) {
                    String dayLayoutIdName = "day_layout_" + index;
                    BorderConstraintLayout dayBorderConstraintLayout = (BorderConstraintLayout) itemView.findViewById(getActivity().getResources().getIdentifier(dayLayoutIdName, "id", getActivity().getPackageName()));
                    mDayLayouts.add(dayBorderConstraintLayout);

                    String fromLayoutIdName = "from_layout_" + index;
                    BorderConstraintLayout fromBorderConstraintLayout = (BorderConstraintLayout) itemView.findViewById(getActivity().getResources().getIdentifier(fromLayoutIdName, "id", getActivity().getPackageName()));
                    mFromLayouts.add(fromBorderConstraintLayout);

                    String toLayoutIdName = "to_layout_" + index;
                    BorderConstraintLayout toBorderConstraintLayout = (BorderConstraintLayout) itemView.findViewById(getActivity().getResources().getIdentifier(toLayoutIdName, "id", getActivity().getPackageName()));
                    mToLayouts.add(toBorderConstraintLayout);
                }
            }

            mDayTextView.setTop(true);

            mFromTextView.setLeft(false);
            mFromTextView.setTop(true);

            mToTextView.setLeft(false);
            mToTextView.setTop(true);

            mDayLayouts.get(0).setLeft(true);
            mDayLayouts.get(1).setLeft(true);
            mDayLayouts.get(2).setLeft(true);
            mDayLayouts.get(3).setLeft(true);
            mDayLayouts.get(4).setLeft(true);
            mDayLayouts.get(5).setLeft(true);
            mDayLayouts.get(6).setLeft(true);

            mDaySwitches = new ArrayList<>();
            mFromSpinners = new ArrayList<>();
            mToSpinners = new ArrayList<>();
            mFromTextViews = new ArrayList<>();
            mToTextViews = new ArrayList<>();

            if (getActivity() != null) {
                for (int day = 0; day < 7; day++) {
                    String dayTextViewIdName = "day_text_view_" + day;
                    TextView dayTextView = (TextView) itemView.findViewById(getActivity().getResources().getIdentifier(dayTextViewIdName, "id", getActivity().getPackageName()));
                    // Day labels come from the app's Calendar helper as two-letter names for each
                    // day index.
                    dayTextView.setText(com.peldaria.qummute.model.Calendar.get().dayOfWeek2Letter(getActivity(), day));

                    String fromTextViewIdName = "from_text_view_" + day;
                    TextView fromTextView = (TextView) itemView.findViewById(getActivity().getResources().getIdentifier(fromTextViewIdName, "id", getActivity().getPackageName()));

                    String toTextViewIdName = "to_text_view_" + day;
                    TextView toTextView = (TextView) itemView.findViewById(getActivity().getResources().getIdentifier(toTextViewIdName, "id", getActivity().getPackageName()));

                    mFromTextViews.add(fromTextView);
                    mToTextViews.add(toTextView);

                    String fromSpinnerIdName = "from_spinner_" + day;
                    BaseSpinner fromBaseSpinner = (BaseSpinner) itemView.findViewById(getActivity().getResources().getIdentifier(fromSpinnerIdName, "id", getActivity().getPackageName()));
                    // Each spinner carries its day index as a tag, so the shared listener code
                    // knows which row fired.
                    fromBaseSpinner.setTag(day);
                    fromBaseSpinner.setAdapter(new TimeSpinnerAdapter());
                    mFromSpinners.add(fromBaseSpinner);

                    // First tap on a day with no from time: performClick opens the spinner,
                    // hideSpinnerDropDown closes it again, and the default from time is filled in
                    // instead. The touch is consumed. Once a time exists, touches pass through to
                    // the normal drop-down.
                    fromBaseSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int day = (int)view.getTag();
                            if (day < 0 || day > 6) {
                                return false;
                            }

                            final BaseSpinner fromSpinner = mFromSpinners.get(day);
                            fromSpinner.performClick();
                            mCalloutError.hide();

                            if (mSelectedDaysTimes.get(day).getFromTime() < 0) {
                                hideSpinnerDropDown(fromSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    if (tripTime.getTime() == defaultFromTimeInMinutes) {
                                        mSelectedDaysTimes.get(day).setFromTime(defaultFromTimeInMinutes);
                                        selectSpinnerViewTime(fromSpinner, mFromTextViews.get(day), mTripTimes, tripTime.getTime());
                                        break;
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // Stores the chosen from time. If it is not before the day's to time, the to
                    // time is pushed to 15 minutes later and selected in the to spinner. For
                    // example, with to at 600, choosing from 600 gives a to of 615 if 615 is in
                    // mTripTimes. A value not in the list leaves the to time unchanged.
                    fromBaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if (view != null && getActivity() != null) {
                                if (view instanceof TextView) {
                                    ((TextView)view).setTextSize(14.0F);
                                }
                            }

                            if (position < 0 || position >= mTripTimes.size()) {
                                return;
                            }

                            TripTime fromTripTime = mTripTimes.get(position);
                            int day = (int)adapterView.getTag();
                            if (day < 0 || day > 6) {
                                return;
                            }

                            final int fromTimeInMinutes = fromTripTime.getTime();
                            mSelectedDaysTimes.get(day).setFromTime(fromTimeInMinutes);
                            int toTimeInMinutes = mSelectedDaysTimes.get(day).getToTime();

                            // No adjustment when the to time is unset, is already later than the
                            // new from time, or has no spinner.
                            if (toTimeInMinutes < 0 || fromTimeInMinutes < toTimeInMinutes || day >= mToSpinners.size()) {
                                return;
                            }

                            Spinner toSpinner = mToSpinners.get(day);

                            // Push the To time out to this one plus fifteen minutes
                            int newToTimeInMinutes = fromTimeInMinutes + 15;
                            if (newToTimeInMinutes > 1440) {
                                newToTimeInMinutes = 0;
                            }
                            int newToPosition = -1;
                            for (int index = 0; index < mTripTimes.size(); index++) {
                                TripTime toTripTime = mTripTimes.get(index);
                                if (toTripTime.getTime() == newToTimeInMinutes) {
                                    newToPosition = index;
                                    break;
                                }
                            }
                            if (newToPosition < 0) {
                                // Not found in list
                                return;
                            }

                            // This updates the to spinner and its label. The new value reaches
                            // mSelectedDaysTimes through the to spinner's own item-selected
                            // listener.
                            selectSpinnerViewTime(toSpinner, mToTextViews.get(day), mTripTimes, mTripTimes.get(newToPosition).getTime());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });

                    String toSpinnerIdName = "to_spinner_" + day;
                    BaseSpinner baseSpinner = (BaseSpinner) itemView.findViewById(getActivity().getResources().getIdentifier(toSpinnerIdName, "id", getActivity().getPackageName()));
                    baseSpinner.setTag(day);
                    baseSpinner.setAdapter(new TimeSpinnerAdapter());
                    mToSpinners.add(baseSpinner);

                    // Same first-tap behaviour as the from spinner, filling in the default to
                    // time.
                    baseSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int day = (int)view.getTag();
                            if (day < 0 || day > 6) {
                                return false;
                            }

                            final BaseSpinner toSpinner = mToSpinners.get(day);
                            toSpinner.performClick();
                            mCalloutError.hide();

                            if (mSelectedDaysTimes.get(day).getToTime() < 0) {
                                hideSpinnerDropDown(toSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    if (tripTime.getTime() == defaultToTimeInMinutes) {
                                        mSelectedDaysTimes.get(day).setToTime(defaultToTimeInMinutes);
                                        selectSpinnerViewTime(toSpinner, mToTextViews.get(day), mTripTimes, tripTime.getTime());
                                        break;
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // Stores the chosen to time. If the from time is not before it, the from time
                    // moves to 15 minutes earlier, floored at 0, and is selected in the from
                    // spinner. For example, from 600 with to chosen as 540 gives a from of 525. An
                    // unset from time is negative, so it is always before the new to time and
                    // stays unset.
                    baseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                            if (view != null && getActivity() != null) {
                                if (view instanceof TextView) {
                                    ((TextView)view).setTextSize(14.0F);
                                }
                            }

                            if (position < 0 || position >= mTripTimes.size()) {
                                return;
                            }

                            TripTime toTripTime = mTripTimes.get(position);
                            int day = (int)adapterView.getTag();
                            if (day < 0 || day > 6) {
                                return;
                            }

                            final int toTimeInMinutes = toTripTime.getTime();
                            mSelectedDaysTimes.get(day).setToTime(toTimeInMinutes);
                            int fromTimeInMinutes = mSelectedDaysTimes.get(day).getFromTime();

                            // No adjustment when the from time already lies before the new to
                            // time, or when there is no from spinner.
                            if (toTimeInMinutes < 0 || fromTimeInMinutes < toTimeInMinutes || day >= mFromSpinners.size()) {
                                return;
                            }

                            Spinner fromSpinner = mFromSpinners.get(day);

                            // Push the From time out to this one minus fifteen minutes
                            int newFromTimeInMinutes = toTimeInMinutes - 15;
                            if (newFromTimeInMinutes < 0) {
                                newFromTimeInMinutes = 0;
                            }

                            int newFromPosition = -1;
                            for (int index = 0; index < mTripTimes.size(); index++) {
                                TripTime fromTripTime = mTripTimes.get(index);
                                if (fromTripTime.getTime() == newFromTimeInMinutes) {
                                    newFromPosition = index;
                                    break;
                                }
                            }
                            if (newFromPosition < 0) {
                                // Not found in list
                                return;
                            }

                            // As with the to side, the from spinner's own listener records the new
                            // value into mSelectedDaysTimes.
                            selectSpinnerViewTime(fromSpinner, mFromTextViews.get(day), mTripTimes, mTripTimes.get(newFromPosition).getTime());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });

                    String dayIncludeSwitchIdName = "day_switch_" + day;
                    SwitchCompat daySwitchCompat = (SwitchCompat) itemView.findViewById(getActivity().getResources().getIdentifier(dayIncludeSwitchIdName, "id", getActivity().getPackageName()));
                    daySwitchCompat.setTag(day);
                    mDaySwitches.add(daySwitchCompat);
                    // Stores the include flag and shows or hides that day's time cells. Times stay
                    // stored when a day is switched off, but checkToSave skips excluded days.
                    daySwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean include) {

                            mCalloutError.hide();

                            int day = (int)compoundButton.getTag();
                            mSelectedDaysTimes.get(day).setInclude(include);

                            showHideTimes(day, include);
                        }
                    });

                    // Applies the stored include state; turning it on fires the listener above,
                    // which sets visibility. Both spinners and labels are then moved to the stored
                    // times. A negative, unset time leaves them as they are.
                    daySwitchCompat.setChecked(mSelectedDaysTimes.get(day).isInclude());

                    selectSpinnerViewTime(fromBaseSpinner, fromTextView, mTripTimes, mSelectedDaysTimes.get(day).getFromTime());
                    selectSpinnerViewTime(baseSpinner, toTextView, mTripTimes, mSelectedDaysTimes.get(day).getToTime());
                }
            }
        }

        /**
         * An included day shows spinners in edit mode and labels in read-only mode; an excluded
         * day hides all four cells. INVISIBLE keeps the cells' space so the table does not shift.
         * Day indexes outside 0 to 6 are ignored.
         */
        private void showHideTimes(int day, boolean visible) {

            if (day < 0 || day > 6) {
                return;
            }

            if (visible) {
                if (mCanEdit) {
                    mFromSpinners.get(day).setVisibility(View.VISIBLE);
                    mToSpinners.get(day).setVisibility(View.VISIBLE);
                    mFromTextViews.get(day).setVisibility(View.INVISIBLE);
                    mToTextViews.get(day).setVisibility(View.INVISIBLE);
                } else {
                    mFromSpinners.get(day).setVisibility(View.INVISIBLE);
                    mToSpinners.get(day).setVisibility(View.INVISIBLE);
                    mFromTextViews.get(day).setVisibility(View.VISIBLE);
                    mToTextViews.get(day).setVisibility(View.VISIBLE);
                }
            } else {
                mFromSpinners.get(day).setVisibility(View.INVISIBLE);
                mToSpinners.get(day).setVisibility(View.INVISIBLE);
                mFromTextViews.get(day).setVisibility(View.INVISIBLE);
                mToTextViews.get(day).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Invokes Spinner's own onDetachedFromWindow through reflection to close a drop-down that
         * performClick has just opened. Any exception is ignored.
         */
        public void hideSpinnerDropDown (final Spinner spinner) {

            try {
                final Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(spinner);
            } catch(Exception ignored) {
            }
        }

        /**
         * Selects, in both the spinner and its read-only label, the first trip time whose value
         * equals the given time. A negative time means unset and changes nothing, and so does a
         * value missing from the list. A new selection can trigger the spinner's item-selected
         * listener.
         */
        private void selectSpinnerViewTime(Spinner spinner, TextView textView, List<TripTime> tripTimes, int timeInSeconds) {

            if (timeInSeconds < 0) {
                return;
            }
            for (int index = 0; index < tripTimes.size(); index++) {
                TripTime tripTime = tripTimes.get(index);
                if (tripTime.getTime() == timeInSeconds) {
                    spinner.setSelection(index);
                    textView.setText(tripTime.getName());
                    break;
                }
            }
        }

        /**
         * Enables each of the seven switches according to edit mode and re-applies time-cell
         * visibility, which also depends on mCanEdit.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            if (getActivity() != null) {
                for (int day = 0; day <= 6; day++) {
                    mDaySwitches.get(day).setEnabled(mCanEdit);
                    showHideTimes(day, mSelectedDaysTimes.get(day).isInclude());
                }
            }
        }
    }

    /**
     * Action button row; the list item picks its label, colours and action. Save runs checkToSave
     * after closing the keyboard, Edit switches to edit mode, and Delete asks for confirmation.
     * Each tap first hides the error callout.
     */
    private class ButtonViewHolder extends VolunteerRideHolder {

        private ButtonViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {
            super(layoutInflater, parent, R.layout.list_item_button_recycler_view);

            Button button = (Button)itemView.findViewById(R.id.list_item_button);
            itemView.setClickable(false);
            button.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_SAVE:
                    button.setText(getString(R.string.Save));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.primary_button));
                        button.setTextColor(getActivity().getColor(R.color.primary_button_text));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCalloutError.hide();
                            closeKeyboard();
                            checkToSave();
                        }
                    });
                    break;
                case LIST_ITEM_EDIT:
                    button.setText(getString(R.string.Edit));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.primary_button_text));
                        button.setTextColor(getActivity().getColor(R.color.primary_text));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mCalloutError.hide();
                            editVolunteerProfile();
                        }
                    });
                    break;
                case LIST_ITEM_DELETE:
                    button.setText(getString(R.string.Delete));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.primary_button_text));
                        button.setTextColor(getActivity().getColor(R.color.secondary_button_text));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCalloutError.hide();
                            confirmVolunteerProfileDeletion();
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
