/*
 * Exercises the static FormCheck validators and URL helpers with accepted and rejected inputs,
 * including null and empty strings. None of it needs Android or the stub server.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormCheckTest {

    @Test
    public void emailsNeedANameAnAtAndADottedDomain() {
        assertTrue(FormCheck.validEmail("dana.rider+work@mail.example.org"));
        assertFalse(FormCheck.validEmail("dana.rider@example"));
        assertFalse(FormCheck.validEmail("dana rider@example.org"));
        assertFalse(FormCheck.validEmail("@example.org"));
        assertFalse(FormCheck.validEmail(""));
        assertFalse(FormCheck.validEmail(null));
    }

    @Test
    public void passwordsNeedEightCharacters() {
        assertTrue(FormCheck.validPassword("12345678"));
        assertFalse(FormCheck.validPassword("1234567"));
        assertFalse(FormCheck.validPassword(null));
    }

    @Test
    public void phonesZipsAndStatesFollowUsFormats() {
        // A phone is ten bare digits, or eleven starting with 1; another leading digit, only nine
        // digits, or dashes are rejected.
        assertTrue(FormCheck.validPhoneNumber("5415550100"));
        assertTrue(FormCheck.validPhoneNumber("15415550100"));
        assertFalse(FormCheck.validPhoneNumber("25415550100"));
        assertFalse(FormCheck.validPhoneNumber("541555010"));
        assertFalse(FormCheck.validPhoneNumber("541-555-0100"));

        // A zip is five digits, optionally followed by a dash and four more; four digits or a
        // two-digit suffix fail.
        assertTrue(FormCheck.validZip("97477"));
        assertTrue(FormCheck.validZip("97477-1234"));
        assertFalse(FormCheck.validZip("9747"));
        assertFalse(FormCheck.validZip("97477-12"));

        // Two letters pass even in lower case; a full state name or null fails.
        assertTrue(FormCheck.validState("or"));
        assertFalse(FormCheck.validState("Oregon"));
        assertFalse(FormCheck.validState(null));
    }

    @Test
    public void urlsGetASchemeLoseItOrGetTheServer() {
        // A scheme is added only when none is present, and an existing one keeps its case; removal
        // strips the scheme and passes null through.
        assertEquals("http://qummute.example", FormCheck.checkUrlStringForHTTP("qummute.example"));
        assertEquals("HTTPS://qummute.example", FormCheck.checkUrlStringForHTTP("HTTPS://qummute.example"));
        assertEquals("qummute.example/a", FormCheck.removeHTTPFromUrlString("https://qummute.example/a"));
        assertNull(FormCheck.removeHTTPFromUrlString(null));

        System.setProperty("qummute.server", "http://stub.test");
        try {
            assertEquals("http://stub.test/images/a.png", FormCheck.checkUrlStringForQummuteServer("/images/a.png"));
            assertEquals("https://cdn.example/a.png", FormCheck.checkUrlStringForQummuteServer("https://cdn.example/a.png"));
        } finally {
            System.clearProperty("qummute.server");
        }
    }
}
