/*
 * Holds one leaderboard row parsed from the server's JSON and, on request, loads that
 * participant's results in an event. fetchResults clears the old error, marks a fetch in progress
 * and sends a GET through WebService. The listener stores either the parsed results or the
 * exception, clears the flag and then posts one of the two nested messages on the default
 * EventBus, so subscribers can read the getters as soon as the message arrives.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.SpannableString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * One entry of a race's leaderboard: an organization (at one of its locations), a team or an
 * individual, with its value. fetchResults loads that participant's results in the event.
 */
public class SpecialEventLeader implements Serializable {
    private int mOrgId;
    private int mLocationId;
    private int mTeamId;
    private int mIndividualId;
    private double mValue;
    private String mFormattedName;
    /**
     * Transient, so it is null after deserialization until setFormattedValue is called again;
     * neither constructor sets it.
     */
    private transient SpannableString mFormattedValue;

    private SpecialEventResults mResults;
    private boolean mGettingResults;
    private Exception mErrorGettingResults;

    public static class GotSpecialEventParticipantResultsMessage {}

    public static class FailedToGetSpecialEventParticipantResultsMessage {}

    public SpecialEventLeader() {
        mFormattedName = "";
    }

    public SpecialEventLeader(JSONObject o) {
        this();
        // Missing keys give 0, which fetchResults treats as an unset id, since it only sends ids
        // above zero.
        mOrgId = o.optInt("org_id", 0);
        mLocationId = o.optInt("location_id", 0);
        mTeamId = o.optInt("team_id", 0);
        mIndividualId = o.optInt("ind_id", 0);
        mValue = o.optDouble("value", 0.0);
        mFormattedName = WebService.optString(o, "name");
    }

    /**
     * Asks for the results of the participant this leader stands for: its organization, team or
     * individual id, whichever is set.
     */
    public void fetchResults(final Context context, int eventId) {
        // Both are reset before the request, so no error from an earlier fetch shows while this
        // one is pending.
        mGettingResults = true;
        mErrorGettingResults = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    mResults = new SpecialEventResults(context, new JSONObject(result).getJSONObject("data"));
                    // The results are stored before the flag is cleared and the message posted, so
                    // a subscriber reading getResults on the message finds them.
                    mGettingResults = false;
                    EventBus.getDefault().post(new GotSpecialEventParticipantResultsMessage());
                } catch (Exception exception) {
                    // A reply that is not JSON or lacks a data object is reported the same way as
                    // a network failure.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingResults = false;
                mErrorGettingResults = exception;
                EventBus.getDefault().post(new FailedToGetSpecialEventParticipantResultsMessage());
            }
        });
        Map<String, String> parameters = new HashMap<>();
        // Only one participant is sent, in this order of priority: org id 12 with team id 7 gives
        // org=12 alone. The location id is never sent, and with no id above zero the request has
        // no participant parameter.
        if (mOrgId > 0) {
            parameters.put("org", String.valueOf(mOrgId));
        } else if (mTeamId > 0) {
            parameters.put("team", String.valueOf(mTeamId));
        } else if (mIndividualId > 0) {
            parameters.put("individual", String.valueOf(mIndividualId));
        }
        webService.callQummuteWebservice("/public/specialevents/" + eventId + "/results", "GET", null, parameters, null, false, null);
    }

    public int getOrgId() {
        return mOrgId;
    }

    public void setOrgId(int orgId) {
        mOrgId = orgId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public int getTeamId() {
        return mTeamId;
    }

    public void setTeamId(int teamId) {
        mTeamId = teamId;
    }

    public int getIndividualId() {
        return mIndividualId;
    }

    public void setIndividualId(int individualId) {
        mIndividualId = individualId;
    }

    public double getValue() {
        return mValue;
    }

    public String getFormattedName() {
        return mFormattedName;
    }

    public void setFormattedName(String formattedName) {
        mFormattedName = formattedName;
    }

    public SpannableString getFormattedValue() {
        return mFormattedValue;
    }

    public void setFormattedValue(SpannableString formattedValue) {
        mFormattedValue = formattedValue;
    }

    public SpecialEventResults getResults() {
        return mResults;
    }

    public boolean isGettingResults() {
        return mGettingResults;
    }

    public Exception getErrorGettingResults() {
        return mErrorGettingResults;
    }
}
