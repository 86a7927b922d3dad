/*
 * Reads the lists that need no signed-in member from the stub server through their shared
 * instances: regions, partner organizations, social networks and welcome regions. Each read waits
 * on its done message with stub.await. The second test stops the stub server partway, to show
 * which list is answered without it and which refresh fails.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicListsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void regionsPartnersAndSocialNetworksAreReadFromTheServer() throws Exception {
        Regions.get().refreshRegions(context);
        stub.await(Regions.GotRegionsMessage.class);
        Region nashville = Regions.get().getRegions().get(2);
        // The third region is both branded and a redirect and carries its own app name; the first
        // region is not branded.
        assertTrue(nashville.isBranded() && nashville.isRedirect());
        assertEquals("Go Nashville", nashville.getAppName());
        assertFalse(Regions.get().getRegions().get(0).isBranded());

        PartnerOrganizations.get().refreshPartnerOrgs(context);
        stub.await(PartnerOrganizations.GotPartnerOrgsMessage.class);
        assertEquals("Partner Organizations", PartnerOrganizations.get().getLabel());
        assertEquals(2, PartnerOrganizations.get().getOrganizations().size());
        // Each partner organization arrives with its own affiliations.
        assertEquals(3, PartnerOrganizations.get().getOrganizations().get(0).getAffiliations().size());
        // A successful refresh leaves no error behind.
        assertNull(PartnerOrganizations.get().getErrorGettingOrgs());

        SocialNetworks.get().refreshSocialNetworks(context);
        stub.await(SocialNetworks.GotSocialNetworksMessage.class);
        assertEquals("https://facebook.example/qummute", SocialNetworks.get().getFacebook().get(0).getUrl(context));
        // A network with no entries gives an empty list rather than null.
        assertTrue(SocialNetworks.get().getLinkedIn().isEmpty());
    }

    @Test
    public void welcomeRegionsAreFetchedOnceAndAFailureIsAnnounced() throws Exception {
        WelcomeRegions.get().fetchRegions(context);
        stub.await(WelcomeRegions.GotWelcomeRegionsMessage.class);
        assertEquals(2, WelcomeRegions.get().getRegions().size());
        // From here the server answers nothing, so any request that needs it fails.
        stub.server().stop();
        // Answered from the cache, with the server gone
        WelcomeRegions.get().fetchRegions(context);
        stub.await(WelcomeRegions.GotWelcomeRegionsMessage.class);

        Regions.get().refreshRegions(context);
        stub.await(Regions.FailedToGetRegionsMessage.class);
        // A failed refresh clears the busy flag and keeps the error.
        assertFalse(Regions.get().isGettingRegions());
        assertTrue(Regions.get().getErrorGettingRegions() != null);
    }
}
