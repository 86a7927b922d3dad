package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.MapInfoView;
import com.peldaria.qummute.view.SpecialLocationsViewer;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

// Fragment that plans trips: shows the map, the trip criteria and the matching travel modes.
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    public static final int FRAGMENT_CONTAINER_TYPE = 1;
    public static final String TAG = "QM_RidesFragment";
    /**
     * Static values are computed once when the class loads, so they keep the density in effect at
     * that time.
     */
    private static final int mModeIconPadding = (int) Device.scaledDimension(20.0f);
    private static final int mCardLayoutTopMarginShowSelectedItem = (int) Device.scaledDimension(-200.0f);
    private static final int mCardLayoutTopMarginShowMatches = (int) Device.scaledDimension(-75.0f);
    /**
     * The groups of int codes use separate ranges (0-7, 10-11, 20-22, 80-81, 90-94), so a value
     * from one group never equals one from another.
     */
    private static final int CARPOOLERS_ALL = 20;
    private static final int CARPOOLERS_DRIVER = 21;
    private static final int CARPOOLERS_RIDERS = 22;
    private static final int CARD_SELECTION_NONE = 0;
    private static final int CARD_SELECTION_CARPOOL = 1;
    private static final int CARD_SELECTION_VANPOOL = 2;
    private static final int CARD_SELECTION_TRANSIT = 3;
    private static final int CARD_SELECTION_BIKE = 4;
    private static final int CARD_SELECTION_WALK = 5;
    private static final int CARD_SELECTION_TRIP_POST = 6;
    private static final int CARD_SELECTION_VOLUNTEER_PROVIDERS = 7;
    private static final int SHOW_ROUTES = 10;
    private static final int SHOW_BUDDIES = 11;
    private static final int RECYCLER_VIEW_TYPE_DIRECTIONS_STEP = 80;
    private static final int RECYCLER_VIEW_TYPE_DIRECTIONS_FOOTER = 81;
    private static final int RECYCLER_VIEW_TYPE_MATCH = 90;
    private static final int RECYCLER_VIEW_TYPE_MATCH_VOLUNTEER_PROVIDER = 92;
    private static final int RECYCLER_VIEW_TYPE_MATCH_TRANSIT = 93;
    private static final int RECYCLER_VIEW_TYPE_MATCH_FOOTER = 94;
    private static final String ARGUMENT_GOTO_JOIN = "goto_join";
    private static final String ARGUMENT_GOTO_SIGN_IN = "goto_sign_in";
    private static final String ARGUMENT_GOTO_CARPOOLERS = "goto_carpoolers";
    private static final String ARGUMENT_GOTO_VANPOOLS = "goto_vanpools";
    private static final String ARGUMENT_GOTO_TRANSIT = "goto_transit";
    private static final String ARGUMENT_GOTO_BIKE = "goto_bike";
    private static final String ARGUMENT_GOTO_WALK = "goto_walk";
    private static final String ARGUMENT_GOTO_VOLUNTEER_PROVIDERS = "goto_volunteer_providers";

    private boolean mGotUsersDrivingRoute, mGotUsersTransitRoutes, mGettingUsersTransitRoutes, mGotUsersWalkRoute, mGotUsersBikeRoute;

    private boolean mChangeOrigin, mChangeDestination;
    private boolean mUserSelectedParkAndRideLots = false;

    private boolean mGoToCarpoolers;
    private boolean mGoToVanpools;
    private boolean mGoToVolunteerProviders;
    private boolean mGoToTransit;
    private boolean mGoToBike;
    private boolean mGoToWalk;

    private LinearLayout mMatchesLayout;

    private int mSelectedCardItem;

    private Picasso mPicasso;
    private RecyclerView mRecyclerViewMatches;
    private RecyclerView mRecyclerViewDirections;
    private MatchesAdapter mMatchesAdapter;
    private DirectionsAdapter mDirectionsAdapter;

    /**
     * The 8dp margin is truncated to whole pixels before doubling: a scaled value of 21.5 gives
     * 21, so the 16dp margin is 42 rather than 43.
     */
    private final int mMargin8dp = (int) Device.scaledDimension(8.0f);
    private final int mMargin16dp = mMargin8dp * 2;

    private ConstraintLayout mCardItemLayout;
    private ImageView mCardItemModeImageButton;
    private ImageButton mCardItemInfoImageButton, mCardItemOptionImageButton1, mCardItemOptionImageButton2, mDismissCardImageButton;
    private TextView mCardItemOptionTextView1, mCardItemOptionTextView2;

    private boolean mGotUsersMatches;
    private int mSelectedMatchViewHolderPosition, mSelectedTransitRouteViewHolderPosition;

    private static final String mModeIconSpace = "          ";
    private static final String mRightChevron = " > ";

    /**
     * Length of the ten-space placeholder, 10; the chevron length below is 3.
     */
    private static final int mModeIconLength = mModeIconSpace.length();
    private static final int mRightChevronLength = mRightChevron.length();

    private ConstraintLayout mMainConstraintLayout, mAddressEntryLayout, mVanpoolLayout, mVolunteerProviderLayout, mCardLayout;
    private RelativeLayout mRelativeLayout;
    private Space mVanpoolSpace, mVolunteerProviderSpace;

    private GoogleMap mMap;
    private Menu mOptionsMenu;
    private Marker mSelectedMarker;
    private LocationInfoWindow mLocationMarkerInfoWindow;
    private MapInfoView mCustomInfoWindow;
    private MapView mMapView;
    private ImageButton mRefineSearchButton;
    private ImageButton mTripPostButton;
    private ImageButton mSwitchODImageButton;
    private TextView mTripTypeTextView, mOriginTextView, mDestinationTextView, mCarpoolTextView, mVanpoolTextView, mVolunteerProviderTextView, mTransitTextView, mBikeTextView, mWalkTextView, mCompareTextView;
    private ProgressBar mCarpoolProgressBar, mVanpoolProgressBar, mVolunteerProviderProgressBar, mTransitProgressBar, mBikeProgressBar, mWalkProgressBar, mCompareProgressBar;

    private boolean mMovingMap;
    private SystemActivityDialog mSystemActivityDialog;
    private List<Polyline> mUsersRoute, mMatchRoute;
    private List<Marker> mWalkBuddyMatchMarkers, mBikeBuddyMatchMarkers, mTransitBuddyMatchMarkers, mCarpoolMatchMarkers, mVanpoolMatchMarkers, mEventMarkers, mDestinationMarkers;

    private Match mSelectedMatch;
    private EventDestination mSelectedEventDestination;
    private Route mSelectedTransitRoute;

    private BottomSheetDialog mWalkOptionsSheet, mBikeOptionsSheet, mTransitOptionsSheet, mCarpoolOptionsSheet, mSpecialEventOptionsSheet;
    private Marker mSelectedSpecialLocationMarker;
    private SpecialLocationsViewer mSpecialLocationsViewer;
    private Marker mEventDestinationMarkerToSelectWhenMapDoneMoving;

    private LinearLayout mTripTypeAddressEntryLayout;
    private boolean mDontRefreshTripPlanner = false;
    private MaterialShapeDrawable mCardMoreButtonShapeDrawable;

    /**
     * Starts with all carpoolers shown and the transit, bike and walk lists showing routes rather
     * than buddies.
     */
    private int mCarpoolerFilter = CARPOOLERS_ALL;
    private int mTransitRoutesBuddies = SHOW_ROUTES, mBikeRoutesBuddies = SHOW_ROUTES, mWalkRoutesBuddies = SHOW_ROUTES;

    private int mMapTopPadding, mMapBottomPadding;

    /**
     * Each fragment owns its formatters because SimpleDateFormat is not thread-safe; the locale is
     * read once at construction. The '@' is a literal, since only letters are pattern characters.
     */
    private final SimpleDateFormat mTransitDateFormatter = new SimpleDateFormat("M/d @ h:mm a", Locale.getDefault()),
            mTransitTodayDateFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

    private Polygon mOriginBoundingPolygon, mDestinationBoundingPolygon;
    private Marker mUsersOriginMarker, mUsersDestinationMarker;

    private AlertDialog mPrivacyAlertDialog;

    private AlertDialog mJoinSignInAlert;

    public static TripPlannerFragment newInstance(boolean gotoJoin, boolean gotoSignIn, boolean gotoCarpoolers,
                                                  boolean gotoVanpools, boolean gotoTransit, boolean gotoBike,
                                                  boolean gotoWalk, boolean gotoVolunteerProviders) {
        Bundle bundle = new Bundle();

        bundle.putBoolean(ARGUMENT_GOTO_JOIN, gotoJoin);
        bundle.putBoolean(ARGUMENT_GOTO_SIGN_IN, gotoSignIn);
        bundle.putBoolean(ARGUMENT_GOTO_CARPOOLERS, gotoCarpoolers);
        bundle.putBoolean(ARGUMENT_GOTO_VANPOOLS, gotoVanpools);
        bundle.putBoolean(ARGUMENT_GOTO_TRANSIT, gotoTransit);
        bundle.putBoolean(ARGUMENT_GOTO_BIKE, gotoBike);
        bundle.putBoolean(ARGUMENT_GOTO_WALK, gotoWalk);
        bundle.putBoolean(ARGUMENT_GOTO_VOLUNTEER_PROVIDERS, gotoVolunteerProviders);

        TripPlannerFragment fragment = new TripPlannerFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        if (bundle != null) {

            // getBoolean returns false for a missing key, so an absent flag means the mode is not
            // opened directly.
            mGoToCarpoolers = bundle.getBoolean(ARGUMENT_GOTO_CARPOOLERS);
            mGoToVanpools = bundle.getBoolean(ARGUMENT_GOTO_VANPOOLS);
            mGoToTransit = bundle.getBoolean(ARGUMENT_GOTO_TRANSIT);
            mGoToBike = bundle.getBoolean(ARGUMENT_GOTO_BIKE);
            mGoToWalk = bundle.getBoolean(ARGUMENT_GOTO_WALK);
            mGoToVolunteerProviders = bundle.getBoolean(ARGUMENT_GOTO_VOLUNTEER_PROVIDERS);
        }

        if (getActivity() != null) {
            // Built only when an activity is attached, otherwise mPicasso stays null.
            mPicasso = new Picasso.Builder(getActivity()).build();

            // -1 marks that no match or transit route row is selected.
            mSelectedMatchViewHolderPosition = -1;
            mSelectedTransitRouteViewHolderPosition = -1;

            mCardMoreButtonShapeDrawable = new MaterialShapeDrawable();
            mCardMoreButtonShapeDrawable.setCornerSize(Device.scaledDimension(6.0f));
            mCardMoreButtonShapeDrawable.setFillColor(getActivity().getColorStateList(R.color.gray13));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Registration happens on every view creation, and EventBus throws if this instance is
        // registered again while already registered, so each view creation needs a matching
        // unregister before the next one.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_trip_planner, viewGroup, false);

        mMainConstraintLayout = view.findViewById(R.id.constraint_layout);
        mRelativeLayout = view.findViewById(R.id.relative_layout);

        mMapView = view.findViewById(R.id.map_view);
        // MapView must receive onCreate with the saved state before getMapAsync; onMapReady then
        // runs later, after this method returns, so fields set below (such as
        // mLocationMarkerInfoWindow) already exist when the map is ready.
        mMapView.onCreate(bundle);
        mMapView.getMapAsync(this);
        mMapView.setVisibility(View.VISIBLE);

        matchActivityBackgroundColor(view);

        if (getActivity() != null) {
            mLocationMarkerInfoWindow = new LocationInfoWindow(getActivity(), mRelativeLayout);
        }

        mTripTypeAddressEntryLayout = view.findViewById(R.id.trip_type_address_entry_layout);

        ConstraintLayout tripTypeLayout = view.findViewById(R.id.trip_type_layout);
        mTripTypeTextView = view.findViewById(R.id.trip_type_text);

        mAddressEntryLayout = view.findViewById(R.id.address_entry);
        ImageButton originIconImageButton = view.findViewById(R.id.origin_icon);
        mOriginTextView = view.findViewById(R.id.origin_text);

        ImageButton destinationIconImageButton = view.findViewById(R.id.destination_icon);
        mDestinationTextView = view.findViewById(R.id.destination_text);

        mSwitchODImageButton = view.findViewById(R.id.switch_od);

        mTripPostButton = view.findViewById(R.id.trip_post);

        mRefineSearchButton = view.findViewById(R.id.refine_search);
        ImageButton optionsMenuButton = view.findViewById(R.id.options_menu);

        mCardLayout = view.findViewById(R.id.card_layout);

        mMatchesLayout = view.findViewById(R.id.matches_layout);

        ConstraintLayout carpoolLayout = view.findViewById(R.id.carpool_layout);
        mCarpoolTextView = view.findViewById(R.id.carpool_text);
        mCarpoolProgressBar = view.findViewById(R.id.carpool_progress_bar);

        mVanpoolLayout = view.findViewById(R.id.vanpool_layout);
        mVanpoolTextView = view.findViewById(R.id.vanpool_text);
        mVanpoolProgressBar = view.findViewById(R.id.vanpool_progress_bar);
        mVanpoolSpace = view.findViewById(R.id.vanpool_space);

        mVolunteerProviderLayout = view.findViewById(R.id.volunteer_provider_layout);
        mVolunteerProviderTextView = view.findViewById(R.id.volunteer_provider_text);
        mVolunteerProviderProgressBar = view.findViewById(R.id.volunteer_provider_progress_bar);
        mVolunteerProviderSpace = view.findViewById(R.id.volunteer_provider_space);

        ConstraintLayout transitLayout = view.findViewById(R.id.transit_layout);
        mTransitTextView = view.findViewById(R.id.transit_text);
        mTransitProgressBar = view.findViewById(R.id.transit_progress_bar);

        ConstraintLayout bikeLayout = view.findViewById(R.id.bike_layout);
        mBikeTextView = view.findViewById(R.id.bike_text);
        mBikeProgressBar = view.findViewById(R.id.bike_progress_bar);

        ConstraintLayout walkLayout = view.findViewById(R.id.walk_layout);
        mWalkTextView = view.findViewById(R.id.walk_text);
        mWalkProgressBar = view.findViewById(R.id.walk_progress_bar);

        ConstraintLayout compareLayout = view.findViewById(R.id.compare_layout);
        mCompareTextView = view.findViewById(R.id.compare_text);
        mCompareProgressBar = view.findViewById(R.id.compare_progress_bar);

        mCardItemLayout = view.findViewById(R.id.card_item_layout);
        mCardItemModeImageButton = view.findViewById(R.id.card_item_mode_image_button);
        mCardItemOptionTextView1 = view.findViewById(R.id.card_item_tool_tip_option_1_text_view);
        mCardItemOptionImageButton1 = view.findViewById(R.id.card_item_tool_tip_option_1_image_button);
        mCardItemInfoImageButton = view.findViewById(R.id.card_item_tool_tip_info_image_button);
        mCardItemOptionTextView2 = view.findViewById(R.id.card_item_tool_tip_option_2_text_view);
        mCardItemOptionImageButton2 = view.findViewById(R.id.card_item_tool_tip_option_2_image_button);
        mDismissCardImageButton = view.findViewById(R.id.card_item_dismiss_image_button);

        tripTypeLayout.setOnClickListener(view1 -> selectTripType());

        originIconImageButton.setOnClickListener(view12 -> showOriginEntry());
        mOriginTextView.setOnClickListener(view13 -> showOriginEntry());

        destinationIconImageButton.setOnClickListener(view14 -> showDestinationEntry());
        mDestinationTextView.setOnClickListener(view15 -> showDestinationEntry());

        mSwitchODImageButton.setOnClickListener(view16 -> switchOD());

        carpoolLayout.setOnClickListener(view17 -> selectCarpoolers());

        mVanpoolLayout.setOnClickListener(view18 -> selectVanpools());
        mVolunteerProviderLayout.setOnClickListener(view18 -> selectVolunteerProviders());

        transitLayout.setOnClickListener(view19 -> selectTransit());

        bikeLayout.setOnClickListener(view110 -> selectBike());

        walkLayout.setOnClickListener(view111 -> selectWalk());

        compareLayout.setOnClickListener(view112 -> compareModes());

        mTripPostButton.setOnClickListener(view113 -> selectTripPosts());

        mRefineSearchButton.setOnClickListener(view114 -> showRefineOptions());
        optionsMenuButton.setOnClickListener(view115 -> showMapOptions());

        mCardItemInfoImageButton.setOnClickListener(view116 -> showCardItemInfo());

        mCardItemOptionImageButton1.setOnClickListener(view117 -> showCardItemOptionsMenu());
        mCardItemOptionTextView1.setOnClickListener(view117 -> showCardItemOptionsMenu());

        mCardItemOptionImageButton2.setOnClickListener(view117 -> showCardItemOptions2Menu());
        mCardItemOptionTextView2.setOnClickListener(view117 -> showCardItemOptions2Menu());

        mDismissCardImageButton.setOnClickListener(view118 -> dismissCard());

        mRecyclerViewMatches = view.findViewById(R.id.matches_recycler_view);

        mRecyclerViewDirections = view.findViewById(R.id.directions_recycler_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Address entry, trip post, refine search and the card start hidden until criteria or a
        // selection call for them.
        mAddressEntryLayout.setVisibility(View.GONE);
        mTripPostButton.setVisibility(View.GONE);
        mRefineSearchButton.setVisibility(View.GONE);
        hideCard();

        // Tied to the view lifecycle, so the provider is removed when the view is destroyed and a
        // new one is added with the next view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // When this returns false, mOptionsMenu keeps its earlier value and the menu is
                // left as built.
                if (!updateTripPlannerFragment()) return;

                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // No item is handled here; false lets other providers or the activity handle the
                // selection.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu() {

        Log.d(TAG,"updateOptionsMenu: ");

        if (getActivity() != null) {

            // Clears every item from the stored menu; nothing is added back in this method.
            if (mOptionsMenu != null) { mOptionsMenu.clear(); }

        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // Tilt and rotation are disabled so the map stays flat and north-up.
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        // Uses mLocationMarkerInfoWindow from onCreateView, which is null here if no activity was
        // attached when the view was built.
        mSpecialLocationsViewer = new SpecialLocationsViewer(getActivity(), mMap, mLocationMarkerInfoWindow);

        LocateMe locateMe = LocateMe.get(getActivity());
        // setMyLocationEnabled throws SecurityException without a granted location permission, so
        // the blue dot is turned on only when LocateMe reports location services on.
        if (locateMe.locationServicesOn(getActivity())) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes the click, so the map skips its default of centring on the
            // marker and opening its own info window; showSelectedMarker handles the display
            // instead.
            @Override public boolean onMarkerClick(@NonNull Marker marker) {
                showSelectedMarker(marker);
                return true;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override public void onMapClick(@NonNull LatLng point) {
                // A map tap closes any custom info window and drops the selected marker; the null
                // check makes a second tap a no-op.
                if (mCustomInfoWindow != null) {
                    mCustomInfoWindow.setVisibility(View.GONE);
                    mCustomInfoWindow = null;
                }

                mSelectedMarker = null;
            }
        });

        mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            // Info windows also close when the camera starts moving; ignoring those closes keeps
            // the selection so showInfoWindows can restore it once the camera stops.
            @Override public void onInfoWindowClose(@NonNull Marker marker) {
                if (!mMovingMap) {
                    hideInfoWindows(true);
                }
            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override public void onCameraMoveStarted(int i) {
                // The flag is set before hiding so the close callbacks fired by hideInfoWindows
                // see a moving map and leave the selection alone.
                mMovingMap = true;
                hideInfoWindows(false);
            }
        });

        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            // A cancelled move ends the same way as an idle camera, except that a pending event
            // destination marker is not adopted here.
            @Override public void onCameraMoveCanceled() {
                mMovingMap = false;
                checkToLimitMapZoom();
                updateSpecialLocations();
                showInfoWindows();
            }
        });

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override public void onCameraIdle() {
                mMovingMap = false;
                // A marker queued while the camera was animating becomes the selection only now,
                // before showInfoWindows runs, so its window opens at the final camera position;
                // the queue is cleared so it is used once.
                if (mEventDestinationMarkerToSelectWhenMapDoneMoving != null) {
                    mSelectedMarker = mEventDestinationMarkerToSelectWhenMapDoneMoving;
                    mEventDestinationMarkerToSelectWhenMapDoneMoving = null;
                }

                checkToLimitMapZoom();
                updateSpecialLocations();
                showInfoWindows();

            }
        });

        // The default map is shown first, then the criteria are checked, so any change found can
        // draw on a map that already exists.
        showDefaultMap();

        checkForCriteriaChanges();
    }

}
