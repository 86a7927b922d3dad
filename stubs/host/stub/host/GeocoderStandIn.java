/*
 * Answers Geocoder lookups from the JSON results of /places/geocode on the qummute.server host,
 * keeping at most maxResults of them as Address objects.
 */
package stub.host;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service behind android.location.Geocoder, which Robolectric
 * lacks: a Robolectric shadow (installed by the host side with @Config(shadows = ...)) that asks
 * the stub server's /places/geocode (the base URL in the "qummute.server" setting) and answers
 * from its address data.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    @Implementation
    protected static boolean isPresent() {
        // Always true here, unlike Android, where it reports whether a geocoding backend exists.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws Exception {
        return query("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
        return query("latlng=" + latitude + "," + longitude, maxResults);
    }

    private static List<Address> query(String query, int maxResults) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(System.getProperty("qummute.server", "http://localhost:8080") + "/places/geocode?" + query).openStream()) {
            in.transferTo(body);
        }
        JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
        List<Address> addresses = new ArrayList<>();
        for (int i = 0; i < results.length() && i < maxResults; i++) {
            JSONObject result = results.getJSONObject(i);
            Address address = new Address(Locale.US);
            address.setAddressLine(0, result.optString("address1"));
            address.setLocality(result.optString("city"));
            address.setAdminArea(result.optString("state"));
            address.setPostalCode(result.optString("zip"));
            address.setLatitude(result.getDouble("latitude"));
            address.setLongitude(result.getDouble("longitude"));
            addresses.add(address);
        }
        return addresses;
    }
}
