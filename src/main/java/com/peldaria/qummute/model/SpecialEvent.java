/*
 * Builds an event from one JSON object, reading every field with a default. Races, teams and
 * individuals become lists, skipping entries that are not objects. Criteria is always present and
 * may be empty, while results stays null when absent. The first race starts selected, and
 * selectRace moves the selection. Participating organizations are not in the event JSON:
 * fetchParticipatingOrganizations requests them by event id, stores them and posts one of the two
 * messages below, and clearParticipatingOrganizations resets them.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A special event of the More tab: its leaderboard races, the criteria they are ranked by, the
 * cumulative results, and its participants (organizations loaded on demand, teams, individuals).
 */
public class SpecialEvent implements Serializable {
    /**
     * -1 when the JSON has no id. The value is still used to build the organizations path.
     */
    private int mEventId;
    private String mName;
    private String mIconURLString;
    private String mOrgsDescriptionHTML;
    private String mTeamsDescriptionHTML;
    private String mIndividualDescriptionHTML;
    /**
     * The three aggregate flags are false when their keys are missing.
     */
    private boolean mOrganizationAggregatesAvailable;
    private boolean mTeamAggregatesAvailable;
    private boolean mIndividualAggregatesAvailable;
    /**
     * Never null after construction, but may be empty.
     */
    private List<SpecialEventRace> mRaces;
    /**
     * Null only when there are no races.
     */
    private SpecialEventRace mSelectedRace;
    private boolean mShowCumulativeResults;
    private Criteria mCriteria;
    /**
     * Null when the JSON has no "results" object.
     */
    private SpecialEventResults mResults;
    private List<SpecialEventTeam> mTeams;
    private List<SpecialEventIndividual> mIndividuals;

    /**
     * Empty until a fetch succeeds, then replaced as a whole.
     */
    private List<Organization> mParticipatingOrgs;
    /**
     * Set at the start of each fetch. No request is skipped because of it, so each call starts a
     * new request.
     */
    private boolean mGettingParticipatingOrgs;
    /**
     * Cleared when a fetch starts and by clearParticipatingOrganizations; set only on failure.
     */
    private Exception mErrorGettingParticipatingOrgs;

    /**
     * Posted after the new list is stored.
     */
    public static class GotParticipatingOrganizationsMessage {}

    /**
     * Posted after the cause is stored.
     */
    public static class FailedToGetParticipatingOrganizationsMessage {}

    /**
     * The metrics and the kinds of participants that the event's races are ranked by.
     */
    public static class Criteria implements Serializable {
        /**
         * Both lists are final and filled once, by the constructor.
         */
        private final List<SpecialEventRaceCriterion> mMetrics = new ArrayList<>();
        private final List<SpecialEventRaceCriterion> mParticipants = new ArrayList<>();

        public Criteria(JSONObject o) {
            // A null criteria object or a missing array gives an empty list.
            read(o != null ? o.optJSONArray("metrics") : null, mMetrics);
            read(o != null ? o.optJSONArray("participants") : null, mParticipants);
        }

        private static void read(JSONArray array, List<SpecialEventRaceCriterion> list) {
            // The null check sits in the loop condition, so a null array gives zero passes.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject criterion = array.optJSONObject(i);
                // Entries that are not objects are skipped rather than failing the whole read.
                if (criterion != null) {
                    list.add(new SpecialEventRaceCriterion(criterion));
                }
            }
        }

        public List<SpecialEventRaceCriterion> getMetrics() {
            return mMetrics;
        }

        public List<SpecialEventRaceCriterion> getParticipants() {
            return mParticipants;
        }
    }

    /**
     * Columns of the grid that shows aggregate results.
     */
    public static int SpansForAggregateDisplay() {
        // Always 2; it is static and reads no event data.
        return 2;
    }

    public SpecialEvent(Context context, JSONObject o) {
        // o must not be null, since it is dereferenced at once.
        mEventId = o.optInt("id", -1);
        mName = WebService.optString(o, "name");
        mIconURLString = WebService.optString(o, "icon");
        mOrgsDescriptionHTML = WebService.optString(o, "orgs_description");
        mTeamsDescriptionHTML = WebService.optString(o, "teams_description");
        mIndividualDescriptionHTML = WebService.optString(o, "individuals_description");
        mOrganizationAggregatesAvailable = o.optBoolean("org_aggregates", false);
        mTeamAggregatesAvailable = o.optBoolean("team_aggregates", false);
        mIndividualAggregatesAvailable = o.optBoolean("ind_aggregates", false);
        mShowCumulativeResults = o.optBoolean("show_cumulative", false);
        // Always built, even when "criteria" is missing, in which case it gets null and ends with
        // empty lists.
        mCriteria = new Criteria(o.optJSONObject("criteria"));

        mRaces = new ArrayList<>();
        JSONArray races = o.optJSONArray("races");
        for (int i = 0; races != null && i < races.length(); i++) {
            JSONObject race = races.optJSONObject(i);
            if (race != null) {
                mRaces.add(new SpecialEventRace(race));
            }
        }
        // The first race in response order is the default selection.
        mSelectedRace = mRaces.isEmpty() ? null : mRaces.get(0);

        JSONObject results = o.optJSONObject("results");
        // Only this part of the event receives the context.
        mResults = results != null ? new SpecialEventResults(context, results) : null;

        mTeams = new ArrayList<>();
        JSONArray teams = o.optJSONArray("teams");
        for (int i = 0; teams != null && i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null) {
                mTeams.add(new SpecialEventTeam(team));
            }
        }
        mIndividuals = new ArrayList<>();
        JSONArray individuals = o.optJSONArray("individuals");
        for (int i = 0; individuals != null && i < individuals.length(); i++) {
            JSONObject individual = individuals.optJSONObject(i);
            if (individual != null) {
                mIndividuals.add(new SpecialEventIndividual(individual));
            }
        }
        // Filled only by fetchParticipatingOrganizations.
        mParticipatingOrgs = new ArrayList<>();
    }

    /**
     * Selects the first race ranked by this metric and, unless participants is -1, by this kind of
     * participant. With no such race the selection stays as it was.
     */
    public void selectRace(int criterionMetric, int criterionParticipants) {
        // Races are scanned in list order and the first match wins. Example: with races (metric 1,
        // participants 2) and (1, 3), selectRace(1, -1) picks the first, selectRace(1, 3) picks
        // the second, and selectRace(5, -1) keeps the current race.
        for (SpecialEventRace race : mRaces) {
            if (race.getCriterionMetric() == criterionMetric
                    && (criterionParticipants == -1 || race.getCriterionParticipants() == criterionParticipants)) {
                mSelectedRace = race;
                return;
            }
        }
    }

    public void fetchParticipatingOrganizations(Context context) {
        mGettingParticipatingOrgs = true;
        mErrorGettingParticipatingOrgs = null;
        // A new WebService per call, so each listener belongs to one request.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // "data" must be an array of organization objects. Any parse error goes to
                    // onDownloadFailed, keeping the previous list.
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    List<Organization> organizations = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        organizations.add(new Organization(data.getJSONObject(i)));
                    }
                    mParticipatingOrgs = organizations;
                    // The flag is cleared before the post, so a subscriber may fetch again.
                    mGettingParticipatingOrgs = false;
                    EventBus.getDefault().post(new GotParticipatingOrganizationsMessage());
                } catch (Exception exception) {
                    // Parse errors are reported as a failure, so the flag is cleared and the cause
                    // is kept.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingParticipatingOrgs = false;
                mErrorGettingParticipatingOrgs = exception;
                EventBus.getDefault().post(new FailedToGetParticipatingOrganizationsMessage());
            }
        });
        // Uses the event id in the path, which is -1 when the JSON had none.
        webService.callQummuteWebservice("/public/specialevents/" + mEventId + "/organizations", "GET", null, null, null, false, null);
    }

    public void clearParticipatingOrganizations() {
        // The getting flag is left alone, so a request still running will replace this empty list
        // when it completes.
        mParticipatingOrgs = new ArrayList<>();
        mErrorGettingParticipatingOrgs = null;
    }

    public int getDefaultIcon() {
        // The same drawable for every event, independent of mIconURLString.
        return R.drawable.ic_event_black_24dp;
    }

    public int getEventId() {
        return mEventId;
    }

    public String getName() {
        return mName;
    }

    public String getIconURLString() {
        return mIconURLString;
    }

    public String getOrgsDescriptionHTML() {
        return mOrgsDescriptionHTML;
    }

    public String getTeamsDescriptionHTML() {
        return mTeamsDescriptionHTML;
    }

    public String getIndividualDescriptionHTML() {
        return mIndividualDescriptionHTML;
    }

    public boolean isOrganizationAggregatesAvailable() {
        return mOrganizationAggregatesAvailable;
    }

    public boolean isTeamAggregatesAvailable() {
        return mTeamAggregatesAvailable;
    }

    public boolean isIndividualAggregatesAvailable() {
        return mIndividualAggregatesAvailable;
    }

    public List<SpecialEventRace> getRaces() {
        return mRaces;
    }

    public SpecialEventRace getSelectedRace() {
        // Null when the event has no races.
        return mSelectedRace;
    }

    public boolean isShowCumulativeResults() {
        return mShowCumulativeResults;
    }

    public void setShowCumulativeResults(boolean showCumulativeResults) {
        // This and selectRace are the only ways the event's display state changes after
        // construction.
        mShowCumulativeResults = showCumulativeResults;
    }

    public Criteria getCriteria() {
        return mCriteria;
    }

    public SpecialEventResults getResults() {
        return mResults;
    }

    public List<SpecialEventTeam> getTeams() {
        return mTeams;
    }

    public List<SpecialEventIndividual> getIndividuals() {
        return mIndividuals;
    }

    public List<Organization> getParticipatingOrgs() {
        // Returns the live list, which a completed fetch or a clear replaces.
        return mParticipatingOrgs;
    }

    public boolean isGettingParticipatingOrgs() {
        return mGettingParticipatingOrgs;
    }

    public Exception getErrorGettingParticipatingOrgs() {
        return mErrorGettingParticipatingOrgs;
    }
}
