/*
 * Extends Trip with a saved profile's id and recurrence, and with three server calls: fetching the
 * profile, saving it and stopping its recording. Each call runs through a WebService with a
 * DownloadListener, and results land in this object's fields. The outcome is announced by posting
 * one of the empty message classes to the default EventBus, so callers subscribe to those and then
 * read the error getters. Parsing goes through saveTripProfileFromJSONObject, which fills the
 * profile fields and then hands the same JSON to Trip's parser.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TripProfile extends Trip implements Serializable {

    private int mTripProfileId;
    private Date mProfileUpdatedDate;
    private TripRecurrence mRecurrence;
    /**
     * Each of the three calls resets its own error field to null when it starts and sets it on
     * failure. A failed fetch can leave mErrorGettingProfile null, for example when the response
     * lacked data or a valid id. So the posted message, not this field, tells success from
     * failure.
     */
    private Exception mErrorGettingProfile;
    /**
     * True while a fetch is outstanding, and it blocks further fetchTripProfile calls. Only the
     * success path and failedToGetTripProfile clear it, so a request whose listener never fires
     * leaves fetching disabled.
     */
    private boolean mGettingProfile;
    private BaseException mErrorPostingTripProfile;
    private BaseException mErrorStoppingRecording;
    /**
     * Created on the first fetch and reused, listener included; it is transient, so serialization
     * skips it.
     */
    private transient WebService mFetchTripProfileWebService;

    public TripProfile() {
        super();
        init();
    }

    public TripProfile(Context context, JSONObject jsonObject) {
        super();
        init();
        saveTripProfileFromJSONObject(context, jsonObject);
    }

    /**
     * Reads the name, the id and the recurrence, taking the object under "recurrence" and falling
     * back to "recurring" when the first is missing or not an object. Trip then parses the rest of
     * the same JSON. setTripId(0) runs after that base parse so the trip id ends up 0 for a
     * profile, and the JSON id is kept only in mTripProfileId. A null object changes nothing.
     */
    public void saveTripProfileFromJSONObject(Context context, JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("name"))
                setName(WebService.optString(jsonObject, "name"));

            if (jsonObject.has("id"))
                mTripProfileId = jsonObject.optInt("id", 0);

            JSONObject recurrenceObject = null;
            if (jsonObject.has("recurrence"))
                recurrenceObject = jsonObject.optJSONObject("recurrence");
            if (recurrenceObject == null && jsonObject.has("recurring"))
                recurrenceObject = jsonObject.optJSONObject("recurring");
            if (recurrenceObject != null)
                mRecurrence = new TripRecurrence(recurrenceObject);

            saveTripFromJSONObject(context, jsonObject);
            setTripId(0);
        }
    }

    /**
     * Starts a GET for this profile unless one is already running. With no positive profile id it
     * fails at once with a null error. The listener is attached only on the first call, so it
     * keeps the context passed then, and later calls reuse it.
     */
    public void fetchTripProfile(final Context context) {
        if (!mGettingProfile) {
            if (mTripProfileId > 0) {
                mGettingProfile = true;
                mErrorGettingProfile = null;

                if (mFetchTripProfileWebService == null) {
                    mFetchTripProfileWebService = new WebService(context.getApplicationContext());
                    mFetchTripProfileWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String downloadData) {
                            try {
                                JSONObject jsonObject = new JSONObject(downloadData);
                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                if (dataObject != null) {
                                    saveTripProfileFromJSONObject(context, dataObject);
                                    // A profile counts as fetched only if the parsed data still
                                    // carries a positive id. For example, data with "id": 0 sets
                                    // mTripProfileId to 0 and is reported as a failure.
                                    if (mTripProfileId > 0) {
                                        mGettingProfile = false;
                                        mProfileUpdatedDate = new Date();
                                        EventBus.getDefault().post(new TripProfile.GotTripProfileMessage());
                                    } else {
                                        failedToGetTripProfile(null);
                                    }
                                } else {
                                    failedToGetTripProfile(null);
                                }
                            } catch (Exception getException) {
                                failedToGetTripProfile(getException);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetTripProfile(exception);
                        }
                    });
                }

                mFetchTripProfileWebService.callQummuteWebservice("/member/tripprofiles/" + getTripProfileId(), "GET", null, null, null, false, null);
            } else {
                failedToGetTripProfile(null);
            }
        }
    }

    /**
     * Shared failure path for fetching. It records the cause, which may be null, and clears the
     * in-progress flag so a new fetch can start. It drops the updated date so callers see no fresh
     * copy, and posts the failure message last so subscribers read the updated state.
     */
    private void failedToGetTripProfile(Exception exception) {
        mErrorGettingProfile = exception;
        mGettingProfile = false;
        mProfileUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripProfileMessage());
    }

    /**
     * Saves the profile with a POST built from Trip's parameter map plus the profile id and
     * recurrence. A new WebService and listener are made on every call, with no in-progress flag
     * as in fetchTripProfile.
     */
    public void postTripProfile(final Context context) {
        mErrorPostingTripProfile = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadData) {
                try {
                    JSONObject jsonObject = new JSONObject(downloadData);
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        // Failure can arrive inside a successful response: a positive data.status
                        // becomes a BaseException carrying that code. A missing data object, a
                        // missing status, or a status of 0 or below counts as success.
                        if (dataObject.has("status")) {
                            int errorCode = dataObject.optInt("status", 0);
                            if (errorCode > 0) {
                                mErrorPostingTripProfile = new BaseException(errorCode);
                            }
                        }
                    }
                    if (mErrorPostingTripProfile == null) {
                        EventBus.getDefault().post(new PostedTripProfileMessage());
                    } else {
                        EventBus.getDefault().post(new FailedToPostTripProfileMessage());
                    }
                } catch (Exception postException) {
                    mErrorPostingTripProfile = new BaseException(postException);
                    EventBus.getDefault().post(new FailedToPostTripProfileMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorPostingTripProfile = new BaseException(exception);
                EventBus.getDefault().post(new FailedToPostTripProfileMessage());
            }
        });
        final Map<String, Object> parameterMap = postTripParametersMap();
        // The id is sent as a string, and as "-1" when the profile has no positive id; for
        // example, 42 becomes "42".
        parameterMap.put("id", mTripProfileId > 0 ? String.valueOf(mTripProfileId) : "-1");
        // Recurrence keys are added only when a start date exists. Dates go out as millisecond
        // strings. Days and drivers are put as the objects getDays and getDrivers return, and only
        // when those are non-empty.
        if (mRecurrence != null && mRecurrence.getStartDate() != null) {
            parameterMap.put("recurring[start]", String.valueOf(mRecurrence.getStartDate().getTime()));
            if (mRecurrence.getEndDate() != null)
                parameterMap.put("recurring[end]", String.valueOf(mRecurrence.getEndDate().getTime()));
            if (mRecurrence.getDays() != null && !mRecurrence.getDays().isEmpty())
                parameterMap.put("recurring[days][]", mRecurrence.getDays());
            if (mRecurrence.getDrivers() != null && !mRecurrence.getDrivers().isEmpty())
                parameterMap.put("recurring[drivers][]", mRecurrence.getDrivers());
        }
        webService.callQummuteWebservice("/member/v2/tripprofiles/put", "POST", null, null, parameterMap, false, null);
    }

    /**
     * Sends a GET whose path embeds mTripProfileId as it stands; for example, 42 gives
     * /member/tripprofiles/42/stoprecording. The status handling matches postTripProfile, but with
     * its own error field and message pair.
     */
    public void stopRecording(final Context context) {
        mErrorStoppingRecording = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadData) {
                try {
                    JSONObject jsonObject = new JSONObject(downloadData);
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        if (dataObject.has("status")) {
                            int errorCode = dataObject.optInt("status", 0);
                            if (errorCode > 0) {
                                mErrorStoppingRecording = new BaseException(errorCode);
                            }
                        }
                    }
                    if (mErrorStoppingRecording == null) {
                        EventBus.getDefault().post(new StoppedRecordingTripProfileMessage());
                    } else {
                        EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
                    }
                } catch (Exception postException) {
                    mErrorStoppingRecording = new BaseException(postException);
                    EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorStoppingRecording = new BaseException(exception);
                EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
            }
        });
        webService.callQummuteWebservice("/member/tripprofiles/" + mTripProfileId + "/stoprecording", "GET", null, null, null, false, null);
    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public TripRecurrence getRecurrence() {
        return mRecurrence;
    }

    public Date getProfileUpdatedDate() {
        return mProfileUpdatedDate;
    }

    public Exception getErrorGettingProfile() {
        return mErrorGettingProfile;
    }

    public BaseException getErrorPostingTripProfile() {
        return mErrorPostingTripProfile;
    }

    public BaseException getErrorStoppingRecording() {
        return mErrorStoppingRecording;
    }

    public boolean isGettingProfile() {
        return mGettingProfile;
    }

    public void setTripProfileId(int tripProfileId) {
        mTripProfileId = tripProfileId;
    }

    public void setRecurrence(TripRecurrence recurrence) {
        mRecurrence = recurrence;
    }

    private void init() {
    }

    /**
     * Empty marker events carrying no data; subscribers read the result from this profile's
     * getters after receiving one.
     */
    public static class GotTripProfileMessage {
    }

    public static class PostedTripProfileMessage {
    }

    public static class FailedToGetTripProfileMessage {
    }

    public static class FailedToPostTripProfileMessage {
    }

    public static class StoppedRecordingTripProfileMessage {
    }

    public static class FailedToStopRecordingTripProfileMessage {
    }
}
