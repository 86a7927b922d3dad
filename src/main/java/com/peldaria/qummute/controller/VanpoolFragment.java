/*
 * Shows one vanpool, passed in through the fragment arguments, as a map of its stops and driving
 * route above a block of details that can be collapsed or expanded and has tappable email, phone
 * and website links. Drawing the map needs two separate events: onMapReady delivering the
 * GoogleMap and the MapView's first layout pass. Both call updateMap, which returns early until
 * both have happened, so the second one to arrive does the drawing. The detail texts are built the
 * first time they are needed and then kept in fields. A Boolean stored in the details TextView's
 * tag records which text is showing; toggleDetails flips it and updateDetails reads it. Each
 * fragment lifecycle callback is passed on to the MapView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.Vanpool;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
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
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Fragment that displays a Vanpool.
 *
 */
public class VanpoolFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG = "QM_VanpoolFragment";

    /**
     * Bundle key for the serialized Vanpool; newInstance writes it and onCreate reads it back.
     */
    private static final String ARGUMENT_VANPOOL = "vanpool";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Captured in onCreateMenu so that updateOptionsMenu, also run from onResume, can clear it,
     * which leaves this screen with no menu items.
     */
    private Menu mOptionsMenu;

    private MapView mMapView;
    /**
     * Becomes true after the first global layout and is reset in onDestroyView. updateMap waits
     * for it because a bounds-only newLatLngBounds camera update throws if the map view has not
     * been laid out yet.
     */
    private boolean mMapViewLaidOut;
    /**
     * Set in onMapReady and cleared in onDestroyView. The route callback compares it with the map
     * it captured to detect a destroyed or replaced map.
     */
    private GoogleMap mMap;
    private Directions mDirections;

    private Vanpool mVanpool;

    private TextView mDetailsTextView;
    private ImageView mChevronImageView;
    /**
     * Plain bullet text for the collapsed view, built once by updateDetails.
     */
    private String mDetailsShortString;
    /**
     * Expanded text: the short text plus more bullet lines, with tab, link and URL spans. Built
     * once.
     */
    private SpannableString mDetailsFullString;

    /**
     * Created on the first stop-marker tap and reused for later taps.
     */
    private AlertDialog mStopDialog;

    // Required empty public constructor
    public VanpoolFragment() {
    }

    /**
     * Stores the vanpool as a Serializable argument so that it survives when the system recreates
     * the fragment. The fragment should be created this way, because the other methods use
     * mVanpool without checking it for null.
     */
    public static VanpoolFragment newInstance(Vanpool vanpool) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_VANPOOL, vanpool);

        VanpoolFragment vanpoolFragment = new VanpoolFragment();
        vanpoolFragment.setArguments(arguments);

        return vanpoolFragment;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // If there are no arguments, mVanpool stays null.
            mVanpool = (Vanpool) arguments.getSerializable(ARGUMENT_VANPOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vanpool, container, false);

        // Map
        mMapView = view.findViewById(R.id.map_view);

        // The MapView has to receive onCreate, with the saved state, before it is asked for the
        // map.
        mMapView.onCreate(savedInstanceState);
        // onMapReady is called back later. It may come before or after the layout listener below.
        mMapView.getMapAsync(this);

        mMapView.setVisibility(View.VISIBLE);

        // Listen for the layout being finished to know the on-screen size
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes it run only once. Otherwise every relayout would add
                // the markers again and fetch the route again.
                mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mMapViewLaidOut = true;

                // Does nothing if the map is not ready yet; onMapReady calls updateMap once it is.
                updateMap();
            }
        });

        // Details
        mDetailsTextView = view.findViewById(R.id.details_text_view);
        // The tag starts as true, so the expanded full details show first.
        mDetailsTextView.setTag(Boolean.valueOf(true));
        // The clickable spans added in updateDetails only get taps with LinkMovementMethod set.
        mDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Chevron
        mChevronImageView = view.findViewById(R.id.chevron_image_view);

        int demoColor = ResourcesCompat.getColor(getResources(), R.color.brandAccent, null);
        // SRC_IN paints the chevron in the accent color and keeps the icon's alpha shape.
        mChevronImageView.setColorFilter(demoColor, PorterDuff.Mode.SRC_IN);

        // Tap anywhere to toggle
        ConstraintLayout toggleViewContainer = view.findViewById(R.id.toggle_view_container);
        // A tap anywhere in the container, not only on the chevron, switches between short and
        // full details.
        toggleViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetails();
            }
        });

        // Set the background color
        matchActivityBackgroundColor(view);

        // MENU, use a MenuProvider to supply the menu items
        requireActivity().addMenuProvider(new MenuProvider() {

            // The provider is tied to the view lifecycle owner at CREATED, so it is removed when
            // the view is destroyed and is not added twice when the view is recreated.
            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {

                mOptionsMenu = menu;

                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(final MenuItem menuItem) {
                // No item is ever handled here, because the menu is kept empty.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);


        return view;
    }

    private void updateOptionsMenu() {

        // Runs only while the fragment is attached. It does nothing until onCreateMenu has stored
        // a menu.
        if (getActivity() != null) {

            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Remove the map toolbar
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Remove the level picker
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Hide the My Location button
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Disable these interactions
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Give access to the user's location, if allowed (user permission)
        if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
            // The blue location dot is turned on only when LocateMe reports that location services
            // are on.
            mMap.setMyLocationEnabled(true);
        }

        // Vanpool stops as markers
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                Object tagObject = marker.getTag();
                // Only markers tagged with a VanpoolStop in updateMap open the dialog; other
                // markers are still consumed.
                if (tagObject instanceof VanpoolStop) {
                    VanpoolStop stop = (VanpoolStop)tagObject;

                    // The title and message start as empty placeholders so that the dialog has
                    // title and message areas for the later setTitle and setMessage calls to fill.
                    if (mStopDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("");
                        builder.setMessage("");
                        builder.setPositiveButton(android.R.string.ok, null);

                        mStopDialog = builder.create();
                    }

                    mStopDialog.setTitle(getString((R.string.dialog_vanpool_stop_number_title), String.valueOf(stop.getNumber())));
                    mStopDialog.setMessage(stop.getDetails());
                    mStopDialog.show();
                }

                // Returning true consumes the tap, which stops the map's default info window and
                // camera move for every marker.
                return true;
            }
        });


        // Listen, but eat up the map clicks
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            // Left empty, so taps on the map do nothing.
            @Override
            public void onMapClick(@NonNull LatLng latLng) {

            }
        });

        // Returns at once if the layout pass has not happened yet; the layout listener calls it
        // again later.
        updateMap();
    }
    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        // Clears any menu items again each time the fragment becomes visible.
        updateOptionsMenu();

        if (mMapView != null) {
            // mMapView is null between onDestroyView and the next onCreateView, hence the null
            // checks in every forwarding callback.
            mMapView.onResume();
        }

        setTitle();

        // Uses the cached strings after the first call and applies the text chosen by the current
        // toggle state.
        updateDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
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

        if (mMapView != null) {
            // onDestroyView normally runs first and nulls mMapView, so this mostly covers a
            // fragment whose view was never destroyed separately.
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        // Resetting both means a recreated view waits again for layout and a fresh map. A null
        // mMap also makes pending route callbacks drop their result.
        mMapViewLaidOut = false;
        mMap = null;
    }

    private void updateDetails() {
        // Short details in plain language
        if (mDetailsShortString == null) {
            StringBuilder detailsShortStringBuilder = new StringBuilder();

            // Days
            if (mVanpool.getDays() != null && !mVanpool.getDays().isEmpty()) {
                // The days line is added only when days is non-empty. The other lines always start
                // with "\n".
                detailsShortStringBuilder.append("\u2022\t");
                detailsShortStringBuilder.append(Format.label(getString(R.string.label_days)));
                detailsShortStringBuilder.append(" ");
                detailsShortStringBuilder.append(mVanpool.getDays());
            }

            // Round trip or one way
            detailsShortStringBuilder.append("\n\u2022\t");
            if (mVanpool.isRoundTrip()) {
                detailsShortStringBuilder.append(getString(R.string.trip_type_round));
            } else {
                detailsShortStringBuilder.append(getString(R.string.trip_type_one_way));
            }

            // Open seats
            detailsShortStringBuilder.append("\n\u2022\t");
            // Only exactly zero open seats shows the waiting-list text; any other value shows the
            // open-seats text.
            if (mVanpool.getOpenSeats() == 0) {
                detailsShortStringBuilder.append(getString(R.string.open_seats_waiting_list));
            } else {
                detailsShortStringBuilder.append(getString(R.string.open_seats_plurality));
            }

            mDetailsShortString = detailsShortStringBuilder.toString();
        }


        // Full details in plain language with clickable links
        if (mDetailsFullString == null) {
            // The full text starts with the short text, so expanding shows the same first lines
            // followed by the extra ones.
            StringBuilder detailsFullStringBuilder = new StringBuilder(mDetailsShortString);

            // Type of riders
            detailsFullStringBuilder.append("\n\u2022\t");
            // 0 and any value other than 1 or 2 show the mixed text; 1 shows men and 2 shows
            // women.
            switch (mVanpool.getRiderType()) {
                case 0:
                    detailsFullStringBuilder.append(getString(R.string.rider_type_mixed));
                    break;
                case 1:
                    detailsFullStringBuilder.append(getString(R.string.rider_type_men));
                    break;
                case 2:
                    detailsFullStringBuilder.append(getString(R.string.rider_type_women));
                    break;
                default:
                    detailsFullStringBuilder.append(getString(R.string.rider_type_mixed));
                    break;
            }

            // Fee or free
            detailsFullStringBuilder.append("\n\u2022\t");
            if (mVanpool.isFee()) {
                detailsFullStringBuilder.append(getString(R.string.riding_cost_has_fee));
            } else {
                detailsFullStringBuilder.append(getString(R.string.riding_cost_free));
            }

            // Operator
            detailsFullStringBuilder.append("\n\u2022\t");
            detailsFullStringBuilder.append(Format.label(getString(R.string.label_operator)));
            detailsFullStringBuilder.append(" ");
            detailsFullStringBuilder.append(mVanpool.getOperatorName());

            // Contact
            detailsFullStringBuilder.append("\n\u2022\t");
            detailsFullStringBuilder.append(Format.label(getString(R.string.label_contact)));
            detailsFullStringBuilder.append(" ");
            detailsFullStringBuilder.append(mVanpool.getContactFirstName());
            detailsFullStringBuilder.append(" ");
            detailsFullStringBuilder.append(mVanpool.getContactLastName());

            // Contact Email
            detailsFullStringBuilder.append("\n\u2022\t");
            detailsFullStringBuilder.append(Format.label(getString(R.string.label_email)));
            detailsFullStringBuilder.append(" ");
            detailsFullStringBuilder.append(mVanpool.getContactEmail());

            // Contact Phone
            detailsFullStringBuilder.append("\n\u2022\t");
            detailsFullStringBuilder.append(Format.label(getString(R.string.label_phone)));
            detailsFullStringBuilder.append(" ");

            String phoneString = Format.get().phoneNumber(mVanpool.getContactPhoneNumber());
            if (mVanpool.getContactPhoneExtension() != null && !mVanpool.getContactPhoneExtension().isEmpty()) {
                // For example, extension "12" produces "<formatted number> x 12". phoneString is
                // kept so that the phone span below can find this exact text.
                phoneString = phoneString + " x " + mVanpool.getContactPhoneExtension();
            }

            detailsFullStringBuilder.append(phoneString);

            // Additional description information
            if (mVanpool.getVanpoolName() != null && !mVanpool.getVanpoolName().isEmpty()) {
                detailsFullStringBuilder.append("\n\u2022\t");
                detailsFullStringBuilder.append(mVanpool.getVanpoolName());
            }

            // Add a trailing line with a space
            detailsFullStringBuilder.append("\n ");

            String detailsString = detailsFullStringBuilder.toString();
            mDetailsFullString = new SpannableString(detailsString);

            // Indent for the bullet lines
            final float offset = Device.scaledDimension(16f);

            final TabStopSpan.Standard tabSpan;
            tabSpan = new TabStopSpan.Standard((int) offset);

            // One span over the whole string gives every bullet line the same tab stop.
            mDetailsFullString.setSpan(tabSpan, 0, detailsString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Email Inquiry
            {
                // The link range is found by searching the finished text for the same email string
                // that was appended. indexOf returns the first place where it occurs.
                int start = detailsString.indexOf(mVanpool.getContactEmail());
                int end = start + mVanpool.getContactEmail().length();

                mDetailsFullString.setSpan(emailContactClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Phone Inquiry
            {
                // The span covers the formatted number and the extension, so tapping either one
                // dials.
                int start = detailsString.indexOf(phoneString);
                int end = start + phoneString.length();

                mDetailsFullString.setSpan(callContactClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Website
            if (mVanpool.getOperatorWebsite() != null && !mVanpool.getOperatorWebsite().isEmpty()) {
                // The operator name itself becomes the link, and only when a website exists. The
                // website string goes through FormCheck.checkUrlStringForHTTP before it is wrapped
                // in the URL span.
                int start = detailsString.indexOf(mVanpool.getOperatorName());
                int end = start + mVanpool.getOperatorName().length();

                // Span to view URL when tapped
                mDetailsFullString.setSpan(new BaseURLSpan(FormCheck.checkUrlStringForHTTP(mVanpool.getOperatorWebsite())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // true shows the full text with an up chevron; false shows the short text with a down
        // chevron. The content description changes with the icon.
        if (((Boolean)mDetailsTextView.getTag()).booleanValue()) {
            mDetailsTextView.setText(mDetailsFullString);

            mChevronImageView.setImageResource(R.drawable.ic_baseline_double_chevron_up_24);
            mChevronImageView.setContentDescription(getString(R.string.fa_description_double_chevron_up));
        } else {
            mChevronImageView.setImageResource(R.drawable.ic_baseline_double_chevron_down_24);

            mDetailsTextView.setText(mDetailsShortString);

            mChevronImageView.setContentDescription(getString(R.string.fa_description_double_chevron_down));
        }
    }

    /**
     * On tap, logs an email inquiry, then builds a plain-text message and opens a chooser for
     * sending it to the contact's email address.
     */
    private BaseClickableSpan emailContactClickableSpan() {
        BaseClickableSpan span = new BaseClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                super.onClick(view);

                mVanpool.logEmailInquiry(getActivity());

                String body;

                // Prepopulate the email text with useful starter text
                if (mVanpool.getStops() != null && mVanpool.getStops().size() > 1) {
                    body = "I'm interested in possibly joining your vanpool from ";
                    body = body + mVanpool.getStops().get(0).getAddress().getCity();
                    body = body + " to ";
                    body = body + mVanpool.getStops().get(mVanpool.getStops().size() - 1).getAddress().getCity();
                } else {
                    if (mVanpool.getVanpoolDescription() != null && !mVanpool.getVanpoolDescription().isEmpty()) {
                        body = "I'm interested in possibly joining your vanpool " + mVanpool.getVanpoolDescription();
                    } else {
                        body = "I'm interested in possibly joining your vanpool ";
                    }
                }

                // The vanpool name is always added in parentheses, even in the branch that does
                // not use the stops.
                body = body + " (" + mVanpool.getVanpoolName() + "). ";

                body = body + "Can you please send me details and other information for the van?";

                body = body + "\n\n";
                // Sent-from signature
                body = body + "*Sent from ";
                body = body + Branding.get(getActivity()).getAppName();
                body = body + " powered by Example Transit Co.";

                // Intent to the email app
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, so the single contact email is wrapped
                // in one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mVanpool.getContactEmail()});

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Vanpool request from " + Branding.get(getActivity()).getAppName());
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);


                // The chooser title names the contact so that the user can see who will get the
                // message.
                startActivity(Intent.createChooser(emailIntent, "Email " + mVanpool.getContactFirstName() + " " + mVanpool.getContactLastName() ));
            }
        };

        return span;
    }

    /**
     * On tap, logs a phone inquiry and opens the dialer with the contact number; the call is not
     * placed.
     */
    private BaseClickableSpan callContactClickableSpan() {
        BaseClickableSpan span = new BaseClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                super.onClick(view);

                mVanpool.logPhoneInquiry(getActivity());

                // Just the numbers
                String phoneNumbers = Format.get().numbersFromString(mVanpool.getContactPhoneNumber());

                String extraString;
                // Enters extension by adding ";#" before the extension in dialing string
                if (mVanpool.getContactPhoneExtension() != null && !mVanpool.getContactPhoneExtension().isEmpty()) {
                    // ";#" before the extension asks the dialer to wait and then enter the
                    // extension digits.
                    extraString = ";#" + mVanpool.getContactPhoneExtension();
                } else {
                    extraString = "";
                }

                // Prepend the tel: and append the extra string in a URL-safe manner
                String uriString = Uri.encode(phoneNumbers + extraString);

                // Dial
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + uriString));

                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                startActivity(callIntent);
            }
        };

        return span;
    }

    private void toggleDetails() {
        // Flips the Boolean in the tag. updateDetails then shows the other cached string without
        // rebuilding it.
        boolean toggled = !((Boolean)mDetailsTextView.getTag()).booleanValue();
        mDetailsTextView.setTag(Boolean.valueOf(toggled));

        updateDetails();
    }


    private void updateMap() {
        // Both the map and the first layout are needed, plus an attached activity for resources
        // and the route callback.
        if (!mMapViewLaidOut || mMap == null || getActivity() == null) {
            return;
        }

        // With fewer than two stops there is no route to draw, so the camera goes to the
        // branding's default center and zoom. The null and empty checks are covered by the size
        // test but keep getStops from being dereferenced when null.
        if (mVanpool.getStops() == null || mVanpool.getStops().isEmpty() || mVanpool.getStops().size() < 2) {
            showDefaultMap();
        } else if (mVanpool.getStops().size() >= 2) {
            // Scaled padding keeps the end markers away from the map edges when the camera fits
            // the bounds.
            final int MAP_PADDING = (int) Device.scaledDimension(60);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            // Show all the Vanpool stops
            for (VanpoolStop stop : mVanpool.getStops()) {
                MarkerOptions stopMarkerOptions = new MarkerOptions().draggable(false)
                        .title("")
                        .snippet("")
                        .position(stop.getLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_van_location)));

                Marker stopMarker = mMap.addMarker(stopMarkerOptions);

                if (stopMarker != null) {
                    // The stop tag is what the marker click listener uses to fill the stop dialog.
                    stopMarker.setTag(stop);
                }

                boundsBuilder.include(stop.getLatLng());
            }

            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING);
            // moveCamera jumps straight to the bounds of all stops; this is the call that needs
            // the completed layout.
            mMap.moveCamera(cameraUpdate);

            // Captured so that a callback arriving after the view was destroyed or the map
            // replaced can tell that mMap has changed and draw nothing.
            final GoogleMap map = mMap;
            mVanpool.fetchDrivingRoute(getContext(), new Vanpool.VanpoolCallbackInterface() {
                @Override
                public void doneUpdatingVanpool(Exception exception) {
                    // The fetch result may arrive off the main thread, so drawing is posted to the
                    // UI thread. The exception is not checked; whatever getDrivingRoute returns is
                    // drawn.
                    if (getActivity()!= null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Checked again inside the runnable because the fragment may have
                                // detached or its map changed between posting and running.
                                if (getActivity() == null || map != mMap) {
                                    return;
                                }

                                if (mVanpool.getDrivingRoute() != null) {
                                    for (RoutePolyline polyline : mVanpool.getDrivingRoute().getRoutePolylines()) {
                                        polyline.setUserRoute(true);
                                        polyline.setMatchRoute(false);

                                        // The stroke polyline is added before the fill polyline,
                                        // so with equal z-index the fill is drawn on top and the
                                        // stroke shows as an outline.
                                        PolylineOptions stroke = polyline.userStrokePolylineOptions(getActivity());
                                        mMap.addPolyline(stroke);


                                        PolylineOptions fill = polyline.userFillPolylineOptions(getActivity());
                                        mMap.addPolyline(fill);

                                    }
                                }
                            }
                        };

                        getActivity().runOnUiThread(runnable);
                    }

                }
            });
        }
    }


    private void showDefaultMap()
    {
        // Does nothing without a map. Center and zoom come from Branding.
        if (mMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(cameraUpdate);
        }
    }

    private void setTitle() {
        if (getActivity()!= null) {
            // Runs from onResume, so the activity title is set again each time the fragment comes
            // back.
            getActivity().setTitle(getString(R.string.vanpool_title));
        }
    }
}
