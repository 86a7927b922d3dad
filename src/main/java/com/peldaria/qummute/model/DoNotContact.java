/*
 * Keeps the member's do-not-contact list, loaded from /member/donotcontact, and reports each load,
 * add and delete through its own pair of EventBus messages. fetchDoNotContact reuses a loaded list
 * or calls refreshDoNotContact, which allows one request at a time and replaces the list
 * wholesale. addDoNotContact and deleteDoNotContact each use a new WebService, so a running
 * refresh does not block them. Both change the cached list in place, and only after the server
 * succeeds.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide list of the members this member does not want to be contacted by. Results are
 * announced through EventBus messages.
 */
public class DoNotContact {
    private static DoNotContact sDoNotContact;

    public static class GotDoNotContactMessage {}
    public static class FailedToGetDoNotContactMessage {}
    public static class AddDoNotContactDoneMessage {}
    public static class FailedToAddDoNotContactMessage {}
    public static class DeleteDoNotContactDoneMessage {}
    public static class FailedToDeleteDoNotContactMessage {}

    /**
     * Empty until loaded; a refresh swaps in a new list, while add and delete change the current
     * one in place.
     */
    private List<Member> mDoNotContact = new ArrayList<>();
    private Date mUpdatedDate;
    private boolean mGettingDoNotContact;
    private Exception mErrorGettingDoNotContact;

    private transient WebService mWebService;

    public static DoNotContact get() {
        if (sDoNotContact == null) {
            sDoNotContact = new DoNotContact();
        }
        return sDoNotContact;
    }

    private DoNotContact() {}

    /**
     * A loaded list is announced again without a request.
     */
    public void fetchDoNotContact(Context context) {
        // Only a successful refresh sets mUpdatedDate, so a failed load is retried on the next
        // fetch.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotDoNotContactMessage());
        } else {
            refreshDoNotContact(context);
        }
    }

    /**
     * Only one request runs at a time. A failure keeps the last list.
     */
    public void refreshDoNotContact(Context context) {
        if (mGettingDoNotContact) {
            return;
        }
        mGettingDoNotContact = true;
        mErrorGettingDoNotContact = null;

        // The listener is set only when the WebService is first made, and that WebService, built
        // with the first caller's context, serves every later refresh.
        if (mWebService == null) {
            mWebService = new WebService(context);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONArray array = new JSONObject(result).getJSONArray("data");
                        // Built aside so that a parse failure leaves the old list, with the
                        // failure then reported through onDownloadFailed.
                        List<Member> members = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            members.add(new Member(array.getJSONObject(i)));
                        }
                        mDoNotContact = members;
                        mUpdatedDate = new Date();
                        mGettingDoNotContact = false;
                        EventBus.getDefault().post(new GotDoNotContactMessage());
                    } catch (Exception ex) {
                        onDownloadFailed(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    mErrorGettingDoNotContact = ex;
                    mGettingDoNotContact = false;
                    EventBus.getDefault().post(new FailedToGetDoNotContactMessage());
                }
            });
        }
        mWebService.callQummuteWebservice("/member/donotcontact", "GET", null, null, null, false, null);
    }

    /**
     * The member joins the list once the server has taken it.
     */
    public void addDoNotContact(Context context, final Member member) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Appended without a duplicate check, so adding a member already listed leaves two
                // entries; a refresh that finishes later replaces the list with the server's.
                mDoNotContact.add(member);
                EventBus.getDefault().post(new AddDoNotContactDoneMessage());
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                // The list is left unchanged on failure.
                EventBus.getDefault().post(new FailedToAddDoNotContactMessage());
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("member_id", String.valueOf(member.getMemberId()));
        webService.callQummuteWebservice("/member/donotcontact", "POST", null, null, params, false, null);
    }

    /**
     * The member leaves the list once the server has removed it.
     */
    public void deleteDoNotContact(Context context, final Member member) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Walks backward so removing an entry does not skip the next one, and removes
                // every entry with that id; ids [3, 7, 3] minus 3 leave [7].
                for (int i = mDoNotContact.size() - 1; i >= 0; i--) {
                    if (mDoNotContact.get(i).getMemberId() == member.getMemberId()) {
                        mDoNotContact.remove(i);
                    }
                }
                EventBus.getDefault().post(new DeleteDoNotContactDoneMessage());
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                EventBus.getDefault().post(new FailedToDeleteDoNotContactMessage());
            }
        });
        // The member id goes in the path, so member 12 gives /member/donotcontact/12.
        webService.callQummuteWebservice("/member/donotcontact/" + member.getMemberId(), "DELETE",
                null, null, null, false, null);
    }

    /**
     * Returns the live list, so later adds and deletes show up in it, but a refresh replaces it
     * with a new one.
     */
    public List<Member> getDoNotContact() {
        return mDoNotContact;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingDoNotContact() {
        return mGettingDoNotContact;
    }

    public Exception getErrorGettingDoNotContact() {
        return mErrorGettingDoNotContact;
    }
}
