/*
 * Tests the place helpers without the stub server: address formatting and comparison, reading
 * locations from JSON, state lookups, distance and span math, and time zone offsets. Each test
 * builds its inputs directly and checks the values returned, so none needs the network or a
 * member. The time zone test changes the JVM default zone and restores it in a finally block, so
 * later tests see the device's zone again.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Parses a JSON string into a Location through its JSON constructor.
     */
    private static Location location(String json) throws Exception {
        return new Location(new JSONObject(json));
    }

    @Test
    public void addressesJoinTheirNonEmptyPartsAndCompareWithoutCase() {
        Address address = new Address();
        address.setStreet("100 Main St");
        address.setCity("Springfield");
        address.setState("OR");
        // Empty parts are left out along with their separators, so with no zip and no second line
        // the state ends the string.
        assertEquals("100 Main St, Springfield, OR", address.getAddress());
        address.setZip("97477");
        address.setAddress2("Apt 4");
        // The second line follows the street, and the zip follows the state after a space.
        assertEquals("100 Main St, Apt 4, Springfield, OR 97477", address.getAddress());
        assertEquals("Springfield, OR 97477", address.cityStateZip());

        // other starts as a copy, then differs from address in the street's case and padding and
        // in its second line.
        Address other = new Address(address);
        other.setStreet(" 100 MAIN ST ");
        other.setAddress2(null);
        // A null second line is stored as an empty string.
        assertEquals("", other.getAddress2());
        // sameAddress still holds across those differences, while sameMailingAddress does not.
        assertTrue(address.sameAddress(other));
        assertFalse(address.sameMailingAddress(other));
    }

    @Test
    public void locationsAreReadDescribedAndComparedByPlace() throws Exception {
        // Latitude arrives as a string and longitude as a number, and both are read as doubles.
        Location home = location("{\"id\":1001,\"type\":2,\"name\":\"Home\",\"address1\":\"100 Main St\",\"city\":\"Springfield\","
                + "\"state\":\"OR\",\"zip\":\"97477\",\"latitude\":\"44.0462\",\"longitude\":-123.022,\"tripProfiles\":[\"Work\"]}");
        assertEquals(2, home.getLocationType());
        assertEquals(44.0462, home.getLatitude(), 1e-9);
        assertEquals("Work", home.getTripProfiles().get(0));
        assertEquals("Home", home.displayName());
        assertEquals("Home, 100 Main St, Springfield, OR 97477", home.formattedDescription());
        assertEquals("Home\n100 Main St, Springfield, OR 97477", home.stackedNameAddress());

        // The copy gets its own Address, so editing its city leaves the original alone and the two
        // stop being equal.
        Location copy = new Location(home);
        assertTrue(copy.isEqualToLocation(home));
        copy.getAddress().setCity("Eugene");
        assertEquals("Springfield", home.getAddress().getCity());
        assertFalse(copy.isEqualToLocation(home));

        Location unnamed = location("{\"address1\":\"640 A St\",\"city\":\"Springfield\",\"latitude\":0,\"longitude\":-123}");
        // With no name, the display name falls back to the first address line.
        assertEquals("640 A St", unnamed.displayName());
        // A latitude of 0 counts as missing coordinates, even though a longitude is given.
        assertFalse(unnamed.haveLatitudeAndLongitude());
        // A location without an id sends -1 as its id parameter.
        assertEquals("-1", unnamed.parameters().get("id"));
    }

    @Test
    public void statesAreKeptByAbbreviation() {
        // Lookup takes a full state name or an abbreviation in any case. A name not in the list
        // gives null, and an unknown abbreviation gives position -1.
        assertEquals("TN", States.get().abbreviationForState("Tennessee"));
        assertEquals("OR", States.get().abbreviationForState("or"));
        assertNull(States.get().abbreviationForState("Ontario"));
        assertEquals(-1, States.get().positionForState("XX"));
        // getStates holds abbreviations, indexed by the position positionForState returns.
        assertEquals("OR", States.get().getStates().get(States.get().positionForState("or")));
    }

    @Test
    public void distancesAndSpansFollowTheEarthsCurve() {
        // Knoxville to Nashville is about 258 km
        assertEquals(258000, Coordinates.distanceInMeters(new LatLng(35.9606, -83.9207), new LatLng(36.1627, -86.7816)), 2000);
        // At latitude 60 a degree of longitude is half as long as a degree of latitude (cos 60° =
        // 0.5), so the longitude span is exactly twice the latitude span.
        double latitudeSpan = Coordinates.latitudeSpanForCoordinateAndRadius(new LatLng(60, 0), 40);
        assertEquals(1.158, latitudeSpan, 0.01);
        assertEquals(2 * latitudeSpan, Coordinates.longitudeSpanForCoordinateAndRadius(new LatLng(60, 0), 40), 1e-6);
    }

    @Test
    public void timeZoneOffsetsFollowDaylightSavingAgainstTheDevicesZone() {
        // Saved before the override, so the finally block can restore it.
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            Date winter = new Date(1767268800000L);   // 2026-01-01 12:00 UTC
            Date summer = new Date(1782907200000L);   // 2026-07-01 12:00 UTC
            // Each result is the whole-hour offset of the requested zone from the device zone on
            // that date. The zone in the next two checks gives -1 in winter and -2 in summer, a
            // change that comes only from the device zone's shift.
            assertEquals(1, TimeZones.get().offsetInHoursForDate(winter, 1));
            assertEquals(-2, TimeZones.get().offsetInHoursForDate(summer, 6));
            // Arizona keeps standard time all year
            assertEquals(-1, TimeZones.get().offsetInHoursForDate(winter, 5));
            assertEquals(-2, TimeZones.get().offsetInHoursForDate(summer, 5));
            assertEquals(1, TimeZones.get().timeZoneWithId(42).getTimeZoneId());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }
}
