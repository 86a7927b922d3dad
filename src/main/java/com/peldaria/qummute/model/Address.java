package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * A postal address. Line 1 is the street line (getStreet and getAddress1 are the same value),
 * line 2 the apartment or, for a place search result, the rest of its description. No field is
 * ever null.
 */
public class Address implements Serializable {

    private String mAddress1 = "";
    private String mAddress2 = "";
    private String mCity = "";
    private String mState = "";
    private String mZip = "";

    public Address() {
    }

    public Address(Address address) {
        if (address != null) {
            mAddress1 = address.getAddress1();
            mAddress2 = address.getAddress2();
            mCity = address.getCity();
            mState = address.getState();
            mZip = address.getZip();
        }
    }

    /**
     * Reads the fields address1, address2, city, state and zip; missing ones stay empty.
     */
    public Address(JSONObject jsonObject) {
        mAddress1 = WebService.optString(jsonObject, "address1");
        mAddress2 = WebService.optString(jsonObject, "address2");
        mCity = WebService.optString(jsonObject, "city");
        mState = WebService.optString(jsonObject, "state");
        mZip = WebService.optString(jsonObject, "zip");
    }

    /**
     * Puts the fields under the same names the JSON constructor reads.
     */
    void putParameters(Map<String, Object> parameters) {
        parameters.put("address1", mAddress1);
        parameters.put("address2", mAddress2);
        parameters.put("city", mCity);
        parameters.put("state", mState);
        parameters.put("zip", mZip);
    }

    /**
     * The whole address on one line, such as "123 Main St, Apt 4, Knoxville, TN 37902"; empty
     * parts are left out.
     */
    public String getAddress() {
        return join(join(mAddress1, mAddress2, ", "), cityStateZip(), ", ");
    }

    /**
     * "Knoxville, TN".
     */
    public String cityState() {
        return join(mCity, mState, ", ");
    }

    /**
     * "Knoxville, TN 37902".
     */
    public String cityStateZip() {
        return join(cityState(), mZip, " ");
    }

    /**
     * "123 Main St, Knoxville, TN".
     */
    public String streetCityState() {
        return join(mAddress1, cityState(), ", ");
    }

    /**
     * Same street, city, state and zip, ignoring case and surrounding blanks; line 2 is not
     * compared.
     */
    public boolean sameAddress(Address address) {
        return address != null
                && mAddress1.trim().equalsIgnoreCase(address.getAddress1().trim())
                && mCity.trim().equalsIgnoreCase(address.getCity().trim())
                && mState.trim().equalsIgnoreCase(address.getState().trim())
                && mZip.trim().equalsIgnoreCase(address.getZip().trim());
    }

    /**
     * Same five fields, ignoring case and surrounding blanks.
     */
    public boolean sameMailingAddress(Address address) {
        return sameAddress(address) && mAddress2.trim().equalsIgnoreCase(address.getAddress2().trim());
    }

    private static String join(String first, String second, String separator) {
        if (first.isEmpty())
            return second;
        if (second.isEmpty())
            return first;
        return first + separator + second;
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    public String getStreet() {
        return mAddress1;
    }

    public void setStreet(String street) {
        mAddress1 = valueOf(street);
    }

    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(String address1) {
        mAddress1 = valueOf(address1);
    }

    public String getAddress2() {
        return mAddress2;
    }

    public void setAddress2(String address2) {
        mAddress2 = valueOf(address2);
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = valueOf(city);
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = valueOf(state);
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = valueOf(zip);
    }
}
