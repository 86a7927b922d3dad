/*
 * Turns typed search text into a list of candidate Location objects, using Google Places
 * autocomplete predictions biased toward a rectangle around the user and, when Places finds
 * nothing or the query is long, extra Geocoder matches. A search either runs at once, when a bias
 * rectangle already exists, or waits for LocateMe to post a location message. The handler for that
 * message builds the rectangle and then searches with the stored text. Each search takes a new id,
 * and late callbacks from older searches are dropped by comparing ids. Results and errors are kept
 * in fields and announced through EventBus as a done or failed message, after which subscribers
 * read the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationAutocomplete {

    public static final String TAG = "QM_LocationAutocomplete";

    /**
     * Style that getPrimaryText and getSecondaryText apply to the parts of a prediction matching
     * the query; it has no lasting effect because each result is turned into a plain string with
     * toString().
     */
    private final static CharacterStyle AUTOCOMPLETE_STYLE = new StyleSpan(Typeface.NORMAL);

    private final Context mContext;

    private final PlacesClient mPlacesClient;
    /**
     * Created once per instance, so every query from this object shares one autocomplete session
     * token; both client and token are null when no key was configured.
     */
    private final AutocompleteSessionToken mToken;

    /**
     * Rectangle sent as the Places location bias; it and its date are set only in
     * onGotMyLocationMessage, and once both are set nothing in this class clears them, so later
     * searches reuse the first rectangle.
     */
    private RectangularBounds mLocationBias;
    private Date mLocationBiasUpdatedDate;
    /**
     * Live result list handed out by getLocations; a successful search replaces it, while
     * clearLocations and the geocoding step change it in place.
     */
    private List<Location> mLocations;
    /**
     * Last text given to searchForLocationsNearby; the location handlers search with it, so it is
     * still null when a location message arrives before any search.
     */
    private String mSearchText;
    private Date mUpdatedDate;
    /**
     * Null after a successful search; set to a new Exception carrying the message when a search
     * fails.
     */
    private Exception mErrorGettingLocations;
    private boolean mGettingLocations;
    /**
     * Incremented at the start of each searchForLocations call; callbacks compare their captured
     * copy with it and return when a newer search has started.
     */
    private int mSearchId;


    /**
     * Places is set up only when the branding key is neither null nor empty, using the new-API
     * initializer when branding asks for it; otherwise client and token stay null, which
     * searchForLocations later reports as a failure.
     */
    public LocationAutocomplete(Context context) {
        mContext = context;
        mLocations = new ArrayList<>();

        if (Branding.get(mContext).getGoogleSDKKey() != null && !Branding.get(mContext).getGoogleSDKKey().isEmpty()) {
            if (Branding.get(mContext).isUseGooglePlacesNew()) {
                Places.initializeWithNewPlacesApiEnabled(mContext, Branding.get(mContext).getGoogleSDKKey());
            } else {
                Places.initialize(mContext, Branding.get(mContext).getGoogleSDKKey());
            }
            mPlacesClient = Places.createClient(mContext);
            mToken = AutocompleteSessionToken.newInstance();
        } else {
            mPlacesClient = null;
            mToken = null;
        }

        if (mPlacesClient == null) {
            logToServer("Error initializing Google Places from LocationAutocomplete constructor.");
        }

        // Registration is needed for the @Subscribe location handlers below to receive LocateMe's
        // messages.
        EventBus.getDefault().register(this);

        // Starts locating 200 ms after construction, on the looper of the thread that builds this
        // object; the resulting message runs onGotMyLocationMessage, which builds the bias and
        // searches with whatever text is stored, possibly none.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocateMe.get(mContext).startLocatingMe(mContext);
            }
        }, 200);
    }


    /**
     * Entry point for nearby searches; the in-progress flag is raised first, so isGettingLocations
     * reports true even while waiting for a location fix. With a bias already built it queries at
     * once, otherwise the query runs when the location or failure message arrives.
     */
    public void searchForLocationsNearby(String searchText) {
        mGettingLocations = true;
        mSearchText = searchText;

        if (mLocationBias != null && mLocationBiasUpdatedDate != null) {
            searchForLocations(mSearchText);
        } else {
            // Either field alone is not enough; both are reset so the location handler rebuilds
            // the pair together.
            mLocationBias = null;
            mLocationBiasUpdatedDate = null;

            LocateMe.get(mContext).startLocatingMe(mContext);
        }
    }

    /**
     * Runs on the main thread, and also with null from the failure handler, since the argument is
     * never read. When no bias exists it centers a rectangle of radius 40 on the first usable
     * point: the current fix, else the logged-in user's saved home, else the branding map center.
     * The search then runs with the stored text even when the bias was already set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMyLocationMessage(LocateMe.GotMyLocationMessage message) {
        if (mLocationBiasUpdatedDate == null || mLocationBias == null) {
            LatLng locationBiasNorthEast;
            LatLng locationBiasSouthWest;

            // A fix with a zero latitude or a zero longitude counts as no fix and falls through to
            // the home or map-center case.
            if (LocateMe.get(mContext).getMyLocation() != null && LocateMe.get(mContext).getMyLocation().getLatitude() != 0 &&
                    LocateMe.get(mContext).getMyLocation().getLongitude() != 0) {
                // Create lat/lng center and span with a radius of 40 for location bias
                LatLng myLatLng = new LatLng(LocateMe.get(mContext).getMyLocation().getLatitude(), LocateMe.get(mContext).getMyLocation().getLongitude());
                // Each edge sits half a span from the center: if the helpers returned 0.6 degrees
                // of latitude, the rectangle would run from 0.3 below to 0.3 above the center
                // latitude.
                double mapViewMaxLatSpan = Coordinates.latitudeSpanForCoordinateAndRadius(myLatLng, 40);
                double mapViewMaxLngSpan = Coordinates.longitudeSpanForCoordinateAndRadius(myLatLng, 40);
                // NorthEast
                locationBiasNorthEast = new LatLng(myLatLng.latitude + (mapViewMaxLatSpan / 2), myLatLng.longitude + (mapViewMaxLngSpan / 2));
                // SouthWest
                locationBiasSouthWest = new LatLng(myLatLng.latitude - (mapViewMaxLatSpan / 2), myLatLng.longitude - (mapViewMaxLngSpan / 2));
            } else if (User.get(mContext).isLoggedIn() && User.get(mContext).getHome().haveLatitudeAndLongitude()) {
                // Create lat/lng center and span with a radius of 40 for location bias
                LatLng homeLatLng = User.get(mContext).getHome().getLatLng();
                double mapViewMaxLatSpan = Coordinates.latitudeSpanForCoordinateAndRadius(homeLatLng, 40);
                double mapViewMaxLngSpan = Coordinates.longitudeSpanForCoordinateAndRadius(homeLatLng, 40);
                // NorthEast
                locationBiasNorthEast = new LatLng(homeLatLng.latitude + (mapViewMaxLatSpan / 2), homeLatLng.longitude + (mapViewMaxLngSpan / 2));
                // SouthWest
                locationBiasSouthWest = new LatLng(homeLatLng.latitude - (mapViewMaxLatSpan / 2), homeLatLng.longitude - (mapViewMaxLngSpan / 2));
            } else {
                // Last fallback, so a bias rectangle is built even with no fix and no saved home.
                LatLng centerLatLng = new LatLng(Branding.get(mContext).getMapCenterLat(), Branding.get(mContext).getMapCenterLng());
                double mapViewMaxLatSpan = Coordinates.latitudeSpanForCoordinateAndRadius(centerLatLng, 40);
                double mapViewMaxLngSpan = Coordinates.longitudeSpanForCoordinateAndRadius(centerLatLng, 40);
                // NorthEast
                locationBiasNorthEast = new LatLng(centerLatLng.latitude + (mapViewMaxLatSpan / 2), centerLatLng.longitude + (mapViewMaxLngSpan / 2));
                // SouthWest
                locationBiasSouthWest = new LatLng(centerLatLng.latitude - (mapViewMaxLatSpan / 2), centerLatLng.longitude - (mapViewMaxLngSpan / 2));
            }

            // newInstance takes the south-west corner first, then the north-east.
            mLocationBias = RectangularBounds.newInstance(locationBiasSouthWest, locationBiasNorthEast);
            mLocationBiasUpdatedDate = new Date();
        }

        searchForLocations(mSearchText);
    }

    /**
     * A failed fix goes through the same path, so the search falls back to home or map center
     * instead of stalling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMyLocationMessage(LocateMe.FailedToGetMyLocationMessage message) {
        onGotMyLocationMessage(null);
    }

    /**
     * Public so callers can query without waiting for a location; it sends whatever bias is
     * stored, which is null before any location message. Null or empty text posts a done message
     * with the list unchanged.
     */
    public void searchForLocations(final String searchText) {
        // Taken before the text check, so even an empty query makes pending callbacks from earlier
        // searches stale.
        final int searchId = ++mSearchId;
        if (searchText != null && !searchText.isEmpty()) {
            if (mPlacesClient != null) {
                // Predictions are limited to the United States and share this object's session
                // token.
                FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                        .setLocationBias(mLocationBias)
                        .setCountries("us")
                        .setSessionToken(mToken)
                        .setQuery(searchText)
                        .build();

                // Task success listeners run on the main thread, so these fields are touched from
                // one thread; a stale result is dropped without posting anything.
                mPlacesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                    if (searchId != mSearchId) {
                        return;
                    }
                    List<Location> autocompleteLocations = new ArrayList<>();
                    for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                        Location autocompleteLocation = new Location();
                        autocompleteLocation.setGooglePlaceId(prediction.getPlaceId());
                        // Primary text goes into address1 and secondary text into address2 as
                        // plain strings.
                        autocompleteLocation.getAddress().setAddress1(prediction.getPrimaryText(AUTOCOMPLETE_STYLE).toString());
                        autocompleteLocation.getAddress().setAddress2(prediction.getSecondaryText(AUTOCOMPLETE_STYLE).toString());
                        autocompleteLocations.add(autocompleteLocation);
                    }

                    // Assigned before geocoding, so getLocations shows the predictions while the
                    // geocoder runs; geocoder results are later appended to this same list.
                    mLocations = autocompleteLocations;
                    // Falls back to the geocoder when Places returned nothing or the query is over
                    // 20 characters; a 21-character query ends with both prediction and geocoder
                    // entries.
                    if (autocompleteLocations.isEmpty() || searchText.length() > 20) {
                        // Geocoding blocks, so it runs on a worker thread and its results are
                        // applied back on the main thread.
                        new Thread(() -> {
                        List<Location> geocodeLocations = new ArrayList<>();
                        Geocoder geocoder = new Geocoder(mContext);
                        List<android.location.Address> geocodeAddressList;
                        try {
                            // Asks for at most four matches; any exception keeps whatever entries
                            // were collected so far, and the search still finishes.
                            geocodeAddressList = geocoder.getFromLocationName(searchText, 4);

                            if (geocodeAddressList != null && !geocodeAddressList.isEmpty()) {
                                for (android.location.Address geocodeAddress : geocodeAddressList) {
                                    String address = geocodeAddress.getAddressLine(0);
                                    String streetNumber = geocodeAddress.getSubThoroughfare();
                                    String streetName = geocodeAddress.getThoroughfare();
                                    String city = geocodeAddress.getLocality();
                                    // States converts the admin area to the abbreviation stored on
                                    // the address; a null result drops the entry at the
                                    // completeness check below.
                                    String state = States.get().abbreviationForState(geocodeAddress.getAdminArea());
                                    String zip = geocodeAddress.getPostalCode();

                                    // Prefixes the house number when the thoroughfare lacks it but
                                    // the first address line has it: number 12, street Main St and
                                    // a line starting 12 Main St give 12 Main St.
                                    if (streetNumber != null && streetName != null && !streetName.contains(streetNumber) &&
                                            address != null && address.contains(streetNumber)) {
                                        streetName = streetNumber + " " + streetName;
                                    }

                                    // Only complete entries are kept: street, city, state and zip
                                    // must all be non-empty, so a city-only match is discarded.
                                    if (streetName != null && !streetName.isEmpty() && city != null && !city.isEmpty() && state != null &&
                                            !state.isEmpty() && zip != null && !zip.isEmpty()) {
                                        Location geocodeLocation = new Location();
                                        geocodeLocation.getAddress().setStreet(streetName);
                                        geocodeLocation.getAddress().setCity(city);
                                        geocodeLocation.getAddress().setState(state);
                                        geocodeLocation.getAddress().setZip(zip);
                                        geocodeLocation.setLatitude(geocodeAddress.getLatitude());
                                        geocodeLocation.setLongitude(geocodeAddress.getLongitude());
                                        geocodeLocations.add(geocodeLocation);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // No need to do anything, just don't add geocodeAddressList
                        }
                        // Posts back to the main looper so the list and flags change on the same
                        // thread as the Places callbacks; the id check repeats because a newer
                        // search may have started while geocoding.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (searchId != mSearchId) {
                                return;
                            }
                            if (!geocodeLocations.isEmpty()) {
                                mLocations.addAll(geocodeLocations);
                            }
                            finishSearch();
                        });
                        }).start();
                        return;
                    }

                    // Reached when predictions were found and the query is 20 characters or fewer,
                    // so no geocoding runs.
                    finishSearch();
                }).addOnFailureListener((exception) -> {
                    // Failures from superseded searches are ignored too, so they cannot wipe a
                    // newer search's results.
                    if (searchId != mSearchId) {
                        return;
                    }
                    // Emptied in place, so a list already obtained from getLocations is emptied as
                    // well.
                    clearLocations();

                    mGettingLocations = false;

                    mUpdatedDate = null;
                    String errorMessage = exception.getLocalizedMessage();
                    // Only the message text is kept, not the original exception's type or cause.
                    mErrorGettingLocations = new Exception(errorMessage);

                    EventBus.getDefault().post(new LocationsAutocompleteFailedMessage());
                });
            } else {
                // A null client means no key was configured, so the search fails at once: results
                // are cleared and the failure message is posted.
                clearLocations();

                mGettingLocations = false;

                mUpdatedDate = null;
                // The text shown to the user records whether the key is null, empty or set.
                String errorMessage;
                if (Branding.get(mContext).getGoogleSDKKey() == null) {
                    errorMessage = "Error finding places, please contact support. (Error message: mPlacesClient = null, Google key = null)";
                } else if (Branding.get(mContext).getGoogleSDKKey().isEmpty()) {
                    errorMessage = "Error finding places, please contact support. (Error message: mPlacesClient = null, Google key = empty)";
                } else {
                    errorMessage = "Error finding places, please contact support. (Error message: mPlacesClient = null, Google key = " +
                            Branding.get(mContext).getGoogleSDKKey() + ")";
                }

                mErrorGettingLocations = new Exception(errorMessage);

                logToServer("Error finding places from LocationAutocomplete:searchForLocations: with search string '" + searchText +
                        "' ."); // logToServer appends the Places setting, client state and Google key

                EventBus.getDefault().post(new LocationsAutocompleteFailedMessage());
            }
        } else {
            // User cleared the search field
            mGettingLocations = false;
            // Nothing is cleared here: the previous list and update date stay as they were, and
            // subscribers get a done message.
            EventBus.getDefault().post(new LocationsAutocompleteDoneMessage());
        }
    }

    /**
     * Shared by both success paths: marks the search finished, stamps the update time and clears
     * any earlier error before posting, so subscribers read consistent getters.
     */
    private void finishSearch() {
        mGettingLocations = false;

        mUpdatedDate = new Date();
        mErrorGettingLocations = null;

        EventBus.getDefault().post(new LocationsAutocompleteDoneMessage());
    }

    /**
     * Appends the Places mode, the client state and the key in parentheses to the message, then
     * sends it through Log together with a new Exception.
     */
    private void logToServer(String errorMessage) {
        String fullErrorMessage = errorMessage + " (";

        fullErrorMessage += "Use Google Places new = " + ((Branding.get(mContext).isUseGooglePlacesNew()) ? "true" : "false") + ", ";
        fullErrorMessage += "mPlacesClient = " + ((mPlacesClient != null) ? "initialized" : "null") + ", ";
        fullErrorMessage += "Google key = ";

        if (Branding.get(mContext).getGoogleSDKKey() == null) {
            fullErrorMessage += "null";
        } else if (Branding.get(mContext).getGoogleSDKKey().isEmpty()) {
            fullErrorMessage += "empty";
        } else {
            fullErrorMessage += Branding.get(mContext).getGoogleSDKKey();
        }

        fullErrorMessage += ")";

        Log.get().log(mContext, "", 703, fullErrorMessage,
                new Exception(), null);
    }

    /**
     * Also resets the update date so callers see no current result; the error and in-progress
     * flags are left unchanged.
     */
    public void clearLocations() {
        mUpdatedDate = null;
        mLocations.clear();
    }

    /**
     * Returns the live list, not a copy; a later search may replace it or change it in place.
     */
    public List<Location> getLocations() {
        return mLocations;
    }

    /**
     * Null until a search finishes successfully, and again after any failure or clearLocations.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingLocations() {
        return mErrorGettingLocations;
    }

    /**
     * True from searchForLocationsNearby until finishSearch, a failure or an empty query;
     * searchForLocations alone never sets it.
     */
    public boolean isGettingLocations() {
        return mGettingLocations;
    }


    // Event Bus
    public static class LocationsAutocompleteDoneMessage {}

    /**
     * Posted when a search fails; getErrorGettingLocations then holds the reason.
     */
    public static class LocationsAutocompleteFailedMessage {}
}
