/*
 * Singleton cache of legal documents fetched from "/public/legal", with the outcome announced only
 * through EventBus messages. fetchDocuments serves the cached list and posts
 * GotLegalDocumentsMessage at once, unless the list is more than a day old or a refresh was
 * requested. In that case it starts a single GET, adding a region parameter for branded builds
 * with an operating region. The listener on the lazily created WebService parses the "data" array,
 * replaces the list and stamps mUpdatedDate. An empty array, a parse error or a download failure
 * goes to failedToGetDocuments, which empties the cache and posts
 * FailedToGetLegalDocumentsMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LegalDocuments {

    public static class GotLegalDocumentsMessage {}
    public static class FailedToGetLegalDocumentsMessage {}

    private static LegalDocuments sLegalDocuments;

    /**
     * Replaced by a new list on success, but cleared in place on expiry or failure, so a caller
     * holding the old list sees it empty.
     */
    private List<LegalDocument> mDocuments;
    /**
     * Null means there is no usable cache, so the next fetchDocuments call goes to the server.
     */
    private Date mUpdatedDate;
    private boolean mRefresh;
    /**
     * True while a request is in flight. It blocks a second request until a success or failure
     * path resets it.
     */
    private boolean mGettingDocuments;
    private Exception mErrorGettingDocuments;

    /**
     * Created once and given its listener at that point. Every later fetch reuses both.
     */
    private transient WebService mWebService;

    // Static and Private Constructor:
    //--------------------------------

    public static LegalDocuments get() {
        if(sLegalDocuments == null) {
            sLegalDocuments = new LegalDocuments();
        }

        return sLegalDocuments;
    }

    private LegalDocuments() {
        mDocuments = new ArrayList<LegalDocument>();
    }

    // Public functions:
    //------------------

    public void fetchDocuments(Context context) {
        // Only the application context is passed to the WebService, so the listener created here
        // outlives the caller.
        final Context applicationContext = context.getApplicationContext();

        if(mUpdatedDate != null) {
            Date currentDate = new Date();
            // We already retrieved docs once before. Check if we need to refresh them.
            int secondsFromLastDocs = (int) ((currentDate.getTime() - mUpdatedDate.getTime()) / 1000);

            // Exactly 86400 seconds still counts as fresh; only a larger value clears the cache.
            if(secondsFromLastDocs > 86400) { // more than one days since last docs
                // This also nulls mUpdatedDate, so the check below falls through to a new fetch.
                clearDocuments();
            }
        }

        // With mRefresh set, the old documents stay available but a new request is still made.
        if(mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotLegalDocumentsMessage());
            return;
        }

        // If a request is already running, this returns without posting anything, and the caller
        // gets the message from that request.
        if (!mGettingDocuments) {
            Map<String, String> parameters = null;

            mGettingDocuments = true;
            mErrorGettingDocuments = null;

            if (mWebService == null) {
                mWebService = new WebService(applicationContext);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String serverResponse) {
                        // Starts true so that only a fully parsed, non-empty response posts the
                        // success message. The failure paths post their own message.
                        boolean errorOccurred = true;

                        try {
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // An empty "data" array is treated as a failure, not as an empty set
                            // of documents.
                            if (jsonArray.length() > 0) {
                                JSONObject docJson;
                                List<LegalDocument> legalDocuments = new ArrayList<LegalDocument>();
                                for (int i = 0; i < jsonArray.length(); i ++) {
                                    docJson = jsonArray.getJSONObject(i);

                                    LegalDocument doc = new LegalDocument(docJson);
                                    legalDocuments.add(doc);
                                }

                                // Swapped in only after every entry has been built. An exception
                                // partway through goes to failedToGetDocuments instead.
                                mDocuments = legalDocuments;

                                errorOccurred = false;
                            } else {
                                failedToGetDocuments(new Exception("No legal documents"));
                            }
                        } catch (Exception exception) {
                            failedToGetDocuments(exception);
                        }

                        if (!errorOccurred) {
                            mGettingDocuments = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();

                            EventBus.getDefault().post(new GotLegalDocumentsMessage());
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        failedToGetDocuments(exception);
                    }
                });
            }

            // The region is sent only for a branded build whose operating region id is positive;
            // otherwise parameters stay null.
            if (Branding.get(applicationContext).isBranded() && Branding.get(applicationContext).getOperatingRegionId() > 0) {
                parameters = new HashMap<String, String>();
                parameters.put("region", String.valueOf(Branding.get(applicationContext).getOperatingRegionId()));
            }

            // No result comes back from this call; the outcome arrives through the listener set
            // above.
            mWebService.callQummuteWebservice("/public/legal", "GET", null, parameters, null, false, null);
        }
    }

    /**
     * Resets every flag so that the next fetchDocuments call starts a fresh request.
     */
    private void failedToGetDocuments(Exception exception) {
        // Occurs only if there was an error or no documents
        mErrorGettingDocuments = exception;

        // Clear all docs and updated date since we failed to get anything
        clearDocuments();

        mGettingDocuments = false;
        mUpdatedDate = null;
        mRefresh = false;

        EventBus.getDefault().post(new FailedToGetLegalDocumentsMessage());
    }

    public void refreshDocuments(Context context) {
        // Mark for refresh, but continue using current set of documents
        // until new ones arrived.
        // After a new doc arrives, refresh flag is turned off.
        mRefresh = true;

        fetchDocuments(context);
    }

    /**
     * Empties the existing list object in place and marks the cache as absent.
     */
    private void clearDocuments() {
        mDocuments.clear();
        mUpdatedDate = null;
    }

    // Getters and setters:
    //---------------------

    public List<LegalDocument> getDocuments() {
        return mDocuments;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingDocuments() {
        // Occurs only if there was an error or no documents
        return mErrorGettingDocuments;
    }

    public boolean isGettingDocuments() {
        return mGettingDocuments;
    }

    public boolean isRefresh() {
        return mRefresh;
    }
}
