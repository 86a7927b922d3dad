/*
 * Holds a rider's filter choices for volunteer providers: a trip type, a rider type, five
 * accessibility flags and a fees flag. resetCriteria restores fixed defaults unless a one-shot
 * mDontReset flag is set, criteriaChanged tells whether any choice differs from those defaults,
 * and isEqualTo compares two sets of choices. The copy constructor lets a caller keep a snapshot
 * and compare it with the live object later.
 */
package com.peldaria.qummute.model;

public class VolunteerProviderCriteria {
    private int mSelectedTripType;
    private int mSelectedRiderType;
    private boolean mPowerWheelchair;
    private boolean mStandardWheelchair;
    private boolean mMobilityDevice;
    private boolean mServiceAnimals;
    private boolean mTravelAides;
    private boolean mFees;
    /**
     * One-shot guard: when true, the next resetCriteria keeps the current choices and then clears
     * this flag.
     */
    private boolean mDontReset;

    public VolunteerProviderCriteria() {
        // mDontReset is false in a new object, so this always applies the defaults.
        resetCriteria();
    }

    public VolunteerProviderCriteria(VolunteerProviderCriteria c) {
        // Copies every field, mDontReset too, so a pending skip carries into the copy; a null
        // source gives the defaults instead.
        if(c != null) {
            this.mSelectedTripType = c.getSelectedTripType();
            this.mSelectedRiderType = c.getSelectedRiderType();
            this.mPowerWheelchair = c.isPowerWheelchair();
            this.mStandardWheelchair = c.isStandardWheelchair();
            this.mMobilityDevice = c.isMobilityDevice();
            this.mServiceAnimals = c.isServiceAnimals();
            this.mTravelAides = c.isTravelAides();
            this.mFees = c.isFees();
            this.mDontReset = c.isDontReset();
        } else {
            resetCriteria();
        }
    }

    /**
     * The flag is cleared in both cases, so of two resets in a row after setDontReset(true), the
     * first keeps the choices and the second restores the defaults.
     */
    public void resetCriteria() {
        if(!mDontReset) {
            mSelectedTripType = 1;
            mSelectedRiderType = 11;
            mPowerWheelchair = false;
            mStandardWheelchair = false;
            mMobilityDevice = false;
            mServiceAnimals = false;
            mTravelAides = false;
            // Fees defaults to true, unlike the other flags.
            mFees = true;
        }
        mDontReset = false;
    }

    /**
     * Compares against the same defaults resetCriteria sets; a fresh object gives false, and after
     * setFees(false) it gives true. mDontReset is not looked at.
     */
    public boolean criteriaChanged() {
        return mSelectedTripType != 1 || mSelectedRiderType != 11 || mPowerWheelchair ||
                mStandardWheelchair || mMobilityDevice || mServiceAnimals || mTravelAides || !mFees;
    }

    /**
     * Compares the eight filter fields and ignores mDontReset; c must not be null, since its
     * getters are called directly.
     */
    public boolean isEqualTo(VolunteerProviderCriteria c) {
        return  this.mSelectedTripType == c.getSelectedTripType() &&
                this.mSelectedRiderType == c.getSelectedRiderType() &&
                this.mPowerWheelchair == c.isPowerWheelchair() &&
                this.mStandardWheelchair == c.isStandardWheelchair() &&
                this.mMobilityDevice == c.isMobilityDevice() &&
                this.mServiceAnimals == c.isServiceAnimals() &&
                this.mTravelAides == c.isTravelAides() &&
                this.mFees == c.isFees();
    }

    public int getSelectedTripType() {
        return mSelectedTripType;
    }

    public void setSelectedTripType(int selectedTripType) {
        this.mSelectedTripType = selectedTripType;
    }

    public int getSelectedRiderType() {
        return mSelectedRiderType;
    }

    public void setSelectedRiderType(int selectedRiderType) {
        this.mSelectedRiderType = selectedRiderType;
    }

    public boolean isPowerWheelchair() {
        return mPowerWheelchair;
    }

    public void setPowerWheelchair(boolean powerWheelchair) {
        this.mPowerWheelchair = powerWheelchair;
    }

    public boolean isStandardWheelchair() {
        return mStandardWheelchair;
    }

    public void setStandardWheelchair(boolean standardWheelchair) {
        this.mStandardWheelchair = standardWheelchair;
    }

    public boolean isMobilityDevice() {
        return mMobilityDevice;
    }

    public void setMobilityDevice(boolean mobilityDevice) {
        this.mMobilityDevice = mobilityDevice;
    }

    public boolean isServiceAnimals() {
        return mServiceAnimals;
    }

    public void setServiceAnimals(boolean serviceAnimals) {
        this.mServiceAnimals = serviceAnimals;
    }

    public boolean isTravelAides() {
        return mTravelAides;
    }

    public void setTravelAides(boolean travelAides) {
        this.mTravelAides = travelAides;
    }

    public boolean isFees() {
        return mFees;
    }

    public void setFees(boolean fees) {
        this.mFees = fees;
    }

    public boolean isDontReset() {
        return mDontReset;
    }

    public void setDontReset(boolean dontReset) {
        this.mDontReset = dontReset;
    }
}
