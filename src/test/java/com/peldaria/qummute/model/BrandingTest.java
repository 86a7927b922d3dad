/*
 * Checks through the stub server that a branding fetch for the default app domain fills in the
 * name "Qummute", operating region 1 and the branded flag. It then checks that a fetch for an
 * unknown domain reports failure but keeps the brand already loaded.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void theBrandOfTheAppDomainIsFetchedAndAnUnknownDomainFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Branding branding = Branding.get(context);
        branding.fetchBranding(context);
        // Waiting for either message lets the assertion tell success from failure.
        assertTrue(stub.await(Branding.GotBrandingMessage.class, Branding.FailedToGetBrandingMessage.class) instanceof Branding.GotBrandingMessage);
        assertEquals("Qummute", branding.getAppName());
        assertEquals(1, branding.getOperatingRegionId());
        assertTrue(branding.isBranded());

        System.setProperty("qummute.appDomain", "nowhere.example");
        try {
            branding.fetchBranding(context);
            assertTrue(stub.await(Branding.GotBrandingMessage.class, Branding.FailedToGetBrandingMessage.class) instanceof Branding.FailedToGetBrandingMessage);
            assertNotNull(branding.getErrorFetchingBranding());
            assertEquals("Qummute", branding.getAppName());
        } finally {
            // Clearing the property in finally returns later fetches to the default domain, even
            // when an assertion above fails.
            System.clearProperty("qummute.appDomain");
        }
    }
}
