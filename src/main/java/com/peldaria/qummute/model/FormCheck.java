package com.peldaria.qummute.model;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The rules the forms check their fields against, and the clean-up of the URLs the app opens.
 */
public class FormCheck {
    public static final int MINIMUM_PASSWORD_LENGTH = 8;

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern ZIP = Pattern.compile("^\\d{5}(-\\d{4})?$");

    public static boolean validEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * At least MINIMUM_PASSWORD_LENGTH characters.
     */
    public static boolean validPassword(String password) {
        return password != null && password.length() >= MINIMUM_PASSWORD_LENGTH;
    }

    /**
     * A US number as digits only: ten digits, or eleven with the leading country code 1.
     */
    public static boolean validPhoneNumber(String phone) {
        if (phone == null || !phone.matches("\\d+"))
            return false;
        return phone.length() == 10 || (phone.length() == 11 && phone.charAt(0) == '1');
    }

    /**
     * Five digits, or ZIP+4 as 12345-6789.
     */
    public static boolean validZip(String zip) {
        return zip != null && ZIP.matcher(zip).matches();
    }

    /**
     * A postal abbreviation that States knows, in any case.
     */
    public static boolean validState(String state) {
        return state != null && States.get().positionForState(state) >= 0;
    }

    /**
     * Adds "http://" to an address that has no http or https scheme. Null and empty stay as
     * they are.
     */
    public static String checkUrlStringForHTTP(String url) {
        if (url == null || url.isEmpty())
            return url;
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://") ? url : "http://" + url;
    }

    /**
     * The address without its http:// or https:// scheme; null stays null.
     */
    public static String removeHTTPFromUrlString(String url) {
        if (url == null)
            return null;
        return url.replaceFirst("(?i)^https?://", "");
    }

    /**
     * A path the server gives without a host ("/images/x.png") is made absolute on the Qummute
     * server; other addresses stay as they are.
     */
    public static String checkUrlStringForQummuteServer(String url) {
        if (url != null && url.startsWith("/") && !url.startsWith("//"))
            return Server.get().getServer() + url;
        return url;
    }
}
