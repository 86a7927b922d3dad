/*
 * Parses one race event and the member's three participations from server JSON, then drives the
 * member's participation actions through the private call helper. Each action sends a request
 * under /member/raceevents/ plus the event id. On a clean answer it runs an optional Answer that
 * replaces or patches a Participation before posting its success message. Refusals and failures
 * post the matching failure message instead. Joining and team saving also store the BaseException
 * for the UI to read. formattedHeaderText builds the event's header text, whose leaderboard link
 * also speaks only through EventBus.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.peldaria.qummute.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A race event (a challenge between organizations, teams and individuals) and the member's
 * participation in it as organization member, team member and individual. The participation
 * calls answer through the messages below; an answer whose "data" carries a positive "status" is
 * a refusal with that code (601 to 620), kept as a BaseException with the data object.
 */
public class RaceEvent {
    private final int mEventId;
    private final String mName;
    private final String mDescriptionHTML;
    private final String mIconURLString;
    private final Date mStartDate;
    private final Date mLeaderboardStartDate;
    private final Date mEventUpdatedDate;
    private final boolean mActive;
    private final int mMaxTeamMembers;
    private final int mIndParticipants;
    private final int mTeams;
    /**
     * Zero when absent. Only a positive id adds the leaderboard link in formattedHeaderText.
     */
    private final int mSpecialEventId;

    /**
     * Final and read only from the event JSON. No call here fetches it again, unlike the team and
     * individual participations, which fetches and saves replace.
     */
    private final Participation mOrgParticipation;
    private Participation mTeamParticipation;
    private Participation mIndParticipation;
    /**
     * Set by fetchTeamRaceDetails before its request is sent, so it holds the last requested
     * metric even when that request failed.
     */
    private int mSelectedRaceMetric;

    /**
     * Cleared at the start of each join and set only through the error consumer, so it always
     * belongs to the latest attempt.
     */
    private BaseException mErrorJoiningAsIndividual;
    /**
     * Follows the same rules as mErrorJoiningAsIndividual, but for saveTeam.
     */
    private BaseException mErrorSavingTeam;

    public static class GotRaceEventIndParticipationMessage {}
    public static class FailedToGetRaceEventIndParticipationMessage {}
    public static class GotRaceEventTeamParticipationMessage {}
    public static class FailedToGetRaceEventTeamParticipationMessage {}
    public static class GotRaceEventTeamRaceDetailsMessage {}
    public static class FailedToGetRaceEventTeamRaceDetailsMessage {}
    public static class JoinedRaceEventAsIndividualMessage {}
    public static class FailedToJoinRaceEventAsIndividualMessage {}
    public static class StoppedParticipationRaceEventIndividualMessage {}
    public static class FailedToStopParticipationRaceEventIndividualMessage {}
    public static class SavedRaceEventTeamMessage {}
    public static class FailedToSaveRaceEventTeamMessage {}
    public static class DeletedRaceEventTeamMessage {}
    public static class FailedToDeleteRaceEventTeamMessage {}
    public static class LeftRaceEventTeamMessage {}
    public static class FailedToLeaveRaceEventTeamMessage {}
    public static class GoToSpecialEventFromRaceMessage {}

    /**
     * The member's part in the event as organization member, team member or individual. Status 2
     * means not taking part, 3 taking part.
     */
    public static class Participation {
        private int mStatus;
        private String mName;
        private int mTeamId;
        private int mCaptainId;
        private Date mUpdatedDate;
        private boolean mAggregatesAvailable;
        private List<SpecialEventRace> mRaces;
        private List<SpecialEventResult> mResults;
        private List<Member> mMembers;

        public Participation(Context context, JSONObject o) {
            // Defaults are set before the null check, so a missing participation object still
            // gives a usable instance: status 2, empty name, team -1 and empty lists. The event
            // constructor relies on this, because optJSONObject returns null for a missing key.
            mStatus = 2;
            mName = "";
            mTeamId = -1;
            mRaces = new ArrayList<>();
            mResults = new ArrayList<>();
            mMembers = new ArrayList<>();
            if (o == null) {
                return;
            }
            mStatus = o.optInt("participation_status", 2);
            mName = WebService.optString(o, "name");
            mTeamId = o.optInt("team_id", -1);
            // A missing captain gives 0, while a missing team gives -1.
            mCaptainId = o.optInt("captain_id", 0);
            long updated = o.optLong("updated_date", 0);
            mUpdatedDate = updated > 0 ? new Date(updated) : null;
            mAggregatesAvailable = o.optBoolean("aggregates", false);
            JSONArray races = o.optJSONArray("races");
            for (int i = 0; races != null && i < races.length(); i++) {
                JSONObject race = races.optJSONObject(i);
                if (race != null) {
                    mRaces.add(new SpecialEventRace(race));
                }
            }
            JSONObject results = o.optJSONObject("results");
            // Without "results", mResults keeps its empty default.
            if (results != null) {
                mResults = new SpecialEventResults(context, results).getResults();
            }
            JSONArray members = o.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject memberObject = members.optJSONObject(i);
                if (memberObject != null) {
                    Member member = new Member();
                    // Each member is filled from its own JSON object; array entries that are not
                    // objects are skipped.
                    member.saveMemberFromJSONObject(context, memberObject);
                    mMembers.add(member);
                }
            }
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public String getName() {
            return mName;
        }

        public int getTeamId() {
            return mTeamId;
        }

        public void setTeamId(int teamId) {
            mTeamId = teamId;
        }

        public int getCaptainId() {
            return mCaptainId;
        }

        public Date getUpdatedDate() {
            return mUpdatedDate;
        }

        public boolean isAggregatesAvailable() {
            return mAggregatesAvailable;
        }

        public List<SpecialEventRace> getRaces() {
            return mRaces;
        }

        public List<SpecialEventResult> getResults() {
            return mResults;
        }

        public List<Member> getMembers() {
            return mMembers;
        }

        public void setMembers(List<Member> members) {
            mMembers = members;
        }
    }

    /**
     * What a call did once its answer arrived.
     */
    private interface Answer {
        /**
         * Declared to throw, so a parse error inside an Answer reaches the catch in call and
         * becomes a reported failure.
         */
        void done(JSONObject data) throws Exception;
    }

    public RaceEvent(Context context, JSONObject o) {
        mEventId = o.optInt("id", -1);
        mName = WebService.optString(o, "name");
        mDescriptionHTML = WebService.optString(o, "description");
        mIconURLString = WebService.optString(o, "icon");
        mStartDate = optDate(o, "start_date");
        mLeaderboardStartDate = optDate(o, "leaderboard_start_date");
        mEventUpdatedDate = optDate(o, "updated_date");
        mActive = o.optBoolean("active", false);
        mMaxTeamMembers = o.optInt("max_team_members", 0);
        mIndParticipants = o.optInt("ind_participants", 0);
        mTeams = o.optInt("teams", 0);
        mSpecialEventId = o.optInt("special_event_id", 0);
        mOrgParticipation = new Participation(context, o.optJSONObject("org_participation"));
        mTeamParticipation = new Participation(context, o.optJSONObject("team_participation"));
        mIndParticipation = new Participation(context, o.optJSONObject("ind_participation"));
    }

    /**
     * For example, a key holding 0, a negative number or nothing gives null; otherwise the value
     * is read as milliseconds since the epoch.
     */
    private static Date optDate(JSONObject o, String key) {
        long time = o.optLong(key, 0);
        return time > 0 ? new Date(time) : null;
    }

    /**
     * Sends one participation call. A refusal ("status" above 0 in "data") or a failure is handed
     * to the failure message with its BaseException; otherwise the answer's "data" is read and the
     * success message posted.
     */
    private void call(Context context, String path, String method, Map<String, ?> body, final Answer answer,
                      final Object successMessage, final Object failureMessage, final Consumer<BaseException> error) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // An answer without "data" gives null here, with status 0. The Answer then
                    // receives null, which for the fetch calls yields a default Participation.
                    JSONObject data = new JSONObject(result).optJSONObject("data");
                    int status = data != null ? data.optInt("status", 0) : 0;
                    // For example, data {"status": 605} becomes BaseException(605, null, data),
                    // the Answer is skipped and the failure message is posted.
                    if (status > 0) {
                        onFailed(new BaseException(status, null, data));
                        return;
                    }
                    if (answer != null) {
                        answer.done(data);
                    }
                    // Posted after the Answer has run, so subscribers already see the replaced or
                    // patched participation.
                    EventBus.getDefault().post(successMessage);
                } catch (Exception exception) {
                    onFailed(new BaseException(exception));
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                onFailed(new BaseException(exception));
            }

            // The consumer runs before posting, so getErrorJoiningAsIndividual or
            // getErrorSavingTeam already holds the exception when subscribers react.
            private void onFailed(BaseException exception) {
                if (error != null) {
                    error.accept(exception);
                }
                EventBus.getDefault().post(failureMessage);
            }
        });
        // For example, event 42 with path "/team/races/3" requests
        // /member/raceevents/42/team/races/3.
        webService.callQummuteWebservice("/member/raceevents/" + mEventId + path, method, null, null, body, false, null);
    }

    public void fetchIndParticipation(final Context context) {
        // Replaces the whole object, so a Participation a caller took earlier from
        // getIndParticipation keeps the old data.
        call(context, "/individual", "GET", null, data -> mIndParticipation = new Participation(context, data),
                new GotRaceEventIndParticipationMessage(), new FailedToGetRaceEventIndParticipationMessage(), null);
    }

    public void fetchTeamParticipation(final Context context) {
        call(context, "/team", "GET", null, data -> mTeamParticipation = new Participation(context, data),
                new GotRaceEventTeamParticipationMessage(), new FailedToGetRaceEventTeamParticipationMessage(), null);
    }

    /**
     * Fetches again with no caching or in-progress check, so two quick calls send two requests.
     */
    public void refreshTeamParticipation(Context context) {
        fetchTeamParticipation(context);
    }

    /**
     * Loads the leaderboard of the member's team for one race and puts it in place of the team's
     * race with that metric, or of the team race of the result with that metric.
     */
    public void fetchTeamRaceDetails(Context context, final int criterionMetric) {
        mSelectedRaceMetric = criterionMetric;
        call(context, "/team/races/" + criterionMetric, "GET", null, data -> {
            SpecialEventRace race = new SpecialEventRace(data);
            // Patches the current team participation's race list in place rather than replacing
            // the participation.
            List<SpecialEventRace> races = mTeamParticipation.getRaces();
            for (int i = 0; i < races.size(); i++) {
                if (races.get(i).getCriterionMetric() == criterionMetric) {
                    races.set(i, race);
                    // Only the first race with the metric is replaced, and the results are
                    // searched only when no race matched. There, every result with that metric
                    // gets the race.
                    return;
                }
            }
            for (SpecialEventResult result : mTeamParticipation.getResults()) {
                if (result.getMetric() == criterionMetric) {
                    result.setTeamRace(race);
                }
            }
        }, new GotRaceEventTeamRaceDetailsMessage(), new FailedToGetRaceEventTeamRaceDetailsMessage(), null);
    }

    public void joinAsIndividual(Context context, String nickname) {
        Map<String, String> body = new HashMap<>();
        // A null nickname is sent as an empty string.
        body.put("nickname", nickname != null ? nickname : "");
        mErrorJoiningAsIndividual = null;
        call(context, "/individual", "POST", body, null,
                new JoinedRaceEventAsIndividualMessage(), new FailedToJoinRaceEventAsIndividualMessage(),
                exception -> mErrorJoiningAsIndividual = exception);
    }

    public void stopParticipatingAsIndividual(Context context) {
        // No Answer is run, so mIndParticipation keeps its old status until fetchIndParticipation
        // runs again.
        call(context, "/individual", "DELETE", null, null,
                new StoppedParticipationRaceEventIndividualMessage(), new FailedToStopParticipationRaceEventIndividualMessage(), null);
    }

    /**
     * Creates or renames the member's team and sets its members.
     */
    public void saveTeam(final Context context, String name, List<Member> members) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name != null ? name : "");
        List<String> memberIds = new ArrayList<>();
        if (members != null) {
            for (Member member : members) {
                // Members are sent as id strings under "members[]". For example, members 3 and 9
                // give ["3", "9"], and a null list sends an empty array.
                memberIds.add(String.valueOf(member.getMemberId()));
            }
        }
        body.put("members[]", memberIds);
        mErrorSavingTeam = null;
        // The server's answer becomes the new team participation, replacing the old object.
        call(context, "/team", "POST", body, data -> mTeamParticipation = new Participation(context, data),
                new SavedRaceEventTeamMessage(), new FailedToSaveRaceEventTeamMessage(),
                exception -> mErrorSavingTeam = exception);
    }

    public void deleteTeam(Context context) {
        // As with stopping individual participation, mTeamParticipation is left as it was until a
        // fetch.
        call(context, "/team", "DELETE", null, null,
                new DeletedRaceEventTeamMessage(), new FailedToDeleteRaceEventTeamMessage(), null);
    }

    /**
     * The member leaves their team.
     */
    public void removeTeamMember(Context context) {
        // Changes nothing locally; the team participation reflects the leave only after
        // fetchTeamParticipation.
        call(context, "/team/leave", "POST", null, null,
                new LeftRaceEventTeamMessage(), new FailedToLeaveRaceEventTeamMessage(), null);
    }

    public BaseException getErrorJoiningAsIndividual() {
        return mErrorJoiningAsIndividual;
    }

    public BaseException getErrorSavingTeam() {
        return mErrorSavingTeam;
    }

    /**
     * The event's description, then, when updated is true, the date its results were last
     * updated, then, when buttonText is given, how to take part with that button, then a link to
     * the event's leaderboard when it has one.
     */
    public CharSequence formattedHeaderText(Context context, boolean updated, String buttonText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A null description yields an empty start, so the following paragraphs get no leading
        // blank lines.
        builder.append(Html.fromHtml(mDescriptionHTML != null ? mDescriptionHTML : "", Html.FROM_HTML_MODE_LEGACY));
        if (updated && mEventUpdatedDate != null) {
            // The date is formatted in medium style for the device's default locale.
            appendParagraph(builder, context.getString(R.string.race_event_results_updated,
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mEventUpdatedDate)));
        }
        if (buttonText != null) {
            appendParagraph(builder, context.getString(R.string.race_event_tap_to_join, buttonText));
        }
        if (mSpecialEventId > 0) {
            // Appending an empty paragraph adds only the separator, so the link starts its own
            // paragraph, and start is taken after it so the span covers just the link text.
            appendParagraph(builder, "");
            int start = builder.length();
            builder.append(context.getString(R.string.race_event_leaderboard_link));
            // A ClickableSpan reacts to taps only if the TextView showing it has a movement method
            // such as LinkMovementMethod.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    EventBus.getDefault().post(new GoToSpecialEventFromRaceMessage());
                }
            }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private static void appendParagraph(SpannableStringBuilder builder, String text) {
        // The blank line goes only between paragraphs, never before the first one.
        if (builder.length() > 0) {
            builder.append("\n\n");
        }
        builder.append(text);
    }

    /**
     * The leaderboard opens on its start date; an event without one shows it at once.
     */
    public boolean canViewLeaderboard() {
        // Uses !before, so the leaderboard is open at its exact start instant as well as after it.
        return mLeaderboardStartDate == null || !new Date().before(mLeaderboardStartDate);
    }

    /**
     * Returns a drawable resource id, not a loaded drawable.
     */
    public int getDefaultIcon() {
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

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getLeaderboardStartDate() {
        return mLeaderboardStartDate;
    }

    public Date getEventUpdatedDate() {
        return mEventUpdatedDate;
    }

    public boolean isActive() {
        return mActive;
    }

    public int getMaxTeamMembers() {
        return mMaxTeamMembers;
    }

    public int getIndParticipants() {
        return mIndParticipants;
    }

    public int getTeams() {
        return mTeams;
    }

    public Participation getOrgParticipation() {
        return mOrgParticipation;
    }

    public Participation getTeamParticipation() {
        return mTeamParticipation;
    }

    public Participation getIndParticipation() {
        return mIndParticipation;
    }

    public int getSelectedRaceMetric() {
        return mSelectedRaceMetric;
    }
}
