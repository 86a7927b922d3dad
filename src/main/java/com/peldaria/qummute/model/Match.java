package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * One result of a match search: a member (carpooler or buddy) or a vanpool, how far the match's
 * trip is from the user's (miles), and whether the member commutes that way, volunteers to drive
 * (the volunteer profile id) or posted the trip (the trip post id).
 */
public class Match {
    private Member mMember;
    private Vanpool mVanpool;
    private double mDistance;
    private boolean mMatchCommute;
    private int mMatchVolunteer;
    private int mMatchTripPost;
    // The drawable shown while the member has no photo, chosen once by the list (0 until then)
    private int mPlaceholderPhoto;

    public Match(JSONObject jsonObject) {
        JSONObject member = jsonObject.optJSONObject("member");
        if (member != null) {
            mMember = new Member(member);
        }
        JSONObject vanpool = jsonObject.optJSONObject("vanpool");
        if (vanpool != null) {
            mVanpool = new Vanpool(vanpool);
        }
        mDistance = jsonObject.optDouble("distance", 0);
        mMatchCommute = jsonObject.optBoolean("commute", false);
        mMatchVolunteer = jsonObject.optInt("volunteer_profile_id", 0);
        mMatchTripPost = jsonObject.optInt("trip_post_id", 0);
    }

    /** The vanpool's name for a vanpool match, otherwise the member's user name. */
    public String getName() {
        if (mVanpool != null) {
            return mVanpool.getVanpoolName();
        }
        return mMember != null ? mMember.getUsername() : "";
    }

    public int getVanpoolId() {
        return mVanpool != null ? mVanpool.getVanpoolId() : 0;
    }

    public Member getMember() {
        return mMember;
    }

    public Vanpool getVanpool() {
        return mVanpool;
    }

    public double getDistance() {
        return mDistance;
    }

    public boolean isMatchCommute() {
        return mMatchCommute;
    }

    public int getMatchVolunteer() {
        return mMatchVolunteer;
    }

    public int getMatchTripPost() {
        return mMatchTripPost;
    }

    public int getPlaceholderPhoto() {
        return mPlaceholderPhoto;
    }

    public void setPlaceholderPhoto(int placeholderPhoto) {
        mPlaceholderPhoto = placeholderPhoto;
    }
}
