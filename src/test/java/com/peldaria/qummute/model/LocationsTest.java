/*
 * Walks a signed-in member through adding, renaming, moving and deleting a saved location against
 * the stub server, and checks that a signed-out fetch fails. Each model call is asynchronous, so
 * the test waits for its done or failed message. After changes it refreshes the shared Locations
 * list to see what the server stored. Locations are found by name, so every rename is followed by
 * a fresh lookup.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    @Before
    public void signedOut() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
    }

    /**
     * Waits for either outcome of the refresh and asserts the class of whichever arrives, so one
     * helper serves both the success and the failure cases.
     */
    private void refresh(Class<?> expected) throws Exception {
        Locations.get().refreshLocations(context);
        assertEquals(expected, stub.await(Locations.GotLocationsMessage.class, Locations.FailedToGetLocationsMessage.class).getClass());
    }

    /**
     * Scans the current list and returns the first exact name match, or null; the delete check
     * below relies on that null.
     */
    private Location withName(String name) {
        for (Location location : Locations.get().getLocations())
            if (location.getName().equals(name))
                return location;
        return null;
    }

    @Test
    public void aMemberAddsRenamesMovesAndDeletesSavedLocations() throws Exception {
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
        refresh(Locations.GotLocationsMessage.class);
        assertEquals("Springfield", Locations.get().homeLocation().getAddress().getCity());
        assertTrue(Locations.get().doesNotHaveOrganizationLocation());
        assertNotNull(withName("Gym"));

        Location library = new Location();
        library.setName("Library");
        library.getAddress().setStreet("225 5th St");
        library.getAddress().setCity("Springfield");
        library.setLatitude(44.046);
        library.setLongitude(-123.02);
        Locations.get().addLocation(context, library);
        stub.await(Locations.AddLocationDoneMessage.class);
        Location added = withName("Library");
        // A location added this way gets a positive id from the server and type 3.
        assertTrue(added.getLocationId() > 0);
        assertEquals(3, added.getLocationType());

        added.rename(context, "City Library");
        stub.await(Location.RenameLocationDoneMessage.class);
        refresh(Locations.GotLocationsMessage.class);
        added = withName("City Library");
        // Only the street and coordinates are set on the replacement; the assertions below check
        // that the location keeps its name and takes the new street, both at once and after a
        // refresh.
        Location moved = new Location();
        moved.getAddress().setStreet("100 Main St");
        moved.setLatitude(44.0462);
        moved.setLongitude(-123.022);
        added.changeLocation(context, moved);
        stub.await(Location.ChangeLocationDoneMessage.class);
        assertEquals("100 Main St", added.getAddress().getStreet());
        refresh(Locations.GotLocationsMessage.class);
        Location renamed = withName("City Library");
        assertEquals(44.0462, renamed.getLatitude(), 1e-9);
        assertEquals("100 Main St", renamed.getAddress().getStreet());

        Locations.get().deleteLocation(context, renamed);
        stub.await(Locations.DeletedLocationDoneMessage.class);
        assertNull(withName("City Library"));

        // Home is not a saved location the server deletes
        Locations.get().deleteLocation(context, Locations.get().homeLocation());
        // Deleting home is refused by the server, and the home entry stays in the list.
        stub.await(Locations.FailedToDeleteLocationMessage.class);
        assertNotNull(Locations.get().homeLocation());
    }

    @Test
    public void withoutASignedInMemberTheFetchFails() throws Exception {
        // With no session the fetch fails, leaves its error set and clears the loading flag.
        refresh(Locations.FailedToGetLocationsMessage.class);
        assertNotNull(Locations.get().getErrorGettingLocations());
        assertFalse(Locations.get().isGettingLocations());
    }
}
