/*
 * Holds the delivery details of a reward and the member's choice of how to receive it. A
 * Fulfillment is built empty, from a server JSON object, or as a copy of another. The copy gets
 * its own Address and email list, so edits to them do not reach the source. Mode and days are
 * fixed once built, while the form fields and the selection have setters, and selectEmail turns a
 * list position into the selected address.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a reward is delivered: its mode, the member's mailing name, address, phone and email
 * addresses, and the choice made when redeeming (mobile, or one of the email addresses).
 */
public class Fulfillment implements Serializable {
    private int mMode;
    private int mDays;
    private String mName;
    private String mPhone;
    private Address mAddress;
    private List<String> mEmails;
    private String mSelectedEmail;
    private boolean mSelectedMobile;

    /**
     * Name, phone, address and emails start non-null, but the selected email stays null until one
     * is chosen, and mode and days start at 0.
     */
    public Fulfillment() {
        mName = "";
        mPhone = "";
        mAddress = new Address();
        mEmails = new ArrayList<>();
    }

    /**
     * Copy constructor, so edits stay off the reward's own fulfillment until they are saved.
     */
    public Fulfillment(Fulfillment fulfillment) {
        // The defaults run first, so a null source gives the same empty fulfillment as the
        // no-argument constructor.
        this();
        if (fulfillment != null) {
            mMode = fulfillment.mMode;
            mDays = fulfillment.mDays;
            mName = fulfillment.mName;
            mPhone = fulfillment.mPhone;
            mAddress = new Address(fulfillment.mAddress);
            mEmails = new ArrayList<>(fulfillment.mEmails);
            mSelectedEmail = fulfillment.mSelectedEmail;
            mSelectedMobile = fulfillment.mSelectedMobile;
        }
    }

    public Fulfillment(JSONObject o) {
        // Missing keys keep the defaults: mode and days 0, no mobile choice, and the empty address
        // when "address" is absent. A selected email is never read from the JSON.
        this();
        if (o != null) {
            mMode = o.optInt("mode", 0);
            mDays = o.optInt("days", 0);
            mName = WebService.optString(o, "name");
            mPhone = WebService.optString(o, "phone");
            mSelectedMobile = o.optBoolean("selected_mobile", false);
            JSONObject address = o.optJSONObject("address");
            if (address != null) {
                mAddress = new Address(address);
            }
            JSONArray emails = o.optJSONArray("emails");
            if (emails != null) {
                for (int i = 0; i < emails.length(); i++) {
                    String email = emails.optString(i, "");
                    // Empty entries are skipped, so for ["a", "", "b"] the list holds two
                    // addresses, and "b" is at index 1 for selectEmail, not at its JSON position
                    // 2.
                    if (!email.isEmpty()) {
                        mEmails.add(email);
                    }
                }
            }
        }
    }

    /**
     * Selects the email address at this index of getEmails; an index outside the list (-1 for
     * mobile delivery) selects none.
     */
    public void selectEmail(int index) {
        // For emails ["a", "b"], index 1 selects "b", and -1 or 2 clears the selection.
        // mSelectedMobile is not changed here.
        mSelectedEmail = (index >= 0 && index < mEmails.size()) ? mEmails.get(index) : null;
    }

    public int getMode() {
        return mMode;
    }

    public int getDays() {
        return mDays;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public String getSelectedEmail() {
        return mSelectedEmail;
    }

    public void setSelectedEmail(String selectedEmail) {
        mSelectedEmail = selectedEmail;
    }

    public boolean isSelectedMobile() {
        return mSelectedMobile;
    }

    public void setSelectedMobile(boolean selectedMobile) {
        mSelectedMobile = selectedMobile;
    }
}
