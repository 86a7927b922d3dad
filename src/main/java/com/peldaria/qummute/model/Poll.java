/*
 * Models one poll built from server JSON and sends the member's actions on it to the server.
 * report fires POST requests for display and dismissal and ignores their answers. submitPoll posts
 * the chosen response, copies the returned vote counts onto the matching PollResponse objects, and
 * marks the poll answered before posting its message. updateVotePercentages only reads the counts
 * the responses already hold, so it shows the new figures only when called after a successful
 * submit.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A poll put to the member: its question, its choices, and whether the member answered it.
 */
public class Poll {
    private final int mPollId;
    private final String mQuestion;
    private final List<PollResponse> mResponses;
    /**
     * Not final, because a successful submitPoll sets it to true.
     */
    private boolean mResponded;

    public static class SubmittedPollMessage {}

    public static class FailedToSubmitPollMessage {}

    public Poll(JSONObject o) {
        // A missing id gives -1, and that value is put into the request paths as it stands.
        mPollId = o.optInt("id", -1);
        mQuestion = WebService.optString(o, "question");
        mResponded = o.optBoolean("responded", false);
        mResponses = new ArrayList<>();
        JSONArray responses = o.optJSONArray("responses");
        // A missing "responses" array leaves the list empty, and entries that are not objects are
        // skipped.
        for (int i = 0; responses != null && i < responses.length(); i++) {
            JSONObject response = responses.optJSONObject(i);
            if (response != null) {
                mResponses.add(new PollResponse(response));
            }
        }
    }

    public void displayedPoll(Context context) {
        report(context, "displayed");
    }

    public void dismissedPoll(Context context) {
        report(context, "dismissed");
    }

    /**
     * Tells the server the poll was shown or dismissed; nothing waits for the answer.
     */
    private void report(Context context, String what) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
            }

            @Override
            public void onDownloadFailed(Exception exception) {
            }
        });
        // For example, poll 12 reported as "displayed" posts to /member/polls/12/displayed.
        webService.callQummuteWebservice("/member/polls/" + mPollId + "/" + what, "POST", null, null, null, false, null);
    }

    /**
     * Sends the member's choice. The server answers with the votes of every choice, which
     * updateVotePercentages turns into percentages.
     */
    public void submitPoll(Context context, PollResponse pollResponse) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONArray responses = new JSONObject(result).getJSONObject("data").getJSONArray("responses");
                    for (int i = 0; i < responses.length(); i++) {
                        JSONObject response = responses.getJSONObject(i);
                        // Matches by id, so a local choice the server does not list keeps its old
                        // vote count, and a server entry without an id matches only local choices
                        // whose id is also -1.
                        for (PollResponse pollResponse : mResponses) {
                            if (pollResponse.getResponseId() == response.optInt("id", -1)) {
                                pollResponse.setVotes(response.optInt("votes", 0));
                            }
                        }
                    }
                    mResponded = true;
                    EventBus.getDefault().post(new SubmittedPollMessage());
                } catch (Exception exception) {
                    // A malformed answer is treated as a failure. mResponded then stays unchanged,
                    // and the exception is not kept.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToSubmitPollMessage());
            }
        });
        Map<String, String> parameters = new HashMap<>();
        parameters.put("response_id", String.valueOf(pollResponse.getResponseId()));
        // Free text goes with the "other" choice only, and only when text was set. For example,
        // other choice 5 with "Bike" sends response_id=5 and response=Bike.
        if (pollResponse.isOther() && pollResponse.getResponse() != null) {
            parameters.put("response", pollResponse.getResponse());
        }
        webService.callQummuteWebservice("/member/polls/" + mPollId + "/responses", "POST", null, null, parameters, false, null);
    }

    /**
     * Each choice's share of all votes, as a whole percentage such as "25%"; with no votes at all
     * every choice shows "0%".
     */
    public void updateVotePercentages() {
        int total = 0;
        for (PollResponse response : mResponses) {
            total += response.getVotes();
        }
        for (PollResponse response : mResponses) {
            // Uses double division and rounds each share on its own. Votes 1, 1 and 2 give 25%,
            // 25% and 50%, but votes 1, 1 and 1 give 33% each, so the shares can add up to 99 or
            // 101.
            long percentage = total > 0 ? Math.round(100.0 * response.getVotes() / total) : 0;
            response.setVotePercentage(percentage + "%");
        }
    }

    public String getQuestion() {
        return mQuestion;
    }

    public List<PollResponse> getResponses() {
        return mResponses;
    }

    public boolean isResponded() {
        return mResponded;
    }
}
