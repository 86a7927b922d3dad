/*
 * Tests the USPS address check against the stub server: each check starts verifyAddress, then
 * blocks on the stub rule until a done or failed message arrives, and the test then reads the
 * suggestion left on the USPS object. One USPS instance serves two checks, which shows that a
 * later check with no match clears the earlier suggestion.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USPSTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static Address address(String street, String apartment, String city, String state, String zip) {
        Address address = new Address();
        address.setAddress1(street);
        address.setAddress2(apartment);
        address.setCity(city);
        address.setState(state);
        address.setZip(zip);
        return address;
    }

    /**
     * Returns whichever of the two message types arrives first, so callers tell success from
     * failure by its class.
     */
    private Object check(USPS usps, Address address) throws Exception {
        usps.verifyAddress(context, address);
        return stub.await(USPS.USPSAddressCheckDoneMessage.class, USPS.USPSAddressCheckFailedMessage.class);
    }

    @Test
    public void aKnownAddressComesBackInPostalFormAndAnUnknownOneWithoutSuggestion() throws Exception {
        USPS usps = new USPS();
        Address entered = address("100 Main Street", "Apt. 4", "Springfield", "OR", "97477");
        assertEquals(USPS.USPSAddressCheckDoneMessage.class, check(usps, entered).getClass());
        Address suggested = usps.getSuggestedAddress();
        assertEquals("100 MAIN ST", suggested.getAddress1());
        assertEquals("APT 4", suggested.getAddress2());
        assertEquals("97477-4513", suggested.getZip());
        // Unequal because the postal form changes the street, the unit and the ZIP+4 from what was
        // typed.
        assertFalse(entered.sameMailingAddress(suggested));

        assertEquals(USPS.USPSAddressCheckDoneMessage.class,
                check(usps, address("999 Nowhere Rd", "", "Springfield", "OR", "97477")).getClass());
        // A done message with a null suggestion means the service answered but found no match, and
        // the first check's suggestion is not kept.
        assertNull(usps.getSuggestedAddress());
    }

    @Test
    public void anUnreachableServiceFailsTheCheck() throws Exception {
        // Points the service at a loopback port where no server is expected, so the request cannot
        // connect and the check ends in the failed message.
        System.setProperty("qummute.server", "http://127.0.0.1:1");
        USPS usps = new USPS();
        assertEquals(USPS.USPSAddressCheckFailedMessage.class,
                check(usps, address("100 Main St", "", "Springfield", "OR", "97477")).getClass());
        assertNull(usps.getSuggestedAddress());
    }
}
