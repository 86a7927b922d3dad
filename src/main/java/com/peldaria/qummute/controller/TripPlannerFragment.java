/*
 * Runs the trip planner screen: a map with trip type, origin and destination controls at the top,
 * and a bottom card that lists results for each travel mode. The trip criteria live on the object
 * returned by Matches.get(). Changing the trip type or a location calls conductSearch, which gets
 * a search id and then starts separate fetches for matches and for the user's driving, transit,
 * bike and walk routes; each fetch updates its own mode button when it returns. EventBus messages
 * deliver user info, match and special-location results on the main thread, and the other
 * callbacks switch back with runOnUiThread after checking the activity is still attached.
 * mSelectedCardItem records the chosen mode, and MatchesAdapter, DirectionsAdapter and
 * updateCardPosition all read it to decide what to show.
 */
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
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.model.TransitProviders;
import com.peldaria.qummute.model.User;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.peldaria.qummute.view.Format;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import com.peldaria.qummute.model.VanpoolProviders;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.concurrent.Executors;
import android.graphics.PorterDuff;
import android.widget.FrameLayout;
import androidx.core.content.res.ResourcesCompat;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.TripPosts;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.content.Intent;
import android.net.Uri;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Vanpool;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.model.VolunteerProvider;
import java.util.Date;
import android.graphics.Point;
import android.view.MotionEvent;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.TransitProvider;
import com.peldaria.qummute.model.TripPost;
import com.google.android.gms.maps.Projection;
import java.util.ArrayList;
import android.graphics.BitmapFactory;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.MapOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldaria.qummute.view.BaseURLSpan;
import java.util.Iterator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import androidx.appcompat.content.res.AppCompatResources;
import com.peldaria.qummute.model.Step;
import com.google.android.material.imageview.ShapeableImageView;
import android.text.SpannableString;
import com.peldaria.qummute.model.VanpoolProvider;
import com.peldaria.qummute.view.BaseClickableSpan;
import android.content.ActivityNotFoundException;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import androidx.core.app.ShareCompat;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import com.google.android.material.shape.ShapeAppearanceModel;

// Fragment that plans trips: shows the map, the trip criteria and the matching travel modes.
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    public static final int FRAGMENT_CONTAINER_TYPE = 1;
    /**
     * Log tag used by updateOptionsMenu. getTAG returns the same literal text separately, so
     * renaming one leaves the other unchanged.
     */
    public static final String TAG = "QM_RidesFragment";
    /**
     * Side length in pixels of the square bounds given to each transit mode icon drawn into the
     * route summary: 20 units passed through Device.scaledDimension once, when the class loads.
     */
    private static final int mModeIconPadding = (int) Device.scaledDimension(20.0f);

    // card layout top margins (negative values make card's content peek up from bottom)
    // showSelectedItem is showing only selected item
    private static final int mCardLayoutTopMarginShowSelectedItem = (int) Device.scaledDimension(-200);
    // showMatches is showing all items
    private static final int mCardLayoutTopMarginShowMatches = (int) Device.scaledDimension(-75);
    /**
     * Values of mCarpoolerFilter, set from the carpool options sheet. They decide which list
     * MatchesAdapter counts and binds: every carpooler, only the indices in the driver list, or
     * only the indices in the rider list. Every new search resets the filter to CARPOOLERS_ALL.
     */
    private static final int CARPOOLERS_ALL = 20;
    private static final int CARPOOLERS_DRIVER = 21;
    private static final int CARPOOLERS_RIDERS = 22;
    /**
     * Values of mSelectedCardItem. NONE shows the summary row of mode buttons; every other value
     * shows the card for that mode. MatchesAdapter, DirectionsAdapter, updateCardPosition and the
     * option button methods all switch on this value, so adding a mode means adding a case to each
     * of them.
     */
    private static final int CARD_SELECTION_NONE = 0;
    private static final int CARD_SELECTION_CARPOOL = 1;
    private static final int CARD_SELECTION_VANPOOL = 2;
    private static final int CARD_SELECTION_TRANSIT = 3;
    private static final int CARD_SELECTION_BIKE = 4;
    private static final int CARD_SELECTION_WALK = 5;
    private static final int CARD_SELECTION_TRIP_POST = 6;
    private static final int CARD_SELECTION_VOLUNTEER_PROVIDERS = 7;
    /**
     * Values of the transit, bike and walk routes-or-buddies fields. SHOW_ROUTES lists the user's
     * own routes or directions, and SHOW_BUDDIES lists other members who travel that way. Every
     * new search resets all three fields to SHOW_ROUTES.
     */
    private static final int SHOW_ROUTES = 10;
    private static final int SHOW_BUDDIES = 11;
    /**
     * View types returned by DirectionsAdapter.getItemViewType. Steps fill the positions before
     * the step count, and any later position is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_DIRECTIONS_STEP = 80;
    private static final int RECYCLER_VIEW_TYPE_DIRECTIONS_FOOTER = 81;
    /**
     * View types returned by MatchesAdapter.getItemViewType and switched on in onCreateViewHolder.
     * Any type other than 90, 92 or 93 falls through to the footer holder there.
     */
    private static final int RECYCLER_VIEW_TYPE_MATCH = 90;
    private static final int RECYCLER_VIEW_TYPE_MATCH_VOLUNTEER_PROVIDER = 92;
    private static final int RECYCLER_VIEW_TYPE_MATCH_TRANSIT = 93;
    private static final int RECYCLER_VIEW_TYPE_MATCH_FOOTER = 94;
    /**
     * Argument keys written by newInstance. onCreate reads back the six mode keys; the join and
     * sign-in keys are written but not read in this class.
     */
    private static final String ARGUMENT_GOTO_JOIN = "goto_join";
    private static final String ARGUMENT_GOTO_SIGN_IN = "goto_sign_in";
    private static final String ARGUMENT_GOTO_CARPOOLERS = "goto_carpoolers";
    private static final String ARGUMENT_GOTO_VANPOOLS = "goto_vanpools";
    private static final String ARGUMENT_GOTO_TRANSIT = "goto_transit";
    private static final String ARGUMENT_GOTO_BIKE = "goto_bike";
    private static final String ARGUMENT_GOTO_WALK = "goto_walk";
    private static final String ARGUMENT_GOTO_VOLUNTEER_PROVIDERS = "goto_volunteer_providers";

    /**
     * Completion flags for the four route fetches started by conductSearch. Each is cleared when a
     * search starts and set in that fetch's callback, and searchingComplete needs all four plus
     * mGotUsersMatches. mGettingUsersTransitRoutes is different: it is true only while a transit
     * fetch is in flight, and it hides the transit time option and shows the connecting text
     * meanwhile.
     */
    private boolean mGotUsersDrivingRoute, mGotUsersTransitRoutes, mGettingUsersTransitRoutes, mGotUsersWalkRoute, mGotUsersBikeRoute;

    /**
     * Record which end the user went to edit, so updateLocation, called when the picker returns,
     * knows whether the new location replaces the origin or the destination. updateLocation clears
     * whichever flag it acts on.
     */
    private boolean mChangeOrigin, mChangeDestination;

    // when true, park and ride lots are left as the user set them
    private boolean mUserSelectedParkAndRideLots = false;

    /**
     * One-shot requests to open a mode as soon as its results arrive. They are set from the
     * arguments in onCreate or from the public setters, and the result handler that acts on a flag
     * clears it, so each request causes at most one jump.
     */
    private boolean mGoToCarpoolers;
    private boolean mGoToVanpools;
    private boolean mGoToVolunteerProviders;
    private boolean mGoToTransit;
    private boolean mGoToBike;
    private boolean mGoToWalk;

    // viewing matches
    private LinearLayout mMatchesLayout;
    /**
     * The mode the bottom card shows, one of the CARD_SELECTION values. hideCard and dismissCard
     * reset it to NONE, and each showX method sets it before calling showCard.
     */
    private int mSelectedCardItem;

    /**
     * Image loader built in onCreate for member photos, vanpool icons and provider logos in the
     * cards; onDestroy shuts it down.
     */
    private Picasso mPicasso;

    // Matches recycler views and adapter
    private RecyclerView mRecyclerViewMatches;

    // Directions addresses' list
    private RecyclerView mRecyclerViewDirections;
    /**
     * Each adapter is created the first time its list is shown and reattached whenever the list
     * reappears. Hiding a list detaches its adapter but keeps the object, so the next attach
     * rebinds every row from the current Matches data.
     */
    private MatchesAdapter mMatchesAdapter;
    private DirectionsAdapter mDirectionsAdapter;

    /**
     * 8dp and 16dp converted to pixels, used by adjustConstraintLayoutMarginsForPosition to space
     * the horizontal cards.
     */
    private final int mMargin8dp = (int) Device.scaledDimension(8.0f);
    private final int mMargin16dp = mMargin8dp * 2;

    // layout of the selected card item
    private ConstraintLayout mCardItemLayout;
    /**
     * Controls on the single-mode card: the mode icon, an info button, two option text-and-icon
     * pairs and a dismiss button. updateCardPosition sets which ones are visible on each animation
     * frame, and the update*Button methods set their text and icons.
     */
    private ImageView mCardItemModeImageButton;
    private ImageButton mCardItemInfoImageButton, mCardItemOptionImageButton1, mCardItemOptionImageButton2, mDismissCardImageButton;
    private TextView mCardItemOptionTextView1, mCardItemOptionTextView2;

    /**
     * Set by the matches result handler and cleared when a search starts.
     */
    private boolean mGotUsersMatches;      // got user's carpoolers and pools
    /**
     * Adapter positions of the selected match card and the selected transit route card, or -1 for
     * none. Bind methods compare against them to draw the selected style, and showUsersRoute uses
     * the transit position to pick which of the user's routes to draw.
     */
    private int mSelectedMatchViewHolderPosition, mSelectedTransitRouteViewHolderPosition;

    /**
     * Ten-space placeholder that an ImageSpan covers in the transit step summary; its length sets
     * how many characters each icon span spans.
     */
    private static final String mModeIconSpace = "          ";
    /**
     * Separator put between steps in the transit summary; its three characters shift the span
     * offsets in TransitRouteViewHolder.bind.
     */
    private static final String mRightChevron = " > ";
  /**
   * Cached lengths, 10 for the icon placeholder and 3 for the separator, used to move the span
   * offsets forward while the summary is built.
   */
  private static final int mModeIconLength     = mModeIconSpace.length();
  private static final int mRightChevronLength = mRightChevron.length();

    /**
     * The vanpool and volunteer provider buttons and their spacers depend on the trip type:
     * vanpool shows only for commutes, volunteer providers only for one-time trips, and neither
     * for event or school pool trips.
     */
    private ConstraintLayout mMainConstraintLayout, mAddressEntryLayout, mVanpoolLayout, mVolunteerProviderLayout, mCardLayout;
    private RelativeLayout mRelativeLayout;
    private Space mVanpoolSpace, mVolunteerProviderSpace;

    // map to use
    private GoogleMap mMap;
    /**
     * Menu handed over by the MenuProvider; updateOptionsMenu only ever clears it.
     */
    private Menu mOptionsMenu;
    /**
     * Marker whose info view should be drawn. showInfoWindows does nothing while it is null, and
     * both a map tap and hideInfoWindows(true) clear it.
     */
    private Marker mSelectedMarker;
    /**
     * Built in onCreateView and passed to SpecialLocationsViewer once the map is ready.
     */
    private LocationInfoWindow mLocationMarkerInfoWindow;
    /**
     * Info view added as a child of the map view. showInfoWindows replaces it with a new one on
     * every draw, and a tap on the map removes it.
     */
    private MapInfoView mCustomInfoWindow;
    private MapView mMapView;
    private ImageButton mRefineSearchButton;
    private ImageButton mTripPostButton;
    private ImageButton mSwitchODImageButton;
    private TextView mTripTypeTextView, mOriginTextView, mDestinationTextView, mCarpoolTextView, mVanpoolTextView, mVolunteerProviderTextView, mTransitTextView, mBikeTextView, mWalkTextView, mCompareTextView;
    private ProgressBar mCarpoolProgressBar, mVanpoolProgressBar, mVolunteerProviderProgressBar, mTransitProgressBar, mBikeProgressBar, mWalkProgressBar, mCompareProgressBar;

    /**
     * True from the start of a camera move until it stops or is cancelled. While it is set, an
     * info window closing does not clear the selected marker, so the window can be redrawn at the
     * marker's new screen position.
     */
    private boolean mMovingMap;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Polylines for the user's own route and for the selected match's route. Each route segment
     * adds a stroke line and a fill line, and hideUsersRoute and hideMatchRoute remove them from
     * the map and empty the lists.
     */
    private List<Polyline> mUsersRoute, mMatchRoute;
    /**
     * Marker pools reused from one selection to the next. The buddy and carpool pools hold two
     * markers for the endpoints, the vanpool pool grows to the largest stop count seen, and the
     * event and destination lists are rebuilt each time new events and destinations download.
     */
    private List<Marker> mWalkBuddyMatchMarkers, mBikeBuddyMatchMarkers, mTransitBuddyMatchMarkers, mCarpoolMatchMarkers, mVanpoolMatchMarkers, mEventMarkers, mDestinationMarkers;

    /**
     * Match whose details were last loaded. showMatchRoute draws its route and markers, and
     * showInfoWindows uses it to label the match's endpoints.
     */
    private Match mSelectedMatch;
    /**
     * Event or destination chosen on an event trip. It titles the destination button and is passed
     * to the trip post screens.
     */
    private EventDestination mSelectedEventDestination;
    /**
     * Transit route handed to TransitDirectionsFragment when a card's directions button is tapped;
     * showTransitRouteOptions clears it.
     */
    private Route mSelectedTransitRoute;

    /**
     * The carpool, transit, bike and walk sheets are built on first use and then kept; the special
     * location sheet is built again on each showing.
     */
    private BottomSheetDialog mWalkOptionsSheet, mBikeOptionsSheet, mTransitOptionsSheet, mCarpoolOptionsSheet, mSpecialEventOptionsSheet;
    private Marker mSelectedSpecialLocationMarker;
    private SpecialLocationsViewer mSpecialLocationsViewer;
    /**
     * Marker to select once the camera stops. selectEventDestination sets it, and onCameraIdle
     * moves it into mSelectedMarker so the info view appears after the pan ends.
     */
    private Marker mEventDestinationMarkerToSelectWhenMapDoneMoving;

    // trip type and address entry layout
    private LinearLayout mTripTypeAddressEntryLayout;

    /**
     * Set just before this fragment opens another screen. The next onResume clears it and skips
     * the refresh, so coming back from a child screen keeps the current results and map state.
     */
    private boolean mDontRefreshTripPlanner = false;
    /**
     * Rounded gray background shared by the 'more' buttons on match cards and the directions
     * buttons on transit cards.
     */
    private MaterialShapeDrawable mCardMoreButtonShapeDrawable;

    /**
     * Carpool list filter; every new search resets it to all carpoolers.
     */
    private int mCarpoolerFilter = CARPOOLERS_ALL;
    /**
     * Per-mode choice between routes and buddies, reset to routes by each search and changed from
     * that mode's option sheet.
     */
    private int mTransitRoutesBuddies = SHOW_ROUTES, mBikeRoutesBuddies = SHOW_ROUTES, mWalkRoutesBuddies = SHOW_ROUTES;

    /**
     * Map padding worked out by updateCardPosition, so the camera bounds set in updateBoundingBox
     * keep clear of the address panel and the card.
     */
    private int mMapTopPadding, mMapBottomPadding;

    /**
     * Departure time formats. The short form with only the time is used when the time falls on
     * today; the long form adds the month and day for other days.
     */
    private final SimpleDateFormat mTransitDateFormatter = new SimpleDateFormat("M/d @ h:mm a", Locale.getDefault()),
            mTransitTodayDateFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

    private Polygon mOriginBoundingPolygon, mDestinationBoundingPolygon;
    /**
     * Markers for the user's chosen origin and destination. They are created on first use and then
     * moved and retagged rather than made again.
     */
    private Marker mUsersOriginMarker, mUsersDestinationMarker;

    /**
     * Privacy alert shown when zooming in near a match. While this field is set the alert is not
     * shown again; onPause clears it, so the alert can reappear after the next resume.
     */
    private AlertDialog mPrivacyAlertDialog;

    /**
     * Join-or-sign-in dialog built once by createJoinSignInAlert. Each caller sets the message
     * before showing it.
     */
    private AlertDialog mJoinSignInAlert;

    public static TripPlannerFragment newInstance(boolean gotoJoin, boolean gotoSignIn, boolean gotoCarpoolers,
                                                  boolean gotoVanpools, boolean gotoTransit, boolean gotoBike,
                                                  boolean gotoWalk, boolean gotoVolunteerProviders) {
        // Packs the eight navigation flags into the argument bundle; onCreate reads back only the
        // six mode flags.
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

    /**
     * Reads the jump-to-mode flags and builds the resources that need an activity: the image
     * loader and the gray rounded background. When no activity is attached those stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        // With no arguments every jump flag stays false.
        if (bundle != null) {

            mGoToCarpoolers = bundle.getBoolean(ARGUMENT_GOTO_CARPOOLERS);
            mGoToVanpools = bundle.getBoolean(ARGUMENT_GOTO_VANPOOLS);
            mGoToTransit = bundle.getBoolean(ARGUMENT_GOTO_TRANSIT);
            mGoToBike = bundle.getBoolean(ARGUMENT_GOTO_BIKE);
            mGoToWalk = bundle.getBoolean(ARGUMENT_GOTO_WALK);
            mGoToVolunteerProviders = bundle.getBoolean(ARGUMENT_GOTO_VOLUNTEER_PROVIDERS);
        }

        if (getActivity() != null) {
            mPicasso = new Picasso.Builder(getActivity()).build();

            // -1 means no card is selected; bind methods compare positions against these values.
            mSelectedMatchViewHolderPosition = -1;
            mSelectedTransitRouteViewHolderPosition = -1;

            mCardMoreButtonShapeDrawable = new MaterialShapeDrawable();
            mCardMoreButtonShapeDrawable.setCornerSize(Device.scaledDimension(6.0f));
            mCardMoreButtonShapeDrawable.setFillColor(getActivity().getColorStateList(R.color.gray13));
        }
    }

    /**
     * Inflates the layout, starts loading the map, looks up every control and wires its click
     * handler. EventBus registration here is paired with the unregister in onDestroyView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // EventBus rejects registering the same subscriber twice, so this call must stay paired
        // with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_trip_planner, viewGroup, false);

        mMainConstraintLayout = view.findViewById(R.id.constraint_layout);
        mRelativeLayout = view.findViewById(R.id.relative_layout);

        mMapView = view.findViewById(R.id.map_view);
        // MapView needs its lifecycle forwarded by hand. This call is matched by the onStart,
        // onResume, onPause, onStop, onSaveInstanceState, onLowMemory and onDestroy forwards
        // below.
        mMapView.onCreate(bundle);
        // onMapReady runs later with the map. Until then mMap is null, and
        // checkForCriteriaChanges, updateMap and marker creation skip their work.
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

        tripTypeLayout.setOnClickListener(v -> selectTripType());

        originIconImageButton.setOnClickListener(v -> showOriginEntry());
        mOriginTextView.setOnClickListener(v -> showOriginEntry());

        destinationIconImageButton.setOnClickListener(v -> showDestinationEntry());
        mDestinationTextView.setOnClickListener(v -> showDestinationEntry());

        mSwitchODImageButton.setOnClickListener(v -> switchOD());

        carpoolLayout.setOnClickListener(v -> selectCarpoolers());

        mVanpoolLayout.setOnClickListener(v -> selectVanpools());
        mVolunteerProviderLayout.setOnClickListener(v -> selectVolunteerProviders());

        transitLayout.setOnClickListener(v -> selectTransit());

        bikeLayout.setOnClickListener(v -> selectBike());

        walkLayout.setOnClickListener(v -> selectWalk());

        compareLayout.setOnClickListener(v -> compareModes());

        mTripPostButton.setOnClickListener(v -> selectTripPosts());

        mRefineSearchButton.setOnClickListener(v -> showRefineOptions());
        optionsMenuButton.setOnClickListener(v -> showMapOptions());

        mCardItemInfoImageButton.setOnClickListener(v -> showCardItemInfo());

        mCardItemOptionImageButton1.setOnClickListener(v -> showCardItemOptionsMenu());
        mCardItemOptionTextView1.setOnClickListener(v -> showCardItemOptionsMenu());

        mCardItemOptionImageButton2.setOnClickListener(v -> showCardItemOptions2Menu());
        mCardItemOptionTextView2.setOnClickListener(v -> showCardItemOptions2Menu());

        mDismissCardImageButton.setOnClickListener(v -> dismissCard());

        mRecyclerViewMatches = view.findViewById(R.id.matches_recycler_view);

        mRecyclerViewDirections = view.findViewById(R.id.directions_recycler_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Starting state: no address entry, trip post button, refine button or card until a trip
        // type is chosen.
        mAddressEntryLayout.setVisibility(View.GONE);
        mTripPostButton.setVisibility(View.GONE);
        mRefineSearchButton.setVisibility(View.GONE);
        hideCard();

        // Menu provider tied to the view's lifecycle, so it goes away with the view. It only
        // stores and clears the menu and handles no item selections.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // When updateTripPlannerFragment() returns false, mOptionsMenu is left as it was.
                if (!updateTripPlannerFragment()) return;

                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves item handling to other providers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Empties the options menu so this screen adds no items of its own. It does nothing before the
     * menu exists or while detached.
     */
    private void updateOptionsMenu() {

        Log.d(TAG,"updateOptionsMenu: ");

        if (getActivity() != null) {

            if (mOptionsMenu != null) { mOptionsMenu.clear(); }

        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Turns off the built-in map controls and gestures, installs the marker and camera
        // listeners, then moves to the branding default view and applies any pending changes.
        // checkForCriteriaChanges skips everything until mMap is set, so it is repeated here.
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mSpecialLocationsViewer = new SpecialLocationsViewer(getActivity(), mMap, mLocationMarkerInfoWindow);

        LocateMe locateMe = LocateMe.get(getActivity());
        // The my-location layer is turned on only when LocateMe reports location services on;
        // updateMap repeats the same check.
        if (locateMe.locationServicesOn(getActivity())) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override public boolean onMarkerClick(@NonNull Marker marker) {
                showSelectedMarker(marker);
                // Returning true stops the map from showing its own info window and moving the
                // camera; showSelectedMarker draws the custom view instead.
                return true;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override public void onMapClick(@NonNull LatLng point) {
                // A tap on empty map removes the info view from the map view entirely, not just
                // hiding it, and drops the selection.
                if (mCustomInfoWindow != null) {
                    mCustomInfoWindow.setVisibility(View.GONE);
                    mMapView.removeView(mCustomInfoWindow);
                    mCustomInfoWindow = null;
                }

                mSelectedMarker = null;
            }
        });

        mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override public void onInfoWindowClose(@NonNull Marker marker) {
                // A close caused by a camera move keeps mSelectedMarker, so the view can come back
                // when the camera stops.
                if (!mMovingMap) {
                    hideInfoWindows(true);
                }
            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override public void onCameraMoveStarted(int i) {
                mMovingMap = true;
                // Hides the info view without clearing the selection, because the view sits at
                // fixed screen coordinates and would drift off its marker while the map moves.
                hideInfoWindows(false);
            }
        });

        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            // A cancelled move does the same work as an idle camera: clear the flag, re-check the
            // privacy zoom, refresh special locations and redraw the info view.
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
                // A pending event or destination marker from selectEventDestination becomes the
                // selection only now, after the pan it started has finished.
                if (mEventDestinationMarkerToSelectWhenMapDoneMoving != null) {
                    mSelectedMarker = mEventDestinationMarkerToSelectWhenMapDoneMoving;
                    mEventDestinationMarkerToSelectWhenMapDoneMoving = null;
                }

                // Runs after every camera stop, so zooming in past 14 near a match is undone each
                // time.
                checkToLimitMapZoom();
                updateSpecialLocations();
                showInfoWindows();

            }
        });

        // Default branding view first; the criteria check may then frame the user's locations on
        // top of it.
        showDefaultMap();

        checkForCriteriaChanges();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Null check covers the time after onDestroyView has cleared the map view.
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        // Resumes the map and then, when updateTripPlannerFragment() allows it, shows at most one
        // account notice or otherwise refreshes the planner. A refresh either consumes the skip
        // flag or resets the planner as Matches asks, reloads transit providers, and ends in
        // checkForCriteriaChanges.
        super.onResume();

        if (updateTripPlannerFragment()) {
            hideActionBar();

            updateOptionsMenu();

            if (mMapView != null) {
                mMapView.onResume();
            }

            // The else-if chain shows only the first notice that applies: expired password, then
            // expired profile, then an email to verify. None of the dialogs can be cancelled, and
            // each leads to MeFragment.
            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_password_expiring_header));
                builder.setMessage(getString(R.string.qummute_password_expiring_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPassword();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_profile_period_ending_header));
                builder.setMessage(getString(R.string.qummute_profile_period_ending_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_notice_header));
                builder.setMessage(getString(R.string.qummute_new_email_text));
                builder.setPositiveButton(R.string.qummute_bottom_profile_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else {
                // Coming back from a child screen: skip the refresh this one time.
                if (mDontRefreshTripPlanner) {
                    mDontRefreshTripPlanner = false;
                } else {
                    // A reset request clears the padding, caption, buttons, markers, routes, event
                    // markers and card, then marks both the map options and the criteria as
                    // changed so checkForCriteriaChanges reloads everything.
                    if (Matches.get().isResetTripPlanner()) {
                        Matches.get().setResetTripPlanner(false);

                        if (mMap != null) {
                            mMap.setPadding(0, 0, 0, 0);
                        }

                        updateButtonTitle(mTripTypeTextView, getString(R.string.qummute_title_select_trip_type_caption), false);

                        mRefineSearchButton.setVisibility(View.GONE);
                        mTripPostButton.setVisibility(View.GONE);

                        mAddressEntryLayout.setVisibility(View.GONE);

                        updateAddressButtons();

                        hideUsersLocations();
                        hideUsersRoute();
                        hideMatchRoute();

                        hideCard();

                        hideEventsDestinations();

                        mSelectedCardItem = CARD_SELECTION_NONE;

                        // Both flags force checkForCriteriaChanges to refetch special locations
                        // and run the trip type setup again.
                        Matches.get().getMapOptions().setOptionsChanged(true);
                        Matches.get().getCriteria().setCriteriaChanged(true);
                    }

                    if (getActivity() != null) {
                        // Refreshes transit providers in the background; the callback does nothing
                        // with the result.
                        TransitProviders.get().fetchProviders(getActivity(), new TransitProviders.FetchTransitProvidersCallbackInterface() {
                            @Override
                            public void doneFetchingProviders(Exception exception) {

                            }
                        });
                    }

                    // Logged-in users reload their info first; onGotUserInfoMessage then calls
                    // checkForCriteriaChanges, so both paths end in the same place.
                    if (getActivity() != null && User.get(getActivity()).isLoggedIn()) {
                        fetchUserInfo();
                    } else {
                        checkForCriteriaChanges();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.mMapView != null) {
            this.mMapView.onPause();
        }

        // Hides and dismisses the activity dialog so it does not outlive the paused screen.
        this.mSystemActivityDialog.hide();
        this.mSystemActivityDialog.dismiss();

        // Forgets the privacy alert so it may be shown again after the next resume.
        this.mPrivacyAlertDialog = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.mMapView != null) {
            this.mMapView.onStop();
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

        if (this.mMapView != null) {
            this.mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.mMapView != null) {
            // Runs only when onDestroyView has not already destroyed and cleared the map view.
            this.mMapView.onDestroy();
        }

        if (mPicasso != null) {
            // Releases the loader built in onCreate.
            mPicasso.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the dialog tied to this view before the view goes away.
        mSystemActivityDialog.dismiss();

        if (mMapView != null) {
            // Destroyed and set to null here, so onDestroy's null check skips a second destroy.
            mMapView.onDestroy();
            mMapView = null;
        }

        // Matches the register in onCreateView; EventBus delivers no more messages to this
        // fragment after this.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The info view is placed in screen pixels, so a configuration change hides it and drops
        // the selection rather than leaving it misplaced.
        hideInfoWindows(true);
    }

    private void fetchUserInfo() {
        // Shows loading and asks User to refresh. The result comes back as GotUserInfoMessage or
        // FailedToGetUserInfoMessage through EventBus.
        mSystemActivityDialog.showLoading(true);

        User.get(getActivity()).fetchInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage message) {
        // An organization with a positive id loads its details before the criteria are applied;
        // without one, the criteria are applied at once.
        if (User.get(getActivity()).getOrganization().getOrganizationId() > 0) {
            User.get(getActivity()).getOrganization().fetchDetails(getActivity(), new Organization.OrgDetailsCallbackInterface() {
                @Override
                public void doneFetchingDetails(Exception exception) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applied even when the detail fetch failed, using whatever
                                // organization data is present.
                                updateMatchesCriteriaForClosedOrg();

                                if (exception == null) {
                                    checkForCriteriaChanges();
                                } else {
                                    // Reuses the failure handler; it ignores its argument, so null
                                    // is enough.
                                    onFailedToGetUserInfoMessage(null);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            checkForCriteriaChanges();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage message) {
        // Hides loading and reports the failure; the planner is not refreshed on this path.
        mSystemActivityDialog.hide();

        showOKAlert(getString(R.string.qummute_oops_hdr), getString(R.string.qummute_failed_to_get_user_info_text));
    }

    public void updateMatchesCriteriaForClosedOrg() {
        // For a closed organization, limits the criteria to the organization and, when affiliation
        // is required and a selected affiliation has a positive id, to that affiliation. Open
        // organizations leave the criteria untouched, and this never clears either setting.
        if (User.get(getActivity()).getOrganization().closedOrg()) {
            Matches.get().getCriteria().setOrg(true);

            if (User.get(getActivity()).getOrganization().closedOrgAffiliation()) {
                if (User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId() > 0) {
                    Matches.get().getCriteria().setOrgAffiliationId(User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId());
                }
            }
        }
    }

    private void checkForCriteriaChanges() {
        // Applies pending changes once the map exists. Changed map options refetch special
        // location types and then the locations, then redraw. Changed criteria run the trip type
        // setup, first loading events when an event trip has an event chosen. doneLoading hides
        // the spinner only once both flags are clear, so the two paths may finish in either order.
        if (mMap != null) {
            if (Matches.get().getMapOptions().isOptionsChanged() && getActivity() != null) {
                // Location fetch runs inside the type callback whether or not the type fetch
                // failed.
                SpecialLocations.get().fetchTypes(getActivity(), new SpecialLocations.FetchSpecialLocationTypesCallbackInterface() {
                    @Override
                    public void doneFetchingSpecialLocationTypes(Exception exception) {
                        SpecialLocations.get().fetchSpecialLocations(getActivity(), new SpecialLocations.FetchSpecialLocationsCallbackInterface() {
                            @Override
                            public void doneFetchingSpecialLocations(Exception exception) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateMap();

                                            // Cleared after updateMap so doneLoading sees the
                                            // options as settled.
                                            Matches.get().getMapOptions().setOptionsChanged(false);

                                            doneLoading();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            if (Matches.get().getCriteria().isCriteriaChanged()) {
                // Trip type 3 is events and destinations
                if (Matches.get().getCriteria().getTripType() == 3 && Matches.get().getCriteria().getEventDestinationId() > 0 && getActivity() != null) {
                    // For an event trip with an event id, events are loaded first so the event's
                    // location can become the destination.
                    EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                        @Override
                        public void doneFetchingEventsDestination(boolean downloaded, Exception exception) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloaded) {
                                            // Markers are rebuilt only when the fetch brought new
                                            // data.
                                            downloadedEventsAndDestinations();
                                        }

                                        // Looks up the saved event id. When the event is not
                                        // found, the stored destination is left alone and null is
                                        // passed on as the event.
                                        EventDestination eventDestination = EventsDestinations.get().eventDestination(Matches.get().getCriteria().getEventDestinationId());

                                        if (eventDestination != null) {
                                            Location destination = eventDestination.getLocation();

                                            // An event location without coordinates is not used as
                                            // the destination.
                                            if (destination.haveLatitudeAndLongitude()) {
                                                Matches.get().getCriteria().setDestination(destination);
                                            }
                                        }

                                        updateTripTypeWithCriteriaChanges(eventDestination);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Other trip types go straight to the setup with the stored origin and
                    // destination.
                    updateTripTypeWithCriteriaChanges(null);
                }
            } else {
                // No criteria change: hide the spinner if the map options are also settled.
                doneLoading();
            }
        }
    }

    private void updateTripTypeWithCriteriaChanges(EventDestination eventDestination) {
        // Cleared before updateTripType runs, so the flag is already settled when doneLoading
        // checks it.
        Matches.get().getCriteria().setCriteriaChanged(false);

        updateTripType(Matches.get().getCriteria().getTripType(), Matches.get().getCriteria().getOrigin(), Matches.get().getCriteria().getDestination(), eventDestination);

        doneLoading();
    }

    private void doneLoading() {
        // Both flags must be clear; otherwise the other pending path calls this again when it
        // finishes.
        if (!Matches.get().getMapOptions().isOptionsChanged() && !Matches.get().getCriteria().isCriteriaChanged()) {
            mSystemActivityDialog.hide();
        }
    }

    public void showPassword() {
        // Opens MeFragment in the bottom navigation. This helper and the showX helpers below pass
        // the same arguments except for which single boolean is true.
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                true, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        // The cast expects the host to be BottomNavActivity; when detached getActivity() is null
        // and nothing happens.
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showProfile() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showProfileOrg() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, true, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showWallet() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                true);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showJoin() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, true, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showSignIn() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showTransitPasses() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void selectTripType() {
        // Opens the trip type picker. Marking the skip flag keeps the next resume from reloading
        // the planner over the picker's result.
        hideInfoWindows(true);

        TripTypeFragment fragment = TripTypeFragment.newInstance();
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeFragment(fragment);

            mDontRefreshTripPlanner = true;
        }
    }

    public void updateTripType(int tripType, Location currentOrigin, Location currentDestination, EventDestination currentEventDestination) {
        // Clears origin, destination and the match timestamp, removes markers, routes and the
        // card, then dispatches on the trip type. Each branch sets the type again and keeps only
        // the locations it accepts; school pool keeps neither. The null timestamp also makes
        // updateCardPosition treat results as not ready.
        Matches.get().getCriteria().setOrigin(null);
        Matches.get().getCriteria().setDestination(null);

        Matches.get().setUpdatedDate(null);

        mRefineSearchButton.setVisibility(View.GONE);

        hideUsersLocations();
        hideMatchRoute();

        hideCard();

        // 1: commute, 2: one time, 3: events and destinations, 4: school pool
        switch (tripType) {
            case 1:
                showTripTypeCommute(currentOrigin, currentDestination);
                break;

            case 2:
                showTripTypeOneTime(currentOrigin, currentDestination);
                break;

            case 3:
                showTripTypeEventsAndDestinations(currentOrigin, currentEventDestination);
                break;

            case 4:
                showTripTypeSchoolPool();
                break;

            default:
                // Any other value, including 0, resets to no trip.
                showTripTypeNone();
        }
    }

    private void showTripTypeNone() {
        // Trip type 0, card layout set at once with zero duration, then the branding default view.
        Matches.get().getCriteria().setTripType(0);

        updateCardPosition(0);

        showDefaultMap();
    }

    private void showTripTypeCommute(Location currentOrigin, Location currentDestination) {
        // Commute trip: vanpools on, volunteer providers off, origin/destination entry and swap
        // button shown.
        Matches.get().getCriteria().setTripType(1);

        updateButtonTitle(mTripTypeTextView, getString(R.string.qummute_trip_type_commute), true);

        hideEventsDestinations();

        mTripPostButton.setVisibility(View.GONE);

        Matches.get().getCriteria().setVanpools(true);
        mVanpoolLayout.setVisibility(View.VISIBLE);
        mVanpoolSpace.setVisibility(View.VISIBLE);

        mVolunteerProviderLayout.setVisibility(View.GONE);
        mVolunteerProviderSpace.setVisibility(View.GONE);

        mAddressEntryLayout.setVisibility(View.VISIBLE);
        mSwitchODImageButton.setVisibility(View.VISIBLE);

        // A passed origin wins only when it has coordinates; otherwise a logged-in user's valid
        // home is used. The destination below follows the same rule with the organization's
        // selected location.
        if (currentOrigin != null && currentOrigin.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setOrigin(currentOrigin);

            showUsersOrigin();
        } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).validHomeLocation()) {
            Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());

            showUsersOrigin();
        }

        if (currentDestination != null && currentDestination.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setDestination(currentDestination);

            showUsersDestination();
        } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).validOrgLocation()) {
            Matches.get().getCriteria().setDestination(User.get(getActivity()).getOrganization().getSelectedLocation());

            showUsersDestination();
        }

        updateAddressButtons();

        // Searches when both ends are set. Otherwise a logged-in user is asked to fill in the
        // missing profile location, and a guest sees the empty fields with no prompt.
        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
            hideUsersRoute();
            showUsersLocations();

            conductSearch();
        } else {
            if (User.get(getActivity()).isLoggedIn()) {
                mSystemActivityDialog.hide();

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setNegativeButton(android.R.string.cancel, null);

                // Home is checked first, so with both missing the home prompt appears; the work
                // prompt appears only when home is valid.
                if (!User.get(getActivity()).validHomeLocation()) {
                    builder.setTitle(getString(R.string.qummute_missing_home_header));
                    builder.setMessage(getString(R.string.qummute_missing_home_text));
                    builder.setPositiveButton(getString(R.string.qummute_bottom_profile_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProfile();
                        }
                    });
                } else {
                    builder.setTitle(getString(R.string.qummute_missing_work_header));
                    builder.setMessage(getString(R.string.qummute_missing_work_text));
                    builder.setPositiveButton(getString(R.string.qummute_bottom_profile_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProfileOrg();
                        }
                    });
                }

                // Shown after 300 ms instead of at once; the builder stays in the closure until
                // then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                }, 300);
            }
        }
    }
    private void showTripTypeEventsAndDestinations(Location newOrigin, EventDestination newDestination) {
        // Event trip. The screen changes only after events and destinations load; a failed load
        // only shows an error and leaves the rest as it was.
        Matches.get().getCriteria().setTripType(3);

        updateButtonTitle(mTripTypeTextView, getString(R.string.events_and_destinations), true);

        mSystemActivityDialog.showLoading(true);
        if (getActivity() != null) {
            EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                public void doneFetchingEventsDestination(boolean downloaded, Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mSystemActivityDialog.hide();
                                if (e == null) {
                                    if (downloaded) {
                                        downloadedEventsAndDestinations();
                                    }
                                    // Event trips hide vanpool, volunteer provider and the swap
                                    // button, since the destination comes from the chosen event.
                                    Matches.get().getCriteria().setVanpools(false);
                                    mVanpoolLayout.setVisibility(View.GONE);
                                    mVanpoolSpace.setVisibility(View.GONE);
                                    mVolunteerProviderLayout.setVisibility(View.GONE);
                                    mVolunteerProviderSpace.setVisibility(View.GONE);
                                    mAddressEntryLayout.setVisibility(View.VISIBLE);
                                    mSwitchODImageButton.setVisibility(View.GONE);
                                    // Cleared so that selectEventDestination below treats even the
                                    // same event as a new choice; it compares by reference.
                                    mSelectedEventDestination = null;
                                    // Origin comes from the argument when it has coordinates, or
                                    // else from a logged-in user's valid home.
                                    if (newOrigin != null && newOrigin.haveLatitudeAndLongitude()) {
                                        Matches.get().getCriteria().setOrigin(newOrigin);
                                        showUsersOrigin();
                                    } else if (User.get(getActivity()).isLoggedIn()) {
                                        if (User.get(getActivity()).validHomeLocation()) {
                                            Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());
                                            showUsersOrigin();
                                        }
                                    }
                                    // selectEventDestination records the event and its id in the
                                    // criteria and passes its location through updateLocation; the
                                    // destination is then set again here and its marker shown.
                                    if (newDestination != null && newDestination.getLocation() != null && newDestination.getLocation().haveLatitudeAndLongitude()) {
                                        selectEventDestination(newDestination);
                                        Matches.get().getCriteria().setDestination(newDestination.getLocation());
                                        showUsersDestination();
                                    }
                                    updateAddressButtons();
                                    // Searches only when both ends are present; event markers are
                                    // shown and trip posts refreshed either way.
                                    if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
                                        hideUsersRoute();
                                        showUsersLocations();
                                        conductSearch();
                                    }
                                    showEventsDestinations();
                                    fetchTripPosts();
                                } else {
                                    showOKAlert(getString(R.string.error), getString(R.string.could_not_download_events_and_destinations));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void showTripTypeOneTime(Location newOrigin, Location newDestination) {
        // One-time trip: volunteer providers instead of vanpools. The origin comes from the
        // argument or a logged-in user's home; the destination comes only from the argument.
        Matches.get().getCriteria().setTripType(2);

        updateButtonTitle(mTripTypeTextView, getString(R.string.one_time), true);

        hideEventsDestinations();

        Matches.get().getCriteria().setVanpools(false);
        mVanpoolLayout.setVisibility(View.GONE);
        mVanpoolSpace.setVisibility(View.GONE);
        mVolunteerProviderLayout.setVisibility(View.VISIBLE);
        mVolunteerProviderSpace.setVisibility(View.VISIBLE);
        mAddressEntryLayout.setVisibility(View.VISIBLE);
        mSwitchODImageButton.setVisibility(View.VISIBLE);

        if (newOrigin != null && newOrigin.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setOrigin(newOrigin);
            showUsersOrigin();
        } else if (User.get(getActivity()).isLoggedIn()) {
            if (User.get(getActivity()).validHomeLocation()) {
                Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());
                showUsersOrigin();
            }
        }

        if (newDestination != null && newDestination.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setDestination(newDestination);
            showUsersDestination();
        }
        updateAddressButtons();

        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
            hideUsersRoute();
            showUsersLocations();
            conductSearch();
        } else {
            // Without a search the spinner is hidden here, since no result handler will hide it.
            mSystemActivityDialog.hide();
        }

        // Trip posts are refreshed whether or not a search started.
        fetchTripPosts();
    }

    private void showTripTypeSchoolPool() {
        // School pool only sets the type, caption and visibility; it fills no locations and starts
        // no search.
        Matches.get().getCriteria().setTripType(4);

        updateButtonTitle(mTripTypeTextView, getString(R.string.school_pool), true);

        hideEventsDestinations();
        mTripPostButton.setVisibility(View.GONE);

        Matches.get().getCriteria().setVanpools(false);
        mVanpoolLayout.setVisibility(View.GONE);
        mVanpoolSpace.setVisibility(View.GONE);
        mVolunteerProviderLayout.setVisibility(View.GONE);
        mVolunteerProviderSpace.setVisibility(View.GONE);

        mAddressEntryLayout.setVisibility(View.VISIBLE);
    }

    private void showOriginEntry() {
        // Marks the origin as the end being edited before opening the picker, so updateLocation
        // knows where the result goes.
        mChangeOrigin = true;
        mChangeDestination = false;
        showLocationEntry();
    }

    private void showDestinationEntry() {
        mChangeOrigin = false;
        mChangeDestination = true;
        // On event trips the destination picker is the events list. With no events and no
        // destinations there is nothing to pick, so an alert is shown and nothing opens.
        if (Matches.get().getCriteria().getTripType() == 3) { // Events and Destinations
            if (EventsDestinations.get().getEvents().isEmpty() && EventsDestinations.get().getDestinations().isEmpty()) {
                showOKAlert(getString(R.string.no_destinations), getString(R.string.there_are_currently_no_events_and_destinations_to_select));
                return;
            }
            hideInfoWindows(true);
            EventsDestinationsFragment eventsDestinationsFragment = EventsDestinationsFragment.newInstance();
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(eventsDestinationsFragment);
                mDontRefreshTripPlanner = true;
            }
        } else {
            showLocationEntry();
        }
    }

    private void showLocationEntry() {
        // Opens the location picker for whichever end was marked and skips the next refresh, so
        // the picker's result reaches updateLocation instead of being overwritten.
        hideInfoWindows(true);
        SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(User.get(getActivity()).isLoggedIn(), true, false, false, null, null);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(selectLocationFragment);
            mDontRefreshTripPlanner = true;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void updateLocation(Location newLocation) {
        // Applies the picker's result to the end being edited and clears that flag. A location
        // different from the current one updates the button and marker, drops both routes and
        // starts a search; an equal location changes nothing. A null origin is ignored, while a
        // null destination clears the destination.
        if (mChangeOrigin) {
            mChangeOrigin = false;
            if (newLocation != null && !newLocation.isEqualToLocation(Matches.get().getCriteria().getOrigin())) {
                Matches.get().getCriteria().setOrigin(newLocation);
                updateOriginButton();
                showUsersOrigin();
                hideUsersRoute();
                hideMatchRoute();
                conductSearch();
            }
        } else if (mChangeDestination) {
            mChangeDestination = false;
            if (newLocation != null) {
                if (!newLocation.isEqualToLocation(Matches.get().getCriteria().getDestination())) {
                    Matches.get().getCriteria().setDestination(newLocation);
                    updateDestinationButton();
                    showUsersDestination();
                    hideUsersRoute();
                    hideMatchRoute();
                    conductSearch();
                }
            } else { // Clear out destination by setting destination to null
                // Clearing the destination also hides its marker and the user's route, and starts
                // no search.
                Matches.get().getCriteria().setDestination(null);
                updateDestinationButton();
                hideUsersDestination();
                hideMatchRoute();
            }
        }
    }

    @SuppressWarnings({"ConstantConditions", "StringConcatenationInLoop"})
    private void updateOriginButton() {
        // Origin button shows the origin's name or the generic location prompt.
        updateAddressButton(mOriginTextView, Matches.get().getCriteria().getOrigin(), null, getString(R.string.select_a_location));
    }

    @SuppressWarnings({"ConstantConditions", "StringConcatenationInLoop"})
    private void updateDestinationButton() {
        // On event trips the prompt asks for an event, and a chosen event's name replaces the
        // location name.
        String selectedEventDestinationName = null;
        String nothingSelectedTitle = getString(R.string.select_a_destination);
        if (Matches.get().getCriteria().getTripType() == 3) { // Events and Destinations
            nothingSelectedTitle = getString(R.string.select_an_event);
            if (mSelectedEventDestination != null) {
                selectedEventDestinationName = mSelectedEventDestination.getName();
            }
        }

        updateAddressButton(mDestinationTextView, Matches.get().getCriteria().getDestination(), selectedEventDestinationName, nothingSelectedTitle);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateAddressButton(TextView textView, Location selectedLocation, String selectedEventDestinationName, String nothingSelectedTitle) {
        // Shows the event name when one is given, else the location's display name, in the active
        // colour. With no location, no coordinates or trip type 0 it falls back to the prompt in
        // the inactive colour.
        String title = nothingSelectedTitle;
        boolean locationSelected = false;
        if (selectedLocation != null && Matches.get().getCriteria().getTripType() != 0 && selectedLocation.haveLatitudeAndLongitude()) {
            // Location was selected and trip type is not 0
            locationSelected = true;

            if (selectedEventDestinationName == null || selectedEventDestinationName.isEmpty()) {
                title = selectedLocation.displayName();
            } else {
                title = selectedEventDestinationName;
            }
        }

        updateButtonTitle(textView, title, locationSelected);

        // invalidate and requestLayout redraw the button after the text length changes.
        textView.invalidate();
        textView.requestLayout();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateAddressButtons() {
        updateOriginButton();
        updateDestinationButton();
    }

    private void updateButtonTitle(TextView button, String title, boolean active) {
        // Active titles use the secondary colour and inactive ones white. When detached the colour
        // is skipped but the text is still set.
        if (getActivity() != null) {
            if (active) {
                button.setTextColor(getActivity().getColor(R.color.colorSecondary));
            } else {
                button.setTextColor(getActivity().getColor(R.color.colorWhite));
            }
        }
        button.setText(title);
    }

    public void conductSearch() {
        // Starts a new search only when both ends have coordinates; otherwise it does nothing.
        if (getActivity() != null) {
            if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
                if (Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude() && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude()) {
                    // Clears the five completion flags and resets the mode filters so each result
                    // handler starts from a known state, then shows spinners on every mode button.
                    mGotUsersDrivingRoute = false;
                    mGotUsersTransitRoutes = false;
                    mGotUsersBikeRoute = false;
                    mGotUsersWalkRoute = false;
                    mGotUsersMatches = false;

                    mCarpoolerFilter = CARPOOLERS_ALL;
                    mTransitRoutesBuddies = SHOW_ROUTES;
                    mBikeRoutesBuddies = SHOW_ROUTES;
                    mWalkRoutesBuddies = SHOW_ROUTES;

                    mSystemActivityDialog.showLoading(true);
                    mRefineSearchButton.setVisibility(View.GONE);
                    hideCard();
                    showMatchSpinners();

                    // The search id comes first; matches and all four routes are requested only in
                    // its callback.
                    Matches.get().fetchSearchId(getActivity(), new Matches.MatchesCallbackInterface() {
                        public void doneFetchingMatches(Exception e) {
                            if (getActivity() != null) {
                                // Match results come back through onGotMatchesMessage or
                                // onFailedToGetMatchesMessage, not through this callback.
                                Matches.get().fetchMatches(getActivity(), null, null);

                            }
                            // The route fetches start whatever e holds, and each sets its own
                            // completion flag when it returns.
                            getDrivingRouteForUser();
                            getTransitRoutesForUser();
                            getBikeRouteForUser();
                            getWalkRouteForUser();
                        }
                    });
                }
            }
        }
    }

    private void getDrivingRouteForUser() {
        // Only marks the driving route as done and updates the compare spinner; cards read the
        // route from Matches when they draw it.
        if (getActivity() != null) {
            Matches.get().fetchUsersDrivingRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersDrivingRoute = true;
                                updateCompareButton();
                            }
                        });
                    }
                }
            });
        }
    }

    public void getTransitRoutesForUser() {
        // Marks a transit fetch as running. When the transit card is showing routes, it empties
        // the route list and redraws the card first, so the card shows the connecting state.
        mGettingUsersTransitRoutes = true;
        mGotUsersTransitRoutes = false;

        if (mSelectedCardItem == CARD_SELECTION_TRANSIT && mTransitRoutesBuddies == SHOW_ROUTES) {
            if (!Matches.get().getUsersTransitRoutes().isEmpty()) {
                Matches.get().getUsersTransitRoutes().clear();
            }
            showMatchSpinner(mTransitTextView, mTransitProgressBar);

            // Compare
            showMatchSpinner(mCompareTextView, mCompareProgressBar);

            // Redraws the card with the emptied list, whose option text now reads connecting.
            showTransit();
        }

        if (getActivity() != null) {
            Matches.get().fetchUsersTransitRoutes(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // On return: clear the running flag, show the count, redraw the
                                // transit card if it is still selected, and honour a pending jump
                                // to transit.
                                mGettingUsersTransitRoutes = false;
                                mGotUsersTransitRoutes = true;

                                int totalTransitRoutes = Matches.get().getUsersTransitRoutes().size();
                                // Counts over 100 appear as 100+.
                                displayNumberOfMatches(totalTransitRoutes, mTransitTextView, mTransitProgressBar);
                                if (mSelectedCardItem == CARD_SELECTION_TRANSIT) {
                                    showTransit();
                                }

                                // Compare
                                updateCompareButton();

                                if (mGoToTransit) {
                                    mGoToTransit = false;
                                    selectTransit();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getBikeRouteForUser() {
        // Counts as one route, or zero when the fetch failed or gave no route, then honours a
        // pending jump to bike.
        if (getActivity() != null) {
            Matches.get().fetchUsersBikeRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersBikeRoute = true;
                                // Example: an exception, or a null route with no exception, both
                                // give 0.
                                int totalBikeRoutes = (e != null || Matches.get().getUsersBikeRoute() == null) ? 0 : 1;
                                displayNumberOfMatches(totalBikeRoutes, mBikeTextView, mBikeProgressBar);

                                // Compare
                                updateCompareButton();

                                if (mGoToBike) {
                                    mGoToBike = false;
                                    selectBike();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getWalkRouteForUser() {
        // Same pattern as the bike fetch, for the walking route and a pending jump to walk.
        if (getActivity() != null) {
            Matches.get().fetchUsersWalkRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersWalkRoute = true;
                                int totalWalkRoutes = (e != null || Matches.get().getUsersWalkRoute() == null) ? 0 : 1;
                                displayNumberOfMatches(totalWalkRoutes, mWalkTextView, mWalkProgressBar);

                                // Compare
                                updateCompareButton();

                                if (mGoToWalk) {
                                    mGoToWalk = false;
                                    selectWalk();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMatchesMessage(Matches.GotMatchesMessage ignored) {
        if (getActivity() != null) {
            Matches.get().fetchVolunteerProviders(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Last of the five completion flags searchingComplete needs.
                                mGotUsersMatches = true;

                                mSystemActivityDialog.hide();
                                int totalCarpoolers = Matches.get().getTotalCarpoolers();
                                displayNumberOfMatches(totalCarpoolers, mCarpoolTextView, mCarpoolProgressBar);
                                int totalVanpools = Matches.get().getTotalVanpools();
                                displayNumberOfMatches(totalVanpools, mVanpoolTextView, mVanpoolProgressBar);
                                int totalVolunteerProviders = Matches.get().getVolunteerProviders().size();
                                displayNumberOfMatches(totalVolunteerProviders, mVolunteerProviderTextView, mVolunteerProviderProgressBar);
                                // Refine button appears only once results are in.
                                mRefineSearchButton.setVisibility(View.VISIBLE);

                                updateTripPostsButton();

                                // Reveals the card in its summary layout and frames both ends on
                                // the map.
                                showCard();

                                // Compare
                                updateCompareButton();

                                // Only one jump runs, checked in this order. The vanpool and
                                // volunteer flags are cleared even when the trip type does not
                                // match, so an unmatched request is dropped, not kept for later.
                                if (mGoToCarpoolers) {
                                    mGoToCarpoolers = false;
                                    selectCarpoolers();
                                } else if (mGoToVanpools) {
                                    mGoToVanpools = false;
                                    if (Matches.get().getCriteria().getTripType() == 1) {
                                        selectVanpools();
                                    }
                                } else if (mGoToVolunteerProviders) {
                                    mGoToVolunteerProviders = false;
                                    if (Matches.get().getCriteria().getTripType() == 2) { // if user selected one-time trip, show volunteer providers
                                        selectVolunteerProviders();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMatchesMessage(Matches.FailedToGetMatchesMessage ignored) {
        // Stops the carpool and vanpool spinners only; the other spinners belong to their own
        // route fetches.
        mSystemActivityDialog.hide();
        mCarpoolProgressBar.setVisibility(View.INVISIBLE);
        mVanpoolProgressBar.setVisibility(View.INVISIBLE);
        showOKAlert(getString(R.string.error), getString(R.string.error_get_matches));
    }

    /**
     * True only once the driving, transit, bike and walk routes and the matches have all come
     * back. All five flags are cleared at the start of every conductSearch.
     */
    private boolean searchingComplete() {
        return mGotUsersDrivingRoute && mGotUsersTransitRoutes && mGotUsersBikeRoute && mGotUsersWalkRoute && mGotUsersMatches;
    }

    private void displayNumberOfMatches(int totalMatches, TextView matchesTextView, ProgressBar matchProgressView) {
        // Swaps the spinner for the count text.
        matchProgressView.setVisibility(View.INVISIBLE);
        matchesTextView.setText(numberOfMatchesString(totalMatches));
    }

    private String numberOfMatchesString(int totalMatches) {
        // Caps the text: 100 prints as formatted 100, while 101 and above print as 100+.
        String matches;
        if (totalMatches <= 100) {
            matches = Format.get().integer(totalMatches);
        } else {
            matches = "100+";
        }
        return matches;
    }

    private void showMatchSpinner(TextView matchesTextView, ProgressBar matchProgressView) {
        // Clears the count and shows the spinner in its place.
        matchesTextView.setText("");
        matchProgressView.setVisibility(View.VISIBLE);
    }

    private void showMatchSpinners() {
        // Every mode plus compare goes back to loading at the start of a search.
        showMatchSpinner(mCarpoolTextView, mCarpoolProgressBar);
        showMatchSpinner(mVanpoolTextView, mVanpoolProgressBar);
        showMatchSpinner(mTransitTextView, mTransitProgressBar);
        showMatchSpinner(mBikeTextView, mBikeProgressBar);
        showMatchSpinner(mWalkTextView, mWalkProgressBar);

        // Compare
        showMatchSpinner(mCompareTextView, mCompareProgressBar);
    }

    private void switchOD() {
        // Swaps the ends only when both have coordinates; otherwise nothing changes.
        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude()) {
            if (Matches.get().getCriteria().getDestination() != null && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude()) {
                // The old origin is held in a new Location built from it before the fields are
                // swapped.
                Location origin = new Location(Matches.get().getCriteria().getOrigin());
                Matches.get().getCriteria().setOrigin(Matches.get().getCriteria().getDestination());
                Matches.get().getCriteria().setDestination(origin);
                updateAddressButtons();
                showUsersLocations();
                hideUsersRoute();
                // Frames the map with the criteria's boundaries if both exist, then searches with
                // the swapped ends.
                updateBoundingBox();
                conductSearch();
            }
        }
    }

    /**
     * Horizontal layout manager for the match cards. Its smooth scroll snaps the target card to
     * the start with a 32dp offset at a speed that does not depend on screen density.
     */
    private static class MatchesLayoutManager extends LinearLayoutManager {

    /**
     * MatchesLayoutManager
     */
    public MatchesLayoutManager(Context context) {
      super(context);
    }

    /**
     * Smooth Scroll
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      // A new scroller is made for each request and bound to the target position.
      LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
        // Milliseconds per inch: higher numbers are slower
        private static final float MILLISECONDS_PER_INCH = 50f;

        // Leave an extra offset before the target item
        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
          // Adds 32dp to the distance the start snap needs, so the target card ends up offset from
          // the edge by that amount.
          return super.calculateDxToMakeVisible(view, snapPreference) +
              (int) Device.scaledDimension(32f);
        }

        /**
         * Snap the target item to the start horizontally
         */
        @Override
        protected int getHorizontalSnapPreference() {
          // Lines the target's start up with the list's start rather than choosing the nearest
          // edge.
          return SNAP_TO_START;
        }

        /**
         * MILLISECONDS_PER_INCH smooth speed
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          // Milliseconds per pixel. At 440 dpi this is 50 / 440, about 0.11 ms, so every inch of
          // travel takes 50 ms on any screen.
          return MILLISECONDS_PER_INCH / (float) displayMetrics.densityDpi;
        }
      };

      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }
    }

    /**
     * Base holder for every row of the match list. Subclasses that have a more button and spinner
     * store them in the two fields, and the loading helpers check each one for null.
     */
    private abstract static class MatchHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {

        public TextView mMoreTextView;
        public ProgressBar mMoreProgressBar;
        /**
         * Refers to this holder, so click lambdas in subclasses can pass it to selectMember or
         * selectVanpool.
         */
        public MatchHolder mMatchHolder;

    /**
     * getMoreTextView
     */
    public TextView getMoreTextView() {
      return mMoreTextView;
    }

    /**
     * getMoreProgressBar
     */
    public ProgressBar getMoreProgressBar() {
      return mMoreProgressBar;
    }

        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {

            // super class constructor
            super(inflater.inflate(layoutId, parent, false));

            // get click listening
            itemView.setOnClickListener(this);

            // Set after the itemView listener, which calls onClick on this holder.
            mMatchHolder = this;
        }

        /**
         * Row-level clicks do nothing here; VolunteerProviderViewHolder overrides this, and the
         * other holders use listeners on their own inner layouts.
         */
        @Override
        public void onClick(View v) {
            // required by interface
        }
    }

    /* ************** map ************** */

    private void updateBoundingBox() {

        // Needs both boundaries from the criteria; until they exist the camera is left where it
        // is.
        if (Matches.get().getCriteria().getOriginBoundary() == null || Matches.get().getCriteria().getDestinationBoundary() == null) {
            // cannot update view without these
            return;
        }

        // calculate bounding box
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        // The outer corners of both boundaries go into one box, so the view holds the origin area
        // and the destination area together.
        bld.include(Matches.get().getCriteria().getOriginBoundary().getNortheastOuter());
        bld.include(Matches.get().getCriteria().getOriginBoundary().getSouthwestOuter());
        bld.include(Matches.get().getCriteria().getDestinationBoundary().getNortheastOuter());
        bld.include(Matches.get().getCriteria().getDestinationBoundary().getSouthwestOuter());
        LatLngBounds bounds = bld.build();

        if (mMap != null) {

            // adjust map for top/bottom card
            mMap.setPadding(0, mMapTopPadding, 0, mMapBottomPadding);

            // move camera
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            // Zero padding in newLatLngBounds relies on the map padding just set to keep the box
            // clear of the panel and card.
            mMap.animateCamera(cameraUpdate);
        }
    }

    /* ************** top card ************** */

    private void showCard() {

        // show the card
        mCardLayout.setVisibility(View.VISIBLE);

        // update peek at top display (-1 will resolve to default
        // animation of 250 milliseconds for both layouts)
        updateCardPosition(-1.0);

        // set bounding box for new location
        updateBoundingBox();
    }

    /**
     * Goes back from a single mode to the summary row. It clears the mode, both routes, the match
     * markers and the info view, turns off automatic park-and-ride lots, then animates the card
     * and reframes the map. Unlike hideCard, the card stays visible.
     */
    public void dismissCard() {

        // clear previous card selection
        mSelectedCardItem = CARD_SELECTION_NONE;

        // clear any buddies or routes
        hideUsersRoute();
        hideMatchRoute();

        // remove any info windows
        hideInfoWindows(true);

        // also turn off showing Park and Ride lots
        turnOffParkAndRideLots();

        // refresh display peek
        updateCardPosition(-1.0);

        // fix map zooming
        updateBoundingBox();
    }

    private void hideCard() {

        // hide display
        mSelectedCardItem = CARD_SELECTION_NONE;
        mCardLayout.setVisibility(View.GONE);
    }

    /**
     * Moves the address panel and card between three layouts and sets map padding to match. With
     * no trip type or no result timestamp both sit at 0 and only the panel's height is padded.
     * With results and no mode the card peeks by 75dp. With a mode selected the card peeks by
     * 200dp and the panel slides up out of view.
     */
    private void updateCardPosition(double animationDurationTimeSeconds) {

        // animate display peek
        final ViewGroup.MarginLayoutParams cardLayoutParams;
        final ViewGroup.MarginLayoutParams tripTypeAddressEntryLayoutLayoutParams;
        int targetCardLayoutTopMargin;
        int startTripTypeAddressEntryLayoutTopMargin;

        // address layout moves out of sight unless reset below
        startTripTypeAddressEntryLayoutTopMargin = (int) Device.scaledDimension(-200);

        // set durationMilliseconds to time received or default 250 if invalid time is given
        long durationMilliseconds = (long) animationDurationTimeSeconds * 1000;
        // Example: -1.0 becomes -1000 and is replaced by 250; 0 stays 0, so the views jump
        // straight to their end margins.
        if (durationMilliseconds < 0) {
            durationMilliseconds = 250;
        }

        // set top margins
        cardLayoutParams = (ViewGroup.MarginLayoutParams) mCardLayout.getLayoutParams();
        tripTypeAddressEntryLayoutLayoutParams = (ViewGroup.MarginLayoutParams) mTripTypeAddressEntryLayout.getLayoutParams();

        if (Matches.get().getCriteria().getTripType() == 0 || Matches.get().getUpdatedDate() == null) {

            // criteria must be complete and updated to show any matches
            startTripTypeAddressEntryLayoutTopMargin = 0;
            targetCardLayoutTopMargin = 0;

            // padding for trip type display height
            mMapTopPadding = mTripTypeAddressEntryLayout.getHeight();
            mMapBottomPadding = 0;

        } else {
            // Results are ready here; the mode decides whether the summary row or a single mode is
            // shown.
            if (mSelectedCardItem == CARD_SELECTION_NONE) {

                // showing matches in card
                startTripTypeAddressEntryLayoutTopMargin = 0;
                targetCardLayoutTopMargin = mCardLayoutTopMarginShowMatches;

                // padding to cover visible layouts
                mMapTopPadding = mTripTypeAddressEntryLayout.getHeight();

                // absolute value needed
                mMapBottomPadding = Math.abs(targetCardLayoutTopMargin);

            } else {

                // showing selected card
                targetCardLayoutTopMargin = mCardLayoutTopMarginShowSelectedItem;

                // paddings
                mMapTopPadding = 0;

                // absolute value needed
                mMapBottomPadding = Math.abs(targetCardLayoutTopMargin);
            }
        }

        // move trip type display into or out of sight
        ValueAnimator addressAnimator = ValueAnimator.ofInt(tripTypeAddressEntryLayoutLayoutParams.topMargin, startTripTypeAddressEntryLayoutTopMargin);
        // Each frame writes the current value into the same layout params object and asks for a
        // new layout.
        addressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tripTypeAddressEntryLayoutLayoutParams.topMargin = (int) animation.getAnimatedValue();
                mTripTypeAddressEntryLayout.requestLayout();
            }
        });

        // move display peek
        ValueAnimator cardAnimator = ValueAnimator.ofInt(cardLayoutParams.topMargin, targetCardLayoutTopMargin);
        cardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                cardLayoutParams.topMargin = (int) animation.getAnimatedValue();
                mCardLayout.requestLayout();

                // Visibility is decided on every frame from mSelectedCardItem as it is at that
                // moment, so a mode change during the animation is picked up.
                if (mSelectedCardItem == CARD_SELECTION_NONE) {

                    // top card
                    mMatchesLayout.setVisibility(View.VISIBLE);
                    mCardItemLayout.setVisibility(View.GONE);

                    // hide the card item buttons when viewing matches
                    mDismissCardImageButton.setVisibility(View.GONE);
                    mCardItemInfoImageButton.setVisibility(View.GONE);
                    mCardItemOptionImageButton1.setVisibility(View.GONE);
                    mCardItemOptionTextView2.setVisibility(View.GONE);
                    mCardItemOptionImageButton2.setVisibility(View.GONE);

                    // hide the card item lists
                    hideCollectionView();
                    hideTableView();

                } else {

                    // action overlay
                    mMatchesLayout.setVisibility(View.GONE);
                    mCardItemLayout.setVisibility(View.VISIBLE);

                    // dismiss at all times (removes cards)
                    mDismissCardImageButton.setVisibility(View.VISIBLE);

                    // mode setter always available
                    mCardItemModeImageButton.setVisibility(View.VISIBLE);
                    mCardItemOptionImageButton1.setVisibility(View.VISIBLE);

                    // Carpool, vanpool, transit and volunteer cards use the horizontal match list;
                    // bike and walk pick between lists through showRoutesOrBuddies.
                    switch (mSelectedCardItem) {

                        case CARD_SELECTION_CARPOOL:
                        case CARD_SELECTION_VANPOOL: {

                            hideTableView();
                            showCollectionView();
                        }
                        break;
                        case CARD_SELECTION_TRANSIT: {

                            // transit routes
                            if (mTransitRoutesBuddies == SHOW_BUDDIES) {

                                // showing buddies: info button available
                                mCardItemInfoImageButton.setVisibility(View.VISIBLE);
                                mCardItemOptionImageButton1.setVisibility(View.VISIBLE);

                            } else if (mTransitRoutesBuddies == SHOW_ROUTES) {

                                // showing routes: no info button
                                mCardItemInfoImageButton.setVisibility(View.GONE);

                                // option 2 is hidden while getting the user's transit routes
                                if (mGettingUsersTransitRoutes) {
                                    // Option 2 holds the transit time, which is hidden while the
                                    // user's routes are still loading.
                                    mCardItemOptionImageButton2.setVisibility(View.GONE);
                                } else {
                                    mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
                                }
                            }

                            hideTableView();
                            showCollectionView();
                        }
                        break;

                        case CARD_SELECTION_BIKE: {

                            // bike route or buddies
                            showRoutesOrBuddies(mBikeRoutesBuddies, Matches.get().getUsersBikeRoute());
                        }
                        break;
                        case CARD_SELECTION_WALK: {

                            // walk route or buddies
                            showRoutesOrBuddies(mWalkRoutesBuddies, Matches.get().getUsersWalkRoute());
                        }
                        break;

                        case CARD_SELECTION_VOLUNTEER_PROVIDERS: {

                            hideTableView();
                            showCollectionView();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        });

        // set and start animation
        addressAnimator.setDuration(durationMilliseconds);
        // Both animations share one duration so the panel and card move together.
        cardAnimator.setDuration(durationMilliseconds);

        addressAnimator.start();
        cardAnimator.start();
    }

    /* ************** card item ************** */

    private void showCollectionView() {

        // The first call installs the horizontal layout manager and creates the adapter; later
        // calls only reattach it. The adapter is only created and attached while the fragment is
        // added.
        if (mRecyclerViewMatches.getLayoutManager() == null) {

            MatchesLayoutManager layoutManager = new MatchesLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);

            mRecyclerViewMatches.setLayoutManager(layoutManager);

            // create the adapter if previously is null
            if (isAdded() && mMatchesAdapter == null) {
                mMatchesAdapter = new MatchesAdapter();
            }
        }

        if (isAdded()) {
            mRecyclerViewMatches.setAdapter(mMatchesAdapter);
        }
        mRecyclerViewMatches.setVisibility(View.VISIBLE);
    }

    private void hideCollectionView() {

        // clear selections
        mSelectedMatchViewHolderPosition = -1;
        // Detaching the adapter makes the next attach rebind every row; resetting both positions
        // drops any selected card.
        mSelectedTransitRouteViewHolderPosition = -1;

        // hide the list and release its adapter
        mRecyclerViewMatches.setVisibility(View.GONE);
        mRecyclerViewMatches.setAdapter(null);
    }

    private void showTableView() {

        // Same lazy setup as the match list, with a vertical layout manager for the directions.
        if (mRecyclerViewDirections.getLayoutManager() == null) {
            mRecyclerViewDirections.setLayoutManager(new LinearLayoutManager(getActivity()));

            // create the adapter if previously is null
            if (isAdded() && mDirectionsAdapter == null) {
                mDirectionsAdapter = new DirectionsAdapter();
            }
        }

        if (isAdded()) {
            mRecyclerViewDirections.setAdapter(mDirectionsAdapter);
        }
        mRecyclerViewDirections.setVisibility(View.VISIBLE);
    }

    private void hideTableView() {

        // hide the list and release its adapter
        mRecyclerViewDirections.setVisibility(View.GONE);
        // Detaches the adapter so the next attach rebinds from the current route.
        mRecyclerViewDirections.setAdapter(null);
    }

    /* match holder activity indicator */

    private void startLoadingInMatchHolder(MatchHolder matchHolder) {

        // Swaps the more button for its spinner; holders without these views are skipped.
        if (matchHolder != null) {

            if (matchHolder.getMoreTextView() != null) {
                matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
            }
            if (matchHolder.getMoreProgressBar() != null) {
                matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the spinner and shows the more button on success or hides it on failure; each view is
     * checked for null first.
     */
    private void stopLoadingInMatchHolder(MatchHolder matchHolder, boolean hadCompletedSuccessfully) {

        // if hadCompletedSuccessfully is false, hide textView, else show

        if (matchHolder != null) {

            if (matchHolder.getMoreTextView() != null) {
                if (hadCompletedSuccessfully) {
                    matchHolder.getMoreTextView().setVisibility(View.VISIBLE);
                } else {
                    matchHolder.getMoreTextView().setVisibility(View.GONE);
                }
            }
            if (matchHolder.getMoreProgressBar() != null) {
                matchHolder.getMoreProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Spaces the horizontal cards. Example with 5 cards: position 0 gets 16dp start and 8dp end,
     * positions 1 to 3 get 0 and 8dp, and position 4 gets 0 and 16dp. With one card, position 0
     * takes the first-card margins. The count comes from mMatchesAdapter, which therefore must
     * exist whenever a card binds.
     */
    private void adjustConstraintLayoutMarginsForPosition(ConstraintLayout constraintLayout, int position) {

        // the first card gets a 16dp start margin, the last card a 16dp
        // end margin, and all cards are spaced by 8dp end margins
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams();

        if (position == 0) {
            // first card
            layoutParams.setMarginStart(mMargin16dp);
            layoutParams.setMarginEnd(mMargin8dp);
        } else if (position == (mMatchesAdapter.getItemCount() - 1)) {
            // last card
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(mMargin16dp);
        } else {
            // all the other cards
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(mMargin8dp);
        }

        // apply changes
        constraintLayout.setLayoutParams(layoutParams);
    }

    private void showRoutesOrBuddies(int showRoutesOption, Route route) {

        // For bike and walk cards. Buddies show the match list with the info button. Routes show
        // the step list when a route exists, or the match list holding only a footer when there is
        // none.
        if (showRoutesOption == SHOW_BUDDIES) {

            // showing buddies, with info button
            mCardItemInfoImageButton.setVisibility(View.VISIBLE);
            mCardItemOptionImageButton2.setVisibility(View.GONE);

            // hide table view,
            hideTableView();
            showCollectionView();
        } else {
            // show routes only
            if (showRoutesOption == SHOW_ROUTES) {

                // hide the selected match's route
                hideMatchRoute();

                // no info button for routes
                mCardItemInfoImageButton.setVisibility(View.GONE);

                if (route != null) {
                    // has directions
                    mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
                    showTableView();
                    hideCollectionView();
                } else {
                    // has no directions table items
                    mCardItemOptionImageButton2.setVisibility(View.GONE);
                    hideTableView();
                    showCollectionView();
                }
            }
        }
    }

    /* ************** menu selections ************** */

    private void selectCarpoolers() {

        // While matches are loading this re-posts itself every 300 ms, and keeps doing so until
        // isGettingMatches turns false.
        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectCarpoolers, 300);
            return;
        }

        // remove the user's route from the map
        hideUsersRoute();

        // setup menu item's activity indicator
        mCarpoolProgressBar.setVisibility(View.VISIBLE);
        // The count text is hidden while the spinner shows, and the callback brings both back.
        mCarpoolTextView.setVisibility(View.GONE);

        Matches.get().fetchCarpoolers(getActivity(), new Matches.MatchesCallbackInterface() {
            @Override
            public void doneFetchingMatches(Exception exception) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // turn off activity indicator
                            mCarpoolProgressBar.setVisibility(View.GONE);
                            mCarpoolTextView.setVisibility(View.VISIBLE);

                            if (exception == null) {
                                // On success the carpool card opens and park-and-ride lots are
                                // turned on.
                                showCarpoolers();
                                turnOnParkAndRideLots();
                            } else {
                                showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_matches_error_alert_message));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the park-and-ride map option on and refetches special locations, unless the user set
     * that option themselves or it is already on. The check runs on the calling thread; only the
     * redraw is posted to the UI thread.
     */
    private void turnOnParkAndRideLots() {

        // turn on park and rides unless the user set them

        Runnable runnable = () -> {

            if (!mUserSelectedParkAndRideLots) {
                if (!Matches.get().getMapOptions().isParkRideLots()) {

                    Matches.get().getMapOptions().setParkRideLots(true);

                    SpecialLocations.get().fetchSpecialLocations(getActivity(), new SpecialLocations.FetchSpecialLocationsCallbackInterface() {
                        @Override
                        public void doneFetchingSpecialLocations(Exception exception) {

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMap();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        // run on the calling (main) thread
        runnable.run();
    }

    /**
     * Mirror of turnOnParkAndRideLots without a refetch: it flips the option off and redraws,
     * unless the user set it themselves or it is already off.
     */
    private void turnOffParkAndRideLots() {

        // turn off Park and Rides unless the user set them

        Runnable runnable = () -> {

            if (!mUserSelectedParkAndRideLots) {
                if (Matches.get().getMapOptions().isParkRideLots()) {

                    Matches.get().getMapOptions().setParkRideLots(false);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // update the map on the UI thread
                                updateMap();
                            }
                        });
                    }
                }
            }
        };

        // run on the calling (main) thread
        runnable.run();
    }

    private void selectVanpools() {

        // Same wait-and-retry as selectCarpoolers.
        if (Matches.get().isGettingMatches()) {

            // still fetching matches, check again in 1/3 second
            new Handler().postDelayed(this::selectVanpools, 300);
            return;
        }

        // remove the user's route from the map
        hideUsersRoute();
        // setup activity indicator
        mVanpoolProgressBar.setVisibility(View.VISIBLE);
        mVanpoolTextView.setVisibility(View.GONE);

        // fetch providers first, then vanpools
        if (getActivity() != null) {
            // Vanpool providers are fetched first, and vanpools only after that succeeds; a
            // provider failure skips the vanpool fetch, stops the spinner and shows the vanpool
            // error.
            VanpoolProviders.get().fetchProviders(getActivity(), new VanpoolProviders.VanpoolProvidersCallbackInterface() {
                @Override
                public void doneFetchingProviders(Exception exception) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (exception == null) {

                                    Matches.get().fetchVanpools(getActivity(), new Matches.MatchesCallbackInterface() {
                                        @Override
                                        public void doneFetchingMatches(Exception exception1) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // turn off activity indicator
                                                        mVanpoolProgressBar.setVisibility(View.GONE);
                                                        mVanpoolTextView.setVisibility(View.VISIBLE);

                                                        if (exception1 == null) {
                                                            // On success the vanpool card opens and
                                                            // park-and-ride lots are turned on.
                                                            showVanpools();

                                                            // turn on park/ride lots map option
                                                            turnOnParkAndRideLots();
                                                        } else {

                                                            // show alert box
                                                            showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_vanpool_matches_error_alert_message));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                } else {

                                    // turn off activity indicator
                                    mVanpoolProgressBar.setVisibility(View.GONE);
                                    mVanpoolTextView.setVisibility(View.VISIBLE);

                                    // show alert box
                                    showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_vanpool_matches_error_alert_message));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void selectVolunteerProviders() {

        // Waits on the volunteer provider fetch rather than the match fetch, then shows the list
        // already loaded, without a new request.
        if (Matches.get().isGettingVolunteerProviders()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectVolunteerProviders, 300);
            return;
        }

        showVolunteerProviders();
    }

    private void selectTransit() {

        // Transit, bike and walk reuse the routes conductSearch already fetched, so selecting one
        // only waits for matches, clears the user's route, turns automatic park-and-ride off and
        // swaps the card.
        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectTransit, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showTransit();
    }

    private void selectBike() {

        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectBike, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showBike();
    }

    private void selectWalk() {

        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectWalk, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showWalk();
    }

    /**
     * This method checks if there are trip posts and brings up the trip posts view.
     */
    private void selectTripPosts() {
        // Guests get the join-or-sign-in dialog instead.
        if (User.get(getActivity()).isLoggedIn()) {
            // The card goes back to its summary form before anything else happens.
            dismissCard();
            // A stored trip post error blocks the screen and shows an alert.
            if (TripPosts.get().getErrorGettingTripPosts() == null) {
                // Trip posts open when the criteria have both ends or the user already has posts.
                // Events are refreshed first, and the posts screen opens only if that refresh
                // succeeded.
                if (getActivity() != null && (Matches.get().getCriteria().haveOriginAndDestination() || !TripPosts.get().getPosts().isEmpty())) {
                    mSystemActivityDialog.showLoading(true);
                    EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                        @Override
                        public void doneFetchingEventsDestination(final boolean downloaded, final Exception e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSystemActivityDialog.hide();
                                        if (e == null) {
                                            // Only refresh when new events and destinations were downloaded.
                                            if (downloaded) {
                                                downloadedEventsAndDestinations();
                                            }
                                            showTripPosts();
                                        } else {
                                            showOKAlert(getString(R.string.alert_title_all_done_exclaim), getString(R.string.error_fetching_events_destinations));
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Otherwise the message says what is missing, and event trips ask for an event
                    // instead of a destination. Example: an origin without a destination on an
                    // event trip adds the destination-instructions text after the no-posts line.
                    StringBuilder message = new StringBuilder();
                    message.append(getString(R.string.you_have_no_trip_posts));
                    message.append("\n\n");

                    if (Matches.get().getCriteria().getOrigin() == null && Matches.get().getCriteria().getDestination() == null) {
                        if (Matches.get().getCriteria().getTripType() == 3) {
                            message.append(getString(R.string.post_type_dismiss_order_instructions));
                        } else {
                            message.append(getString(R.string.please_pick_origin_and_destination));
                        }
                    } else if (Matches.get().getCriteria().getOrigin() == null) {
                        message.append(getString(R.string.please_pick_origin));
                    } else if (Matches.get().getCriteria().getDestination() == null) {
                        if (Matches.get().getCriteria().getTripType() == 3) {
                            message.append(getString(R.string.post_type_dismiss_destination_instructions));
                        } else {
                            message.append(getString(R.string.please_pick_destination));
                        }
                    }
                    showOKAlert(getString(R.string.alert_title_almost_there), message.toString());
                }
            } else {
                showOKAlert(getString(R.string.alert_title_all_done_exclaim), getString(R.string.error_getting_trip_posts));
            }
        } else {
            createJoinSignInAlert();
            mJoinSignInAlert.setMessage(getString(R.string.sign_in_text));
            mJoinSignInAlert.show();
        }
    }

    private void changedCarpoolDriversRiders() {
        // After a filter change, drops the selected match and its route and reattaches the
        // adapter, which rebinds with the newly filtered list.
        hideMatchRoute();
        mSelectedMatchViewHolderPosition =  -1;
        mSelectedTransitRouteViewHolderPosition =  -1;
        updateCarpoolButton();
        showCollectionView();
    }

    private void changedTransitRoutesBuddies() {
        // Routes mode also drops the selected buddy and its route; buddies mode hides the time
        // option and shows the info button.
        updateTransitButtons();
        if (mTransitRoutesBuddies == SHOW_BUDDIES) {
            mCardItemInfoImageButton.setVisibility(View.VISIBLE);
            mCardItemOptionTextView2.setVisibility(View.GONE);
            mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else {
            mCardItemInfoImageButton.setVisibility(View.GONE);
            mCardItemOptionTextView2.setVisibility(View.VISIBLE);
            mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
            hideMatchRoute();
            mSelectedMatchViewHolderPosition = -1;
        }
        hideTableView();
        showCollectionView();
    }

    private void changedBikeRoutesBuddies() {
        // Updates the bike option text, then chooses which list to show.
        updateBikeButtons();
        showRoutesOrBuddies(mBikeRoutesBuddies, Matches.get().getUsersBikeRoute());
    }

    private void changedWalkRoutesBuddies() {
        // Updates the walk option text, then chooses which list to show.
        updateWalkButtons();
        showRoutesOrBuddies(mWalkRoutesBuddies, Matches.get().getUsersWalkRoute());
    }

    private void showCarpoolers() {
        // Each showX method sets the mode and its icon, fills the option text, draws the user's
        // route where there is one, logs the view for the modes that log, and calls showCard,
        // whose animation swaps in the card contents.
        mSelectedCardItem = CARD_SELECTION_CARPOOL;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_carpool_light_background);

        displayNumberOfMatches(Matches.get().getTotalCarpoolers(), mCarpoolTextView, mCarpoolProgressBar);
        updateCarpoolButton();
        showUsersRoute();
        showCard();
    }

    private void showVanpools() {
        // Vanpools share the driving route with carpool.
        mSelectedCardItem = CARD_SELECTION_VANPOOL;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_vanpool_light_background);

        displayNumberOfMatches(Matches.get().getTotalVanpools(), mVanpoolTextView, mVanpoolProgressBar);
        updateVanpoolButton();
        showUsersRoute();
        showCard();
    }

    private void showVolunteerProviders() {
        // Volunteer providers draw no user route, since showUsersRoute has no case for them.
        mSelectedCardItem = CARD_SELECTION_VOLUNTEER_PROVIDERS;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_volunteer_provider_light_background);

        displayNumberOfMatches(Matches.get().getVolunteerProviders().size(), mVolunteerProviderTextView, mVolunteerProviderProgressBar);
        updateVolunteerProvidersButton();
        showUsersRoute();
        Matches.get().logVolunteerProvidersViewed(getActivity());
        showCard();
    }

    private void showTransit() {
        // Transit draws no route here; a route appears once a transit route card is tapped.
        mSelectedCardItem = CARD_SELECTION_TRANSIT;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_transit_light_background);

        updateTransitButtons();
        Matches.get().logTransitRoutesViewed(getActivity());
        showCard();
    }

    private void showBike() {
        // The bike and walk cards draw the user's own route as soon as they open.
        mSelectedCardItem = CARD_SELECTION_BIKE;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_bike_light_background);

        updateBikeButtons();
        showUsersRoute();
        Matches.get().logViewedBikeRoute(getActivity());
        showCard();
    }

    private void showWalk() {
        mSelectedCardItem = CARD_SELECTION_WALK;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_walk_light_background);

        updateWalkButtons();
        showUsersRoute();
        Matches.get().logViewedWalkRoute(getActivity());
        showCard();
    }

    /**
     * This method opens the trip posts screen, passing the selected event destination for trip type 3.
     */
    private void showTripPosts() {
        // Opens the trip posts screen, passing the selected event only on event trips, and skips
        // the next refresh.
        hideInfoWindows(true);
        TripPostsFragment fragment = TripPostsFragment.newInstance((Matches.get().getCriteria().getTripType() == 3) ? mSelectedEventDestination : null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

    private void showCardItemOptionsMenu() {
        // Option 1 opens a sheet for the current mode, built once and kept. Carpool chooses the
        // filter; transit, bike and walk choose routes or buddies. Choosing buddies fetches first
        // and switches only when the fetch returns. Volunteer providers open the criteria screen
        // when branding allows filtering, and vanpool has no case.
        switch (mSelectedCardItem) {
            case CARD_SELECTION_CARPOOL:
                if (mCarpoolOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    LinearLayout option3LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each option sets the filter, refreshes the list and closes the
                            // sheet.
                            mCarpoolerFilter = CARPOOLERS_ALL;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCarpoolerFilter = CARPOOLERS_DRIVER;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    option3LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCarpoolerFilter = CARPOOLERS_RIDERS;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    TextView option3TextView = viewRootID.findViewById(R.id.button_sheet_option_3_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);
                    ImageView option3ImageView = viewRootID.findViewById(R.id.button_sheet_option_3_image_view);

                    title.setText(getString(R.string.which_carpoolers_title));
                    option1TextView.setText(getString(R.string.all_carpoolers_drivers_and_riders));
                    option2TextView.setText(getString(R.string.carpool_drivers));
                    option3TextView.setText(getString(R.string.carpool_riders));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.qummute_type_carpool_light_background);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_car);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option3ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option3ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mCarpoolOptionsSheet = new BottomSheetDialog(getActivity());
                        mCarpoolOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mCarpoolOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            // Opened expanded so every option shows without dragging.
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mCarpoolOptionsSheet.show();
                break;

            case CARD_SELECTION_TRANSIT:
                if (mTransitOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Transit offers two options, so the third row is hidden.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Routes need no fetch, since they came with the search.
                            mTransitRoutesBuddies = SHOW_ROUTES;
                            changedTransitRoutesBuddies();
                            mTransitOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the sheet and shows loading; the switch to buddies runs once
                            // the fetch returns, whatever e holds.
                            mTransitOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchTransitBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                mTransitRoutesBuddies = SHOW_BUDDIES;
                                                changedTransitRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.transit_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_transit_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mTransitOptionsSheet = new BottomSheetDialog(getActivity());
                        mTransitOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mTransitOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mTransitOptionsSheet.show();
                break;

            case CARD_SELECTION_BIKE:
                if (mBikeOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Bike sheet mirrors the transit one with bike buddies.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBikeRoutesBuddies = SHOW_ROUTES;
                            changedBikeRoutesBuddies();
                            mBikeOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBikeOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchBikeBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                mBikeRoutesBuddies = SHOW_BUDDIES;
                                                changedBikeRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.bike_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_bike_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mBikeOptionsSheet = new BottomSheetDialog(getActivity());
                        mBikeOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mBikeOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mBikeOptionsSheet.show();
                break;

            case CARD_SELECTION_WALK:
                if (mWalkOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Walk sheet mirrors the transit one with walk buddies.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWalkRoutesBuddies = SHOW_ROUTES;
                            changedWalkRoutesBuddies();
                            mWalkOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWalkOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchWalkBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                mWalkRoutesBuddies = SHOW_BUDDIES;
                                                changedWalkRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.walk_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_walk_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mWalkOptionsSheet = new BottomSheetDialog(getActivity());
                        mWalkOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mWalkOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mWalkOptionsSheet.show();
                break;

            case CARD_SELECTION_VOLUNTEER_PROVIDERS:
                // Filtering is a branding option; without it option 1 does nothing for volunteer
                // providers.
                if (getActivity() != null && Branding.get(getActivity()).isVolunteerProviderFiltering()) {
                    hideInfoWindows(true);
                    VolunteerProvidersCriteriaFragment fragment = VolunteerProvidersCriteriaFragment.newInstance();
                    BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                    if (bottomNavActivity != null) {
                        bottomNavActivity.changeFragment(fragment);
                        mDontRefreshTripPlanner = true;
                    }
                }
                break;
        }
    }

    private void showCardItemOptions2Menu() {
        // Only the transit card's option 2 opens anything; bike and walk use it as a plain label.
        if (mSelectedCardItem == CARD_SELECTION_TRANSIT) {
            showTransitRouteOptions();
        }
    }

    private void showCardItemInfo() {
        // The info text explains buddies, so each case acts only in buddies mode.
        switch (mSelectedCardItem) {
            case CARD_SELECTION_TRANSIT:
                if (mTransitRoutesBuddies == SHOW_BUDDIES) {
                    showOKAlert(getString(R.string.qummute_friends_transit_buddies), getString(R.string.qummute_friends_transit_buddies_info));
                }
                break;

            case CARD_SELECTION_BIKE:
                if (mBikeRoutesBuddies == SHOW_BUDDIES) {
                    showOKAlert(getString(R.string.qummute_friends_bike_buddies), getString(R.string.qummute_friends_bike_buddies_info));
                }
                break;

            case CARD_SELECTION_WALK:
                if (mWalkRoutesBuddies == SHOW_BUDDIES) {
                    showOKAlert(getString(R.string.qummute_friends_walk_buddies), getString(R.string.qummute_friends_walk_buddies_info));
                }
                break;
        }
    }

    /**
     * This method clears the selected transit route and opens the transit criteria screen.
     */
    private void showTransitRouteOptions() {
        // Drops the transit route selection and its drawing, rebinds the cards so none stays
        // highlighted, then opens the transit criteria screen.
        hideInfoWindows(true);
        TransitCriteriaFragment fragment = TransitCriteriaFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            hideUsersRoute();
            mSelectedTransitRouteViewHolderPosition = -1;
            mSelectedTransitRoute = null;
            mMatchesAdapter.notifyDataSetChanged();

            bottomNavActivity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

  /**
   * Shows the number of carpoolers for the current carpool filter.
   */
  private void updateCarpoolButton() {

    int totalMatches;
    // Picks the count for the current filter and the singular text only for exactly one: 0 and
    // counts above 1 use the plural. Counts above 100 read 100+.
    String optionText = "";

    switch (mCarpoolerFilter) {
      case CARPOOLERS_ALL:
        totalMatches = Matches.get().getTotalCarpoolers();
        final String numberOfMatches = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_carpooler, numberOfMatches);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_carpoolers, numberOfMatches);
        }
        break;

      case CARPOOLERS_DRIVER:
        totalMatches = Matches.get().getCarpoolDrivers().size();
        final String numberOfDrivers = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_driver, numberOfDrivers);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_drivers, numberOfDrivers);
        }
        break;

      case CARPOOLERS_RIDERS:
        totalMatches = Matches.get().getCarpoolRiders().size();
        final String numberOfRiders = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_rider, numberOfRiders);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_riders, numberOfRiders);
        }
        break;
    }

    updateOptionsButton1(optionText, R.drawable.ic_filter);
  }

  private void updateVanpoolButton() {

    // Vanpool option text with no icon (resource 0), singular only for exactly one vanpool.
    final String numberOfVanpools =
       numberOfMatchesString(Matches.get().getTotalVanpools());
    if (Matches.get().getTotalVanpools() == 1) {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_vanpool, numberOfVanpools), 0);
    } else {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_vanpools, numberOfVanpools), 0);
    }
  }

  private void updateVolunteerProvidersButton() {

    // Filter icon only when branding allows volunteer filtering.
    int filterResId = 0;
    final String numberOfVolunteers =
       numberOfMatchesString(Matches.get().getVolunteerProviders().size());
    if (Branding.get(getActivity()).isVolunteerProviderFiltering()) {
      filterResId = R.drawable.ic_filter;
    }
    if (Matches.get().getVolunteerProviders().size() == 1) {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_volunteer_provider, numberOfVolunteers),
         filterResId);
    } else {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_volunteer_providers, numberOfVolunteers),
         filterResId);
    }
  }

  /**
   * Updates both option buttons of the transit card.
   */
  private void updateTransitButtons() {

    // While fetching, option 1 reads the lower-cased connecting text; with no routes both counts
    // are passed as 0; otherwise the route count and the buddy total.
    if (mGettingUsersTransitRoutes) {
      updateOptionsButton1(getString(R.string.connecting).toLowerCase(Locale.getDefault()), 0);
    }
    else if (Matches.get().getUsersTransitRoutes().isEmpty()) { // no routes
      updateOptionsButton1(mTransitRoutesBuddies, 0, 0);
    }
    else { // show # of transit routes and # of buddies
      updateOptionsButton1(mTransitRoutesBuddies, Matches.get().getUsersTransitRoutes().size(),
                           Matches.get().getTotalTransitBuddies());
    }

    // Option 2 (drop-down arrow) shows time
    updateOptionsButton2(mSelectedCardItem, mTransitRoutesBuddies);
  }

  /**
   * Updates both option buttons of the bike card.
   */
  private void updateBikeButtons() {

    // Option 1 shows '# of routes' or '# of buddies' info
    updateOptionsButton1(mBikeRoutesBuddies,
                         (Matches.get().getUsersBikeRoute() != null) ? 1 : 0,
                         Matches.get().getTotalBikeBuddies());

    // Option 2 shows duration and distance info
    updateOptionsButton2(mSelectedCardItem, mBikeRoutesBuddies);
  }

  /**
   * Updates both option buttons of the walk card.
   */
  private void updateWalkButtons() {

    // Option 1 shows '# of routes' or '# of buddies' info
    updateOptionsButton1(mWalkRoutesBuddies,
                         (Matches.get().getUsersWalkRoute() != null) ? 1 : 0,
                         Matches.get().getTotalWalkBuddies());

    // Option 2 shows duration and distance info
    updateOptionsButton2(mSelectedCardItem, mWalkRoutesBuddies);
  }

  /**
   * @param routesOrBuddiesText    10 for the '# of routes' text, otherwise '# of buddies'
   * @param userTripsCount         # of trips the user has (if routesOrBuddiesText == 10)
   * @param userBuddiesCount       # of buddies for the user (otherwise)
   */
  private void updateOptionsButton1(int routesOrBuddiesText, int userTripsCount, int userBuddiesCount) {

    // Example: SHOW_ROUTES with one trip uses the singular route text with 1. Route counts use
    // Format.integer directly, while buddy counts go through numberOfMatchesString and cap at
    // 100+.
    String optionText = "";

    if (routesOrBuddiesText == SHOW_ROUTES) { // '# of routes' text
      if (userTripsCount == 1) {
        optionText = getString(R.string.bt_triplayout_opt_route, Format.get().integer(userTripsCount));
      } else {
        optionText = getString(R.string.bt_triplayout_opt_routes, Format.get().integer(userTripsCount));
      }
      updateOptionsButton1(optionText, R.drawable.ic_filter);
    } else { // '# of buddies' text
      final String numberOfBuddies = numberOfMatchesString(userBuddiesCount);
      if (userBuddiesCount == 1) {
        optionText = getString(R.string.bt_triplayout_opt_buddy, numberOfBuddies);
      } else {
        optionText = getString(R.string.bt_triplayout_opt_buddies, numberOfBuddies);
      }
      updateOptionsButton1(optionText, R.drawable.ic_filter);
    }
  }

  private void updateOptionsButton1(String optionText, int imageRes) {

    // Resource 0 removes the icon.
    mCardItemOptionTextView1.setText(optionText);
    mCardItemOptionImageButton1.setImageResource(imageRes);
  }

  /**
   * Shows option 2 for the transit (3), bike (4) and walk (5) cards in routes mode (10).
   */
  private void updateOptionsButton2(int cardItem, int routesBuddies) {

    // Option 2 shows only for transit, bike and walk in routes mode; any other card leaves it as
    // it is.
    String optionText = "";

    switch (cardItem) {
      case CARD_SELECTION_TRANSIT:
        // Drop down arrow means leave by or arrive by
        if (routesBuddies != SHOW_ROUTES || mGettingUsersTransitRoutes) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // leave by or arrive by info
          // Today's times use the short format, other days add the date; arrive-by and leave-by
          // pick different wording.
          if (Calendar.get().dateSameAsDate(new Date(),
             Matches.get().getTransitCriteria().getDateTime())) {
            if (Matches.get().getTransitCriteria().isArriveBy()) {
              optionText = getString(R.string.bt_triplayout_opt_arrive,
                                     mTransitTodayDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            } else {
              optionText = getString(R.string.bt_triplayout_opt_leave,
                                     mTransitTodayDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            }
          } else {
            if (Matches.get().getTransitCriteria().isArriveBy()) {
              optionText = getString(R.string.bt_triplayout_opt_arrive,
                                     mTransitDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            } else {
              optionText = getString(R.string.bt_triplayout_opt_leave,
                                     mTransitDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            }
          }

          updateOptionsButton2(optionText, R.drawable.ic_filter);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
        }
        break;

      case CARD_SELECTION_BIKE:
        // show duration and distance of the user's bike route
        if (routesBuddies != SHOW_ROUTES || Matches.get().getUsersBikeRoute() == null) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // duration and distance info
          // Example: a 1800-second route gives 30 and the minutes text, then distanceTextFromMiles
          // of about 3.107 (5000 metres) in parentheses.
          optionText = durationText(Matches.get().getUsersBikeRoute().getDuration())
             + " (" + distanceTextFromMeters(
             Matches.get().getUsersBikeRoute().getDistance()) + ")";
          updateOptionsButton2(optionText, 0);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          // Bike and walk show option 2 as text only, with no icon button.
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        }
        break;

      case CARD_SELECTION_WALK:
        // show duration and distance of the user's walk route
        if (routesBuddies != SHOW_ROUTES || Matches.get().getUsersWalkRoute() == null) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // duration and distance info
          optionText = durationText(Matches.get().getUsersWalkRoute().getDuration())
             + " (" + distanceTextFromMeters(Matches.get().getUsersWalkRoute().getDistance()) + ")";
          updateOptionsButton2(optionText, 0);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        }
        break;
    }
  }

  /**
   * @param optionText  text of button
   */
  private void updateOptionsButton2(String optionText, int imageRes) {

    // Resource 0 removes the icon.
    mCardItemOptionTextView2.setText(optionText);
    mCardItemOptionImageButton2.setImageResource(imageRes);
  }

  /**
   * Called when match card is tapped
   */
  private void selectMember(
     final Match match,
     final MatchHolder matchHolder) {

    // Without a positive member id nothing can be fetched, so the selection is dropped and the
    // more button is hidden.
    if (match == null || match.getMember() == null
       || match.getMember().getMemberId() <= 0) {
      mSelectedMatch = null;
      stopLoadingInMatchHolder(matchHolder, false);
      return;
    }

    if (matchHolder != null) {
      // Spinner in place of the more button while details load.
      matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
      matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
    }

    // card type selected
    boolean driving = (mSelectedCardItem == CARD_SELECTION_CARPOOL);
    boolean transit = (mSelectedCardItem == CARD_SELECTION_TRANSIT);
    boolean bike = (mSelectedCardItem == CARD_SELECTION_BIKE);
    boolean walk = (mSelectedCardItem == CARD_SELECTION_WALK);

    // Logged in: load the member, then a volunteer profile or trip post the match refers to if not
    // yet loaded, then saveMemberDetails. Guests go straight to saveMemberDetails.
    if (User.get(getActivity()).isLoggedIn()) {
      final boolean isTransitRoute = transit;
      final boolean isBikeRoute = bike;
      final boolean isWalkRoute = walk;
      final boolean isMemberRoute = driving;
      match.getMember().fetchMember(getActivity(), Matches.get().getSearchId(),
         isMemberRoute,
         isTransitRoute, isBikeRoute, isWalkRoute, false,
         new Member.MemberCallbackInterface()
         {
           @Override
           public void doneUpdatingMember(final Exception exception)
           {
             if (getActivity() != null) {
               getActivity().runOnUiThread(new Runnable() {
                 public void run() {
                   if (exception == null) {
                     // The volunteer profile is checked first, so a match with both a volunteer id
                     // and a trip post id only loads the profile here.
                     if (match.getMatchVolunteer() > 0
                        && match.getMember().getVolunteerProfile() == null) {
                       match.getMember().fetchVolunteerTripProfile(
                          getActivity(), match.getMatchVolunteer(),
                          new Member.MemberCallbackInterface() {
                            @Override
                            public void doneUpdatingMember(final Exception volunteerException) {
                              if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                  public void run() {
                                    if (volunteerException == null) {
                                      saveMemberDetails(match, matchHolder);
                                    } else {
                                      errorFetchingMemberDetails();
                                    }
                                  }
                                });
                              }
                            }
                          });
                     } else if (match.getMatchTripPost() > 0
                        && match.getMember().getTripPost() == null) {
                       match.getMember().fetchTripPost(
                          getActivity(), match.getMatchTripPost(),
                          new Member.MemberCallbackInterface() {
                            @Override
                            public void doneUpdatingMember(final Exception tripPostException) {
                              if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                  public void run() {
                                    if (tripPostException == null) {
                                      saveMemberDetails(match, matchHolder);
                                    } else {
                                      errorFetchingMemberDetails();
                                    }
                                  }
                                });
                              }
                            }
                          });
                     } else {
                       saveMemberDetails(match, matchHolder);
                     }
                   } else {
                     errorFetchingMemberDetails();
                   }
                 }
               });
             }
           }
         });
    } else {
      saveMemberDetails(match, matchHolder);
    }
  }

  /**
   * Alert shown when the member details could not be fetched.
   */
  private void errorFetchingMemberDetails() {

    // Shared error alert for any failed member detail fetch.
    showOKAlert(getString(R.string.call_failed),
       getString(R.string.location_not_matched_no_distance));
  }

  /**
   * Stores the selected match and fetches its route for the selected card.
   */
  private void saveMemberDetails(Match match, MatchHolder matchHolder) {

    // Stores the selection and brings back the more button; logged-in users then get the route
    // between the member's endpoints for the current mode.
    mSelectedMatch = match;
    stopLoadingInMatchHolder(matchHolder, true);

    if (User.get(getActivity()).isLoggedIn()) {
      // get details of route to match
      Location origin = null;
      Location destination = null;
      if (match.getMember() != null) {
        // Commutes use home to organization. One-time and event trips prefer the volunteer pickup
        // and dropoff, then the trip post's ends, then home to organization. Any other trip type
        // leaves both ends null and fetches nothing.
        switch (Matches.get().getCriteria().getTripType()) {
          case 1: // home to organization
            origin = match.getMember().getHome();
            if (match.getMember().getOrganization() != null) {
              destination = match.getMember().getOrganization().getSelectedLocation();
            }
            break;
          case 2:
          case 3:
            // volunteer profile?
            if (match.getMember().getVolunteerProfile() != null
               && match.getMember().getVolunteerProfile().getPickup() != null
               && match.getMember().getVolunteerProfile().getDropoff() != null) {
              origin = match.getMember().getVolunteerProfile().getPickup();
              destination = match.getMember().getVolunteerProfile().getDropoff();
            } else
            // trip post?
            if (match.getMember().getTripPost() != null
               && match.getMember().getTripPost().getOrigin() != null
               && match.getMember().getTripPost().getDestination() != null) {
              origin = match.getMember().getTripPost().getOrigin();
              destination = match.getMember().getTripPost().getDestination();
            } else { // use defaults
              origin = match.getMember().getHome();
              if (match.getMember().getOrganization() != null) {
                destination = match.getMember().getOrganization().getSelectedLocation();
              }
            }
            break;
        }
      }

      // if found origin and destination
      if (origin != null && destination != null
         && origin.haveLatitudeAndLongitude() && destination.haveLatitudeAndLongitude()) {
        switch (mSelectedCardItem) {
          case CARD_SELECTION_CARPOOL: // drive
            match.getMember().fetchDrivingRoute(getActivity(), origin, destination,
                                          new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      // Redraws once the fetch returns, whatever exception it reports;
                      // showMatchRoute draws whatever route the member then holds.
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case CARD_SELECTION_TRANSIT: // transit
            match.getMember().fetchTransitRoute(getActivity(), origin, destination,
                                          new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case CARD_SELECTION_BIKE: // bike
            match.getMember().fetchBikeRoute(getActivity(), origin, destination,
                    new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case CARD_SELECTION_WALK: // walk
            match.getMember().fetchWalkRoute(getActivity(), origin, destination,
                    new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;
        }
      }
    }
  }

  /**
   * Opens the member's details, or asks the user to join or sign in.
   */
  private void showMemberDetails(Match match) {

    // Without a positive member id there is no screen to open.
    if (match == null || match.getMember() == null
       || match.getMember().getMemberId() <= 0) {
      return;
    }

    if (User.get(getActivity()).isLoggedIn()) {

      // Opens MemberFragment with the search id and flags for the current mode, and skips the next
      // refresh.
      hideInfoWindows(true);

      MemberFragment fragment = null;
      final Member member = match.getMember();
      final int tripType = Matches.get().getCriteria().getTripType();
      final int searchId = Matches.get().getSearchId();
      final boolean isTransitRoute = (mSelectedCardItem == CARD_SELECTION_TRANSIT);
      final boolean isBikeRoute = (mSelectedCardItem == CARD_SELECTION_BIKE);
      final boolean isWalkRoute = (mSelectedCardItem == CARD_SELECTION_WALK);
      final boolean isMemberRoute = (mSelectedCardItem == CARD_SELECTION_CARPOOL);
      final boolean showNoDriverContactInfo = false;
      fragment = MemberFragment.newInstance(member, showNoDriverContactInfo,
         tripType, searchId, isMemberRoute, isTransitRoute, isBikeRoute, isWalkRoute);

      BottomNavActivity activity = (BottomNavActivity) getActivity();
      if (activity != null) {
        activity.changeFragment(fragment);
        mDontRefreshTripPlanner = true;
      }
    } else {
      // Guests see the join-or-sign-in dialog with the free-to-join message.
      createJoinSignInAlert();
      mJoinSignInAlert.setMessage(getString(R.string.free_to_join));

      // show the alert
      mJoinSignInAlert.show();
    }
  }

  /**
   * Shows the volunteer provider's overview, with a link button if it has a link.
   */
  private void showVolunteerProvider(final VolunteerProvider provider) {

    // Dialog with the provider's overview. When a link exists, a button titled with the link
    // title, or the learn-more text when that is empty, logs the visit and opens the link.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(provider.getName());
    builder.setMessage(provider.getOverview());
    builder.setNegativeButton(android.R.string.cancel, null);

    // if volunteer provider link included
    if (provider.getLinkURL() != null && !provider.getLinkURL().isEmpty()) {
      String buttonTitle = provider.getLinkTitle();
      if (buttonTitle == null || buttonTitle.isEmpty()) {
        buttonTitle = getString(R.string.learn_more);
      }

      builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface whichbutton, int arg1) {
          Uri website = Uri.parse(provider.getLinkURL());
          if (website != null) {
            Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), provider);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(website);
            startActivity(intent);
          }
        }
      });
    }

    builder.create().show();
  }

  private void selectVanpool(final Match match, final MatchHolder matchHolder) {

    // Without a vanpool and a positive vanpool id the selection is dropped and the more button
    // hidden.
    if (match == null || match.getVanpool() == null
       || match.getVanpoolId() <= 0) {
      mSelectedMatch = null;
      stopLoadingInMatchHolder(matchHolder, false);
      return;
    }

    if (matchHolder != null) {
      matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
      matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
    }

    // Loads vanpool details, marks it selected, then fetches its road route and draws it only when
    // that succeeds. The detail callback carries on whatever its own exception is.
    final int searchId = Matches.get().getSearchId();
    final boolean showRouteDetails = false;
    match.getVanpool().fetchVanpool(getActivity(), searchId, showRouteDetails,
       new Vanpool.VanpoolCallbackInterface()
       {
         @Override
         public void doneUpdatingVanpool(final Exception exception)
         {
           if (getActivity() != null) {
             getActivity().runOnUiThread(new Runnable() {
               public void run() {
                 mSelectedMatch = match;
                 stopLoadingInMatchHolder(matchHolder, true);
                 // show the road route
                 match.getVanpool().fetchDrivingRoute(getActivity(),
                    new Vanpool.VanpoolCallbackInterface() {
                      @Override
                      public void doneUpdatingVanpool(final Exception routeException) {
                        if (getActivity() != null) {
                          getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                              if (routeException == null) {
                                showMatchRoute();
                              }
                            }
                          });
                        }
                      }
                    });
               }
             });
           }
         }
       });
  }

  /**
   * Shows the details of a tapped vanpool stop.
   */
  private void showVanpoolStopDetails(VanpoolStop stop) {

    // Alert titled with the stop number and showing the stop details; a null stop is ignored.
    if (stop != null) {
      showOKAlert(getString(R.string.directions_stop_x, String.valueOf(stop.getNumber())),
         stop.getDetails());
    }
  }

  /**
   * Opens the details of the match's vanpool.
   *
   * @param match  the selected vanpool match
   */
  private void showVanpoolDetails(Match match) {

    // Needs a vanpool with a positive id; otherwise nothing opens.
    if (match == null || match.getVanpool() == null
       || match.getVanpool().getVanpoolId() <= 0) {
      return;
    }

    hideInfoWindows(true);
    VanpoolFragment fragment = null;
    Vanpool vanpool = match.getVanpool();
    fragment = VanpoolFragment.newInstance(vanpool);

    BottomNavActivity activity = (BottomNavActivity) getActivity();
    if (activity != null) {
      activity.changeFragment(fragment);
      mDontRefreshTripPlanner = true;
    }
  }

  /**
   * Handles showing the directions to make it from start to end on a transit trip
   */
  private void showTransitDirections() {

    // Needs a selected route, which the directions button sets just before calling this.
    if (mSelectedTransitRoute == null) {
      return;
    }

    hideInfoWindows(true);
    TransitDirectionsFragment fragment = null;
    fragment = TransitDirectionsFragment.newInstance(mSelectedTransitRoute);

    BottomNavActivity activity = (BottomNavActivity) getActivity();
    if (activity != null) {
      // This navigation leaves mDontRefreshTripPlanner unset, so the next resume runs the normal
      // refresh.
      activity.changeFragment(fragment);
    }
  }

    private void showTransitProvider(final TransitProvider provider) {
        // Dialog with the provider's overview and a cancel button. When a link exists, a second
        // button titled with the link title, or the open-website text, logs the visit and opens
        // the link.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(provider.getName());
        builder.setMessage(provider.getOverview());
        builder.setNeutralButton(android.R.string.cancel, null);
        if (provider.getLinkURL() != null && !provider.getLinkURL().isEmpty()) {
            String title = provider.getLinkTitle();
            if (title == null || title.isEmpty()) {
                title = getString(R.string.open_website);
            }
            builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri address = Uri.parse(provider.getLinkURL());
                    if (address != null) {
                        Matches.get().logTransitProviderWebsiteViewed(getActivity(), provider);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(address);
                        startActivity(i);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void fetchTripPosts() {
        // Refreshes trip posts, then sets the trip post button again; the button's visibility
        // depends only on the trip type, not on the posts fetched.
        if (getActivity() != null) {
            TripPosts.get().fetchPosts(getActivity(), false, new TripPosts.TripPostsCallbackInterface() {
                @Override
                public void doneUpdatingPosts(Exception error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                updateTripPostsButton();
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateTripPostsButton() {
        // Trip post button for one-time (2) and event (3) trips only.
        if (Matches.get().getCriteria().getTripType() == 2 ||
            Matches.get().getCriteria().getTripType() == 3) {
            mTripPostButton.setVisibility(View.VISIBLE);
        } else {
            mTripPostButton.setVisibility(View.GONE);
        }
    }

    public void findRidesFromTripPost(TripPost tripPost) {
        // Posts missing either end are ignored.
        if (tripPost == null || tripPost.getOrigin() == null || tripPost.getDestination() == null) {
            return;
        }
        // An event post whose event is still known becomes an event trip (3); every other post,
        // including one whose event has gone, becomes a one-time trip (2).
        if (tripPost.getEventDestination() != null && tripPost.getEventDestination().getEventDestinationId() > 0) {
            EventDestination eventDestination = EventsDestinations.get().eventDestination(tripPost.getEventDestination().getEventDestinationId());
            if (eventDestination != null) {
                updateTripType(3, tripPost.getOrigin(), tripPost.getDestination(), eventDestination);
                return;
            }
            updateTripType(2, tripPost.getOrigin(), tripPost.getDestination(), null);
            return;
        }
        updateTripType(2, tripPost.getOrigin(), tripPost.getDestination(), null);
    }

    private void postTrip() {
        // Opens the trip post editor with no post and the current event, if any, after returning
        // the card to its summary form.
        dismissCard();
        hideInfoWindows(true);
        TripPostFragment fragment = TripPostFragment.newInstance(null, mSelectedEventDestination);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

    private void hideInfoWindows(boolean hideInfoWindow) {
        // Always hides the view; passing true also forgets the selected marker, so a camera stop
        // will not bring it back.
        if (mCustomInfoWindow != null) {
            mCustomInfoWindow.setVisibility(View.GONE);
        }
        if (hideInfoWindow) {
            mSelectedMarker = null;
        }
    }

    public void createCustomInfoWindow() {
        // Replaces any info view with a new hidden one added to the map view. The touch listener
        // consumes touches that reach the view itself, so they do not pass to the map; the image
        // buttons inside still get their own clicks.
        if (getActivity() != null) {
            if (mCustomInfoWindow != null) {
                mCustomInfoWindow.setVisibility(View.GONE);
                if (mMapView != null) {
                    mMapView.removeView(mCustomInfoWindow);
                }
                mCustomInfoWindow = null;
            }
            mCustomInfoWindow = (MapInfoView)getActivity().getLayoutInflater().inflate(R.layout.map_info_view, mRelativeLayout, false);
            mCustomInfoWindow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mCustomInfoWindow.setVisibility(View.GONE);
            mMapView.addView(mCustomInfoWindow);
        }
    }

    private void showInfoWindows() {
        // Builds the info view for mSelectedMarker from its tag type, sizing it in dp for each
        // case, then places it centred above the marker's screen point.
        if (mSelectedMarker == null || getActivity() == null) {
            return;
        }

        createCustomInfoWindow();

        TextView titleText = (TextView)mCustomInfoWindow.findViewById(R.id.txtTitle);
        TextView addressText = (TextView)mCustomInfoWindow.findViewById(R.id.txtAddress);
        ImageView leftImageView = (ImageView)mCustomInfoWindow.findViewById(R.id.leftImageView);
        ImageView rightImageView = (ImageView)mCustomInfoWindow.findViewById(R.id.rightImageView);

        titleText.setVisibility(View.GONE);
        addressText.setVisibility(View.GONE);
        leftImageView.setVisibility(View.GONE);
        rightImageView.setVisibility(View.GONE);

        int color = getActivity().getColor(R.color.blue);

        float width = 0;
        float height = 0;

        Object tag = mSelectedMarker.getTag();
        if (tag instanceof SpecialLocation) {
            String title = "";
            final SpecialLocation specialLocation = (SpecialLocation)tag;
            // Types 1002 to 1006 use the provider as title when it is set, else the type name;
            // 1001 always uses the type name; any other type leaves the title empty.
            switch (specialLocation.getLocationType()) {
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                    title = (specialLocation.getProvider() != null && !specialLocation.getProvider().isEmpty()) ? specialLocation.getProvider() : specialLocation.getTypeName(getActivity());
                    break;
                case 1001:
                    title = specialLocation.getTypeName(getActivity());
                    break;
            }

            String address = "";
            // Type 1001 or an unnamed location shows only the address. Otherwise it shows the
            // name, with the address on a second line when there is one.
            if (specialLocation.getName() == null || specialLocation.getName().isEmpty() || specialLocation.getLocationType() == 1001) {
                if (specialLocation.getAddress() != null && specialLocation.getAddress().getAddress() != null && !specialLocation.getAddress().getAddress().isEmpty()) {
                    address = specialLocation.getAddress().getAddress();
                }
            } else {
                if (specialLocation.getAddress() == null || specialLocation.getAddress().getAddress() == null || specialLocation.getAddress().getAddress().isEmpty()) {
                    address = specialLocation.getName();
                } else {
                    address = specialLocation.getName() + "\n" + specialLocation.getAddress().getAddress();
                }
            }

            titleText.setText(title);
            addressText.setText(address);

            titleText.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);

            // Base size; each extra button widens it. Example: a website and trip options give 228
            // + 34 + 38 = 300dp.
            width = 228;
            height = 107;

            if (specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
                LocationInfoWindow.configureLeftImageViewWeb(getActivity(), leftImageView, color);
                leftImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showSpecialLocationWebsite(specialLocation);
                    }
                });
                width += 34;
            }

            // Trip options need a trip type, since they set the start or destination of the
            // current trip.
            if (Matches.get().getCriteria().getTripType() != 0) {
                LocationInfoWindow.configureRightImageViewOptions(getActivity(), rightImageView, color);
                rightImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showSpecialLocationOptions(specialLocation);
                    }
                });
                width += 38;
            }
        } else if (tag instanceof VanpoolStop) {
            final VanpoolStop vanpoolStop = (VanpoolStop)tag;

            titleText.setText(getActivity().getString(R.string.vanpool_stop_s, String.valueOf(vanpoolStop.getNumber())));
            // Two address lines under the stop number; the info button opens the stop details.
            addressText.setText(vanpoolStop.getAddress().getAddress1() + "\n" + vanpoolStop.getAddress().getAddress2());

            titleText.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
            LocationInfoWindow.configureLeftImageViewInfo(getActivity(), leftImageView, color);
            leftImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showVanpoolStopDetails(vanpoolStop);
                }
            });
            width = 262;
            height = 142;
        } else if (tag instanceof EventDestination) {
            final EventDestination destination = (EventDestination)tag;
            titleText.setText(destination.getName());
            titleText.setVisibility(View.VISIBLE);
            if (destination.getLocation() != null) {
                String subTitle = "";
                // With event dates, the dates sit above the city and state; without them, the two
                // address lines are shown.
                String eventDates = destination.eventDatesString();
                if (!eventDates.isEmpty()) {
                    subTitle += (eventDates + "\n");
                    subTitle += destination.getLocation().getAddress().cityState();
                } else {
                    subTitle += destination.getLocation().getAddress().getAddress1() + "\n" + destination.getLocation().getAddress().getAddress2();
                }
                addressText.setText(subTitle);
                addressText.setVisibility(View.VISIBLE);
            }
            height = 142;
            if (destination.getWebsite() != null && !destination.getWebsite().isEmpty()) {
                LocationInfoWindow.configureLeftImageViewWeb(getActivity(), leftImageView, color);
                leftImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        selectEventDestinationInfoButton(destination);
                    }
                });
                width = 228;
                width += 34;
            } else {
                width = 228;
            }
        } else if (tag instanceof Location) {
            Location location = (Location)tag;
            String title = null;
            String address = null;
            // Origin and destination labels win over match labels. A match endpoint is recognised
            // by equality with any of the member's driving, transit, bike or walk origins or
            // destinations.
            if (location.isEqualToLocation(Matches.get().getCriteria().getOrigin())) {
                title = getString(R.string.your_origin);
            } else if (location.isEqualToLocation(Matches.get().getCriteria().getDestination())) {
                title = getString(R.string.your_destination);
            } else if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                if (location.isEqualToLocation(mSelectedMatch.getMember().getDrivingOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getTransitOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getBikeOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getWalkOrigin())) {
                    title = mSelectedMatch.getName();
                    if (Matches.get().getCriteria().getTripType() == 1 || mSelectedMatch.isMatchCommute()) {
                        address = getString(R.string.commute_origin);
                    } else {
                        address = getString(R.string.trip_origin);
                    }
                } else if (location.isEqualToLocation(mSelectedMatch.getMember().getDrivingDestination()) || location.isEqualToLocation(mSelectedMatch.getMember().getTransitDestination()) || location.isEqualToLocation(mSelectedMatch.getMember().getBikeDestination()) || location.isEqualToLocation(mSelectedMatch.getMember().getWalkDestination())) {
                    title = mSelectedMatch.getName();
                    if (Matches.get().getCriteria().getTripType() == 1 || mSelectedMatch.isMatchCommute()) {
                        address = getString(R.string.commute_destination);
                    } else {
                        address = getString(R.string.trip_destination);
                    }
                }
            }
            if (title != null) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }
            // With a second line the view is taller; with neither title nor address the view stays
            // at the title-only size.
            if (address != null) {
                addressText.setText(address);
                addressText.setVisibility(View.VISIBLE);
                width = 228;
                height = 142;
            } else {
                width = 228;
                height = 107;
            }
        } else {
            // Any other tag gets a default size.
            width = 200;
            height = 100;
        }

        // Example: marker at screen point (500, 800) with a 228 by 107 dp view gives x = 500 -
        // scaled(228) / 2 and y = 800 - scaled(107), so the view's bottom edge meets the marker.
        Projection p = mMap.getProjection();
        Point pts = p.toScreenLocation(mSelectedMarker.getPosition());
        float xPos = pts.x - Device.scaledDimension(width) / 2.0F;
        float yPos = pts.y - Device.scaledDimension(height);
        mCustomInfoWindow.setTranslationX(xPos);
        mCustomInfoWindow.setTranslationY(yPos);
        mCustomInfoWindow.setVisibility(View.VISIBLE);
        mCustomInfoWindow.setBackgroundColor(getActivity().getColor(R.color.white));
        mCustomInfoWindow.requestLayout();
    }

    private void showSelectedMarker(final Marker marker) {
        // Special locations without details load them first; the result comes back as
        // GotSpecialLocationMessage, which selects the stored marker and draws the view. Events go
        // through selectEventDestination, which waits for the camera to stop. Other tags show at
        // once, and untagged markers are ignored.
        if (mCustomInfoWindow != null) {
            mCustomInfoWindow.setVisibility(View.GONE);
        }
        Object tag = marker.getTag();
        if (tag instanceof SpecialLocation) {
            mSelectedSpecialLocationMarker = marker;
            SpecialLocation specialLocation = (SpecialLocation)tag;
            if (specialLocation.getUpdatedDate() == null) {
                mSystemActivityDialog.showLoading(false);
                specialLocation.fetchSpecialLocation(getActivity());
            } else {
                mSelectedMarker = marker;
                showInfoWindows();
            }
        } else if (tag instanceof VanpoolStop) {
            mSelectedMarker = marker;
            showInfoWindows();
        } else if (tag instanceof EventDestination) {
            selectEventDestination((EventDestination)tag);
        } else if (tag instanceof Location) {
            mSelectedMarker = marker;
            showInfoWindows();
        }
    }

    private void showDefaultMap() {
        // Moves straight to the branding's centre and zoom, with no animation.
        if (getActivity() != null && mMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(cameraUpdate);
        }
    }

    private void showUsersOrigin() {
        // Creates the origin marker at (0, 0) on first use, then tags it with the criteria origin
        // and moves it there. Without a located origin it hides the marker and the user's route.
        if (mUsersOriginMarker == null) {
            mUsersOriginMarker = createMapMarker(R.drawable.desired_origin);
        }
        if (mUsersOriginMarker != null) {
            if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude() && Matches.get().getCriteria().getOrigin().getLatLng() != null) {
                mUsersOriginMarker.setTag(Matches.get().getCriteria().getOrigin());
                mUsersOriginMarker.setPosition(Matches.get().getCriteria().getOrigin().getLatLng());
                mUsersOriginMarker.setVisible(true);
            } else {
                hideUsersOrigin();
            }
        }
    }

    private void showUsersDestination() {
        // Same as the origin marker, for the destination.
        if (mUsersDestinationMarker == null) {
            mUsersDestinationMarker = createMapMarker(R.drawable.desired_destination);
        }
        if (mUsersDestinationMarker != null) {
            if (Matches.get().getCriteria().getDestination() != null && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude() && Matches.get().getCriteria().getDestination().getLatLng() != null) {
                mUsersDestinationMarker.setTag(Matches.get().getCriteria().getDestination());
                mUsersDestinationMarker.setPosition(Matches.get().getCriteria().getDestination().getLatLng());
                mUsersDestinationMarker.setVisible(true);
            } else {
                hideUsersDestination();
            }
        }
    }

    private void showUsersLocations() {
        showUsersOrigin();
        showUsersDestination();
    }

    private void showUsersRoute() {
        // Redraws the user's route for the current mode: driving for carpool and vanpool, the
        // selected route for transit (none until a route card is chosen), or the bike or walk
        // route. Volunteer providers draw nothing.
        hideUsersRoute();
        switch (mSelectedCardItem) {
            case CARD_SELECTION_CARPOOL:
            case CARD_SELECTION_VANPOOL:
                drawUsersRoute(Matches.get().getUsersDrivingRoute());
                break;
            case CARD_SELECTION_TRANSIT:
                if (Matches.get().getUsersTransitRoutes() != null) {
                    // The position must lie inside the current route list; a stale position draws
                    // nothing.
                    if (mSelectedTransitRouteViewHolderPosition >= 0 && mSelectedTransitRouteViewHolderPosition < Matches.get().getUsersTransitRoutes().size()) {
                        drawUsersRoute(Matches.get().getUsersTransitRoutes().get(mSelectedTransitRouteViewHolderPosition));
                    }
                }
                break;
            case CARD_SELECTION_BIKE:
                drawUsersRoute(Matches.get().getUsersBikeRoute());
                break;
            case CARD_SELECTION_WALK:
                drawUsersRoute(Matches.get().getUsersWalkRoute());
                break;
        }
    }

    private void drawUsersRoute(Route route) {
        // Adds two lines per segment, stroke first and fill on top, and keeps both in mUsersRoute
        // so hideUsersRoute can remove them.
        if (route != null && route.getRoutePolylines() != null && !route.getRoutePolylines().isEmpty() && getActivity() != null) {
            if (mUsersRoute == null) {
                mUsersRoute = new ArrayList<>();
            }
            for (RoutePolyline polyline : route.getRoutePolylines()) {
                // The flags tell the polyline which style its options should use.
                polyline.setUserRoute(true);
                polyline.setMatchRoute(false);
                mUsersRoute.add(mMap.addPolyline(polyline.strokePolylineOptions(getActivity())));
                mUsersRoute.add(mMap.addPolyline(polyline.fillPolylineOptions(getActivity())));
            }
        }
    }

    private void hideUsersOrigin() {
        hideUsersLocation(mUsersOriginMarker);
    }

    private void hideUsersDestination() {
        hideUsersLocation(mUsersDestinationMarker);
    }

    private void hideUsersLocation(Marker marker) {
        // Hides the marker and its info window, and also removes the user's route.
        if (marker != null) {
            marker.hideInfoWindow();
            marker.setVisible(false);
        }
        hideUsersRoute();
    }

    private void hideUsersLocations() {
        hideUsersOrigin();
        hideUsersDestination();
    }

    private void hideUsersRoute() {
        // Removes the lines from the map and empties the list, which is kept for reuse.
        if (mUsersRoute != null) {
            for (Polyline polyline : mUsersRoute) {
                polyline.remove();
            }
            mUsersRoute.clear();
        }
    }

    private void showMatchRoute() {
        // Clears the previous match drawing, then moves the current mode's marker pool onto the
        // selected match's endpoints, or the vanpool stops, and draws the match's route. Transit,
        // bike and walk draw only in buddies mode. Pooled markers are reused and shown only when a
        // tag is set.
        hideMatchRoute();
        if (mSelectedCardItem == CARD_SELECTION_CARPOOL) {
            if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                if (mSelectedMatch.getMember().getDrivingOrigin() != null && mSelectedMatch.getMember().getDrivingOrigin().haveLatitudeAndLongitude() &&
                        mSelectedMatch.getMember().getDrivingOrigin().getLatLng() != null &&
                        mSelectedMatch.getMember().getDrivingDestination() != null && mSelectedMatch.getMember().getDrivingDestination().haveLatitudeAndLongitude() &&
                        mSelectedMatch.getMember().getDrivingDestination().getLatLng() != null) {
                    if (mCarpoolMatchMarkers == null) {
                        mCarpoolMatchMarkers = mapMarkers(2, R.drawable.ic_blue_car_32);
                    }
                    // The pool must hold exactly two; mapMarkers returns null if any marker could
                    // not be made, leaving the pool null for another try.
                    if (mCarpoolMatchMarkers != null && mCarpoolMatchMarkers.size() == 2) {
                        mCarpoolMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getDrivingOrigin());
                        mCarpoolMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getDrivingDestination());
                        mCarpoolMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getDrivingOrigin().getLatLng());
                        mCarpoolMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getDrivingDestination().getLatLng());

                        showMatchMarkers(mCarpoolMatchMarkers);
                    }
                }

                drawMatchRoute(mSelectedMatch.getMember().getDrivingRoute());
            }
        } else if (mSelectedCardItem == CARD_SELECTION_VANPOOL) {
            if (mSelectedMatch != null && mSelectedMatch.getVanpool() != null && mSelectedMatch.getVanpool().getVanpoolId() > 0) {
                if (mSelectedMatch.getVanpool().getStops() != null && !mSelectedMatch.getVanpool().getStops().isEmpty()) {
                    // The vanpool pool grows to the largest stop count seen and never shrinks.
                    // Extra markers, and stops without coordinates, keep a null tag, so
                    // showMatchMarkers leaves them hidden. Example: 5 pooled markers for a 3-stop
                    // van tag the first 3.
                    if (mVanpoolMatchMarkers == null) {
                        mVanpoolMatchMarkers = mapMarkers(mSelectedMatch.getVanpool().getStops().size(), R.drawable.ic_orange_van_32);
                    } else if (mVanpoolMatchMarkers.size() < mSelectedMatch.getVanpool().getStops().size()) {
                        int numberOfMarkersToAdd = mSelectedMatch.getVanpool().getStops().size() - mVanpoolMatchMarkers.size();

                        for (int i = 0; i < numberOfMarkersToAdd; i++) {
                            Marker marker = createMapMarker(R.drawable.ic_orange_van_32);
                            if (marker != null) {
                                mVanpoolMatchMarkers.add(marker);
                            }
                        }
                    }

                    if (mVanpoolMatchMarkers != null && mVanpoolMatchMarkers.size() >= mSelectedMatch.getVanpool().getStops().size()) {
                        // First set all the tags to null
                        for (Marker marker : mVanpoolMatchMarkers) {
                            marker.setTag(null);
                        }

                        // Now start setting the tags from the vanpool stops
                        for (int i = 0; i < mSelectedMatch.getVanpool().getStops().size(); i++) {
                            VanpoolStop vanpoolStop = mSelectedMatch.getVanpool().getStops().get(i);
                            if (vanpoolStop.haveLatitudeAndLongitude() && vanpoolStop.getLatLng() != null) {
                                mVanpoolMatchMarkers.get(i).setTag(vanpoolStop);
                                mVanpoolMatchMarkers.get(i).setPosition(vanpoolStop.getLatLng());
                            }
                        }

                        showMatchMarkers(mVanpoolMatchMarkers);
                    }
                }

                drawMatchRoute(mSelectedMatch.getVanpool().getDrivingRoute());
            }
        } else if (mSelectedCardItem == CARD_SELECTION_TRANSIT) {
            // Buddies only; in routes mode the transit card draws the user's own routes instead.
            if (mTransitRoutesBuddies == SHOW_BUDDIES) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getTransitOrigin() != null && mSelectedMatch.getMember().getTransitOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getTransitOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getTransitDestination() != null && mSelectedMatch.getMember().getTransitDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getTransitDestination().getLatLng() != null) {
                        if (mTransitBuddyMatchMarkers == null) {
                            mTransitBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_green_bus_32);
                        }
                        if (mTransitBuddyMatchMarkers != null && mTransitBuddyMatchMarkers.size() == 2) {
                            mTransitBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getTransitOrigin());
                            mTransitBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getTransitDestination());
                            mTransitBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getTransitOrigin().getLatLng());
                            mTransitBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getTransitDestination().getLatLng());

                            showMatchMarkers(mTransitBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getTransitRoute());
                }
            }
        } else if (mSelectedCardItem == CARD_SELECTION_BIKE) {
            if (mBikeRoutesBuddies == SHOW_BUDDIES) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getBikeOrigin() != null && mSelectedMatch.getMember().getBikeOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getBikeOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getBikeDestination() != null && mSelectedMatch.getMember().getBikeDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getBikeDestination().getLatLng() != null) {
                        if (mBikeBuddyMatchMarkers == null) {
                            mBikeBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_maroon_bike_32);
                        }
                        if (mBikeBuddyMatchMarkers != null && mBikeBuddyMatchMarkers.size() == 2) {
                            mBikeBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getBikeOrigin());
                            mBikeBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getBikeDestination());
                            mBikeBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getBikeOrigin().getLatLng());
                            mBikeBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getBikeDestination().getLatLng());

                            showMatchMarkers(mBikeBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getBikeRoute());
                }
            }
        } else if (mSelectedCardItem == CARD_SELECTION_WALK) {
            if (mWalkRoutesBuddies == SHOW_BUDDIES) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getWalkOrigin() != null && mSelectedMatch.getMember().getWalkOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getWalkOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getWalkDestination() != null && mSelectedMatch.getMember().getWalkDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getWalkDestination().getLatLng() != null) {
                        if (mWalkBuddyMatchMarkers == null) {
                            mWalkBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_pumpkin_16);
                        }
                        if (mWalkBuddyMatchMarkers != null && mWalkBuddyMatchMarkers.size() == 2) {
                            mWalkBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getWalkOrigin());
                            mWalkBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getWalkDestination());
                            mWalkBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getWalkOrigin().getLatLng());
                            mWalkBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getWalkDestination().getLatLng());

                            showMatchMarkers(mWalkBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getWalkRoute());
                }
            }
        }
    }

    private void showMatchMarkers(List<Marker> markers) {
        // Only tagged markers are shown; untagged pool members stay hidden.
        if (markers != null) {
            for (Marker marker : markers) {
                if (marker.getTag() != null) {
                    marker.setVisible(true);
                }
            }
        }
    }

    private void drawMatchRoute(Route route) {
        // Like drawUsersRoute, but marks the lines as a match route; the privacy zoom check then
        // runs even when there was no route.
        if (route != null && route.getRoutePolylines() != null && !route.getRoutePolylines().isEmpty()) {
            if (getActivity() != null) {
                if (mMatchRoute == null) {
                    mMatchRoute = new ArrayList<>();
                }

                for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                    routePolyline.setUserRoute(false);
                    routePolyline.setMatchRoute(true);

                    mMatchRoute.add(mMap.addPolyline(routePolyline.strokePolylineOptions(getActivity())));
                    mMatchRoute.add(mMap.addPolyline(routePolyline.fillPolylineOptions(getActivity())));
                }
            }
        }
        checkToLimitMapZoom();

    }

    private void hideMatchRoute() {
        // Hides every match marker pool and removes the match lines; the markers stay on the map
        // for reuse.
        hideMatchMarkers(mCarpoolMatchMarkers);
        hideMatchMarkers(mVanpoolMatchMarkers);
        hideMatchMarkers(mTransitBuddyMatchMarkers);
        hideMatchMarkers(mBikeBuddyMatchMarkers);
        hideMatchMarkers(mWalkBuddyMatchMarkers);

        if (mMatchRoute != null) {
            for (Polyline polyline : mMatchRoute) {
                polyline.remove();
            }
            mMatchRoute.clear();
        }
    }

    private void hideMatchMarkers(List<Marker> markers) {
        // Null pools are skipped.
        if (markers != null) {
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    private List<Marker> mapMarkers(int count, int vectorId) {
        // All or nothing: returns a list of count markers, or null if any could not be made, for
        // example before the map is ready.
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Marker marker = createMapMarker(vectorId);
            if (marker != null) {
                markers.add(marker);
            }
        }
        if (markers.size() == count) {
            return markers;
        }
        return null;
    }

    private Marker createMapMarker(int vectorId) {
        // New marker at (0, 0) from a bitmap resource; null when detached or before the map is
        // ready. Markers start visible by default, unlike the event markers below.
        if (getActivity() != null && mMap != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0, 0))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), vectorId)));
            return mMap.addMarker(markerOptions);
        }
        return null;
    }

    private Marker createEventDestinationMapMarker(EventDestination eventDestination) {
        // Needs a located event; destinations use the flag icon and events the pin. The marker
        // starts hidden and is tagged with the event, so a tap leads back to it.
        if (getActivity() != null && mMap != null && eventDestination != null && eventDestination.getLocation() != null &&
                eventDestination.getLocation().haveLatitudeAndLongitude() && eventDestination.getLocation() != null) {
            int vectorId = 0;
            if (eventDestination.getType() == EventDestination.TYPE_DESTINATION) {
                vectorId = R.drawable.ic_blue_flag_28;
            } else if (eventDestination.getType() == EventDestination.TYPE_EVENT) {
                vectorId = R.drawable.ic_orange_pin_36;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .draggable(false)
                    .visible(false)
                    .title("")
                    .snippet("")
                    .position(eventDestination.getLocation().getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), vectorId)));
            Marker marker = mMap.addMarker(markerOptions);
            if (marker != null) {
                marker.setTag(eventDestination);
            }
            return marker;
        }
        return null;
    }

    private void showRefineOptions() {
        // Guests get the join-or-sign-in dialog with the refine message instead of the criteria
        // screen.
        if (User.get(getActivity()).isLoggedIn()) {
            hideInfoWindows(true);
            RidesCriteriaFragment fragment = RidesCriteriaFragment.newInstance();
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(fragment);
                mDontRefreshTripPlanner = true;
            }
        } else {
            createJoinSignInAlert();
            mJoinSignInAlert.setMessage(getString(R.string.trip_planner_sign_in_join));
            mJoinSignInAlert.show();
        }
    }

    public void updateVolunteerProviders() {
        // Reattaches the match list so it rebinds with the new volunteer provider results.
        showCollectionView();
    }

    private void downloadedEventsAndDestinations() {
        // Hides the old markers and drops them from the lists, then adds a hidden marker for each
        // event and destination with coordinates.
        hideEventsDestinations();

        if (mEventMarkers != null) {
            mEventMarkers.clear();
        }

        if (mDestinationMarkers != null) {
            mDestinationMarkers.clear();
        }

        if (!EventsDestinations.get().getEvents().isEmpty()) {
            if (mEventMarkers == null) {
                mEventMarkers = new ArrayList<>();
            }
            for (EventDestination eventDestination : EventsDestinations.get().getEvents()) {
                if (eventDestination.getLocation() != null && eventDestination.getLocation().haveLatitudeAndLongitude() &&
                        eventDestination.getLocation().getLatLng() != null) {
                    Marker marker = createEventDestinationMapMarker(eventDestination);
                    if (marker != null) {
                        mEventMarkers.add(marker);
                    }
                }
            }
        }

        if (!EventsDestinations.get().getDestinations().isEmpty()) {
            if (mDestinationMarkers == null) {
                mDestinationMarkers = new ArrayList<>();
            }
            for (EventDestination destination : EventsDestinations.get().getDestinations()) {
                if (destination.getLocation() != null && destination.getLocation().haveLatitudeAndLongitude() &&
                        destination.getLocation().getLatLng() != null) {
                    Marker marker = createEventDestinationMapMarker(destination);
                    if (marker != null) {
                        mDestinationMarkers.add(marker);
                    }
                }
            }
        }
    }

    public void selectEventDestination(EventDestination eventDestination) {
        // First make sure we don't select the same eventDestination
        if (eventDestination != null && mSelectedEventDestination != eventDestination && eventDestination.getLocation() != null &&
                eventDestination.getLocation().haveLatitudeAndLongitude() && eventDestination.getLocation().getLatLng() != null) {
            mSelectedEventDestination = eventDestination;
            mEventDestinationMarkerToSelectWhenMapDoneMoving = null;

            if (mEventMarkers != null) {
                for (Marker marker : mEventMarkers) {
                    if (marker.getTag() == eventDestination) {
                        mEventDestinationMarkerToSelectWhenMapDoneMoving = marker;
                        break;
                    }
                }
            }

            if (mEventDestinationMarkerToSelectWhenMapDoneMoving == null && mDestinationMarkers != null) {
                for (Marker marker : mDestinationMarkers) {
                    if (marker.getTag() == eventDestination) {
                        mEventDestinationMarkerToSelectWhenMapDoneMoving = marker;
                        break;
                    }
                }
            }

            Matches.get().getCriteria().setEventDestinationId(mSelectedEventDestination.getEventDestinationId());
            mChangeDestination = true;
            updateLocation(eventDestination.getLocation());
        }
    }

    private void showEventsDestinations() {
        // Shows every event and destination marker.
        if (mEventMarkers != null) {
            for (Marker marker : mEventMarkers) {
                marker.setVisible(true);
            }
        }

        if (mDestinationMarkers != null) {
            for (Marker marker : mDestinationMarkers) {
                marker.setVisible(true);
            }
        }
    }

    private void hideEventsDestinations() {
        // Hides every event and destination marker.
        if (mEventMarkers != null) {
            for (Marker marker : mEventMarkers) {
                marker.setVisible(false);
            }
        }

        if (mDestinationMarkers != null) {
            for (Marker marker : mDestinationMarkers) {
                marker.setVisible(false);
            }
        }
    }

    private void selectEventDestinationInfoButton(EventDestination eventDestination) {
        // FormCheck.checkUrlStringForHTTP prepares the website text before it is parsed and
        // opened.
        if (eventDestination.getWebsite() != null && !eventDestination.getWebsite().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(eventDestination.getWebsite())));
            startActivity(intent);
        }
    }

    private void showMapOptions() {
        // Hands the options screen a new MapOptions built from the current ones; changes come back
        // through updateMapOptions.
        hideInfoWindows(true);
        MapOptionsFragment fragment = MapOptionsFragment.newInstance(new MapOptions(Matches.get().getMapOptions()));
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

    public void updateMapOptions(MapOptions mapOptions) {
        // Applies options from the options screen only when they differ. A change to the
        // park-and-ride setting marks it as the user's choice, which stops the mode selections
        // from turning it on and off from then on.
        if (mapOptions != null) {
            if (!mapOptions.isEqualToMapOptions(Matches.get().getMapOptions())) {
                if (mapOptions.isParkRideLots() != Matches.get().getMapOptions().isParkRideLots()) {
                    mUserSelectedParkAndRideLots = true;
                }
                Matches.get().setMapOptions(mapOptions);
                updateMap();
            }
        }
    }
    // endregion


    @Override
    public String getTAG() { return "QM_RidesFragment"; }


    private void updateMap() {
        // Map type, traffic and special locations are applied only when the options are marked
        // changed, and the mark is then cleared; the location layer is checked every time.
        if (mMap != null) {
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            if (Matches.get().getMapOptions().isOptionsChanged()) {
                mMap.setMapType(Matches.get().getMapOptions().getMapType());
                mMap.setTrafficEnabled(Matches.get().getMapOptions().isTraffic());

                updateSpecialLocations();

                // reset
                Matches.get().getMapOptions().setOptionsChanged(false);
            }
        }
    }

    private void checkToLimitMapZoom() {
        // When a match marker of the current mode lies in the visible region and the zoom is 14 or
        // more, zooms out to 14 and shows the privacy alert once until the next pause. Only
        // carpool, and transit, bike and walk in buddies mode, are checked; other cards never
        // trigger it.
        if (mMap != null) {
            // only show the zoom alert if a match marker is in view

            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            boolean containsMatch = false;

            if (mSelectedCardItem == CARD_SELECTION_CARPOOL) {
                if (mCarpoolMatchMarkers == null) return;

                for (Marker marker : mCarpoolMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == CARD_SELECTION_TRANSIT) {
                if (mTransitBuddyMatchMarkers == null || mTransitRoutesBuddies != SHOW_BUDDIES) return;

                for (Marker marker : mTransitBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == CARD_SELECTION_BIKE) {
                if (mBikeBuddyMatchMarkers == null || mBikeRoutesBuddies != SHOW_BUDDIES) return;

                for (Marker marker : mBikeBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == CARD_SELECTION_WALK) {
                if (mWalkBuddyMatchMarkers == null || mWalkRoutesBuddies != SHOW_BUDDIES) return;

                for (Marker marker : mWalkBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            }

            // Example: zoom 15.2 animates to 14 and alerts; exactly 14 alerts without moving; 13.9
            // does nothing.
            if (containsMatch && mMap.getCameraPosition().zoom >= 14.0f) {
                if (mMap.getCameraPosition().zoom > 14.0f) {
                    // zoom only to a max of 14
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(14.0f);
                    mMap.animateCamera(zoom);
                }

                if (mPrivacyAlertDialog == null) {
                    // show the alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.trip_planner_to_protect_your_privacy_title));
                    builder.setMessage(getString(R.string.trip_planner_to_protect_your_privacy_message));
                    builder.setPositiveButton(android.R.string.ok, null);

                    mPrivacyAlertDialog = builder.create();
                    mPrivacyAlertDialog.show();
                }
            }
        }
    }

    private void updateSpecialLocations() {
        // Redraws special locations for the current options. When a special location is selected,
        // the viewer gets that marker and its return value becomes the selection.
        if (mSpecialLocationsViewer != null) {
            if (mSelectedMarker != null && mSelectedMarker.getTag() instanceof SpecialLocation) {
                mSelectedMarker = mSpecialLocationsViewer.show(Matches.get().getMapOptions(), mSelectedMarker);
            } else {
                // set nothing to be shown initially
                mSpecialLocationsViewer.show(Matches.get().getMapOptions(), null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationMessage(SpecialLocation.GotSpecialLocationMessage gotSpecialLocationMessage) {
        mSystemActivityDialog.hide();
        mSelectedMarker = mSelectedSpecialLocationMarker;
        showInfoWindows();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationMessage(SpecialLocation.FailedToGetSpecialLocationMessage failedToGetSpecialLocationMessage) {
        onGotSpecialLocationMessage(null);
    }

    private void showSpecialLocationOptions(final SpecialLocation specialLocation) {
        // Sheet offering the location as the trip start (types 1, 2, 3) or destination (types 1,
        // 2), plus a website row when either is offered. With no trip option but a website it
        // opens the site directly; with neither, nothing happens.
        if (specialLocation != null && specialLocation.haveLatitudeAndLongitude() && specialLocation.getLatLng() != null) {
            boolean showOneButtonPlus = false;
            View sheetView = getLayoutInflater().inflate(R.layout.modal_special_locations_options, mMainConstraintLayout, false);
            LinearLayout oneButtonPlusLayout = sheetView.findViewById(R.id.oneButtonPlusLayout);
            LinearLayout oneButtonLayout = sheetView.findViewById(R.id.oneButtonLayout);
            LinearLayout oneButtonPlusWebsiteLayout = sheetView.findViewById(R.id.oneButtonPlusWebsiteLayout);
            TextView titleTextView = sheetView.findViewById(R.id.title_text_view);
            TextView subtitleTextView = sheetView.findViewById(R.id.subtitle_text_view);
            TextView oneButtonPlusTextView = sheetView.findViewById(R.id.oneButtonPlusTextView);
            TextView oneButtonTextView = sheetView.findViewById(R.id.oneButtonTextView);
            TextView oneButtonPlusWebsiteTextView = sheetView.findViewById(R.id.oneButtonPlusWebsiteTextView);
            ImageView oneButtonPlusImageView = sheetView.findViewById(R.id.oneButtonPlusImageView);
            ImageView oneButtonImageView = sheetView.findViewById(R.id.oneButtonImageView);
            ImageView oneButtonPlusWebsiteImageView = sheetView.findViewById(R.id.oneButtonPlusWebsiteImageView);

            int iconColor = ResourcesCompat.getColor(getResources(), R.color.primaryDarkBlue, null);

            if (Matches.get().getCriteria().getTripType() == 1
                    || Matches.get().getCriteria().getTripType() == 2
                    || Matches.get().getCriteria().getTripType() == 3) {
                showOneButtonPlus = true;

                // use the special location as the trip start
                oneButtonPlusTextView.setText(getString(R.string.special_locations_carpool_drive));
                oneButtonPlusImageView.setImageResource(R.drawable.ic_carpooling_drive_dark_blue);
                oneButtonPlusImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                oneButtonPlusLayout.setVisibility(View.VISIBLE);

                oneButtonPlusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoWindows(true);
                        mSpecialEventOptionsSheet.hide();

                        switch (Matches.get().getCriteria().getTripType()) {
                            case 1:
                                // Rebuilds the trip keeping the other end; event trips keep the
                                // selected event as destination.
                                updateTripType(1, new Location(specialLocation), Matches.get().getCriteria().getDestination(), null);
                                break;
                            case 2:
                                updateTripType(2, new Location(specialLocation), Matches.get().getCriteria().getDestination(), null);
                                break;
                            case 3:
                                updateTripType(3, new Location(specialLocation), null, mSelectedEventDestination);
                                break;
                        }
                    }
                });
            } else {
                oneButtonPlusLayout.setVisibility(View.GONE);
            }

            if (Matches.get().getCriteria().getTripType() == 1
                    || Matches.get().getCriteria().getTripType() == 2) {
                // use the special location as the trip destination
                oneButtonTextView.setText(getString(R.string.special_locations_carpool_ride));
                oneButtonImageView.setImageResource(R.drawable.ic_carpooling_drive_dark_blue);
                oneButtonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                oneButtonLayout.setVisibility(View.VISIBLE);

                oneButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoWindows(true);
                        mSpecialEventOptionsSheet.hide();

                        switch (Matches.get().getCriteria().getTripType()) {
                            case 1:
                                updateTripType(1, Matches.get().getCriteria().getOrigin(), new Location(specialLocation), null);
                                break;
                            case 2:
                                updateTripType(2, Matches.get().getCriteria().getOrigin(), new Location(specialLocation), null);
                                break;
                        }
                    }
                });

                // The flag also controls the website row and whether the sheet shows at all.
                showOneButtonPlus = true;
            } else {
                oneButtonLayout.setVisibility(View.GONE);
            }

            String website = "";
            if (specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
                website = specialLocation.getWebsite();
            }

            boolean showWebsite = false;
            if (!website.isEmpty()) {
                showWebsite = true;

                if (showOneButtonPlus) {
                    oneButtonPlusWebsiteTextView.setText(getString(R.string.special_locations_website));
                    oneButtonPlusWebsiteImageView.setImageResource(R.drawable.ic_website_black);
                    oneButtonPlusWebsiteImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    oneButtonPlusWebsiteLayout.setVisibility(View.VISIBLE);

                    oneButtonPlusWebsiteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSpecialEventOptionsSheet.hide();
                            showSpecialLocationWebsite(specialLocation);
                        }
                    });
                } else {
                    oneButtonPlusWebsiteLayout.setVisibility(View.GONE);
                }
            } else {
                oneButtonPlusWebsiteLayout.setVisibility(View.GONE);
            }

            if (showOneButtonPlus) {
                titleTextView.setText(specialLocation.getTitle());
                subtitleTextView.setText(specialLocation.getSubtitle());

                if (getActivity() != null) {
                    mSpecialEventOptionsSheet = new BottomSheetDialog(getActivity());

                    mSpecialEventOptionsSheet.setContentView(sheetView);

                    FrameLayout frameLayout = (FrameLayout) mSpecialEventOptionsSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    if (frameLayout != null) {
                        BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(frameLayout);

                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                    mSpecialEventOptionsSheet.show();
                }
            } else if (showWebsite) {
                // no trip options, go straight to the website
                showSpecialLocationWebsite(specialLocation);
            }
        }
    }

    private void showSpecialLocationWebsite(SpecialLocation specialLocation) {
        // Needs a non-empty website; the text goes through FormCheck before being opened.
        if (specialLocation != null && specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(specialLocation.getWebsite())));
            startActivity(i);
        }
    }

    private void updateCompareButton() {
        // The compare spinner stays until all five searches have finished.
        if (searchingComplete()) {
            mCompareProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mCompareProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void compareModes() {
        // Opens the comparison only after every search has finished; before that, taps do nothing.
        // Without a driving route an error is shown instead.
        if (searchingComplete()) {
        if (Matches.get().getUsersDrivingRoute() != null) {
            hideInfoWindows(true);

            CompareModesFragment compareModesFragment = CompareModesFragment.newInstance();

            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(compareModesFragment);

                // set flag to skip auto-refresh
                mDontRefreshTripPlanner = true;
            }
        } else {
            showOKAlert(getString(R.string.compare_error_title), getString(R.string.compare_error_message));
        }
        }
    }

    private void createJoinSignInAlert() {
        // Built once and reused. Both buttons note that the join or sign-in started from the trip
        // planner before switching screens.
        if (mJoinSignInAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.trip_planner_join_or_sign_in_title));

            builder.setNeutralButton(android.R.string.cancel, null);

            builder.setNegativeButton(getString(R.string.join_or_sign_in_sign_in), (dialog, whichButton) -> {
                User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);

                showSignIn();
            });

            builder.setPositiveButton(getString(R.string.join_or_sign_in_join), (dialog, whichButton) -> {
                User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);

                showJoin();
            });

            mJoinSignInAlert = builder.create();
        }
    }

    public String distanceTextFromMiles(double distanceInMi) {
        // Negative input gives empty text. From 0.1 miles up it shows miles, with 1 as the digits
        // argument below 10 and 0 from 10 up; below 0.1 it shows feet. Example: 3.2 gives one
        // digit, 12 gives none, and 0.05 gives 264 feet with 0 digits.
        String distance = "";

        if (distanceInMi >= 0) {
            if (distanceInMi >= 0.1) {
                // distance is > 0.1 miles
                int numberOfSignificantDigits = 0;

                if (distanceInMi < 10) {
                    numberOfSignificantDigits = 1;
                }

                distance = getString(R.string.distance_mi, Format.get().numberWithSignificantDigits(distanceInMi, numberOfSignificantDigits));
            } else {
                // distance is < 0.1 miles, display feet
                double distanceInFt = distanceInMi * 5280;

                int numberOfSignificantDigits = 0;

                if (distanceInFt < 1) {
                    numberOfSignificantDigits = 1;
                }

                distance = getString(R.string.distance_ft, Format.get().numberWithSignificantDigits(distanceInFt, numberOfSignificantDigits));
            }
        }

        return distance;
    }

    private String distanceTextFromMeters(double distanceInM) {
        // 1 metre is 0.000621371 miles. Example: 100 m is about 0.062 mi, below 0.1, so it shows
        // as about 328 feet.
        double distanceInMi = distanceInM * 0.000621371;

        return distanceTextFromMiles (distanceInMi);
    }

    private String durationText(double durationInSec) {
        // Zero or negative seconds give empty text. Seconds become whole minutes, at least 1; 60
        // minutes or more split into hours, and more than 24 hours split into days. Examples: 20 s
        // gives 1 minute; 3725 s gives 62 minutes, so 1 hour 2 minutes; 90000 s gives 1500
        // minutes, so 25 hours, so 1 day 1 hour with no minutes part.
        String duration = "";

        if (durationInSec > 0) {
            double durationInMin = Math.round(Math.max(durationInSec / 60, 1));

            double durationInHour = 0;
            if (durationInMin >= 60) {
                durationInHour = Math.floor(durationInMin / 60);
                durationInMin = Math.floor(durationInMin - (60 * durationInHour));
            }

            double durationInDay = 0;
            if (durationInHour > 24) {
                durationInDay = Math.floor(durationInHour / 24);
                durationInHour = Math.floor(durationInHour - (24 * durationInDay));
            }

            if (durationInDay > 0) {
                duration = Format.get().numberWithSignificantDigits(durationInDay, 0) + " ";

                if (durationInDay == 1) {
                    duration += getString(R.string.duration_day);
                } else {
                    duration += getString(R.string.duration_days);
                }
            }

            if (durationInHour > 0) {
                if (!duration.isEmpty()) {
                    duration += " ";
                }

                duration += Format.get().numberWithSignificantDigits(durationInHour, 0) + " ";

                if (durationInHour == 1) {
                    duration += getString(R.string.duration_hour_abbr);
                } else {
                    duration += getString(R.string.duration_hours_abbr);
                }
            }

            if (durationInMin > 0) {
                if (!duration.isEmpty()) {
                    duration += " ";
                }

                duration += Format.get().numberWithSignificantDigits(durationInMin, 0) + " ";

                if (durationInMin == 1) {
                    duration += getString(R.string.duration_min_abbr);
                } else {
                    duration += getString(R.string.duration_mins_abbr);
                }
            }
        }

        return duration;
    }


    public void setGoToCarpoolers (boolean goToCarpoolers) {
        // Public setters let the host ask for a jump after creation; it happens when the matching
        // result next arrives.
        mGoToCarpoolers = goToCarpoolers;
    }

    public void setGoToVanpools (boolean goToVanpools) {
        mGoToVanpools = goToVanpools;
    }

    public void setGoToTransit (boolean goToTransit) {
        mGoToTransit = goToTransit;
    }

    public void setGoToBike (boolean goToBike) {
        mGoToBike = goToBike;
    }

    public void setGoToWalk (boolean goToWalk) {
        mGoToWalk = goToWalk;
    }

    public void setGoToVolunteerProviders (boolean goToVolunteerProviders) {
        mGoToVolunteerProviders = goToVolunteerProviders;
    }

    /**
     * Link span for the single informational volunteer provider. After opening the link it logs
     * the first informational provider as viewed and its website as visited.
     */
    private class VolunteerProviderWebsiteURLSpan extends BaseURLSpan
    {
        public VolunteerProviderWebsiteURLSpan(String url)
        {
            super(url);
        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);

            // Analytics:
            if (!Matches.get().getVolunteerProvidersInformational().isEmpty()) {
                VolunteerProvider provider =
                        Matches.get().getVolunteerProvidersInformational().get(0);
                Matches.get().logVolunteerProviderViewed(getActivity(), provider);
                Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), provider);
            }
        }
    }

  private class TransitRouteViewHolder extends MatchHolder {

    /**
     * Card for one of the user's transit routes, or for a provider when the route's source is
     * provider. Tapping toggles the selection and draws the route; the directions button opens
     * step-by-step directions.
     */
    private final ConstraintLayout mRouteConstraintLayout;
    private final LinearLayout     mRouteDirectionsLinearLayout;
    private final TextView         mRouteStepsTextView;
    private final TextView         mRouteDateTimeTextView;
    private final TextView         mRouteDirectionsTextView;
    private final ShapeableImageView mRouteImageView;
    private Route                  mRoute;
    private int                    mPosition;

    /**
     * TransitRouteViewHolder
     */
    private TransitRouteViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      // Reuses another item layout; the description line is hidden and the button row holds the
      // directions button.
      super(layoutInflater, parent, R.layout.item_construction_info);
      mRouteConstraintLayout       = itemView.findViewById(R.id.construction_info_layout);
      mRouteStepsTextView          = itemView.findViewById(R.id.title_text);
      mRouteDateTimeTextView       = itemView.findViewById(R.id.start_date_text);
      mRouteDirectionsLinearLayout = itemView.findViewById(R.id.buttons_layout);
      mRouteDirectionsTextView     = itemView.findViewById(R.id.outage_mention_text_view);
      TextView routeDescriptionTextView = itemView.findViewById(R.id.description_text);
      mRouteImageView              = itemView.findViewById(R.id.outage_mention_image_view);

      routeDescriptionTextView.setVisibility(View.GONE);
      mRouteDirectionsTextView.setClickable(true);

      if (getActivity() != null) {
        // Gray rounded background only when attached, since the drawable is built in onCreate.
        mRouteDirectionsTextView.setBackground(mCardMoreButtonShapeDrawable);
      }

      mRouteDirectionsTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSelectedTransitRoute = mRoute;
          showTransitDirections();
        }
      });

      // Tapping the card toggles its selection
      mRouteConstraintLayout.setOnClickListener(v -> {

        // Tapping the selected card again deselects it and removes the drawn route.
        if (mSelectedTransitRouteViewHolderPosition == mPosition) {
          mSelectedTransitRouteViewHolderPosition = -1;
          mRouteDirectionsLinearLayout.setVisibility(View.GONE);

          if (getActivity() != null) {
            mRouteConstraintLayout.setBackground(
                AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
          }

          hideUsersRoute();
          return;
        }

        // Rebinds the previously selected card so it loses its selected style.
        if (mSelectedTransitRouteViewHolderPosition >= 0) {
          mMatchesAdapter.notifyItemChanged(mSelectedTransitRouteViewHolderPosition);
        }
        mSelectedTransitRouteViewHolderPosition = mPosition;

        if (mPosition >= 0
            && mPosition < Matches.get().getUsersTransitRoutes().size()) {

          Route route = Matches.get().getUsersTransitRoutes().get(mPosition);

          if (mRecyclerViewMatches.getLayoutManager() != null) {
            MatchesLayoutManager linearLayoutManager =
                (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
            int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

            // Scrolls only when the card is not completely visible.
            if (mPosition < firstVisibleItemPosition || mPosition > lastVisibleItemPosition) {
              mRecyclerViewMatches.smoothScrollToPosition(mSelectedTransitRouteViewHolderPosition);
            }
          }

          // Provider routes open the provider dialog instead of highlighting; the next bind clears
          // their selection.
          if (route.getSource().equalsIgnoreCase("provider")
              && route.getProvider() != null) {
            Matches.get().logTransitProviderViewed(getActivity(), route.getProvider());
            showTransitProvider(route.getProvider());

          } else {
            Matches.get().logTransitRouteViewed(getActivity(), route);

            if (getActivity() != null) {
              mRouteConstraintLayout.setBackground(
                  AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match_tapped));
            }

            mRouteDirectionsLinearLayout.setVisibility(View.VISIBLE);
          }
        }

        // Draws whatever route sits at the selected position.
        showUsersRoute();
      });
    }

    /**
     * Bind
     */
    private void bind(Route route, int position) {

      // Fills the card from the route. Provider routes show the name and logo and cannot stay
      // selected; others show a coloured step summary, then time, duration and fare.
      if (route == null              ||
          getActivity() == null) {
        return;
      }

      mRoute    = route;
      mPosition = position;

      adjustConstraintLayoutMarginsForPosition(mRouteConstraintLayout, mPosition);

      mRouteDateTimeTextView.setText("");
      mRouteStepsTextView.setText("");

      mRouteImageView.setVisibility(View.INVISIBLE);

      // Positions outside the current route list leave the card blank.
      if (position < 0 || position >= Matches.get().getUsersTransitRoutes().size()) {
        return;
      }

      if (route.getSource().equalsIgnoreCase("provider")
          && route.getProvider() != null) {

        String title = route.getProvider().getName();
        mRouteDateTimeTextView.setText(title);
        mRouteImageView.setVisibility(View.VISIBLE);
        route.getProvider().loadLogo(getActivity(), mPicasso, mRouteImageView, null);

        mRouteConstraintLayout.setBackground(
            AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
        mRouteDirectionsLinearLayout.setVisibility(View.GONE);

        // A provider card cannot hold the selection, so bind clears it.
        if (position == mSelectedTransitRouteViewHolderPosition) {
          mSelectedTransitRouteViewHolderPosition = -1;
        }

      } else {
        SpannableStringBuilder steps = new SpannableStringBuilder();
        boolean hasTransit = false;
        String dateTime = "";
        String description = "";
        int imageSpanStart = 0;
        int imageSpanEnd   = 0;

        // Each step: optional mode icon, then the line name in the line's colors
        for (Step step : route.getSteps()) {

          if (step.getMode() == 4 ||
              step.getMode() == 5) {

            if (step.getMode() == 4) {
              hasTransit = true;
            }

            // The separator goes only after the first step; the length is above 1 once anything
            // has been added.
            if (steps.length() > 1) {
              steps.append(mRightChevron);
              imageSpanStart += mRightChevronLength;
              imageSpanEnd   += mRightChevronLength;
            }

            if (step.getModeIcon(getActivity()) != null) {
              steps.append(mModeIconSpace);
              step.getModeIcon(getActivity()).setBounds(0, 0, mModeIconPadding, mModeIconPadding);

              imageSpanEnd = imageSpanStart + mModeIconLength;

              steps.setSpan(
                  new ImageSpan(step.getModeIcon(getActivity()), ImageSpan.ALIGN_BOTTOM),
                  imageSpanStart, imageSpanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
              imageSpanStart = imageSpanEnd;
            }

            // The space after the icon is skipped by moving the start, so the colour spans begin
            // at the line name.
            steps.append(" ");
            imageSpanStart++;
            imageSpanEnd++;
            String transitLine = " " + step.getTransitLineName() + " ";
            steps.append(transitLine);
            imageSpanEnd += transitLine.length();

            steps.setSpan(
                new ForegroundColorSpan(step.getTransitLineTextColor()),
                imageSpanStart, imageSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            steps.setSpan(
                new BackgroundColorSpan(step.getTransitLineColor()),
                imageSpanStart, imageSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            imageSpanStart = imageSpanEnd;
          }
        }

        // The departure time appears only when a transit step exists and a time is set.
        if (hasTransit && route.getDepartTime() != null) {

          if (Calendar.get().dateSameAsDate(new Date(), route.getDepartTime())) {
            dateTime = mTransitTodayDateFormatter.format(route.getDepartTime());
          } else {
            dateTime = mTransitDateFormatter.format(route.getDepartTime());
          }
        }

        // Parts are joined with bullets: time, then duration (empty at 0 or less), then fare when
        // present.
        if (!dateTime.isEmpty()) {
          description = dateTime +
                        " \u2022 ";
        }

        description += durationText(route.getDuration());

        // Fare appears only with non-empty text and a positive value.
        if (route.getFare() != null                  &&
            !route.getFare().getText().isEmpty()     &&
            route.getFare().getValue() > 0.0) {

          if (!description.isEmpty()) {
            description += " \u2022 ";
          }

          description += route.getFare().getText();
        }

        mRouteStepsTextView.setText(steps);
        mRouteDateTimeTextView.setText(description);
        mRouteDirectionsTextView.setText(getString(R.string.construction_directions));
        mRouteImageView.setVisibility(View.INVISIBLE);

        // Selected cards get the tapped background and the directions row.
        if (position == mSelectedTransitRouteViewHolderPosition) {
          mRouteConstraintLayout.setBackground(
              AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match_tapped));
          mRouteDirectionsLinearLayout.setVisibility(View.VISIBLE);

        } else {
          mRouteConstraintLayout.setBackground(
              AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
          mRouteDirectionsLinearLayout.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Card with a volunteer provider's name and logo, reusing the transit card layout with the steps
   * and buttons hidden; tapping opens the provider dialog.
   */
  private class VolunteerProviderViewHolder extends MatchHolder {

    private final ConstraintLayout     mConstraintLayout;
    private final TextView             mNameTextView;
    private final ShapeableImageView   mProviderImageView;
    private VolunteerProvider          mVolunteerProvider;
    private int                        mPosition;

    /**
     * VolunteerProviderViewHolder
     */
    private VolunteerProviderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.item_construction_info);
      mConstraintLayout = itemView.findViewById(R.id.construction_info_layout);

      final TextView             stepsTextView               = itemView.findViewById(R.id.title_text);
      mNameTextView                                          = itemView.findViewById(R.id.start_date_text);
      final LinearLayout         buttonsLayout               = itemView.findViewById(R.id.buttons_layout);
      mProviderImageView                                     = itemView.findViewById(R.id.outage_mention_image_view);

      stepsTextView.setVisibility(View.INVISIBLE);
      mNameTextView.setVisibility(View.VISIBLE);
      mProviderImageView.setVisibility(View.VISIBLE);
      buttonsLayout.setVisibility(View.GONE);

      stepsTextView.setClickable(false);
      mNameTextView.setClickable(false);
      buttonsLayout.setClickable(false);
      mProviderImageView.setClickable(false);

      mNameTextView.setText("");
      mProviderImageView.setImageDrawable(null);
    }

    /**
     * Bind
     */
    private void bind(VolunteerProvider volunteerProvider, int position) {
      // Stores the provider for onClick; a null provider leaves the last text and image in place.
      mVolunteerProvider = volunteerProvider;
      mPosition          = position;

      adjustConstraintLayoutMarginsForPosition(mConstraintLayout, mPosition);

      if (mVolunteerProvider != null) {
        mNameTextView.setText(mVolunteerProvider.getName());

        mVolunteerProvider.loadLogo(getActivity(), mPicasso, mProviderImageView);
      }
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {

      // Unbound holders ignore taps.
      if (mVolunteerProvider == null) {
        return;
      }

      // Rebinds the previously selected card and clears the selection; provider cards never become
      // selected themselves.
      if (mSelectedMatchViewHolderPosition >= 0) {
        mMatchesAdapter.notifyItemChanged(mSelectedMatchViewHolderPosition);
        mSelectedMatchViewHolderPosition = -1;
      }

      if (mRecyclerViewMatches.getLayoutManager() != null) {
        MatchesLayoutManager linearLayoutManager =
            (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

        if (mPosition < firstVisibleItemPosition || mPosition > lastVisibleItemPosition) {
          mRecyclerViewMatches.smoothScrollToPosition(mPosition);
        }
      }

      // Logs the view and opens the provider dialog.
      Matches.get().logVolunteerProviderViewed(getActivity(), mVolunteerProvider);
      showVolunteerProvider(mVolunteerProvider);
    }
  }

    /* Recycler View Holder for the message shown below the matches. */
    private class MatchesFooterViewHolder extends MatchHolder
    {

    private final TextView mTextView;

    /**
     * MatchesFooterViewHolder
     */
    private MatchesFooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      // Constructor the adapter uses. Link movement lets the clickable spans in the footer text
      // respond to taps, and the row itself ignores clicks.
      super(layoutInflater, parent, R.layout.item_construction_update);
      mTextView = itemView.findViewById(R.id.eta_text);

      mTextView.setMovementMethod(LinkMovementMethod.getInstance());

      itemView.setClickable(false);
    }

        /**
         * Takes any layout and reads a different text view id from it.
         */
        MatchesFooterViewHolder(LayoutInflater inflater, ViewGroup parent, int layout)
        {
            super(inflater, parent, layout);

            mTextView = itemView.findViewById(R.id.match_info_text_view);
        }

        private void bind(int index)
        {
            // Clear any text left over from a previous bind.
            mTextView.setText("");

            switch (mSelectedCardItem) {
                case CARD_SELECTION_CARPOOL: // Carpoolers.
                    int numberMatches = 0;
                    switch (mCarpoolerFilter) {
                        case CARPOOLERS_ALL:
                            numberMatches = Matches.get().getCarpoolers().size();
                            break;
                        case CARPOOLERS_DRIVER:
                            numberMatches = Matches.get().getCarpoolDrivers().size();
                            break;
                        case CARPOOLERS_RIDERS:
                            numberMatches = Matches.get().getCarpoolRiders().size();
                            break;
                        default:
                            break;
                    }

                    // Positions inside the list leave the text empty.
                    if (index < numberMatches) {
                        break;
                    }

                    // Same conditions, in the same order, that getItemCount uses to add the footer
                    // row, so the row and its text agree.
                    if (Matches.get().getCriteria().getTripType() == 1)
                    {
                        if (Matches.get().getCarpoolers().isEmpty()) {
                            // No matches.
                            mTextView.setText(matchesFooterText(
                                    Matches.get().getTotalCarpoolers(), 0, 4, false,
                                    User.get(getActivity()).getOrganization().isClosed()));
                        } else if (!Matches.get().getCarpoolers().isEmpty() &&
                                Matches.get().getTotalCarpoolers() > Matches.get().getCarpoolers()
                                        .size()) {
                            mTextView.setText(moreMatchesFooterText(numberMatches));
                        } else if (User.get(getActivity()).getOrganization().isClosed()) {
                            // At this point if the org is closed, clicking the links
                            // should provide an explanation as to
                            // why the user can not select from these matches.
                            mTextView.setText(
                                    closedOrgFooterText(numberMatches,
                                            Matches.get().getTotalCarpoolers(),
                                            4));
                        }
                    } else if (Matches.get().getCriteria().getTripType() == 3 ||
                            Matches.get().getCriteria().getTripType() == 2) {
                        // If the user has posted a ride with the same origin and destination
                        // instruct the user to select his/her trip posts.
                        if (TripPosts.get().postWithOriginDestination(
                                Matches.get().getCriteria().getOrigin(),
                                Matches.get().getCriteria().getDestination()) != null) {
                            mTextView.setText(showTripPostFooterText(numberMatches, 4));
                        } else {
                            mTextView.setText(matchesFooterText(
                                    Matches.get().getTotalCarpoolers(), numberMatches,
                                    4,
                                    true,
                                    false));
                        }
                    }
                    break;
                case CARD_SELECTION_VANPOOL: // Vanpool.
                    // Vanpool footer when providers exist or no vanpools matched. It says so when
                    // none matched, then links either a providers screen (several providers) or
                    // the provider's name to its website or mail address (one provider).
                    if (!VanpoolProviders.get().getProviders().isEmpty()
                            || Matches.get().getVanpools().isEmpty()) {

                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        if (Matches.get().getVanpools().isEmpty()) {
                            String s = getString(2132020586);
                            builder.append(s);
                        }
                        if (VanpoolProviders.get().getProviders().size() > 1) {
                            if (builder.length() > 0) {
                                builder.append(" ");
                            }
                            String s = getString(2132020592);
                            builder.append(s);
                            s = getString(2132020595);
                            builder.append(" ");
                            builder.append(s);
                            // Links the looked-up text to the vanpool providers screen.
                            addSpannable(builder, s, showVanpoolProviders());
                        } else if (!VanpoolProviders.get().getProviders().isEmpty()) {
                            for (int providerIndex = 0;
                                    providerIndex < VanpoolProviders.get().getProviders().size();
                                    providerIndex++) {
                                VanpoolProvider provider = VanpoolProviders.get()
                                        .getProviders().get(providerIndex);
                                if (providerIndex == 0) {
                                    if (builder.length() > 0) {
                                        builder.append(" ");
                                    }
                                    builder.append(getString(2132020592));
                                    builder.append(" ");
                                    builder.append(getString(2132020576));
                                    if (VanpoolProviders.get().getProviders().size() == 1) {
                                        builder.append(" ");
                                        builder.append(provider.getName());
                                        builder.append(".");
                                    } else {
                                        builder.append("\n\n\u2022 ");
                                        builder.append(provider.getName());
                                    }
                                } else {
                                    builder.append("\n\u2022 ");
                                    builder.append(provider.getName());
                                }
                            }
                            // Link each provider's name to its website or e-mail address.
                            for (int providerIndex = 0;
                                    providerIndex < VanpoolProviders.get().getProviders().size();
                                    providerIndex++) {
                                VanpoolProvider provider = VanpoolProviders.get()
                                        .getProviders().get(providerIndex);
                                if (provider.getUrl() != null &&
                                        !provider.getUrl().isEmpty()) {
                                    // mailto links open an e-mail composer; other links get a URL
                                    // span.
                                    if (provider.getUrl().toLowerCase().startsWith("mailto:") &&
                                            getActivity() != null) {
                                        addSpannable(builder, provider.getName(),
                                                sendEmailToVanpoolPartner(provider.getUrl()));
                                    } else {
                                        addSpannable(builder, provider.getName(),
                                                new BaseURLSpan(provider.getUrl()));
                                    }
                                }
                            }
                        }

                        mTextView.setText(builder);
                    }
                    break;
                case CARD_SELECTION_TRANSIT: // Transit.
                    // Buddies mode mirrors the carpool footer with footer type 13. Routes mode
                    // links to the transit options only once the fetch has finished with no
                    // routes.
                    if (mTransitRoutesBuddies == SHOW_BUDDIES) {
                        numberMatches = Matches.get().getTransitBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getTransitBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalTransitBuddies(), 0,
                                        13, false,
                                        User.get(getActivity()).getOrganization().isClosed()));
                            } else if (!Matches.get().getTransitBuddies().isEmpty() &&
                                    Matches.get().getTotalTransitBuddies() > Matches.get()
                                            .getTransitBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));

                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalTransitBuddies(),
                                                13));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 13));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalTransitBuddies(), numberMatches,
                                        13, true, false));
                            }
                        }
                    } else if (Matches.get().getUsersTransitRoutes().isEmpty() &&
                            !mGettingUsersTransitRoutes) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        String s = getString(2132020565);
                        builder.append(getString(2132020585, s));
                        addSpannable(builder, s, showTransitRouteOptionsClickableSpan());
                        mTextView.setText(builder);
                    }
                    break;
                case CARD_SELECTION_BIKE: // Bicycle alternatives.
                    // Bike buddies mirror the carpool footer with type 6; routes mode shows a
                    // message only when there is no bike route.
                    if (mBikeRoutesBuddies == SHOW_BUDDIES) {
                        numberMatches = Matches.get().getBikeBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getBikeBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalBikeBuddies(), 0,
                                        6, false,
                                        User.get(getActivity()).getOrganization().isClosed()));
                            } else if (!Matches.get().getBikeBuddies().isEmpty() &&
                                    Matches.get().getTotalBikeBuddies() > Matches.get()
                                            .getBikeBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));
                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalBikeBuddies(),
                                                6));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 6));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalBikeBuddies(), numberMatches,
                                        6,
                                        true,
                                        false));
                            }
                        }
                    } else if (Matches.get().getUsersBikeRoute() == null) {
                        String s = getString(2132020582);
                        mTextView.setText(s);
                    }
                    break;
                case CARD_SELECTION_WALK: // Walking alternatives.
                    // Walk buddies mirror the carpool footer with type 7; routes mode shows a
                    // message only when there is no walking route.
                    if (mWalkRoutesBuddies == SHOW_BUDDIES) {
                        numberMatches = Matches.get().getWalkBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getWalkBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(
                                        matchesFooterText(Matches.get().getTotalWalkBuddies(), 0,
                                                7, false,
                                                User.get(getActivity()).getOrganization()
                                                        .isClosed()));
                            } else if (!Matches.get().getWalkBuddies().isEmpty() &&
                                    Matches.get().getTotalWalkBuddies() > Matches.get()
                                            .getWalkBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));
                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalWalkBuddies(),
                                                7));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 7));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalWalkBuddies(), numberMatches,
                                        7,
                                        true,
                                        false));
                            }
                        }
                    } else if (Matches.get().getUsersWalkRoute() == null) {
                        String s = getString(2132020588);
                        mTextView.setText(s);
                    }
                    break;
                case CARD_SELECTION_VOLUNTEER_PROVIDERS: // Volunteer provider.
                    // No footer text when providers matched and there are no informational
                    // providers.
                    if (Matches.get().getVolunteerProvidersInformational().isEmpty() &&
                            !Matches.get().getVolunteerProvidersFiltered().isEmpty()) {
                        break;
                    }

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // With no filtered providers, one of two messages depending on whether the
                    // volunteer criteria were changed.
                    if (Matches.get().getVolunteerProvidersFiltered().isEmpty()) {
                        String s;
                        if (Matches.get().getVolunteerProviderCriteria().criteriaChanged()) {
                            s = getString(2132020580);
                        } else {
                            s = getString(2132020579);
                        }
                        builder.append(s);
                    }
                    // Several informational providers link to their own list screen; exactly one
                    // links its name to its website through VolunteerProviderWebsiteURLSpan.
                    if (!Matches.get().getVolunteerProvidersInformational().isEmpty()) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        String s = getString(2132020573);
                        builder.append(s);
                        if (Matches.get().getVolunteerProvidersInformational()
                                .size() > 1) {
                            s = getString(2132020574);
                            builder.append(" ");
                            builder.append(s);
                            addSpannable(builder, s, showVolunteerProvidersInformational());
                        } else {
                            VolunteerProvider vp = Matches.get()
                                    .getVolunteerProvidersInformational().get(0);

                            s = getString(2132020572, vp.getName());
                            builder.append(" ");
                            builder.append(s);
                            addSpannable(builder, vp.getName(), new
                                    VolunteerProviderWebsiteURLSpan(vp.getLinkURL()));
                        }
                    }

                    mTextView.setText(builder);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the no-matches or many-matches text for footer types 4 and 5 (carpool), 6 (bike),
         * 7 (walk) and 13 (transit), then adds either posting and refining links (allowPosting) or
         * a closed organization explanation link. With no matches and allowExplanation, the
         * no-matches sentence itself becomes that link.
         */
        private SpannableString matchesFooterText(int totalMatches, int displayCount,
                int footerType, boolean allowPosting, boolean allowExplanation)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String linkText = getString(2132020568);
            String clickHereText = "";
            if (displayCount == 0) {
                String noMatchesText;
                switch (footerType) {
                    case 4: // Carpool.
                    case 5:
                        noMatchesText = getString(2132020583);
                        break;

                    case 6: // Bicycle.
                        noMatchesText = getString(2132020581);
                        break;

                    case 7: // Walk.
                        noMatchesText = getString(2132020587);
                        break;

                    case 13: // Transit.
                        noMatchesText = getString(2132020584);
                        break;

                    default:
                        noMatchesText = null;
                        break;
                }

                if (noMatchesText != null && !noMatchesText.isEmpty()) {
                    builder.append(noMatchesText);
                    // This text becomes the link to the closed organization explanation.
                    if (allowExplanation) {
                        clickHereText = noMatchesText;
                    }
                }

            } else if (totalMatches > 20) {
                clickHereText = getString(2132020575, String.valueOf(displayCount));
                builder.append(getString(2132020589, clickHereText, linkText));
            }

            if (allowPosting) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }

                // Logged-in users get post and refine links; guests get join, sign-in and refine
                // links, with the wording chosen by whether other text and matches come before it.
                if (User.get(getActivity()).isLoggedIn()) {
                    String s = getString(2132020567);
                    builder.append(getString(2132020591, s));
                    addSpannable(builder, s, postTripClickableSpan());
                    addSpannable(builder, linkText, refineMatchesClickableSpan());
                } else {
                    // Ask the user to join or sign in.
                    String s = getString(2132020566);
                    String signIn = getString(2132020569);
                    if (builder.length() != 0 && displayCount != 0) {
                        builder.append(getString(2132020577,
                                s, signIn));
                    } else {
                        builder.append(getString(2132020578,
                                s, signIn));
                    }
                    addSpannable(builder, s, joinClickableSpan());
                    addSpannable(builder, signIn, signInClickableSpan());
                    addSpannable(builder, linkText, refineMatchesClickableSpan());
                }
            } else if (allowExplanation && !clickHereText.isEmpty()) {
                addSpannable(builder, clickHereText, explainClosedOrgClickableSpan());
            }

            return new SpannableString(builder);
        }

        /**
         * Count of shown matches followed by a link to the refine options.
         */
        private SpannableString moreMatchesFooterText(int displayCount)
        {
            SpannableStringBuilder dialogText = new SpannableStringBuilder();
            String matchesText = getString(2132020568);

            String more = getString(2132020590,
                    String.valueOf(displayCount),
                    matchesText);
            dialogText.append(more);
            addSpannable(dialogText, matchesText, refineMatchesClickableSpan());

            return new SpannableString(dialogText);
        }

        /**
         * Singular or plural count text for the closed organization, by footer type, made into a
         * link to the explanation, plus a refine link when the total is larger than the shown
         * count. Example: 3 shown of 8 gives the plural text and the refine link.
         */
        private SpannableString closedOrgFooterText(int numberOfBuddies, int totalMatches,
                int viewType)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String stats =
                    numberOfMatchesString(numberOfBuddies);
            String refineText = "";
            String clickHereText;

            switch (viewType) {
                case 4: // Carpoolers.
                case 5:
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020597, stats);
                    } else {
                        clickHereText = getString(2132020601, stats);
                    }
                    break;

                case 6: // Bike Buddies.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020596, stats);
                    } else {
                        clickHereText = getString(2132020600, stats);
                    }
                    break;

                case 7: // Walk Buddies.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020599, stats);
                    } else {
                        clickHereText = getString(2132020603, stats);
                    }
                    break;

                case 13: // Transit.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020598, stats);
                    } else {
                        clickHereText = getString(2132020602, stats);
                    }
                    break;

                default:
                    clickHereText = "";
                    break;
            }

            builder.append(clickHereText);

            if (totalMatches > numberOfBuddies) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                refineText = getString(2132020571);
                builder.append(getString(2132020593, refineText));
            }

            // An empty refine text adds no span, since addSpannable skips zero-length text.
            addSpannable(builder, clickHereText, explainClosedOrgClickableSpan());
            addSpannable(builder, refineText, refineMatchesClickableSpan());

            return new SpannableString(builder);
        }

        /**
         * With nothing shown, starts with that mode's no-matches text, then always adds the link
         * to the user's trip posts.
         */
        private SpannableString showTripPostFooterText(int displayCount, int footerType)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if (displayCount == 0) {
                String s;

                switch (footerType) {
                    case 4: // Carpool.
                    case 5:
                        s = getString(2132020583);
                        builder.append(s);
                        break;

                    case 6: // Bicycle.
                        s = getString(2132020581);
                        builder.append(s);
                        break;

                    case 7: // Walk.
                        s = getString(2132020587);
                        builder.append(s);
                        break;

                    case 13: // Transit.
                        s = getString(2132020584);
                        builder.append(s);
                        break;

                    default:
                        break;
                }
            }

            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            String s = getString(2132020570);
            String more = getString(2132020594, s);
            builder.append(more);
            addSpannable(builder, s, showTripPostClickableSpan());

            return new SpannableString(builder);
        }

        /**
         * Each factory returns a span that runs one fragment action after BaseClickableSpan's own
         * click handling.
         */
        private BaseClickableSpan postTripClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    postTrip();
                }
            };
        }

        private BaseClickableSpan showTransitRouteOptionsClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showTransitRouteOptions();
                }
            };
        }

        private BaseClickableSpan refineMatchesClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showRefineOptions();
                }
            };
        }

        private BaseClickableSpan showTripPostClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    selectTripPosts();
                }
            };
        }

        private BaseClickableSpan joinClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showJoin();
                }
            };
        }

        private BaseClickableSpan signInClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showSignIn();
                }
            };
        }
    /**
     * Links and colours only the first occurrence of findStr; text not found, or empty text, is
     * skipped. If the same words appear earlier in the message, the earlier copy gets the link.
     */
    private void addSpannable(SpannableStringBuilder spannableStringBuilder, String findStr, ClickableSpan clickableSpan) {

      int startIndexOfLink = spannableStringBuilder.toString().indexOf(findStr);

      if(startIndexOfLink != -1) {
        int endIndexOfLink = startIndexOfLink + findStr.length();
        if(endIndexOfLink > startIndexOfLink) {

          spannableStringBuilder.setSpan(clickableSpan, startIndexOfLink, endIndexOfLink,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

          if (getActivity() != null) {
            int color = getActivity().getColor(2131099744);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color),
              startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
      }
    }

    /**
     * Shows the organization's closed description in an alert.
     */
    private BaseClickableSpan explainClosedOrgClickableSpan() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          showOKAlert(getString(2132020514),
            User.get(getActivity()).getOrganization().closedDescription(getActivity(), true));
        }
      };
    }

    /**
     * Opens the vanpool providers screen and skips the next refresh.
     */
    private BaseClickableSpan showVanpoolProviders() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          hideInfoWindows(true);

          // go to the vanpool providers fragment
          VanpoolProvidersFragment vanpoolProvidersFragment = VanpoolProvidersFragment.newInstance();
          BottomNavActivity bottomNavigationActivity = (BottomNavActivity)getActivity();
          if(bottomNavigationActivity != null) {
            bottomNavigationActivity.changeFragment(vanpoolProvidersFragment);
            mDontRefreshTripPlanner = true;
          }
        }
      };
    }

    /**
     * Opens the informational volunteer providers screen and skips the next refresh.
     */
    private BaseClickableSpan showVolunteerProvidersInformational() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          hideInfoWindows(true);

          // go to the informational volunteer providers fragment
          VolunteerProvidersInformationalFragment volunteerProvidersFragment = VolunteerProvidersInformationalFragment.newInstance();
          BottomNavActivity bottomNavigationActivity = (BottomNavActivity)getActivity();
          if(bottomNavigationActivity != null) {
            bottomNavigationActivity.changeFragment(volunteerProvidersFragment);
            mDontRefreshTripPlanner = true;
          }
        }
      };
    }

    /**
     * Opens an e-mail composer addressed to the mailto link's address, with a subject and body
     * that include the app name. Without an app that can send it, the tap does nothing.
     */
    private BaseClickableSpan sendEmailToVanpoolPartner(String email) {
      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          // substring(7) drops the seven characters of mailto:, the split drops any query after ?,
          // and Uri.decode restores encoded characters.
          if(email.toLowerCase().startsWith("mailto:")) {
            if (getActivity() != null) {
              String subject = getString(2132020716, Branding.get(getActivity()).getAppName());
              String body = getString(2132020715, Branding.get(getActivity()).getAppName());
              Intent shareIntent = new ShareCompat.IntentBuilder(getActivity())
                .addEmailTo(Uri.decode(email.substring(7).split("\\?")[0]))
                .setSubject(subject)
                .setType("message/rfc822")
                .setText(body).getIntent();
              try {
                startActivity(shareIntent);
              } catch (ActivityNotFoundException ex) {
                return;
              }
            }
          }
        }
      };
    }

  }

  //
  // MATCH ADAPTER
  //

  private class MatchesAdapter extends RecyclerView.Adapter<MatchHolder> {
    /**
     * Holder type follows getItemViewType; any unknown type gets the footer holder.
     */
    @NonNull
    @Override public MatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

      LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

      MatchHolder matchHolder;
      switch(viewType) {
        case RECYCLER_VIEW_TYPE_MATCH: matchHolder = new MatchViewHolder(layoutInflater, parent); break;
        case RECYCLER_VIEW_TYPE_MATCH_VOLUNTEER_PROVIDER: matchHolder = new VolunteerProviderViewHolder(layoutInflater, parent); break;
        case RECYCLER_VIEW_TYPE_MATCH_TRANSIT: matchHolder = new TransitRouteViewHolder(layoutInflater, parent); break;
        case RECYCLER_VIEW_TYPE_MATCH_FOOTER:
        default: matchHolder = new MatchesFooterViewHolder(layoutInflater, parent); break;
      }
      return matchHolder;
    }

    /**
     * Binds by mode. The driver and rider filters map a position through their index lists into
     * the carpoolers list, and an index out of range binds the footer. Each cast relies on
     * getItemViewType having returned the matching type for that position.
     */
    @Override public void onBindViewHolder(@NonNull MatchHolder holder, int position) {

      switch (mSelectedCardItem) {
        case CARD_SELECTION_CARPOOL:
          // carpool
          switch(mCarpoolerFilter) {
            case CARPOOLERS_ALL:
              if(position < Matches.get().getCarpoolers().size()) {
                Match match = Matches.get().getCarpoolers().get(position);
                ((MatchViewHolder) holder).bind(match, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
            case CARPOOLERS_DRIVER:
              if(position < Matches.get().getCarpoolDrivers().size() &&
                Matches.get().getCarpoolDrivers().get(position) <
                  Matches.get().getCarpoolers().size()) {
                int carpoolerIndex = Matches.get().getCarpoolDrivers().get(position);
                Match driver = Matches.get().getCarpoolers().get(carpoolerIndex);
                ((MatchViewHolder) holder).bind(driver, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
            case CARPOOLERS_RIDERS:
              if(position < Matches.get().getCarpoolRiders().size() &&
                Matches.get().getCarpoolRiders().get(position) <
                  Matches.get().getCarpoolers().size()) {
                int carpoolerIndex = Matches.get().getCarpoolRiders().get(position);
                Match rider = Matches.get().getCarpoolers().get(carpoolerIndex);
                ((MatchViewHolder) holder).bind(rider, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
          }
          break;
        case CARD_SELECTION_VANPOOL:
          // vanpool
          if(position < Matches.get().getVanpools().size()) {
            Match vanpool = Matches.get().getVanpools().get(position);
            ((MatchViewHolder) holder).bind(vanpool, position);
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case CARD_SELECTION_TRANSIT:
          // transit
          if(mTransitRoutesBuddies == SHOW_BUDDIES) {
            if(position  < Matches.get().getTransitBuddies().size()) {
              Match routeBuddy = Matches.get().getTransitBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            if(position < Matches.get().getUsersTransitRoutes().size()) {
              Route transitRoute = Matches.get().getUsersTransitRoutes().get(position);
              ((TransitRouteViewHolder) holder).bind(transitRoute, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          }
          break;
        case CARD_SELECTION_WALK:
          // walk
          if(mWalkRoutesBuddies == SHOW_BUDDIES) {
            if(position  < Matches.get().getWalkBuddies().size()) {
              Match routeBuddy = Matches.get().getWalkBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case CARD_SELECTION_BIKE:
          // bike
          if(mBikeRoutesBuddies == SHOW_BUDDIES) {
            if(position  < Matches.get().getBikeBuddies().size()) {
              Match routeBuddy = Matches.get().getBikeBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case CARD_SELECTION_VOLUNTEER_PROVIDERS:
          // volunteer providers
          if(position < Matches.get().getVolunteerProvidersFiltered().size()) {
            VolunteerProvider volunteerProvider = Matches.get().getVolunteerProvidersFiltered().get(position);
            ((VolunteerProviderViewHolder) holder).bind(volunteerProvider, position);
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
      }
    }

    /**
     * List length plus at most one footer row, under the same conditions as
     * MatchesFooterViewHolder.bind.
     */
    @Override public int getItemCount() {

      int itemCount = 0;
      switch (mSelectedCardItem) {
        case CARD_SELECTION_CARPOOL:

          switch(mCarpoolerFilter) {
            case CARPOOLERS_ALL:
              itemCount = Matches.get().getCarpoolers().size();
              break;
            case CARPOOLERS_DRIVER:
              itemCount = Matches.get().getCarpoolDrivers().size();
              break;
            case CARPOOLERS_RIDERS:
              itemCount = Matches.get().getCarpoolRiders().size();
              break;
          }

          // Commutes add a footer for no matches, a cut-short list or a closed organization;
          // one-time and event trips always add one, whichever trip post branch applies.
          if(Matches.get().getCriteria().getTripType() == 1) {
            if (Matches.get().getCarpoolers().isEmpty()) {
              itemCount += 1;
            } else if (!Matches.get().getCarpoolers().isEmpty() &&
              Matches.get().getTotalCarpoolers() > Matches.get().getCarpoolers().size()) {
              itemCount += 1;
            } else if (User.get(getActivity()).getOrganization().isClosed()) {
              itemCount += 1;
            }
          } else if(Matches.get().getCriteria().getTripType() == 3 ||
            Matches.get().getCriteria().getTripType() == 2) {
            if (TripPosts.get().postWithOriginDestination(
              Matches.get().getCriteria().getOrigin(),
              Matches.get().getCriteria().getDestination()) != null) {
              itemCount += 1;
            } else {
              itemCount += 1;
            }
          }

          break;
        case CARD_SELECTION_VANPOOL:
          itemCount = Matches.get().getVanpools().size();
          // Vanpool footer when providers exist or nothing matched.
          if(!VanpoolProviders.get().getProviders().isEmpty() || itemCount == 0) {
            itemCount += 1;
          }
          break;
        case CARD_SELECTION_TRANSIT:

          if(mTransitRoutesBuddies == SHOW_BUDDIES) {
            itemCount = Matches.get().getTransitBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getTransitBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getTransitBuddies().isEmpty() &&
                Matches.get().getTotalTransitBuddies() > Matches.get().getTransitBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            // Transit routes mode: the routes alone, or one footer row when there are none.
            if(Matches.get().getUsersTransitRoutes().isEmpty()) {
              itemCount = 1;
            } else {
              itemCount = Matches.get().getUsersTransitRoutes().size();
            }
          }
          break;
        case CARD_SELECTION_BIKE:

          if(mBikeRoutesBuddies == SHOW_BUDDIES) {
            itemCount = Matches.get().getBikeBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getBikeBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getBikeBuddies().isEmpty() &&
                Matches.get().getTotalBikeBuddies() > Matches.get().getBikeBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            // Bike and walk routes mode: the directions list shows the route's steps, so this list
            // holds a single footer only when there is no route.
            if(Matches.get().getUsersBikeRoute() == null) {
              itemCount = 1;
            } else {
              itemCount = 0;
            }
          }
          break;
        case CARD_SELECTION_WALK:

          if(mWalkRoutesBuddies == SHOW_BUDDIES) {
            itemCount = Matches.get().getWalkBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getWalkBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getWalkBuddies().isEmpty() &&
                Matches.get().getTotalWalkBuddies() > Matches.get().getWalkBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            if(Matches.get().getUsersWalkRoute() == null) {
              itemCount = 1;
            } else {
              itemCount = 0;
            }
          }
          break;
        case CARD_SELECTION_VOLUNTEER_PROVIDERS:
          itemCount = Matches.get().getVolunteerProvidersFiltered().size();
          // Volunteer footer when informational providers exist or nothing passed the filter.
          if(!Matches.get().getVolunteerProvidersInformational().isEmpty() || itemCount == 0) {
            itemCount += 1;
          }
          break;
      }
      return itemCount;
    }

    /**
     * Positions past the list are footers. Carpool uses the filtered list's size, transit picks
     * route or match cards by its mode, and bike and walk have match cards only in buddies mode.
     */
    @Override
    public int getItemViewType(int position) {

      // 90 match, 92 volunteer provider, 93 transit route, 94 footer
      int viewItemType = RECYCLER_VIEW_TYPE_MATCH_FOOTER;

      switch (mSelectedCardItem) {
        case CARD_SELECTION_CARPOOL:

          int totalSize = 0;

          switch(mCarpoolerFilter) {
            case CARPOOLERS_ALL:
              totalSize = Matches.get().getCarpoolers().size();
              break;
            case CARPOOLERS_DRIVER:
              totalSize = Matches.get().getCarpoolDrivers().size();
              break;
            case CARPOOLERS_RIDERS:
              totalSize = Matches.get().getCarpoolRiders().size();
              break;
          }

          if(position < totalSize) {
            viewItemType = RECYCLER_VIEW_TYPE_MATCH;
          }
          break;
        case CARD_SELECTION_VANPOOL:
          if(position < Matches.get().getVanpools().size()) {
            viewItemType = RECYCLER_VIEW_TYPE_MATCH;
          }
          break;
        case CARD_SELECTION_TRANSIT:

          if(mTransitRoutesBuddies == SHOW_ROUTES) {
            if(position < Matches.get().getUsersTransitRoutes().size()) {
              viewItemType = RECYCLER_VIEW_TYPE_MATCH_TRANSIT;
            }
          } else if(mTransitRoutesBuddies == SHOW_BUDDIES) {
            if(position < Matches.get().getTransitBuddies().size()) {
              viewItemType = RECYCLER_VIEW_TYPE_MATCH;
            }
          }
          break;
        case CARD_SELECTION_WALK:
          if(mWalkRoutesBuddies == SHOW_BUDDIES && position < Matches.get().getWalkBuddies().size()) {
            viewItemType = RECYCLER_VIEW_TYPE_MATCH;
          }
          break;
        case CARD_SELECTION_BIKE:
          if(mBikeRoutesBuddies == SHOW_BUDDIES && position < Matches.get().getBikeBuddies().size()) {
            viewItemType = RECYCLER_VIEW_TYPE_MATCH;
          }
          break;
        case CARD_SELECTION_VOLUNTEER_PROVIDERS:
          if(position < Matches.get().getVolunteerProvidersFiltered().size()) {
            viewItemType = RECYCLER_VIEW_TYPE_MATCH_VOLUNTEER_PROVIDER;
          }
          break;
      }

      return viewItemType;
    }
  }

    /**
     * Card for a member or vanpool match with name, distance, a third label and a photo or icon.
     * Tapping toggles selection: selecting loads details and the match route, deselecting removes
     * the route. The more button opens the member or vanpool screen.
     */
    private class MatchViewHolder extends MatchHolder {
        private final int mVanpoolIconPadding = (int) Device.scaledDimension(4f);
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.layout);
        private final TextView mLabel1TextView = itemView.findViewById(R.id.user_label_1);
        private final TextView mLabel2TextView = itemView.findViewById(R.id.user_label_2);
        private final TextView mLabel3TextView = itemView.findViewById(R.id.user_label_3);
        private final ShapeableImageView mPhotoImageView = itemView.findViewById(R.id.photoImageView);
        private final ImageView mMatchStrokeImageView = itemView.findViewById(R.id.border_image_view);
        private final ProgressBar mPhotoProgressBar = itemView.findViewById(R.id.progressBar);
        public ShapeAppearanceModel mPhotoOriginalShapeAppearanceModel;
        public ShapeAppearanceModel mPhotoCircleShapeAppearanceModel;
        private Match mMatch;
        private int mPosition;

        private MatchViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_match);

            mMoreTextView = itemView.findViewById(R.id.moreTextView);
            mMoreProgressBar = itemView.findViewById(R.id.moreProgressBar);
            mMoreTextView.setText(getString(R.string.more).toLowerCase(Locale.getDefault()));

            // True for every new holder, since the field starts null, so each holder keeps the
            // layout's own shape and a 30dp-corner circle built from it.
            if (mPhotoCircleShapeAppearanceModel == null) {
                mPhotoOriginalShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel();
                mPhotoCircleShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel()
                        .toBuilder().setAllCornerSizes((int) Device.scaledDimension(30)).build();
            }

            if (getActivity() != null) {
                mMoreTextView.setBackground(mCardMoreButtonShapeDrawable);
            }

            mConstraintLayout.setOnClickListener(view -> {
                // Tapping the selected card again deselects it and removes the match route.
                if (mSelectedMatchViewHolderPosition == mPosition && getActivity() != null) {
                    mSelectedMatchViewHolderPosition = -1;

                    mMoreTextView.setVisibility(View.GONE);
                    mMoreProgressBar.setVisibility(View.GONE);
                    mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_unselected));

                    hideMatchRoute();
                } else {
                    if (getActivity() != null) {
                        // Rebinds the previously selected card so it redraws unselected, and
                        // removes its route.
                        if (mSelectedMatchViewHolderPosition >= 0) {
                            mMatchesAdapter.notifyItemChanged(mSelectedMatchViewHolderPosition);
                            hideMatchRoute();
                        }
                        mSelectedMatchViewHolderPosition = mPosition;

                        // Vanpools load through selectVanpool; every other mode loads the member.
                        if (mSelectedCardItem == CARD_SELECTION_VANPOOL) {
                            selectVanpool(mMatch, mMatchHolder);
                        } else {
                            selectMember(mMatch, mMatchHolder);
                        }

                        // Selecting a transit buddy also selects the user's first route when none
                        // is selected, so both routes are drawn.
                        if (mSelectedCardItem == CARD_SELECTION_TRANSIT && mTransitRoutesBuddies == SHOW_BUDDIES &&
                                Matches.get().getTransitBuddies() != null && !Matches.get().getTransitBuddies().isEmpty() &&
                                Matches.get().getUsersTransitRoutes() != null && !Matches.get().getUsersTransitRoutes().isEmpty()) {
                            if (mSelectedTransitRouteViewHolderPosition < 0) {
                                mSelectedTransitRouteViewHolderPosition = 0;
                                showUsersRoute();
                            }
                        }

                        switch (mSelectedCardItem) {
                            case CARD_SELECTION_CARPOOL:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_trip_match_selected));
                                break;

                            case CARD_SELECTION_VANPOOL:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_vanpool_match_selected));
                                break;

                            case CARD_SELECTION_TRANSIT:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_transit_match_selected));
                                break;

                            case CARD_SELECTION_BIKE:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_bike_match_selected));
                                break;

                            case CARD_SELECTION_WALK:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_walk_match_selected));
                                break;
                        }

                        // Scrolls only when the card is not completely visible.
                        if (mRecyclerViewMatches.getLayoutManager() != null) {
                            MatchesLayoutManager matchesLayoutManager = (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
                            int startPosition = matchesLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int endPosition = matchesLayoutManager.findLastCompletelyVisibleItemPosition();
                            if (mPosition < startPosition || mPosition > endPosition) {
                                mRecyclerViewMatches.smoothScrollToPosition(mSelectedMatchViewHolderPosition);
                            }
                        }
                    }
                }
            });

            mMoreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Vanpool cards open the vanpool screen; others open the member screen.
                    if (mSelectedCardItem == CARD_SELECTION_VANPOOL) {
                        showVanpoolDetails(mMatch);
                    } else {
                        showMemberDetails(mMatch);
                    }
                }
            });
        }

        private void bind(Match match, int position) {
            // Resets the photo views, sets margins and the selection style, then fills labels and
            // loads the photo or vanpool icon. A selected position calls selectMember or
            // selectVanpool again, so rebinding the selected card fetches its details and route
            // again.
            if (match == null) return;
            if (getActivity() == null) return;

            mMatch = match;
            mPosition = position;
            mMatchStrokeImageView.setVisibility(View.INVISIBLE);
            mPhotoImageView.setVisibility(View.INVISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);

            adjustConstraintLayoutMarginsForPosition(mConstraintLayout, position);

            if (position == mSelectedMatchViewHolderPosition) {
                startLoadingInMatchHolder(this);
                switch (mSelectedCardItem) {
                    case CARD_SELECTION_CARPOOL:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_trip_match_selected));
                        break;

                    case CARD_SELECTION_VANPOOL:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_vanpool_match_selected));
                        break;

                    case CARD_SELECTION_TRANSIT:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_transit_match_selected));
                        break;

                    case CARD_SELECTION_BIKE:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_bike_match_selected));
                        break;

                    case CARD_SELECTION_WALK:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_walk_match_selected));
                        break;
                }
            } else {
                // Passing false hides the more button on unselected cards.
                stopLoadingInMatchHolder(mMatchHolder, false);
                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_unselected));
            }

            switch (mSelectedCardItem) {
                case CARD_SELECTION_CARPOOL:
                case CARD_SELECTION_TRANSIT:
                case CARD_SELECTION_BIKE:
                case CARD_SELECTION_WALK:
                    if (mMatch.getMember() != null) {
                        mLabel1TextView.setText(mMatch.getMember().getUsername());

                        // Match distance goes through distanceTextFromMiles, so it is treated as
                        // miles.
                        mLabel2TextView.setText(distanceTextFromMiles(mMatch.getDistance()));

                        // Commute cards show the member's organization; other trip types label
                        // commuters, volunteers or nothing.
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            String organization = "";
                            if (mMatch.getMember().getOrganization() != null) {
                                organization = mMatch.getMember().getOrganization().getName();
                            }
                            mLabel3TextView.setText(organization);
                        } else {
                            if (mMatch.isMatchCommute()) {
                                mLabel3TextView.setText(getString(R.string.commuter));
                            } else if (mMatch.getMatchVolunteer() > 0) {
                                mLabel3TextView.setText(getString(R.string.volunteer));
                            } else {
                                mLabel3TextView.setText("");
                            }
                        }

                        if (mMatch.getMember().getMemberPhoto().getSmallURL() != null && !mMatch.getMember().getMemberPhoto().getSmallURL().isEmpty()) {
                            mPhotoProgressBar.setVisibility(View.VISIBLE);
                            // On success the photo takes the circle shape; on error the
                            // placeholder is used.
                            mPicasso.load(mMatch.getMember().getMemberPhoto().getSmallURL()).into(mPhotoImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    mPhotoImageView.setPadding(0, 0, 0, 0);
                                    mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
                                    mMatchStrokeImageView.setVisibility(View.INVISIBLE);
                                    mPhotoImageView.setVisibility(View.VISIBLE);
                                    mPhotoProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    loadMemberDefaultPhoto();
                                }
                            });
                        } else {
                            loadMemberDefaultPhoto();
                        }

                        if (mSelectedMatchViewHolderPosition == mPosition) {
                            selectMember(mMatch, mMatchHolder);
                        }
                    }
                    break;

                case CARD_SELECTION_VANPOOL:
                    if (mMatch.getVanpool() != null) {
                        mLabel1TextView.setText(mMatch.getVanpool().getOperatorName());
                        mLabel2TextView.setText(distanceTextFromMiles(mMatch.getDistance()));
                        // Open-seat text when at least one seat is open, else the no-seats text.
                        mLabel3TextView.setText(getString(mMatch.getVanpool().getOpenSeats() > 0 ? R.string.openSeats : R.string.noOpenSeats));

                        if (mMatch.getVanpool().getOperatorIconString() != null && !mMatch.getVanpool().getOperatorIconString().isEmpty()) {
                            mPhotoProgressBar.setVisibility(View.VISIBLE);
                            mPicasso.load(mMatch.getVanpool().getOperatorIconString()).into(mPhotoImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    mPhotoImageView.setPadding(0, 0, 0, 0);
                                    mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
                                    mMatchStrokeImageView.setVisibility(View.INVISIBLE);
                                    mPhotoImageView.setVisibility(View.VISIBLE);
                                    mPhotoProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    loadVanpoolDefaultIcon();
                                }
                            });
                        } else {
                            loadVanpoolDefaultIcon();
                        }

                        if (mSelectedMatchViewHolderPosition == mPosition) {
                            selectVanpool(mMatch, mMatchHolder);
                        }
                    }
                    break;
            }
        }

        private void loadMemberDefaultPhoto() {
            // Picks a placeholder by gender value (2, 3, or anything else) the first time and
            // stores it on the match, so later binds reuse it; 0 means none has been chosen yet.
            if (mMatch.getPlaceholderPhoto() == 0) {
                switch (mMatch.getMember().getGender()) {
                    case 2:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_female_2);
                        break;

                    case 3:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_male_2);
                        break;

                    default:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_unknown);
                        break;
                }
            }
            mPhotoImageView.setImageResource(mMatch.getPlaceholderPhoto());
            mPhotoImageView.setPadding(0, 0, 0, 0);
            mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
            mMatchStrokeImageView.setVisibility(View.VISIBLE);
            mPhotoImageView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);
        }

        private void loadVanpoolDefaultIcon() {
            // Vanpool fallback icon, padded and in the layout's own shape rather than a circle.
            mPhotoImageView.setImageResource(R.drawable.ic_vanpool);
            mPhotoImageView.setPadding(mVanpoolIconPadding, mVanpoolIconPadding, mVanpoolIconPadding, mVanpoolIconPadding);
            mPhotoImageView.setShapeAppearanceModel(mPhotoOriginalShapeAppearanceModel);
            mMatchStrokeImageView.setVisibility(View.INVISIBLE);
            mPhotoImageView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Row for one route step: the instruction, the distance to the next step and the manoeuvre
     * icon.
     */
    private class DirectionsStepViewHolder extends DirectionsHolder {
        private final TextView mTitleTextView = itemView.findViewById(R.id.title4TextView);
        private final TextView mSubtitleTextView = itemView.findViewById(R.id.subTitleTextView);
        private final ImageView mIconImageView = itemView.findViewById(R.id.iconImageView);

        private DirectionsStepViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_direction_step);
        }

        private void bind(Step step, boolean isLast) {
            mTitleTextView.setText(step.getInstructions());

            // The last step shows no distance.
            if (isLast) {
                mSubtitleTextView.setText("");
            } else {
                mSubtitleTextView.setText(distanceTextFromMeters(step.getDistance()));
            }

            if (step.getManeuverIcon(getActivity()) != null) {
                mIconImageView.setImageDrawable(step.getManeuverIcon(getActivity()));
            } else {
                // Resource 0 clears an icon left from a reused row.
                mIconImageView.setImageResource(0);
            }

        }
    }

    /**
     * Base for direction rows; clicks reach onClick, which does nothing.
     */
    private abstract static class DirectionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DirectionsHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @LayoutRes int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Lists the bike or walking route's steps plus one footer row. It is only attached in routes
     * mode when a route exists, and getItemCount returns 0 without a route, so bind never reads a
     * missing route.
     */
    private class DirectionsAdapter extends RecyclerView.Adapter<DirectionsHolder> {
        @NonNull
        @Override
        public DirectionsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // 80 is a route step, anything else is the footer
            if (viewType == RECYCLER_VIEW_TYPE_DIRECTIONS_STEP) {
                return new DirectionsStepViewHolder(layoutInflater, parent);
            }

            return new DirectionFooterViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectionsHolder holder, int position) {
            if (mSelectedCardItem == CARD_SELECTION_BIKE) {
                if (position < Matches.get().getUsersBikeRoute().getSteps().size()) {
                    ((DirectionsStepViewHolder)holder).bind(Matches.get().getUsersBikeRoute().getSteps().get(position), position == Matches.get().getUsersBikeRoute().getSteps().size() - 1);
                } else {
                    ((DirectionFooterViewHolder) holder).bind();
                }
            } else if (mSelectedCardItem == CARD_SELECTION_WALK) {
                if (position < Matches.get().getUsersWalkRoute().getSteps().size()) {
                    ((DirectionsStepViewHolder)holder).bind(Matches.get().getUsersWalkRoute().getSteps().get(position), position == Matches.get().getUsersWalkRoute().getSteps().size() - 1);
                } else {
                    ((DirectionFooterViewHolder) holder).bind();
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mSelectedCardItem == CARD_SELECTION_BIKE) {
                if (Matches.get().getUsersBikeRoute() == null) return 0;

                // Example: a 7-step route gives 8 rows, positions 0 to 6 for steps and 7 for the
                // footer.
                return Matches.get().getUsersBikeRoute().getSteps().size() + 1;
            } else if (mSelectedCardItem == CARD_SELECTION_WALK) {
                if (Matches.get().getUsersWalkRoute() == null) return 0;

                return Matches.get().getUsersWalkRoute().getSteps().size() + 1;
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the last step are the footer.
            int viewType = RECYCLER_VIEW_TYPE_DIRECTIONS_FOOTER;

            if (mSelectedCardItem == CARD_SELECTION_BIKE) {
                if (position < Matches.get().getUsersBikeRoute().getSteps().size()) viewType = RECYCLER_VIEW_TYPE_DIRECTIONS_STEP;
            } else if (mSelectedCardItem == CARD_SELECTION_WALK) {
                if (position < Matches.get().getUsersWalkRoute().getSteps().size()) viewType = RECYCLER_VIEW_TYPE_DIRECTIONS_STEP;
            }

            return viewType;
        }
    }

    /**
     * Footer row with fixed contents; bind has nothing to fill and the row ignores clicks.
     */
    private class DirectionFooterViewHolder extends DirectionsHolder {

        private DirectionFooterViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_direction_footer);

            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

}
