/*
 * Holds the contact details a member can edit as plain mutable fields: two email addresses, two
 * phone numbers, three phone flags, a mailing name and a mailing address. Each setter stores its
 * value exactly as given, and each getter returns it unchanged.
 */
package com.peldaria.qummute.model;

/**
 * The contact details a member edits, handed to User.changeContactInfo to be saved. The phone
 * flags say how the member may be reached: by call, by text, or by phone only (no email).
 */
public class ContactInfo {

    /**
     * Each string starts null and each flag starts false until a setter runs; nothing here checks
     * formats or whether the three flags agree with each other.
     */
    private String mPrimaryEmail;
    private String mSecondaryEmail;
    private String mPhone;
    private String mPhone2;
    private boolean mPhoneCall;
    private boolean mPhoneText;
    private boolean mPhoneOnly;
    private String mMailingName;
    /**
     * Starts as an empty Address rather than null, so a caller can fill in its fields straight
     * away; only setMailingAddress can later make it null.
     */
    private Address mMailingAddress = new Address();

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        mPrimaryEmail = primaryEmail;
    }

    public String getSecondaryEmail() {
        return mSecondaryEmail;
    }

    public void setSecondaryEmail(String secondaryEmail) {
        mSecondaryEmail = secondaryEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getPhone2() {
        return mPhone2;
    }

    public void setPhone2(String phone2) {
        mPhone2 = phone2;
    }

    public boolean isPhoneCall() {
        return mPhoneCall;
    }

    public void setPhoneCall(boolean phoneCall) {
        mPhoneCall = phoneCall;
    }

    public boolean isPhoneText() {
        return mPhoneText;
    }

    public void setPhoneText(boolean phoneText) {
        mPhoneText = phoneText;
    }

    public boolean isPhoneOnly() {
        return mPhoneOnly;
    }

    public void setPhoneOnly(boolean phoneOnly) {
        mPhoneOnly = phoneOnly;
    }

    public String getMailingName() {
        return mMailingName;
    }

    public void setMailingName(String mailingName) {
        mMailingName = mailingName;
    }

    public Address getMailingAddress() {
        return mMailingAddress;
    }

    public void setMailingAddress(Address mailingAddress) {
        mMailingAddress = mailingAddress;
    }
}
