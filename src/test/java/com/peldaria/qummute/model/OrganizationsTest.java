/*
 * Covers organization search by name and by website, fetching an organization's details, resolving
 * a member's saved choices, and checking organization names against a list from the server.
 * Searches and detail fetches report through stub.await messages. Detail and invalid-name fetches
 * also report through a callback that gets null on success and an exception on failure. The tests
 * seed an AtomicReference with a placeholder exception, so a callback that never runs still fails
 * the null check.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OrganizationsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs one search of either kind and asserts that it succeeded and cleared the busy flag, so
     * callers only check results.
     */
    private Organizations search(boolean byName, String text) throws Exception {
        Organizations organizations = new Organizations(context);
        if (byName)
            organizations.searchForOrganizationsByName(text);
        else
            organizations.searchForOrganizationsByURL(text);
        assertTrue(stub.await(Organizations.GotOrganizationsMessage.class, Organizations.FailedToGetOrganizationsMessage.class)
                instanceof Organizations.GotOrganizationsMessage);
        assertFalse(organizations.isGettingOrganizations());
        return organizations;
    }

    @Test
    public void searchesMatchPartOfTheNameOrTheWebsite() throws Exception {
        // Name matching ignores case and matches part of a name; a name found nowhere gives an
        // empty list, not a failure.
        assertEquals(2, search(true, "SPRINGFIELD").getOrganizations().size());
        assertTrue(search(true, "no such employer").getOrganizations().isEmpty());
        // A full website address, with its scheme and trailing slash, still finds the one
        // organization.
        Organizations byWebsite = search(false, "http://www.riverbendtech.example/");
        assertEquals(1, byWebsite.getOrganizations().size());
        assertEquals("Riverbend Tech Park", byWebsite.getOrganizations().get(0).getName());
    }

    @Test
    public void detailsFillTheChoicesAndKeepTheMembersSelection() throws Exception {
        // The selected subgroup's id and name come with the organization, before its details are
        // known.
        Organization organization = new Organization(new JSONObject()
                .put("id", 10).put("name", "Springfield Medical Center").put("selected_subgroup_id", 2).put("selected_subgroup_name", "Administration"));
        AtomicReference<Exception> result = new AtomicReference<>(new Exception("not called"));
        organization.fetchDetails(context, result::set);
        stub.await(Organization.GotOrgDetailsMessage.class);
        // Null means the callback ran and reported success, since the placeholder exception was
        // replaced.
        assertNull(result.get());
        assertEquals(3, organization.getAffiliations().size());
        assertEquals("Department", organization.getSubgroupDescriptor());
        assertEquals(2, organization.getLocations().size());
        // Fetching the details keeps the member's selected subgroup and resolves it among the
        // fetched choices.
        assertEquals("Administration", organization.getSelectedSubgroup().getName());

        // An id the stub lacks fails both through the message and through the callback.
        new Organization(new JSONObject().put("id", 99)).fetchDetails(context, result::set);
        stub.await(Organization.FailedToGetOrgDetailsMessage.class);
        assertNotNull(result.get());

        // An organization the member named has no details to fetch
        result.set(null);
        // The reference was cleared first, so a non-null value afterwards proves the callback ran
        // with an error.
        new Organization().fetchDetails(context, result::set);
        stub.await(Organization.FailedToGetOrgDetailsMessage.class);
        assertNotNull(result.get());
    }

    @Test
    public void theMembersChoicesAreFoundAmongTheOrganizations() throws Exception {
        // The selected affiliation id and location id are looked up in the organization's own
        // arrays.
        Organization organization = new Organization(new JSONObject().put("id", 12).put("name", "Riverbend Tech Park")
                .put("closed", true).put("closedAffiliation", true)
                .put("affiliations", new org.json.JSONArray("[{\"id\":4,\"name\":\"Tenant employee\"}]"))
                .put("locations", new org.json.JSONArray("[{\"id\":121,\"name\":\"Park\",\"latitude\":44.09,\"longitude\":-123.03}]"))
                .put("selected_affiliation_id", 4).put("selected_location_id", 121));
        assertEquals("Tenant employee", organization.getSelectedAffiliation().getName());
        assertEquals("Park", organization.getSelectedLocation().getName());
        // With closed and closedAffiliation both set and an affiliation chosen, the organization
        // counts as a closed affiliation, and its description names that affiliation.
        assertTrue(organization.closedOrgAffiliation());
        assertTrue(organization.closedDescription(context, false).contains("Tenant employee"));

        // Clearing the affiliation leaves the organization closed but no longer a closed
        // affiliation.
        organization.setSelectedAffiliation(null);
        assertTrue(organization.closedOrg());
        assertFalse(organization.closedOrgAffiliation());
        // A named organization the server doesn't know is never closed
        organization.setOrganizationId(-1);
        assertFalse(organization.closedOrg());
    }

    @Test
    public void namesHoldingAnInvalidNameAsAWordAreRefused() throws Exception {
        AtomicReference<Exception> result = new AtomicReference<>(new Exception("not called"));
        // The callback sets null on success. The loop pumps the main looper in 10 ms steps for up
        // to ten seconds, so an error or a callback that never runs ends in the failed null check.
        Organization.fetchInvalidOrgNames(context, result::set);
        long end = System.currentTimeMillis() + 10000;
        while (result.get() != null && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNull(result.get());

        // Refused names are matched without regard to case, and a padded single letter is refused
        // too.
        assertFalse(Organization.validOrganizationName("None"));
        assertFalse(Organization.validOrganizationName("self employed"));
        assertFalse(Organization.validOrganizationName("n/a"));
        assertFalse(Organization.validOrganizationName(" x "));
        // Nonesuch Inc passes although None is refused, so a listed name must stand as a whole
        // word, not as the start of a longer one.
        assertTrue(Organization.validOrganizationName("Nonesuch Inc"));
        assertTrue(Organization.validOrganizationName("Home Depot Springfield"));
    }
}
