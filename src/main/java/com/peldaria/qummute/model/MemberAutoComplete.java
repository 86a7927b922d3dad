/*
 * Each searchForMembers call takes a fresh search number, marks a fetch as running and hands
 * WebService a listener that remembers that number. The listener's two callbacks compare it with
 * the current number, so a newer search or clearMembers makes an older answer be ignored. The kept
 * list, the running flag and the last error are shared fields. Both callbacks update them before
 * posting their message, so the getters already return the outcome when the message goes out.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Members whose name or username matches what is typed, from /member/members/search: at most
 * the given number, none of the excluded members, and only participants of the event when an
 * event id above 0 is given. Only the answer to the latest search is kept. Results are announced
 * through the EventBus messages below.
 */
public class MemberAutoComplete {

    /**
     * Both messages carry no data; handlers read the outcome through the getters.
     */
    public static class GotMembersMessage {}
    public static class FailedToGetMembersMessage {}

    private final Context mContext;
    private final int mMaxMembers;
    /**
     * May be null. It is kept by reference, so later changes to the caller's list change what
     * later answers filter out.
     */
    private final List<Member> mMembersToExclude;
    /**
     * Values of 0 or less send no event parameter.
     */
    private final int mEventId;

    private List<Member> mMembers;
    private boolean mGettingMembers;
    private Exception mErrorGettingMembers;
    /**
     * Raised by every search and by clearMembers; a callback holding a different number belongs to
     * an outdated search.
     */
    private int mSearchNumber;

    public MemberAutoComplete(Context context, int maxMembers, List<Member> membersToExclude, int eventId) {
        // The application context lives as long as the app, so holding it here does not keep a
        // screen's context alive.
        mContext = context.getApplicationContext();
        mMaxMembers = maxMembers;
        mMembersToExclude = membersToExclude;
        mEventId = eventId;
        mMembers = new ArrayList<Member>();
    }

    public void searchForMembers(String text) {
        final int searchNumber = ++mSearchNumber;
        mGettingMembers = true;
        mErrorGettingMembers = null;

        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                if (searchNumber != mSearchNumber)
                    return;
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<Member> members = new ArrayList<Member>();
                    // Excluded members don't count toward the limit. With a limit of 5 and members
                    // 2 and 4 excluded among 8 results, it keeps 1, 3, 5, 6 and 7 and stops after
                    // reading the seventh. A limit of 0 or less keeps none.
                    for (int i = 0; i < jsonArray.length() && members.size() < mMaxMembers; i++) {
                        Member member = new Member(jsonArray.getJSONObject(i));
                        if (!excluded(member))
                            members.add(member);
                    }

                    // The list is replaced rather than changed in place, so a list a caller got
                    // earlier stays as it was.
                    mMembers = members;
                    mGettingMembers = false;
                    EventBus.getDefault().post(new GotMembersMessage());
                } catch (Exception exception) {
                    // A malformed answer takes the failure path; the search number still matches,
                    // so the failure is recorded and announced.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                if (searchNumber != mSearchNumber)
                    return;
                // After a failure the getters return an empty list, not the previous results.
                mMembers = new ArrayList<Member>();
                mErrorGettingMembers = exception;
                mGettingMembers = false;
                EventBus.getDefault().post(new FailedToGetMembersMessage());
            }
        });

        Map<String, String> parameters = new HashMap<String, String>();
        // The text is trimmed first, so "  ann " is sent as "ann".
        parameters.put("q", text.trim());
        if (mEventId > 0)
            parameters.put("event", String.valueOf(mEventId));
        webService.callQummuteWebservice("/member/members/search", "GET", null, parameters, null, false, null);
    }

    private boolean excluded(Member member) {
        if (mMembersToExclude != null) {
            for (Member excludedMember : mMembersToExclude) {
                // Members are the same when their ids are equal; names are not compared.
                if (excludedMember.getMemberId() == member.getMemberId())
                    return true;
            }
        }

        return false;
    }

    /**
     * Also drops the answer of a search still running.
     */
    public void clearMembers() {
        // Any answer still on its way now carries an outdated number and is dropped.
        mSearchNumber++;
        mMembers = new ArrayList<Member>();
        mGettingMembers = false;
        mErrorGettingMembers = null;
    }

    public List<Member> getMembers() {
        return mMembers;
    }

    public boolean isGettingMembers() {
        return mGettingMembers;
    }

    public Exception getErrorGettingMembers() {
        return mErrorGettingMembers;
    }
}
