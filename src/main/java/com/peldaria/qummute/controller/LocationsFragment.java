/*
 * Shows the user's saved locations as a list under a map and keeps the two in step.
 * Locations.get() loads, adds and deletes locations in the background, and each result comes back
 * as an EventBus message handled here on the main thread. Each message ends in updateUI, updateMap
 * or updateAdapter, which redraw from the shared Locations list. The selected location is held in
 * mSelectedLocation and drawn as a single draggable marker. Map markers, a custom info window,
 * dialogs and a bottom sheet let the user rename, reposition, delete or edit a location, or save a
 * special location as a new one. While the fragment's transition animation runs, map and list
 * updates are deferred and replayed when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.MapInfoView;
import com.peldaria.qummute.view.SpecialLocationsViewer;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationsFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG = "QM_LocationsFragment";

    /**
     * Bundle keys used by newInstance and read back in onCreate. Both values travel as
     * Serializable, so the fragment works on deserialized copies rather than the caller's objects.
     */
    private static final String ARGUMENT_SELECTED_LOCATION = "selected_location";
    private static final String ARGUMENT_MAP_OPTIONS = "map_options";

    /**
     * View types for LocationAdapter. Each location row uses the title type, and the single extra
     * row after the last location uses the footer type.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * Menu passed in by the MenuProvider. It is kept so updateOptionsMenu can clear and re-inflate
     * it again from onResume.
     */
    private Menu mOptionsMenu;
    private MenuItem mAddLocationMenuItem;

    private MapView mMapView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private LocationAdapter mAdapter;

    private RelativeLayout mRelativeLayout;
    private LocationInfoWindow mLocationMarkerInfoWindow;
    /**
     * Marker whose info window is showing, or null when none is. It may be the selected-location
     * marker or a special-location marker owned by mSpecialLocationsViewer, and showInfoWindow
     * reads its tag to choose the layout.
     */
    private Marker mSelectedMarker;
    /**
     * The one marker for mSelectedLocation. showLocation creates it once and then moves and
     * re-tags it, so selecting another location never adds a second marker.
     */
    private Marker mSelectedLocationMarker;
    /**
     * Info window view added as a child of mMapView. createCustomInfoWindow builds a new one each
     * time showInfoWindow runs, and hideInfoWindow only hides it.
     */
    private MapInfoView mCustomInfoWindow;

    private GoogleMap mMap;
    private MapOptions mMapOptions;
    private SpecialLocationsViewer mSpecialLocationsViewer;

    private Dialog mErrorDeletingLocationDialog;

    private SystemActivityDialog mSystemActivityDialog;

    private Location mSelectedLocation;
    /**
     * Special location the user chose to save. selectSpecialLocation sets it, and
     * nameSpecialLocation and addSpecialLocationAsLocation read it later, after the marker
     * selection may have changed.
     */
    private SpecialLocation mSelectedSpecialLocation;

    private AlertDialog mCantDeleteLocationDialog;
    private AlertDialog mSaveSpecialLocationDialog;

    private AlertDialog mNameSpecialLocationDialog;
    private AlertDialog mRenameLocationDialog;
    private AlertDialog mErrorAddingSpecialLocationDialog;
    private AlertDialog mErrorRenamingLocationDialog;
    private AlertDialog mErrorRepositioningLocationDialog;
    private AlertDialog mWarnAboutTripProfilesDialog;

    private BaseEditText mNameSpecialLocationEditText;
    private BaseEditText mRenameLocationEditText;
    private BottomSheetDialog mLocationOptionsDialog;
    private LinearLayout mDeleteLayoutLinearLayout;
    private LinearLayout mRenameLocationLinearLayout;

    private TextView mLocationOptionsDialogTextView;

    /**
     * Set only by addSpecialLocationAsLocation. The add-done and add-failed handlers ignore their
     * messages unless it is set, so adds that this fragment did not start leave the screen alone.
     */
    private boolean mAddingLocation;
    /**
     * True between the start and end of the fragment transition animation. updateMap and
     * updateAdapter check it and set mRefreshMap or mRefreshAdapter instead of redrawing, and
     * onAnimationEnd replays whichever was requested.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshMap;
    private boolean mRefreshAdapter;

    /**
     * Factory that puts the location to select and the map options into the arguments. Either
     * value may be null: onCreate then leaves mSelectedLocation unset and falls back to a default
     * MapOptions.
     */
    public static LocationsFragment newInstance(final Location location, final MapOptions mapOptions) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SELECTED_LOCATION, location);
        args.putSerializable(ARGUMENT_MAP_OPTIONS, mapOptions);

        LocationsFragment fragment = new LocationsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the arguments before any view exists, so mMapOptions is never null by the time
     * onMapReady or onResume use it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENT_SELECTED_LOCATION)) {
                mSelectedLocation = (Location) arguments.getSerializable(ARGUMENT_SELECTED_LOCATION);
            }

            if (arguments.containsKey(ARGUMENT_MAP_OPTIONS)) {
                mMapOptions = (MapOptions) arguments.getSerializable(ARGUMENT_MAP_OPTIONS);
            }
        }

        // Covers both a missing key and a key stored with a null value.
        if (mMapOptions == null) {
            mMapOptions = new MapOptions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView ties message delivery to the view's
        // lifetime. Every handler below can then touch views, but the two calls must stay paired,
        // because EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_locations, container, false);

        mRelativeLayout = view.findViewById(R.id.relativeLayout);

        mMapView = view.findViewById(R.id.map);
        // MapView needs the host's lifecycle calls forwarded to it. This one starts that chain,
        // and onStart, onResume, onPause, onStop, onSaveInstanceState, onLowMemory and onDestroy
        // below continue it.
        mMapView.onCreate(savedInstanceState);
        // onMapReady runs later, once the map is ready. Until then mMap is null, and every method
        // that touches the map either checks for that or runs only after it.
        mMapView.getMapAsync(this);

        if (getActivity() != null) {
            // Supplies the marker icon bitmap used by showLocation and is handed to
            // SpecialLocationsViewer. Without an activity it stays null.
            mLocationMarkerInfoWindow = new LocationInfoWindow(getActivity(), mRelativeLayout);
        }

        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new fetch only when none is already running. During a running
                // fetch the swipe spinner is stopped only if the list progress bar is already
                // visible, so two progress indicators never show at once. Otherwise the spinner
                // stays until the got or failed message turns it off.
                if (!Locations.get().isGettingLocations()) {
                    refreshLocations();
                } else if (mRecyclerProgressBar != null &&
                        mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        ImageView mapOptionsImageView = view.findViewById(R.id.map_options);
        mapOptionsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapOptions();
            }
        });

        // Swipe-to-delete for location rows. Drag flags are 0 and onMove returns false, so rows
        // can't be reordered. Only a left swipe is handled.
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                        // Every swipe hook passes the row's mForegroundView, not the whole item,
                        // to the default UI util. Only the foreground slides, and whatever sits
                        // behind it in the row layout is uncovered. The footer holder is skipped
                        // by the instanceof checks, so it can't be swiped.
                        if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                            getDefaultUIUtil().onSelected(((TitleSubtitleImageViewHolder) viewHolder).mForegroundView);
                        }
                    }

                    @Override
                    public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                                boolean isCurrentlyActive) {
                        if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                            getDefaultUIUtil().onDrawOver(c, recyclerView, ((TitleSubtitleImageViewHolder) viewHolder).mForegroundView, dX, dY,
                                    actionState, isCurrentlyActive);
                        }
                    }

                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                            getDefaultUIUtil().clearView(((TitleSubtitleImageViewHolder) viewHolder).mForegroundView);
                        }
                    }

                    @Override
                    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                            getDefaultUIUtil().onDraw(c, recyclerView, ((TitleSubtitleImageViewHolder) viewHolder).mForegroundView, dX, dY,
                                    actionState, isCurrentlyActive);
                        }
                    }

                    @Override
                    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                        return super.convertToAbsoluteDirection(flags, layoutDirection);
                    }

                    // The row is not removed from the adapter here. deleteLocation either starts
                    // the background delete or shows a refusal, and both paths end in
                    // updateAdapter, which rebinds the list so the swiped row is drawn again in
                    // place or disappears with the refreshed data.
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                            Location location = ((TitleSubtitleImageViewHolder) viewHolder).mLocation;
                            deleteLocation(location);
                        }
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = view.findViewById(R.id.empty_list_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.recycler_progress_bar);
        // Starts out visible. updateProgressBar sets the real state once the first locations
        // message arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tying the provider to the view lifecycle at CREATED removes the menu entries when the
        // view is destroyed. onCreateMenu re-inflates through updateOptionsMenu so
        // mAddLocationMenuItem always points at the current item.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Compared by identity against the stored item, so the check depends on
                // mAddLocationMenuItem being refreshed whenever the menu is re-inflated.
                if (menuItem == mAddLocationMenuItem) {
                    showAddLocation(null);
                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        // The list and map are drawn only when the resulting got or failed locations message
        // arrives.
        fetchLocations();

        return view;
    }

    /**
     * Clears and re-inflates the menu so the add item starts from the XML definition every time,
     * then renames it and sets its enabled state.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
                getActivity().getMenuInflater().inflate(R.menu.fragment_map, mOptionsMenu);

                mAddLocationMenuItem = mOptionsMenu.findItem(R.id.action_add_edit_location);
                if (mAddLocationMenuItem != null) {
                    mAddLocationMenuItem.setTitle(getString(R.string.add_location));
                }

                updateOptionMenuItems();
            }
        }
    }

    /**
     * The add item is enabled only after locations have loaded at least once (non-null updated
     * date) and no fetch is running. For example, it stays disabled during the first load and
     * during every pull-to-refresh, and the icon switches to the disabled drawable to match.
     */
    private void updateOptionMenuItems() {
        if (mAddLocationMenuItem != null) {
            if (Locations.get().getUpdatedDate() != null &&
                    !Locations.get().isGettingLocations()) {
                mAddLocationMenuItem.setEnabled(true);
                mAddLocationMenuItem.setIcon(R.drawable.ic_done);
            } else {
                mAddLocationMenuItem.setEnabled(false);
                mAddLocationMenuItem.setIcon(R.drawable.ic_done_disabled);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is 0 when no animation resource was given for this transition. In that case the
        // superclass handles it and mFragmentAnimating is never set, so updates are applied at
        // once.
        if (nextAnim > 0) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    // Replays the redraws that updateAdapter or updateMap skipped while the
                    // transition ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }

                    if (mRefreshMap) {
                        updateMap();
                    }
                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Turns off the built-in map controls, wires the marker, drag, click and camera listeners,
     * then moves to the default view. Selected locations are shown later by updateMap once the
     * locations message arrives.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mSpecialLocationsViewer = new SpecialLocationsViewer(getActivity(), mMap, mLocationMarkerInfoWindow);

        // My-location display is switched on only when LocateMe reports location services are on.
        // updateMap repeats this check each time it runs.
        if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
            mMap.setMyLocationEnabled(true);
        }

        // Returning true consumes the click, so the map skips its default marker behaviour of
        // moving the camera and opening its own info window. showSelectedMarker draws the custom
        // window instead.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                showSelectedMarker(marker);

                return true;
            }
        });

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // The window is hidden but the marker stays selected, so showInfoWindow at drag
                // end can redraw it at the new position.
                mSelectedMarker = marker;
                hideInfoWindow(false);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                showInfoWindow();
                // Repositions mSelectedLocation, not the marker's tag. Only the selected-location
                // marker is made draggable in showLocation, so the two refer to the same location.
                repositionLocation(marker.getPosition());
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map removes the info window view from the map and clears the
                // selection, so the next showInfoWindow has to inflate a new window.
                if (mCustomInfoWindow != null) {
                    mCustomInfoWindow.setVisibility(View.GONE);
                    mMapView.removeView(mCustomInfoWindow);
                    mCustomInfoWindow = null;
                }

                mSelectedMarker = null;
            }
        });

        mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                hideInfoWindow(true);
            }
        });

        // Any camera move hides the window but keeps the marker selected. The idle and canceled
        // listeners below then refresh the special locations and redraw the window at the marker's
        // new screen position. Without this pairing the window would stay at stale screen
        // coordinates after a pan or zoom.
        mMap.setOnCameraMoveStartedListener(
                new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        hideInfoWindow(false);
                    }
                });

        mMap.setOnCameraMoveCanceledListener(
                new GoogleMap.OnCameraMoveCanceledListener() {
                    @Override
                    public void onCameraMoveCanceled() {
                        updateSpecialLocations();
                        showInfoWindow();
                    }
                });

        mMap.setOnCameraIdleListener(
                new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        updateSpecialLocations();
                        showInfoWindow();
                    }
                });

        showDefaultMap();
    }

    /**
     * For a special location whose details have never been fetched (null updated date), this shows
     * a loading dialog and starts the fetch. onGotSpecialLocationMessage then opens the window.
     * Details that are already loaded, and saved locations, open the window at once.
     */
    private void showSelectedMarker(final Marker marker) {
        if (mCustomInfoWindow != null) {
            mCustomInfoWindow.setVisibility(View.GONE);
        }

        mSelectedMarker = marker;

        Object markerTag = mSelectedMarker.getTag();
        if (markerTag instanceof SpecialLocation) {
            SpecialLocation specialLocation = (SpecialLocation) markerTag;
            if (specialLocation.getUpdatedDate() == null) {
                mSystemActivityDialog.showLoading(false);
                specialLocation.fetchSpecialLocation(getActivity());
            } else {
                showInfoWindow();
            }
        } else if (markerTag instanceof Location) {
            showInfoWindow();
        }
    }

    /**
     * Rebuilds the window, fills it from the selected marker's tag, sizes it and places it over
     * the marker. Width and height are in unscaled units and go through Device.scaledDimension. A
     * special location is 110 high and 228 wide, plus 34 for a website button and 38 for the
     * options button, giving 300 with a website or 266 without. A saved location is a fixed 266 by
     * 127. Any other tag keeps 200 by 100 with every child hidden.
     */
    private void showInfoWindow() {
        if (mSelectedMarker != null && getActivity() != null) {
            createCustomInfoWindow();

            float width = 200;
            float height = 100;

            TextView titleTextView =  mCustomInfoWindow.findViewById(R.id.info_title_text_view);
            TextView addressTextView = mCustomInfoWindow.findViewById(R.id.info_address_text_view);
            ImageView websiteImageView =  mCustomInfoWindow.findViewById(R.id.info_website_image_view);
            ImageView moreImageView = mCustomInfoWindow.findViewById(R.id.info_more_image_view);

            // All four children start hidden so that each tag branch shows only what it fills in.
            titleTextView.setVisibility(View.GONE);
            addressTextView.setVisibility(View.GONE);
            websiteImageView.setVisibility(View.GONE);
            moreImageView.setVisibility(View.GONE);

            @ColorInt int color = getActivity().getColor(R.color.site_info_window_button);

            Object markerTag = mSelectedMarker.getTag();
            if (markerTag instanceof SpecialLocation) {
                SpecialLocation specialLocation = (SpecialLocation) markerTag;

                String title = "";
                // Type 1001 always uses the type name. Types 1002 to 1006 prefer the provider and
                // fall back to the type name when the provider is null or empty. Any other type
                // leaves the title empty.
                switch (specialLocation.getLocationType()) {
                    case 1001:
                        title = specialLocation.getTypeName(getActivity());
                        break;
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                        if (specialLocation.getProvider() == null || specialLocation.getProvider().isEmpty()) {
                            title = specialLocation.getTypeName(getActivity());
                        } else {
                            title = specialLocation.getProvider();
                        }
                        break;
                }

                String address = "";
                // With no name, or for type 1001, the second line is just the address, or empty if
                // there is none. Otherwise it is the name, a newline and the address, or only the
                // name when the address is missing or empty.
                if (specialLocation.getName() == null ||
                        specialLocation.getName().isEmpty() || specialLocation.getLocationType() == 1001) {
                    if (specialLocation.getAddress() != null && specialLocation.getAddress().getAddress() != null &&
                            !specialLocation.getAddress().getAddress().isEmpty()) {
                        address = specialLocation.getAddress().getAddress();
                    }
                } else {
                    if (specialLocation.getAddress() != null && specialLocation.getAddress().getAddress() != null &&
                            !specialLocation.getAddress().getAddress().isEmpty()) {
                        address = specialLocation.getName() + "\n" + specialLocation.getAddress().getAddress();
                    } else {
                        address = specialLocation.getName();
                    }
                }

                titleTextView.setText(title);
                addressTextView.setText(address);

                titleTextView.setVisibility(View.VISIBLE);
                addressTextView.setVisibility(View.VISIBLE);

                height = 110;
                width = 228;

                if (specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
                    LocationInfoWindow.configureLeftImageViewWeb(getActivity(), websiteImageView, color);

                    width += 34;
                    websiteImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectLocationInfoWindowInfoButton();
                        }
                    });
                }

                width += 38;
                LocationInfoWindow.configureRightImageViewOptions(getActivity(), moreImageView, color);

                moreImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLocationInfoWindowMoreButton();
                    }
                });
            } else if (markerTag instanceof Location) {
                Location location = (Location) markerTag;

                String title = location.getName();
                titleTextView.setText(title);
                titleTextView.setVisibility(View.VISIBLE);

                String address = location.getAddress().getAddress();
                addressTextView.setText(address);
                addressTextView.setVisibility(View.VISIBLE);

                height = 127;
                width = 266;

                LocationInfoWindow.configureRightImageViewOptions(getActivity(), moreImageView, color);

                moreImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLocationInfoWindowMoreButton();
                    }
                });
            }

            // Converts the marker's map position into screen pixels inside the map. The window is
            // then shifted left by half its scaled width and up by its full scaled height. Its
            // bottom edge therefore meets the marker point and it is centred over the marker. This
            // position goes stale on each camera move, which is why the camera listeners redraw
            // it.
            Point position = mMap.getProjection().toScreenLocation(mSelectedMarker.getPosition());
            float infoWindowX = position.x - (Device.scaledDimension(width)/ 2.0f);
            float infoWindowY = position.y - Device.scaledDimension(height);

            mCustomInfoWindow.setTranslationX(infoWindowX);
            mCustomInfoWindow.setTranslationY(infoWindowY);
            mCustomInfoWindow.setVisibility(View.VISIBLE);
            mCustomInfoWindow.setBackgroundColor(getActivity().getColor(R.color.site_info_window_color));
            mCustomInfoWindow.requestLayout();
        }
    }

    /**
     * Replaces any existing window with a new hidden one attached to mMapView. mRelativeLayout is
     * passed only as the parent for layout parameters, because attaching is done by addView.
     */
    public void createCustomInfoWindow() {
        if (getActivity() != null) {
            if (mCustomInfoWindow != null) {
                mCustomInfoWindow.setVisibility(View.GONE);

                if (mMapView != null) {
                    mMapView.removeView(mCustomInfoWindow);
                }

                mCustomInfoWindow = null;
            }

            mCustomInfoWindow = (MapInfoView) getActivity().getLayoutInflater().inflate(R.layout.map_info_view,
                    mRelativeLayout, false);
            // Consuming every touch stops taps on the window from reaching the map underneath,
            // which would otherwise close it through the map click listener. The buttons inside
            // still get their own clicks.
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

    /**
     * The viewer redraws special-location markers for the current options and returns the marker
     * to keep selected. Storing its result is needed because the previous selected marker object
     * may have been replaced.
     */
    private void updateSpecialLocations() {
        if (mSpecialLocationsViewer != null) {
            mSelectedMarker = mSpecialLocationsViewer.show(mMapOptions, mSelectedMarker);
        }
    }

    /**
     * Moves the single location marker to the location, tags it with the location, selects it and
     * opens its window, then centres the camera at zoom 16.5. A null location does nothing. If
     * addMarker returns null, the selection becomes null and only the camera moves.
     */
    private void showLocation(Location location) {
        if (location != null) {
            mSelectedLocation = location;

            if (mSelectedLocationMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .draggable(true)
                        .title("").snippet("")
                        .position(new LatLng(0, 0))
                        .icon(BitmapDescriptorFactory.fromBitmap(mLocationMarkerInfoWindow.getLocationMarkerIcon()));
                mSelectedLocationMarker = mMap.addMarker(options);
            }

            if (mSelectedLocationMarker != null) {
                mSelectedLocationMarker.setPosition(mSelectedLocation.getLatLng());
                mSelectedLocationMarker.setTag(mSelectedLocation);
            }

            // Hides the previous window without deselecting, because mSelectedMarker is
            // overwritten just below anyway.
            if (mSelectedMarker != null) {
                hideInfoWindow(false);
            }

            mSelectedMarker = mSelectedLocationMarker;

            if (mSelectedMarker != null) {
                showInfoWindow();
            }

            CameraUpdate updateFactory = CameraUpdateFactory.newLatLngZoom(mSelectedLocation.getLatLng(), (float) 16.5);
            mMap.moveCamera(updateFactory);
        }
    }

    /**
     * Opens the special location's website through a view intent. It does nothing for saved
     * locations and for an empty or missing website.
     */
    public void onSelectLocationInfoWindowInfoButton() {
        if (mSelectedMarker != null) {
            Object markerTag = mSelectedMarker.getTag();
            if (markerTag instanceof SpecialLocation) {
                SpecialLocation specialLocation = (SpecialLocation) markerTag;
                if (specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(specialLocation.getWebsite()));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The options button saves a special location as a new one, or opens the bottom sheet of
     * actions for a saved location.
     */
    public void onSelectLocationInfoWindowMoreButton() {
        if (mSelectedMarker != null) {
            Object markerTag = mSelectedMarker.getTag();
            if (markerTag instanceof SpecialLocation) {
                selectSpecialLocation();
            } else if (markerTag instanceof Location) {
                showLocationOptions();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything here depends on updateMeFragment from the base class. When it returns false,
        // the action bar, menu and title are left alone and mMapView.onResume is not called
        // either.
        if (updateMeFragment()) {
            showActionBar();
            updateOptionsMenu();

            if (mMapView != null) {
                mMapView.onResume();
            }

            setTitle();

            // Options changed on the map options screen arrive through the shared MapOptions
            // object. The changed flag is cleared first so they are applied once. The viewer's
            // too-many toast counter is reset so that warning can show again for the new options
            // before the markers are redrawn.
            if (mMap != null && mMapOptions != null && mMapOptions.isOptionsChanged()) {
                mMapOptions.setOptionsChanged(false);

                mMap.setMapType(mMapOptions.getMapType());
                mMap.setTrafficEnabled(mMapOptions.isTraffic());

                if (mSpecialLocationsViewer != null) {
                    mSpecialLocationsViewer.setNumberOfTimesShowedTooManyToast(0);
                    updateSpecialLocations();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // Hides and dismisses any progress dialog so it doesn't stay on screen while the fragment
        // is paused.
        mSystemActivityDialog.hide();
        mSystemActivityDialog.dismiss();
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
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

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering here stops messages from reaching handlers that use views which are now
        // gone.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchLocations() {
        refreshLocations();
    }

    /**
     * Starts a background reload. The outcome arrives as GotLocationsMessage or
     * FailedToGetLocationsMessage. Rename and reposition success also go through here, so their
     * progress dialog is hidden by onGotLocationsMessage.
     */
    public void refreshLocations() {
        Locations.get().refreshLocations(getActivity());
    }

    /*
     * location messages
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLocationsMessage(Locations.GotLocationsMessage message) {
        // Ends every progress indicator that a fetch may have started: the system dialog from
        // rename or reposition, and the swipe spinner. It then re-enables the add item and redraws
        // the list and the map.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLocationsMessage(Locations.FailedToGetLocationsMessage message) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.fetch_failed_title));
        builder.setMessage(getString(R.string.fetch_failed_message));
        // The only way out of this dialog is OK, which closes the whole fragment.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissFragment();
            }
        });

        builder.show();
    }

    /*
     * special location messages
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationMessage(SpecialLocation.GotSpecialLocationMessage message) {
        // Reached after a special-location fetch started in showSelectedMarker. The window opens
        // only if a marker is still selected, because a map tap or a camera move may have cleared
        // it meanwhile.
        mSystemActivityDialog.hide();

        if (mSelectedMarker != null) {
            showInfoWindow();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationMessage(SpecialLocation.FailedToGetSpecialLocationMessage message) {
        // A failed fetch is handled like a successful one. The loading dialog closes and the
        // window opens with whatever details the special location already holds. The message
        // argument is never read, so passing null is fine.
        onGotSpecialLocationMessage(null);
    }

    /**
     * Lists the trip profiles that use the location before editing it. The first four names are
     * quoted one per line and the rest are folded into a count. For 6 profiles the loop adds four
     * names, then at i = 4 adds the "2 more" line and stops. For 5 profiles the count is 1, so the
     * singular string is used. The message resource is chosen by whether there is exactly one
     * profile.
     */
    private void warningAboutEditingLocationWithTripProfiles(final Location location) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < location.getTripProfiles().size(); i++) {
            String tripProfileName = location.getTripProfiles().get(i);
            if (i < 4) {
                sb.append("\"");
                sb.append(tripProfileName);
                sb.append("\"\n");
            } else {
                int count = location.getTripProfiles().size() - i;
                if (count == 1) {
                    sb.append(getString(R.string.trip_profile_one_more, String.valueOf(count)));
                } else {
                    sb.append(getString(R.string.trip_profiles_more, String.valueOf(count)));
                }
                sb.append("\n");

                break;
            }
        }

        if ((location.getTripProfiles().size() == 1)) {
            showWarningAboutEditingLocationWithTripProfiles(getString(R.string.edit_location_trip_profile_message,
                    sb.toString()), location);
        } else {
            showWarningAboutEditingLocationWithTripProfiles(getString(R.string.edit_location_trip_profiles_message,
                    sb.toString()), location);
        }
    }

    private void showWarningAboutEditingLocationWithTripProfiles(String message, final Location location) {
        // Built once and reused. The message is replaced on every call, and the OK listener
        // captures the location from the first call, so it opens the add screen for that location.
        if (mWarnAboutTripProfilesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.edit_location_trip_profile_title));
            builder.setMessage("");
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showAddLocation(location);
                }
            });

            mWarnAboutTripProfilesDialog = builder.create();
        }

        mWarnAboutTripProfilesDialog.setMessage(message);
        mWarnAboutTripProfilesDialog.show();
    }

    /**
     * Type 1 and type 2 locations are refused outright, each with its own message. Any other
     * location is deleted in the background only when it belongs to no trip profile. Otherwise the
     * same four-names-plus-count list as in the edit warning explains why it can't be deleted. The
     * result comes back as DeletedLocationDoneMessage or FailedToDeleteLocationMessage.
     */
    private void deleteLocation(Location location) {
        if (location.getLocationType() == 1) {
            showCantDeleteLocationDialog(getString(R.string.location_can_not_delete_current));
            return;
        }

        if (location.getLocationType() == 2) {
            showCantDeleteLocationDialog(getString(R.string.location_can_not_delete_home));
            return;
        }

        if (location.getTripProfiles() == null || location.getTripProfiles().isEmpty()) {
            mSystemActivityDialog.showDeleting(true);

            Locations.get().deleteLocation(getActivity(), location);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < location.getTripProfiles().size(); i++) {
                String tripProfileName = location.getTripProfiles().get(i);
                if (i < 4) {
                    sb.append("\"");
                    sb.append(tripProfileName);
                    sb.append("\"\n");
                } else {
                    int count = location.getTripProfiles().size() - i;
                    if (count == 1) {
                        sb.append(getString(R.string.trip_profile_one_more, String.valueOf(count)));
                    } else {
                        sb.append(getString(R.string.trip_profiles_more, String.valueOf(count)));
                    }
                    sb.append("\n");

                    break;
                }
            }

            if ((location.getTripProfiles().size() == 1)) {
                showCantDeleteLocationDialog(getString(R.string.location_in_trip_profile, sb.toString()));
            } else {
                showCantDeleteLocationDialog(getString(R.string.location_in_trip_profiles, sb.toString()));
            }
        }
    }

    private void showCantDeleteLocationDialog(String message) {
        if (mCantDeleteLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete_location));
            builder.setMessage("");
            // OK rebinds the list. This matters after a refused swipe, which leaves the swiped row
            // drawn offset until the adapter is set again.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateAdapter();
                }
            });

            mCantDeleteLocationDialog = builder.create();
        }

        mCantDeleteLocationDialog.setMessage(message);
        mCantDeleteLocationDialog.show();
    }

    /**
     * The flag is set when the selected location's id is still found in the reloaded list. The
     * location marker is removed, and the selection cleared, only when that id is missing or
     * nothing was selected. The list is redrawn in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedLocationDoneMessage(Locations.DeletedLocationDoneMessage message) {
        boolean locationRemoved = false;
        if (mSelectedLocation != null) {
            List<Location> locations = Locations.get().getLocations();
            for (Location location : locations) {
                if (location.getLocationId() == mSelectedLocation.getLocationId()) {
                    locationRemoved = true;
                    break;
                }
            }
        }

        if (!locationRemoved) {
            if (mSelectedLocationMarker != null) {
                mSelectedLocationMarker.remove();

                hideInfoWindow(true);

                mSelectedLocationMarker = null;
                mSelectedLocation = null;
            }
        }

        updateAdapter();
        mSystemActivityDialog.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteLocationMessage(Locations.FailedToDeleteLocationMessage message) {
        updateAdapter();
        mSystemActivityDialog.hide();

        // Built on first failure and reused after that, because the message never changes.
        if (mErrorDeletingLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.fetch_failed_title));
            builder.setMessage(getString(R.string.location_delete_failed_message));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorDeletingLocationDialog = builder.create();
        }

        mErrorDeletingLocationDialog.show();
    }

    /**
     * Hides the window and deselects the marker, because its screen position was computed for the
     * previous configuration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        hideInfoWindow(true);
    }

    private void setTitle() {
        if (updateMeFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.locations_title));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateMap();
        updateAdapter();
    }

    /**
     * Deferred while the transition runs. Otherwise it draws the selected location when it has
     * coordinates. With no usable selection it removes the selected marker, clears the selection
     * and returns to the default camera. Before the map is ready it clears the pending flag and
     * does nothing.
     */
    public void updateMap() {
        if (!mFragmentAnimating) {
            mRefreshMap = false;

            if (mMap != null) {
                if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }

                boolean selectedLocationFound = false;
                if (mSelectedLocation != null && mSelectedLocation.haveLatitudeAndLongitude()) {
                    showLocation(mSelectedLocation);
                    selectedLocationFound = true;
                }

                // Whatever marker is selected at this point is removed, and both marker fields are
                // cleared, so showLocation will create a new location marker next time.
                if (!selectedLocationFound) {
                    if (mSelectedMarker != null) {
                        mSelectedMarker.remove();
                        mSelectedMarker = null;
                        mSelectedLocationMarker = null;
                    }

                    mSelectedLocation = null;

                    showDefaultMap();
                }
            }
        } else {
            mRefreshMap = true;
        }
    }

    /**
     * Only holders that are on screen are cleared here. Rows bound later take their check mark
     * from bind, which compares against mSelectedLocation.
     */
    private void deselectLocationFromList() {
        if (mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayout = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisibleItemPosition = linearLayout.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = linearLayout.findLastVisibleItemPosition();
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                    ((TitleSubtitleImageViewHolder) viewHolder).hideCheckMark();
                }
            }
        }
    }

    /**
     * The fallback camera position and zoom come from Branding. They are used when the map first
     * loads and whenever no selected location can be shown.
     */
    private void showDefaultMap() {
        if (mMap != null) {
            CameraUpdate updateFactory = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                            Branding.get(getActivity()).getMapCenterLng()),
                    Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(updateFactory);
        }
    }

    /**
     * Hiding keeps the window view attached so it can be filled again. Passing false keeps the
     * marker selected, which camera moves, drags and open dialogs rely on to bring the window
     * back.
     */
    private void hideInfoWindow(boolean deSelectMarker) {
        if (mCustomInfoWindow != null) {
            mCustomInfoWindow.setVisibility(View.GONE);
        }

        if (deSelectMarker) {
            mSelectedMarker = null;
        }
    }

    /**
     * While a fetch runs, the empty text is cleared and the bar shows only when there is nothing
     * in the list yet. Once the fetch ends the bar hides, and the text reads nothing, the error
     * message or the no-locations message, in that order of priority.
     */
    private void updateProgressBar() {
        if (Locations.get().isGettingLocations()) {
            mEmptyListTextView.setText("");

            if (!Locations.get().getLocations().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!Locations.get().getLocations().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (Locations.get().getErrorGettingLocations() != null) {
                mEmptyListTextView.setText(getString(R.string.error_locations));
            } else {
                mEmptyListTextView.setText(getString(R.string.no_locations_found));
            }
        }
    }

    /**
     * Does nothing unless the fragment is attached, and defers while the transition runs.
     * setAdapter is called even when the adapter already exists, which rebinds every row from the
     * current Locations list.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new LocationAdapter(Locations.get().getLocations());
                } else {
                    mAdapter.setLocations(Locations.get().getLocations());
                }

                mRecyclerView.setAdapter(mAdapter);

                // If the selected location is in the list but not fully visible, the list scrolls
                // it to the top 300 ms later. The delay gives the new adapter time to lay out rows
                // before the scroll is applied.
                if (mSelectedLocation != null) {
                    int position = positionForLocation(mSelectedLocation);
                    if (position >= 0 && !positionCompletelyVisible(position)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                                    LinearLayoutManager linearLayout = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                                    linearLayout.scrollToPositionWithOffset(position, 0);
                                }
                            }
                        }, 300L);
                    }
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Matches by location id rather than object identity, so a copy of a location still finds its
     * row. Returns -1 when the id is not in the list.
     */
    private int positionForLocation(Location location) {
        for (int i = 0; i < Locations.get().getLocations().size(); i++) {
            Location prospectLocation = Locations.get().getLocations().get(i);
            if (prospectLocation.getLocationId() == location.getLocationId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * When no row is fully visible, the layout manager's first and last completely visible
     * positions are both -1. No position of 0 or more falls in that range, so the result is false
     * and updateAdapter scrolls.
     */
    private boolean positionCompletelyVisible(int position) {
        boolean completelyVisible = false;

        if (mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayout = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisibleItemPosition = linearLayout.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItemPosition = linearLayout.findLastCompletelyVisibleItemPosition();
            if (position >= firstVisibleItemPosition && position <= lastVisibleItemPosition) {
                completelyVisible = true;
            }
        }

        return completelyVisible;
    }

    /**
     * Shared base for both row types. It inflates the given layout and registers itself as the
     * click listener. The click does nothing unless a subclass overrides it, which the footer does
     * not.
     */
    private abstract static class LocationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LocationHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleSubtitleImageViewHolder extends LocationHolder {
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mCheckImageView;
        /**
         * The part of the row that the swipe callbacks move. Whatever lies behind it in the layout
         * stays put and shows through during a swipe.
         */
        private final View mForegroundView;

        private Location mLocation;

        private TitleSubtitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_topic_subtopic_image);

            mTitleTextView =  itemView.findViewById(R.id.title_text_view);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_text_view);

            mCheckImageView =  itemView.findViewById(R.id.image_view);
            mCheckImageView.setImageResource(R.drawable.ic_check);

            // The check icon's tint comes from a color resource and is applied with SRC_IN, so
            // only the icon's shape takes the color.
            @ColorInt int color = ResourcesCompat.getColor(getResources(), R.color.black_87p, null);
            mCheckImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            mForegroundView = itemView.findViewById(R.id.item_foreground);

            hideCheckMark();
        }

        /**
         * The tag and mLocation are set so that clicks and swipes can find the row's location. A
         * location without coordinates shows the set-location prompt and is never checked, even if
         * it is the selected one.
         */
        private void bind(Location location) {
            if (location != null) {
                itemView.setTag(location);

                mLocation = location;

                mTitleTextView.setText(mLocation.getName());

                if (mLocation.haveLatitudeAndLongitude()) {
                    mSubtitleTextView.setText(mLocation.getAddress().getAddress());

                    if (mSelectedLocation != null && mSelectedLocation.getLocationId() == location.getLocationId()) {
                        showCheckMark();
                    } else {
                        hideCheckMark();
                    }
                } else {
                    mSubtitleTextView.setText(getString(R.string.set_location));

                    hideCheckMark();
                }
            }
        }

        void hideCheckMark() {
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        void showCheckMark() {
            mCheckImageView.setVisibility(View.VISIBLE);
        }

        /**
         * A row with coordinates clears the visible check marks, selects the location on the map
         * and checks this row. A row without coordinates opens the add screen so the user can
         * place it first.
         */
        @Override
        public void onClick(View v) {
            if (mLocation.haveLatitudeAndLongitude()) {
                deselectLocationFromList();
                showLocation(mLocation);
                showCheckMark();
            } else {
                showAddLocation(mLocation);
            }
        }
    }

    private class FooterViewHolder extends LocationHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);

            // The footer has no click behaviour beyond the empty base onClick and is not
            // clickable.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Shows one row per location plus one footer. For 3 locations getItemCount returns 4,
     * positions 0 to 2 bind locations and position 3 binds the footer. The casts in
     * onBindViewHolder rely on getItemViewType giving the same split.
     */
    private class LocationAdapter extends RecyclerView.Adapter<LocationHolder> {
        private List<Location> mLocations;

        private LocationAdapter(List<Location> locations) {
            // Holds the list it was given, which here is the list returned by Locations.get().
            // setLocations only swaps that reference, so updateAdapter also calls setAdapter to
            // redraw.
            mLocations = locations;
        }

        @NonNull
        @Override
        public LocationHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                 int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleSubtitleImageViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);
            }

            // Any unknown view type falls back to a footer row.
            return new FooterViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull LocationHolder holder, int position) {
            if (position < mLocations.size()) {
                Location location = mLocations.get(position);
                ((TitleSubtitleImageViewHolder) holder).bind(location);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            return mLocations.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mLocations.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            }

            return RECYCLER_VIEW_TYPE_FOOTER;
        }

        void setLocations(List<Location> locations) {
            mLocations = locations;
        }
    }

    /**
     * Switches the activity to SelectLocationFragment with this location, or with null from the
     * add menu item. The cast assumes the host is BottomNavActivity.
     */
    private void showAddLocation(final Location location) {
        SelectLocationFragment fragment = SelectLocationFragment.newInstance(false, true,
                false, false, location, null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Passes the shared mMapOptions to the options screen. onResume later applies it if its
     * changed flag was set.
     */
    private void showMapOptions() {
        MapOptionsFragment fragment = MapOptionsFragment.newInstance(mMapOptions);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Remembers the special location behind the selected marker, because the marker selection can
     * change while the dialogs are open. It then asks the user to confirm saving it. Types 1001 to
     * 1004 each have their own message, and any other type gets the generic one.
     */
    private void selectSpecialLocation() {
        if (mSelectedMarker != null && mSelectedMarker.getTag() != null &&
                mSelectedMarker.getTag() instanceof SpecialLocation) {
            mSelectedSpecialLocation = (SpecialLocation) mSelectedMarker.getTag();

            if (mSaveSpecialLocationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.save_special_location_title));
                builder.setMessage("");
                builder.setNegativeButton(getString(R.string.cancel_button), null);
                builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        nameSpecialLocation();
                    }
                });
                mSaveSpecialLocationDialog = builder.create();
            }

            switch (mSelectedSpecialLocation.getLocationType()) {
                case 1001:
                    mSaveSpecialLocationDialog.setMessage(getString(R.string.save_address_message));
                    break;
                case 1002:
                    mSaveSpecialLocationDialog.setMessage(getString(R.string.save_gas_message));
                    break;
                case 1003:
                    mSaveSpecialLocationDialog.setMessage(getString(R.string.save_food_message));
                    break;
                case 1004:
                    mSaveSpecialLocationDialog.setMessage(getString(R.string.save_parking_message));
                    break;
                default:
                    mSaveSpecialLocationDialog.setMessage(getString(R.string.save_location_message));
                    break;
            }
            mSaveSpecialLocationDialog.show();
        }
    }

    /**
     * Builds the naming dialog once and reuses it. The message and the prefilled name are set on
     * every call. The window is hidden without deselecting so that canceling can bring it back.
     */
    private void nameSpecialLocation() {
        if (mNameSpecialLocationDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input_layout,
                    mRecyclerView, false);
            mNameSpecialLocationEditText = view.findViewById(R.id.text_input_edit_text);
            mNameSpecialLocationEditText.setHint(getString(R.string.new_location_name));

            // offset the margins by the edit text's padding
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) mNameSpecialLocationEditText.getLayoutParams();

            // Subtracting the text field's padding from its margins lines the text itself up with
            // the dialog content. The adjusted params are then applied to the inflated root view.
            marginLayoutParams.leftMargin = marginLayoutParams.leftMargin -
                    mNameSpecialLocationEditText.getPaddingLeft();
            marginLayoutParams.rightMargin = marginLayoutParams.rightMargin -
                    mNameSpecialLocationEditText.getPaddingRight();
            view.setLayoutParams(marginLayoutParams);

            mNameSpecialLocationEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Matches the 50-character cut applied to the prefilled name below.
            mNameSpecialLocationEditText.setMaxLength(50);

            mNameSpecialLocationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The add button is enabled only while the field is not empty. The button is
                    // null until the dialog has been shown, so this only takes effect once the
                    // dialog is up.
                    if (mNameSpecialLocationDialog != null &&
                            mNameSpecialLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                        mNameSpecialLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).
                                setEnabled(!editable.toString().isEmpty());
                    }
                }
            });

            mNameSpecialLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNameSpecialLocationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Pressing done on the keyboard saves in the same way as the add button, and
                    // is ignored when the field is empty. Returning true consumes every editor
                    // action, so the IME never closes the dialog by itself.
                    if (actionId == EditorInfo.IME_ACTION_DONE && !mNameSpecialLocationEditText.getText().toString().isEmpty()) {
                        closeDialog(mNameSpecialLocationDialog);

                        addSpecialLocationAsLocation();
                    }

                    return true;
                }
            });

            builder.setView(view);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeDialog(mNameSpecialLocationDialog);

                    // The info window comes back after a 300 ms delay, presumably once the dialog
                    // and keyboard have closed and the map has its layout back.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInfoWindow();
                        }
                    }, 300L);
                }
            });

            builder.setPositiveButton(getString(R.string.add_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeDialog(mNameSpecialLocationDialog);

                    addSpecialLocationAsLocation();
                }
            });

            mNameSpecialLocationDialog = builder.create();
        }

        // The prefilled name is a type label or provider, then " - " and the city, then ", " and
        // the state when each is present. A type 1002 location with provider P in city C and state
        // S gives "P - C, S". Types outside 1001 to 1004 get no label, so no city is added and the
        // field starts empty.
        StringBuilder typeNameAndCity = new StringBuilder();

        switch (mSelectedSpecialLocation.getLocationType()) {
            case 1001:
                mNameSpecialLocationDialog.setMessage(getString(R.string.name_location_address));
                typeNameAndCity.append(getString(R.string.location_type_address));
                break;
            case 1002:
                mNameSpecialLocationDialog.setMessage(getString(R.string.name_location_gas));
                if (mSelectedSpecialLocation.getProvider() != null &&
                        !mSelectedSpecialLocation.getProvider().isEmpty()) {
                    typeNameAndCity.append(mSelectedSpecialLocation.getProvider());
                } else {
                    typeNameAndCity.append(getString(R.string.location_type_gas));
                }
                break;
            case 1003:
                mNameSpecialLocationDialog.setMessage(getString(R.string.name_location_food));
                if (mSelectedSpecialLocation.getProvider() != null &&
                        !mSelectedSpecialLocation.getProvider().isEmpty()) {
                    typeNameAndCity.append(mSelectedSpecialLocation.getProvider());
                } else {
                    typeNameAndCity.append(getString(R.string.location_type_food));
                }
                break;
            case 1004:
                mNameSpecialLocationDialog.setMessage(getString(R.string.name_location_parking));
                typeNameAndCity.append(getString(R.string.location_type_parking));
                break;
            default:
                mNameSpecialLocationDialog.setMessage(getString(R.string.name_location_default));
                break;
        }

        if (typeNameAndCity.length() > 0 && !mSelectedSpecialLocation.getAddress().getCity().isEmpty()) {
            typeNameAndCity.append(" - ");
            typeNameAndCity.append(mSelectedSpecialLocation.getAddress().getCity());

            if (!mSelectedSpecialLocation.getAddress().getState().isEmpty()) {
                typeNameAndCity.append(", ");
                typeNameAndCity.append(mSelectedSpecialLocation.getAddress().getState());
            }
        }

        // Cut to 50 characters so the prefill fits the field's maximum length.
        String prefilledLocationName = typeNameAndCity.toString();
        if (prefilledLocationName.length() > 50) {
            prefilledLocationName = prefilledLocationName.substring(0, 50);
        }

        mNameSpecialLocationEditText.setText(prefilledLocationName);

        hideInfoWindow(false);

        showNameSpecialLocationDialog();
    }

    private void showNameSpecialLocationDialog() {
        mNameSpecialLocationDialog.show();

        // The keyboard is raised 300 ms after show so that the dialog window and its text field
        // exist before showKeyboard runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mNameSpecialLocationDialog);
            }
        }, 300L);
    }

    /**
     * Builds a new Location from the special location with the trimmed name, type 3 and id -1,
     * then adds it in the background. mAddingLocation marks the add as started here for the done
     * and failed handlers.
     */
    private void addSpecialLocationAsLocation() {
        if (getActivity() != null && mSelectedSpecialLocation != null) {
            mSystemActivityDialog.showSaving(true);

            mSelectedLocation = new Location(mSelectedSpecialLocation);
            if (mNameSpecialLocationEditText.getText() != null) {
                mSelectedLocation.setName(mNameSpecialLocationEditText.getText().toString().trim());
            }
            mSelectedLocation.setLocationType(3);
            mSelectedLocation.setLocationId(-1);

            mAddingLocation = true;

            Locations.get().addLocation(getActivity(), mSelectedLocation);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddLocationDoneMessage(Locations.AddLocationDoneMessage message) {
        // After sorting by name, the new location is looked up by name so that mSelectedLocation
        // refers to the stored instance rather than the local copy, which still has id -1. The
        // first location with an equal name wins. updateUI then selects it on the map and scrolls
        // the list to it.
        if (mAddingLocation) {
            mAddingLocation = false;
            Locations.get().sortByName();

            if (mSelectedLocation != null) {
                List<Location> locations = Locations.get().getLocations();
                for (Location location : locations) {
                    if (location.getName().equals(mSelectedLocation.getName())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            }

            mSystemActivityDialog.hide();
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddLocationMessage(Locations.FailedToAddLocationMessage message) {
        if (mAddingLocation) {
            mAddingLocation = false;

            mSystemActivityDialog.hide();

            // Brings back the window that was hidden while naming, since the special-location
            // marker is still selected.
            showInfoWindow();

            if (mErrorAddingSpecialLocationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.fetch_failed_title));
                builder.setMessage(getString(R.string.location_add_failed_message));
                builder.setPositiveButton(android.R.string.ok, null);

                mErrorAddingSpecialLocationDialog = builder.create();
            }

            mErrorAddingSpecialLocationDialog.show();
        }
    }

    /**
     * Same dialog pattern as nameSpecialLocation, but the field is prefilled with the selected
     * location's current name. The window is hidden without deselecting so that cancel or a
     * failure can show it again.
     */
    private void showRenameLocation() {
        if (mRenameLocationDialog == null && getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input_layout,
                    mRecyclerView, false);
            mRenameLocationEditText = view.findViewById(R.id.text_input_edit_text);
            mRenameLocationEditText.setHint(getString(R.string.new_location_name));

            // offset the margins by the edit text's padding
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) mRenameLocationEditText.getLayoutParams();

            marginLayoutParams.leftMargin = marginLayoutParams.leftMargin -
                    mRenameLocationEditText.getPaddingLeft();
            marginLayoutParams.rightMargin = marginLayoutParams.rightMargin -
                    mRenameLocationEditText.getPaddingRight();
            view.setLayoutParams(marginLayoutParams);

            mRenameLocationEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mRenameLocationEditText.setMaxLength(50);

            mRenameLocationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (mRenameLocationDialog != null &&
                            mRenameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                        mRenameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).
                                setEnabled(!editable.toString().isEmpty());
                    }
                }
            });

            mRenameLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mRenameLocationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Done on the keyboard renames in the same way as the rename button. It is
                    // ignored when the field is empty, and every action is consumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE && !mRenameLocationEditText.getText().toString().isEmpty()) {
                        closeDialog(mRenameLocationDialog);

                        renameLocation();
                    }

                    return true;
                }
            });

            builder.setView(view);
            builder.setMessage(getString(R.string.rename_location_message));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeDialog(mRenameLocationDialog);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInfoWindow();
                        }
                    }, 300L);
                }
            });

            builder.setPositiveButton(getString(R.string.rename_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeDialog(mRenameLocationDialog);

                    renameLocation();
                }
            });

            mRenameLocationDialog = builder.create();
        }

        hideInfoWindow(false);

        mRenameLocationEditText.setText(mSelectedLocation.getName());

        showRenameLocationDialog();
    }

    private void showRenameLocationDialog() {
        mRenameLocationDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mRenameLocationDialog);
            }
        }, 300L);
    }

    /**
     * Renames in the background with the trimmed text. Success triggers a full reload, and the
     * progress dialog stays up until onGotLocationsMessage hides it.
     */
    private void renameLocation() {
        if (mSelectedLocation != null && mRenameLocationEditText.getText() != null) {
            mSystemActivityDialog.showUpdating(true);

            mSelectedLocation.rename(getActivity(),
                    mRenameLocationEditText.getText().toString().trim());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenameLocationDoneMessage(Location.RenameLocationDoneMessage message) {
        refreshLocations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRenameLocationMessage(Location.FailedToRenameLocationMessage message) {
        // Hides progress and restores the info window before explaining the failure. The dialog is
        // created once and reused.
        mSystemActivityDialog.hide();

        showInfoWindow();

        if (mErrorRenamingLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.fetch_failed_title));
            builder.setMessage(getString(R.string.location_rename_failed_message));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorRenamingLocationDialog = builder.create();
        }

        mErrorRenamingLocationDialog.show();
    }

    /**
     * Sends the dragged-to position for the selected location. With no selection, the drag is
     * neither saved nor undone.
     */
    private void repositionLocation(LatLng latLng) {
        if (mSelectedLocation != null) {
            mSystemActivityDialog.showUpdating(true);

            mSelectedLocation.reposition(getActivity(), latLng);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRepositionLocationDoneMessage(Location.RepositionLocationDoneMessage message) {
        refreshLocations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRepositionLocationMessage(Location.FailedToRepositionLocationMessage message) {
        mSystemActivityDialog.hide();

        // updateMap redraws the location marker from mSelectedLocation's coordinates, not from
        // where it was dropped.
        updateMap();

        if (mErrorRepositioningLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.fetch_failed_title));
            builder.setMessage(getString(R.string.location_reposition_failed_message));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorRepositioningLocationDialog = builder.create();
        }

        mErrorRepositioningLocationDialog.show();
    }

    /**
     * Focus is moved away and the keyboard closed before dismissing, so the keyboard doesn't stay
     * up over the map after the dialog has gone.
     */
    private void closeDialog(AlertDialog dialog) {
        clearFormFocus();

        closeKeyboard(dialog);

        dialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    /**
     * Gives focus to a view that takes no input, which removes it from whichever text field held
     * it.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Builds the bottom sheet once, then sets which actions show for the current location on every
     * call. Type 1 shows only edit, type 2 shows edit and rename, and type 3 shows all three. Any
     * other type keeps the visibility left from the previous showing.
     */
    private void showLocationOptions() {
        if (mSelectedLocation != null) {
            if (mLocationOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.bottom_sheet_three_options,
                        mRecyclerView, false);

                LinearLayout addEditLocationLayout = view.findViewById(R.id.add_edit_location_layout);

                mRenameLocationLinearLayout = view.findViewById(R.id.rename_layout);

                mDeleteLayoutLinearLayout = view.findViewById(R.id.delete_layout);

                addEditLocationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each action hides the sheet first. Editing a location that belongs to
                        // trip profiles goes through the warning dialog, whose OK opens the same
                        // edit screen.
                        mLocationOptionsDialog.hide();

                        if (mSelectedLocation != null) {
                            if (!mSelectedLocation.getTripProfiles().isEmpty()) {
                                warningAboutEditingLocationWithTripProfiles(mSelectedLocation);
                            } else {
                                showAddLocation(mSelectedLocation);
                            }
                        }

                    }
                });

                mRenameLocationLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLocationOptionsDialog.hide();

                        showRenameLocation();
                    }
                });

                mDeleteLayoutLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLocationOptionsDialog.hide();

                        deleteLocation(mSelectedLocation);
                    }
                });

                mLocationOptionsDialogTextView = view.findViewById(R.id.bottom_sheet_title_text_view);

                TextView addEditLocationTextView = view.findViewById(R.id.add_edit_location_text_view);
                TextView renameTextView = view.findViewById(R.id.rename_text_view);
                TextView deleteTextView = view.findViewById(R.id.delete_text_view);

                ImageView addEditLocationImageView = view.findViewById(R.id.add_edit_location_image_view);
                ImageView renameImageView = view.findViewById(R.id.rename_image_view);
                ImageView deleteImageView = view.findViewById(R.id.delete_image_view);

                addEditLocationTextView.setText(getString(R.string.add_edit_location));
                renameTextView.setText(getString(R.string.rename_location));
                deleteTextView.setText(getString(R.string.delete));

                @ColorInt int color = ResourcesCompat.getColor(getResources(), R.color.site_button_background_color, null);

                addEditLocationImageView.setImageResource(R.drawable.ic_edit);
                addEditLocationImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                renameImageView.setImageResource(R.drawable.ic_create);
                renameImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                deleteImageView.setImageResource(R.drawable.ic_delete);
                deleteImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mLocationOptionsDialog = new BottomSheetDialog(getActivity());
                    mLocationOptionsDialog.setContentView(view);

                    // Opening the sheet fully expanded shows all three actions without the user
                    // having to drag it up.
                    FrameLayout frameLayout = mLocationOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    if (frameLayout != null) {
                        BottomSheetBehavior.from(frameLayout).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            switch (mSelectedLocation.getLocationType()) {
                case 1:
                    mRenameLocationLinearLayout.setVisibility(View.GONE);
                    mDeleteLayoutLinearLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    mRenameLocationLinearLayout.setVisibility(View.VISIBLE);
                    mDeleteLayoutLinearLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    mRenameLocationLinearLayout.setVisibility(View.VISIBLE);
                    mDeleteLayoutLinearLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // The sheet title is the name and the address joined by an em dash.
            String title = mSelectedLocation.getName() + " — " +
                    mSelectedLocation.getAddress().getAddress();

            mLocationOptionsDialogTextView.setText(title);

            mLocationOptionsDialog.show();
        }
    }

    /**
     * Setters the host can call to replace the map options or the selected location. They only
     * store the value: the map picks it up on the next onResume, for changed options, or the next
     * updateMap.
     */
    public void setMapOptions(MapOptions mapOptions) {
        mMapOptions = mapOptions;
    }

    public void setSelectedLocation(Location location) {
        mSelectedLocation = location;
    }
}
