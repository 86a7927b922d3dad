package com.peldaria.qummute.model;

import android.content.Context;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A place: a member's saved location (type 1 organization, 2 home, 3 other), a place search
 * result or a special location. Latitude and longitude of 0 mean that the place has no
 * coordinates yet. Changes go to /member/locations/put and are announced on the EventBus.
 */
public class Location implements Serializable {

    public static class RenameLocationDoneMessage {}
    public static class FailedToRenameLocationMessage {}
    public static class RepositionLocationDoneMessage {}
    public static class FailedToRepositionLocationMessage {}
    public static class ChangeLocationDoneMessage {}
    public static class FailedToChangeLocationMessage {}
    public static class GooglePlaceDetailsDoneMessage {}
    public static class FailedToGetGooglePlaceDetailsMessage {}

    private int mLocationId;
    private int mLocationType;
    private String mName = "";
    private Address mAddress = new Address();
    private double mLatitude;
    private double mLongitude;
    private String mGooglePlaceId;
    private List<String> mTripProfiles = new ArrayList<String>();

    public Location() {
    }

    /**
     * A copy with its own address and trip profile list. A null location gives an empty one.
     */
    public Location(Location location) {
        if (location != null) {
            mLocationId = location.getLocationId();
            mLocationType = location.getLocationType();
            mName = location.getName();
            mAddress = new Address(location.getAddress());
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mGooglePlaceId = location.getGooglePlaceId();
            if (location.getTripProfiles() != null)
                mTripProfiles = new ArrayList<String>(location.getTripProfiles());
        }
    }

    public Location(JSONObject jsonObject) {
        saveLocationFromJSONObject(jsonObject);
    }

    /**
     * Reads id, type, name, latitude, longitude, the address fields (see Address), placeId and
     * the names of the trip profiles that use the location ("tripProfiles").
     */
    public void saveLocationFromJSONObject(JSONObject jsonObject) {
        mLocationId = jsonObject.optInt("id", 0);
        mLocationType = jsonObject.optInt("type", 0);
        mName = WebService.optString(jsonObject, "name");
        mAddress = new Address(jsonObject);
        mLatitude = jsonObject.optDouble("latitude", 0);
        mLongitude = jsonObject.optDouble("longitude", 0);
        mGooglePlaceId = WebService.optString(jsonObject, "placeId");
        mTripProfiles = new ArrayList<String>();
        JSONArray tripProfiles = jsonObject.optJSONArray("tripProfiles");
        if (tripProfiles != null) {
            for (int i = 0; i < tripProfiles.length(); i++)
                mTripProfiles.add(tripProfiles.optString(i));
        }
    }

    /**
     * The fields that saveLocationFromJSONObject reads, as request parameters; an id of 0 or less
     * is sent as -1, which adds a new location.
     */
    Map<String, Object> parameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", String.valueOf(mLocationId > 0 ? mLocationId : -1));
        parameters.put("type", String.valueOf(mLocationType));
        parameters.put("name", mName);
        parameters.put("latitude", String.valueOf(mLatitude));
        parameters.put("longitude", String.valueOf(mLongitude));
        if (mGooglePlaceId != null)
            parameters.put("placeId", mGooglePlaceId);
        mAddress.putParameters(parameters);
        return parameters;
    }

    // Changes on the server:
    //-----------------------

    public void rename(Context context, String name) {
        Map<String, Object> parameters = parameters();
        parameters.put("name", name);
        put(context, parameters, new RenameLocationDoneMessage(), new FailedToRenameLocationMessage(), false);
    }

    public void reposition(Context context, LatLng latLng) {
        Map<String, Object> parameters = parameters();
        parameters.put("latitude", String.valueOf(latLng.latitude));
        parameters.put("longitude", String.valueOf(latLng.longitude));
        put(context, parameters, new RepositionLocationDoneMessage(), new FailedToRepositionLocationMessage(), false);
    }

    /**
     * Gives this saved location the place of another one; its id, type and name stay. Once the
     * server has it, this location holds the new place too.
     */
    public void changeLocation(Context context, Location location) {
        Location changed = new Location(location);
        changed.mLocationId = mLocationId;
        changed.mLocationType = mLocationType;
        changed.mName = mName;
        put(context, changed.parameters(), new ChangeLocationDoneMessage(), new FailedToChangeLocationMessage(), true);
    }

    /**
     * With copyPlace, the place the server answers is copied into this location on success;
     * rename and reposition leave that to the refresh of Locations that their callers start.
     */
    private void put(Context context, Map<String, Object> parameters, final Object doneMessage,
                     final Object failedMessage, final boolean copyPlace) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    if (data.optInt("status", 0) > 0) {
                        EventBus.getDefault().post(failedMessage);
                        return;
                    }
                    if (copyPlace)
                        copyPlaceFrom(new Location(data));
                    EventBus.getDefault().post(doneMessage);
                } catch (Exception exception) {
                    EventBus.getDefault().post(failedMessage);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(failedMessage);
            }
        });
        webService.callQummuteWebservice("/member/locations/put", "POST", null, null, parameters, false, null);
    }

    private void copyPlaceFrom(Location location) {
        mAddress = new Address(location.getAddress());
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mGooglePlaceId = location.getGooglePlaceId();
    }

    // Place details:
    //---------------

    /**
     * Fills street, city, state, zip and coordinates of a place search result by geocoding its
     * two description lines, off the main thread.
     */
    public void getPlaceDetails(Context context) {
        final String description = mAddress.getAddress();
        geocode(context, new GeocoderQuery() {
            @Override
            public List<android.location.Address> query(Geocoder geocoder) throws Exception {
                return geocoder.getFromLocationName(description, 1);
            }
        });
    }

    /**
     * Fills the address of a place that has only coordinates, off the main thread.
     */
    public void getPlaceDetailsByReverseGeocode(Context context) {
        final double latitude = mLatitude;
        final double longitude = mLongitude;
        geocode(context, new GeocoderQuery() {
            @Override
            public List<android.location.Address> query(Geocoder geocoder) throws Exception {
                return geocoder.getFromLocation(latitude, longitude, 1);
            }
        });
    }

    private interface GeocoderQuery {
        List<android.location.Address> query(Geocoder geocoder) throws Exception;
    }

    private void geocode(Context context, final GeocoderQuery geocoderQuery) {
        final Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.location.Address found = null;
                try {
                    List<android.location.Address> addresses = geocoderQuery.query(geocoder);
                    if (addresses != null && !addresses.isEmpty())
                        found = addresses.get(0);
                } catch (Exception exception) {
                    found = null;
                }
                final android.location.Address result = found;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            EventBus.getDefault().post(new FailedToGetGooglePlaceDetailsMessage());
                        } else {
                            saveGeocoderAddress(result);
                            EventBus.getDefault().post(new GooglePlaceDetailsDoneMessage());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The street is number and street name; line 2 is cleared since the address is now whole.
     */
    private void saveGeocoderAddress(android.location.Address result) {
        String street = result.getThoroughfare() != null ? result.getThoroughfare() : "";
        if (result.getSubThoroughfare() != null && !street.contains(result.getSubThoroughfare()))
            street = (result.getSubThoroughfare() + " " + street).trim();
        if (street.isEmpty() && result.getAddressLine(0) != null)
            street = result.getAddressLine(0);
        mAddress.setStreet(street);
        mAddress.setAddress2("");
        mAddress.setCity(result.getLocality());
        String state = States.get().abbreviationForState(result.getAdminArea());
        mAddress.setState(state != null ? state : result.getAdminArea());
        mAddress.setZip(result.getPostalCode());
        if (result.hasLatitude() && result.hasLongitude()) {
            mLatitude = result.getLatitude();
            mLongitude = result.getLongitude();
        }
    }

    // Descriptions:
    //--------------

    /**
     * The name, else the street, else the whole address.
     */
    public String displayName() {
        if (mName != null && !mName.isEmpty())
            return mName;
        if (!mAddress.getStreet().isEmpty())
            return mAddress.getStreet();
        return mAddress.getAddress();
    }

    /**
     * Name and address on one line, the name left out when the address starts with it.
     */
    public String formattedDescription() {
        String address = mAddress.getAddress();
        if (mName == null || mName.isEmpty() || address.startsWith(mName))
            return address.isEmpty() ? mName : address;
        if (address.isEmpty())
            return mName;
        return mName + ", " + address;
    }

    /**
     * Name above address, either alone when the other is empty.
     */
    public String stackedNameAddress() {
        String address = mAddress.getAddress();
        if (mName == null || mName.isEmpty())
            return address;
        if (address.isEmpty())
            return mName;
        return mName + "\n" + address;
    }

    /**
     * Same name, coordinates and address.
     */
    public boolean isEqualToLocation(Location location) {
        return location != null
                && displayName().equals(location.displayName())
                && mLatitude == location.getLatitude()
                && mLongitude == location.getLongitude()
                && mAddress.sameAddress(location.getAddress());
    }

    public boolean haveLatitudeAndLongitude() {
        return mLatitude != 0 && mLongitude != 0;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    // Getters and setters:
    //---------------------

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(int locationId) {
        mLocationId = locationId;
    }

    public int getLocationType() {
        return mLocationType;
    }

    public void setLocationType(int locationType) {
        mLocationType = locationType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Address getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getGooglePlaceId() {
        return mGooglePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        mGooglePlaceId = googlePlaceId;
    }

    public List<String> getTripProfiles() {
        return mTripProfiles;
    }
}
