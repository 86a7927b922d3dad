/*
 * Keeps the shared cobranding state: the ids and names of up to two pages from /member/cobranding,
 * and each page's HTML from /member/cobranding/<id>, cached by id. Outcomes go out as EventBus
 * messages, after which callers read the state through the getters. fetchCobranding answers from
 * the cache once a list has loaded, while refreshCobranding always asks again. clear wipes ids,
 * names, pages and date together, so they always belong to the same list. Each request builds its
 * own WebService on the application context.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages that the member's organization adds to the More tab (up to two), and their HTML once
 * loaded.
 */
public class Cobranding {
    private static Cobranding sCobranding;

    private int mCobrandId1;
    private int mCobrandId2;
    private String mName1;
    private String mName2;
    /**
     * Page HTML keyed by cobrand id. fetchCobrandPage fills it and clear empties it, so a
     * refreshed list drops pages loaded for the old one.
     */
    private final Map<Integer, String> mPages;
    /**
     * Non-null only after a list has loaded; fetchCobranding treats it as the sign that the cache
     * is usable.
     */
    private Date mUpdatedDate;
    private boolean mGettingCobranding;
    /**
     * Unlike mGettingCobranding, this flag does not stop a second page request; it is only read by
     * isGettingCobrandPage.
     */
    private boolean mGettingCobrandPage;

    public static class GotCobrandingMessage {}

    public static class FailedToGetCobrandingMessage {}

    public static class GotCobrandPageMessage {}

    public static class FailedToGetCobrandPageMessage {}

    public static Cobranding get() {
        if (sCobranding == null) {
            sCobranding = new Cobranding();
        }
        return sCobranding;
    }

    private Cobranding() {
        mPages = new HashMap<>();
    }

    /**
     * Answers at once from what was loaded before; refreshCobranding asks the server again.
     */
    public void fetchCobranding(Context context) {
        // An empty list still sets the date, so this posts success at once even when the
        // organization has no pages.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotCobrandingMessage());
        } else {
            refreshCobranding(context);
        }
    }

    /**
     * Signed out there is no organization, so no cobranding: it is cleared and the failure told.
     */
    public void refreshCobranding(Context context) {
        // Checked before the in-flight guard, so signing out clears the state even while a list
        // request is running.
        if (!User.get(context).isLoggedIn()) {
            clear();
            EventBus.getDefault().post(new FailedToGetCobrandingMessage());
            return;
        }
        if (mGettingCobranding) {
            return;
        }
        mGettingCobranding = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // clear runs only after "data" parses as an array, so invalid JSON or a
                    // missing array goes to onDownloadFailed and leaves the old list in place.
                    JSONArray cobrands = new JSONObject(result).getJSONArray("data");
                    clear();
                    // Only the first two entries are read. For [{"id":5},{"id":9},{"id":12}], the
                    // ids become 5 and 9 and 12 is ignored; for [] both stay 0 and isCobranding
                    // returns false.
                    if (cobrands.length() > 0) {
                        mCobrandId1 = cobrands.getJSONObject(0).optInt("id", 0);
                        mName1 = WebService.optString(cobrands.getJSONObject(0), "name");
                    }
                    if (cobrands.length() > 1) {
                        mCobrandId2 = cobrands.getJSONObject(1).optInt("id", 0);
                        mName2 = WebService.optString(cobrands.getJSONObject(1), "name");
                    }
                    mUpdatedDate = new Date();
                    mGettingCobranding = false;
                    EventBus.getDefault().post(new GotCobrandingMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // A failure keeps any earlier list and its date, so fetchCobranding can still
                // answer from that list.
                mGettingCobranding = false;
                EventBus.getDefault().post(new FailedToGetCobrandingMessage());
            }
        });
        webService.callQummuteWebservice("/member/cobranding", "GET", null, null, null, false, null);
    }

    private void clear() {
        mCobrandId1 = 0;
        mCobrandId2 = 0;
        mName1 = null;
        mName2 = null;
        mPages.clear();
        mUpdatedDate = null;
    }

    /**
     * There is no in-flight check: each call sends a request, and a later answer for the same id
     * replaces the stored HTML.
     */
    public void fetchCobrandPage(Context context, final int cobrandId) {
        mGettingCobrandPage = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // A missing "data" or "html" throws here and goes to onDownloadFailed, so
                    // nothing is stored for the id.
                    mPages.put(cobrandId, new JSONObject(result).getJSONObject("data").getString("html"));
                    mGettingCobrandPage = false;
                    EventBus.getDefault().post(new GotCobrandPageMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingCobrandPage = false;
                EventBus.getDefault().post(new FailedToGetCobrandPageMessage());
            }
        });
        webService.callQummuteWebservice("/member/cobranding/" + cobrandId, "GET", null, null, null, false, null);
    }

    /**
     * True when the member's organization has at least one cobrand page.
     */
    public boolean isCobranding() {
        // An id of 0 means no page in that slot; 0 is what clear leaves and what a missing "id"
        // gives.
        return mCobrandId1 > 0 || mCobrandId2 > 0;
    }

    /**
     * The page's HTML, or null until it is loaded.
     */
    public String htmlForCobrand(int cobrandId) {
        return mPages.get(cobrandId);
    }

    /**
     * The > 0 tests keep an id of 0 from matching an empty slot, so 0 or an id outside the current
     * list gives null.
     */
    public String nameForCobrand(int cobrandId) {
        if (cobrandId > 0 && cobrandId == mCobrandId1) {
            return mName1;
        } else if (cobrandId > 0 && cobrandId == mCobrandId2) {
            return mName2;
        }
        return null;
    }

    public boolean isGettingCobrandPage() {
        return mGettingCobrandPage;
    }

    public int getCobrandId1() {
        return mCobrandId1;
    }

    public int getCobrandId2() {
        return mCobrandId2;
    }

    public String getName1() {
        return mName1;
    }

    public String getName2() {
        return mName2;
    }
}
