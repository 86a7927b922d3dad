/*
 * Loads the account-deletion reasons from /member/delete/reasons into one shared list and reports
 * each outcome by EventBus message rather than by callback. fetchReasons reuses a loaded list and
 * otherwise calls refreshReasons. refreshReasons keeps one WebService, whose listener is set when
 * it is created, and replaces the list wholesale on success. selectedReason uses its own
 * WebService on each call to report the member's choice.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide list of the reasons offered for deleting an account, announced through EventBus
 * messages.
 */
public class DeleteReasons {
    private static DeleteReasons sDeleteReasons;

    public static class GotDeleteReasonsMessage {}
    public static class FailedToGetDeleteReasonsMessage {}

    /**
     * Empty until the first successful load; each load swaps in a new list instead of changing
     * this one, so a list a caller already holds does not change.
     */
    private List<DeleteReason> mReasons = new ArrayList<>();
    private Date mUpdatedDate;
    private boolean mGettingReasons;
    private Exception mErrorFetchingReasons;

    private transient WebService mWebService;

    public static DeleteReasons get() {
        if (sDeleteReasons == null) {
            sDeleteReasons = new DeleteReasons();
        }
        return sDeleteReasons;
    }

    private DeleteReasons() {}

    /**
     * Only one request runs at a time; a loaded list is announced again without a request.
     */
    public void fetchReasons(Context context) {
        // Only a successful load sets mUpdatedDate, so after a failure every fetch tries again.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotDeleteReasonsMessage());
        } else {
            refreshReasons(context);
        }
    }

    public void refreshReasons(Context context) {
        if (mGettingReasons) {
            return;
        }
        mGettingReasons = true;
        mErrorFetchingReasons = null;

        // The listener is attached only when the WebService is created, and that WebService, made
        // with the first caller's context, serves every later refresh.
        if (mWebService == null) {
            mWebService = new WebService(context);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONArray array = new JSONObject(result).getJSONArray("data");
                        // Built aside and assigned only once every entry has parsed, so a bad
                        // entry leaves the previous list in place.
                        List<DeleteReason> reasons = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            reasons.add(new DeleteReason(array.getJSONObject(i)));
                        }
                        mReasons = reasons;
                        mUpdatedDate = new Date();
                        mGettingReasons = false;
                        EventBus.getDefault().post(new GotDeleteReasonsMessage());
                    } catch (Exception ex) {
                        onDownloadFailed(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    // The previous list and date stay, so a failed refresh after a success still
                    // offers the old reasons.
                    mErrorFetchingReasons = ex;
                    mGettingReasons = false;
                    EventBus.getDefault().post(new FailedToGetDeleteReasonsMessage());
                }
            });
        }
        mWebService.callQummuteWebservice("/member/delete/reasons", "GET", null, null, null, false, null);
    }

    /**
     * Tells the server which reason the member picked. Fire and forget.
     */
    public void selectedReason(Context context, DeleteReason reason) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) { }

            @Override
            public void onDownloadFailed(Exception ex) { }
        });
        // The reason id goes in the path, so id 4 gives /member/delete/reasons/4/selected.
        webService.callQummuteWebservice("/member/delete/reasons/" + reason.getReasonId() + "/selected", "POST",
                null, null, null, false, null);
    }

    public List<DeleteReason> getReasons() {
        return mReasons;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingReasons() {
        return mGettingReasons;
    }

    public Exception getErrorFetchingReasons() {
        return mErrorFetchingReasons;
    }
}
