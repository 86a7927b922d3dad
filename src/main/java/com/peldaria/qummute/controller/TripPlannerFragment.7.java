package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.TransitProvider;
import com.peldaria.qummute.model.TripPost;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.MapInfoView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Set to true once the trip post screen has been opened from here.
     */
    private boolean mDontRefreshTripPlanner = false;
    private ImageButton mTripPostButton;

    private MapView mMapView;
    private GoogleMap mMap;
    private RelativeLayout mRelativeLayout;
    private MapInfoView mCustomInfoWindow;
    private Marker mUsersOriginMarker;
    private Marker mUsersDestinationMarker;
    private List<Polyline> mUsersRoute;
    private Match mSelectedMatch;
    private int mSelectedCardItem;
    private int mSelectedTransitRouteViewHolderPosition;
    private EventDestination mSelectedEventDestination;
    private Marker mSelectedMarker;
    private Marker mSelectedSpecialLocationMarker;
    private SystemActivityDialog mSystemActivityDialog;

    private void showTransitProvider(final TransitProvider provider) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(provider.getName());
        builder.setMessage(provider.getOverview());
        builder.setNeutralButton(android.R.string.cancel, null);
        // The link button is added only for a non-empty URL. Its title falls back to the
        // open_website string.
        if (provider.getLinkURL() != null && !provider.getLinkURL().isEmpty()) {
            String title = provider.getLinkTitle();
            if (title == null || title.isEmpty()) {
                title = getString(R.string.open_website);
            }
            builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri address = Uri.parse(provider.getLinkURL());
                    // The visit is logged only when a URI was parsed, just before the browser is
                    // opened.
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

    /**
     * The callback may arrive off the UI thread, so the button update is posted to it. The
     * activity is checked again because the fragment may detach while the fetch runs. The error is
     * not inspected, and the button is refreshed either way.
     */
    private void fetchTripPosts() {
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

    /**
     * Only trip types 2 and 3 show the post button. mTripPostButton must already be set.
     */
    private void updateTripPostsButton() {
        if (Matches.get().getCriteria().getTripType() == 2 ||
            Matches.get().getCriteria().getTripType() == 3) {
            mTripPostButton.setVisibility(View.VISIBLE);
        } else {
            mTripPostButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null post, origin or destination does nothing. Trip type 3 is used only when the post
     * names an event id above 0 and that event is known locally. Every other case falls back to
     * type 2 with no event.
     */
    public void findRidesFromTripPost(TripPost tripPost) {
        if (tripPost == null || tripPost.getOrigin() == null || tripPost.getDestination() == null) {
            return;
        }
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

    /**
     * The card and info window are cleared before switching screens. The flag is set only when the
     * switch actually happens. The host activity must be a BottomNavActivity, or the cast throws.
     */
    private void postTrip() {
        dismissCard();
        hideInfoWindows(true);
        TripPostFragment fragment = TripPostFragment.newInstance(null, mSelectedEventDestination);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

    /**
     * The view is always hidden. Passing false keeps mSelectedMarker so the same selection can be
     * shown again.
     */
    private void hideInfoWindows(boolean hideInfoWindow) {
        if (mCustomInfoWindow != null) {
            mCustomInfoWindow.setVisibility(View.GONE);
        }
        if (hideInfoWindow) {
            mSelectedMarker = null;
        }
    }

    /**
     * Any existing window is removed and rebuilt, so every call starts from a fresh view. mMapView
     * must already be set, because the add below is not guarded.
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
            // Inflating with the parent but not attaching gives the view layout params from
            // mRelativeLayout. The view is then added to the map view instead.
            mCustomInfoWindow = (MapInfoView)getActivity().getLayoutInflater().inflate(R.layout.map_info_view, mRelativeLayout, false);
            // Returning true consumes touches so they do not reach the map underneath.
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
        if (mSelectedMarker == null || getActivity() == null) {
            return;
        }

        createCustomInfoWindow();

        TextView titleText = (TextView)mCustomInfoWindow.findViewById(R.id.txtTitle);
        TextView addressText = (TextView)mCustomInfoWindow.findViewById(R.id.txtAddress);
        ImageView leftImageView = (ImageView)mCustomInfoWindow.findViewById(R.id.leftImageView);
        ImageView rightImageView = (ImageView)mCustomInfoWindow.findViewById(R.id.rightImageView);

        // All four views start hidden, and each tag branch turns on only the ones it fills.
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
            // Types 1002 to 1006 prefer the provider name and fall back to the type name. 1001
            // always uses the type name. Any other type leaves the title empty.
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
            // Type 1001, or a location with no name, shows only the address. Otherwise the name
            // comes first, with the address on a second line when there is one.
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

            // Base size is 228 x 107. The web icon adds 34 and the options icon adds 38, so a
            // location with both is 300 wide.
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

            // Trip type 0 gets no options button.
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
                // When event dates exist, they are followed by city and state. Otherwise both
                // address lines are shown. Height is 142 even when there is no location.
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
            // The user's own origin and destination are tested first, so they win over a matching
            // member location. Member labels need a selected match with a memberId above 0.
            if (location.isEqualToLocation(Matches.get().getCriteria().getOrigin())) {
                title = getString(R.string.your_origin);
            } else if (location.isEqualToLocation(Matches.get().getCriteria().getDestination())) {
                title = getString(R.string.your_destination);
            } else if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                if (location.isEqualToLocation(mSelectedMatch.getMember().getDrivingOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getTransitOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getBikeOrigin()) || location.isEqualToLocation(mSelectedMatch.getMember().getWalkOrigin())) {
                    title = mSelectedMatch.getName();
                    // Trip type 1 or a commute match gets commute wording. Anything else is
                    // labelled as a trip.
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
            // A second line raises the height from 107 to 142. The width stays 228 either way.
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
            // An unrecognised tag gets a 200 x 100 window with every text hidden.
            width = 200;
            height = 100;
        }

        // Width and height are in unscaled units. The window is centred on the marker horizontally
        // and its bottom sits on the marker point. For example, a width of 300 puts the left edge
        // half of scaledDimension(300) left of the marker.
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

    /**
     * A special location with no updated date is fetched behind a loading dialog. Only
     * mSelectedSpecialLocationMarker records it, and no info window is shown on that path. Event
     * destinations go to selectEventDestination instead. Any other tag leaves the window hidden.
     */
    private void showSelectedMarker(final Marker marker) {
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
        // This does nothing until both the activity and the map are available. The centre and zoom
        // come from Branding.
        if (getActivity() != null && mMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * The marker is created lazily, and creation may yield null. Its tag is the criteria origin,
     * which is what lets the info window label it "your origin".
     */
    private void showUsersOrigin() {
        if (mUsersOriginMarker == null) {
            mUsersOriginMarker = createMapMarker(R.drawable.desired_origin);
        }
        if (mUsersOriginMarker != null) {
            if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude() && Matches.get().getCriteria().getOrigin().getLatLng() != null) {
                mUsersOriginMarker.setTag(Matches.get().getCriteria().getOrigin());
                mUsersOriginMarker.setPosition(Matches.get().getCriteria().getOrigin().getLatLng());
                mUsersOriginMarker.setVisible(true);
            } else {
                // Missing coordinates hide the marker. This also removes the user's route.
                hideUsersOrigin();
            }
        }
    }

    private void showUsersDestination() {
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

    /**
     * The old route is removed first so repeated calls do not stack polylines.
     */
    private void showUsersRoute() {
        hideUsersRoute();
        // Cards 1 and 2 draw driving, 3 the selected transit route, 4 bike and 5 walk. Any other
        // value draws nothing.
        switch (mSelectedCardItem) {
            case 1:
            case 2:
                drawUsersRoute(Matches.get().getUsersDrivingRoute());
                break;
            case 3:
                if (Matches.get().getUsersTransitRoutes() != null) {
                    // An index outside the transit list draws nothing.
                    if (mSelectedTransitRouteViewHolderPosition >= 0 && mSelectedTransitRouteViewHolderPosition < Matches.get().getUsersTransitRoutes().size()) {
                        drawUsersRoute(Matches.get().getUsersTransitRoutes().get(mSelectedTransitRouteViewHolderPosition));
                    }
                }
                break;
            case 4:
                drawUsersRoute(Matches.get().getUsersBikeRoute());
                break;
            case 5:
                drawUsersRoute(Matches.get().getUsersWalkRoute());
                break;
        }
    }

    /**
     * Each RoutePolyline adds two map polylines, stroke then fill. A route of 3 segments therefore
     * adds 6 entries to mUsersRoute. The segments are flagged as the user's route, not a match
     * route, before their options are built.
     */
    private void drawUsersRoute(Route route) {
        if (route != null && route.getRoutePolylines() != null && !route.getRoutePolylines().isEmpty() && getActivity() != null) {
            if (mUsersRoute == null) {
                mUsersRoute = new ArrayList<>();
            }
            for (RoutePolyline polyline : route.getRoutePolylines()) {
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

    /**
     * Hiding either endpoint always removes the whole user route too.
     */
    private void hideUsersLocation(Marker marker) {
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

    /**
     * Polylines are removed from the map and the list is emptied but kept for reuse.
     */
    private void hideUsersRoute() {
        if (mUsersRoute != null) {
            for (Polyline polyline : mUsersRoute) {
                polyline.remove();
            }
            mUsersRoute.clear();
        }
    }
}
