/*
 * Keeps one shared list of the member's trip posts and changes it through three server calls:
 * fetch, post and delete. Each call builds a WebService on the application context, registers a
 * listener and only then starts the request. Only the listener touches the list, and every outcome
 * reaches the caller through done, which skips a null callback. fetchPosts swaps in a fresh list
 * only after the whole answer parses, while postTrip and deleteTripPost edit the current list in
 * place. The fetch error and the post's numeric reason are kept for later reads, and each is reset
 * when its own call starts.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide list of the member's trip posts. Each change reports back through its callback,
 * with null for success.
 */
public class TripPosts {

    /**
     * Created on the first get and kept for the life of the process.
     */
    private static TripPosts sTripPosts;

    /**
     * Replaced as a whole by a fetch and by its failure path, but edited in place by postTrip and
     * deleteTripPost; getPosts hands out this same object, so callers see the in-place edits.
     */
    private List<TripPost> mPosts = new ArrayList<>();
    /**
     * Set only by a failed fetch and cleared when the next fetch starts.
     */
    private Exception mErrorGettingTripPosts;
    /**
     * 0 means no reason. It is set from the server's status, or to 4 when the request itself
     * fails, and reset to 0 at the start of each postTrip.
     */
    private int mTripPostErrorCode;

    public interface TripPostsCallbackInterface {
        void doneUpdatingPosts(Exception error);
    }

    public static TripPosts get() {
        if (sTripPosts == null)
            sTripPosts = new TripPosts();
        return sTripPosts;
    }

    private TripPosts() {
    }

    /**
     * Replaces the list with the member's posts; posts whose last date has passed are left out
     * unless includeExpired. A failure empties the list.
     */
    public void fetchPosts(Context context, boolean includeExpired, final TripPostsCallbackInterface callback) {
        // Cleared before the request so a later success does not leave the error of an earlier
        // fetch in place.
        mErrorGettingTripPosts = null;
        // The application context outlives the calling screen, so the listener does not hold on to
        // an activity.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONArray array = new JSONObject(data).getJSONArray("data");
                    // Built aside and assigned only after every entry parses, so an entry that
                    // fails part way never leaves a half-filled list; the catch empties the list
                    // instead.
                    List<TripPost> posts = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        posts.add(new TripPost(array.getJSONObject(i)));
                    mPosts = posts;
                    done(callback, null);
                } catch (Exception exception) {
                    failedToGetPosts(callback, exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetPosts(callback, exception);
            }
        });
        // With includeExpired the path becomes /member/tripposts?expired=1; without it, the bare
        // path is sent.
        webService.callQummuteWebservice("/member/tripposts" + (includeExpired ? "?expired=1" : ""), "GET", null, null, null, false, null);
    }

    /**
     * Shared by a parse error and a failed download. It records the error and leaves an empty list
     * rather than the previous posts.
     */
    private void failedToGetPosts(TripPostsCallbackInterface callback, Exception exception) {
        mErrorGettingTripPosts = exception;
        mPosts = new ArrayList<>();
        done(callback, exception);
    }

    /**
     * Static because it reads no state; with a null callback the request runs and nobody is told.
     */
    private static void done(TripPostsCallbackInterface callback, Exception error) {
        if (callback != null)
            callback.doneUpdatingPosts(error);
    }

    /**
     * Posts a new trip post and adds it to the list with the id the server gave. A "status" above
     * 0 in the answer is the server's reason (getTripPostErrorCode) and fails the post.
     */
    public void postTrip(Context context, final TripPost post, final TripPostsCallbackInterface callback) {
        // Reset first so that a reason left by an earlier post is not read after this one.
        mTripPostErrorCode = 0;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data).getJSONObject("data");
                    // A missing status reads as 0 and counts as accepted. For example, status 3
                    // gives BaseException(3), and the post is not added to the list.
                    mTripPostErrorCode = dataObject.optInt("status", 0);
                    if (mTripPostErrorCode > 0) {
                        done(callback, new BaseException(mTripPostErrorCode));
                    } else {
                        // A missing id leaves the post with id 0.
                        post.setPostId(dataObject.optInt("id", 0));
                        mPosts.add(post);
                        done(callback, null);
                    }
                } catch (Exception exception) {
                    // An unreadable answer reaches the callback as the exception, with the error
                    // code still at 0 if the data object could not be read.
                    done(callback, exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // 4 is the network error
                mTripPostErrorCode = 4;
                done(callback, exception);
            }
        });
        // Optional fields are left out rather than sent empty, except message, which is sent as an
        // empty string when null.
        Map<String, Object> parameters = new HashMap<>();
        Trip.putLocation(parameters, "origin", post.getOrigin());
        Trip.putLocation(parameters, "destination", post.getDestination());
        if (post.getEventDestination() != null)
            parameters.put("eventDestinationId", String.valueOf(post.getEventDestination().getEventDestinationId()));
        parameters.put("message", post.getMessage() != null ? post.getMessage() : "");
        // Dates are sent as epoch milliseconds in string form.
        if (post.getFirstDate() != null)
            parameters.put("firstDate", String.valueOf(post.getFirstDate().getTime()));
        if (post.getLastDate() != null)
            parameters.put("lastDate", String.valueOf(post.getLastDate().getTime()));
        // Each mode flag is always sent, as "1" or "0".
        parameters.put("transit", post.isTransit() ? "1" : "0");
        parameters.put("bike", post.isBike() ? "1" : "0");
        parameters.put("walk", post.isWalk() ? "1" : "0");
        parameters.put("carpoolDrive", post.isCarpoolDrive() ? "1" : "0");
        parameters.put("carpoolRide", post.isCarpoolRide() ? "1" : "0");
        webService.callQummuteWebservice("/member/tripposts/put", "POST", null, null, parameters, false, null);
    }


    /**
     * On success the post leaves the list.
     */
    public void deleteTripPost(Context context, final TripPost post, final TripPostsCallbackInterface callback) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                // The body is not read, so any completed download counts as a delete. List.remove
                // matches the post by equals.
                mPosts.remove(post);
                done(callback, null);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                done(callback, exception);
            }
        });
        webService.callQummuteWebservice("/member/tripposts/" + post.getPostId() + "/delete", "GET", null, null, null, false, null);
    }

    /**
     * The first post between the same two places, or null.
     */
    public TripPost postWithOriginDestination(Location origin, Location destination) {
        // Without both ends there is nothing to match.
        if (origin == null || destination == null)
            return null;
        for (TripPost post : mPosts) {
            // Both ends are compared with isEqualToLocation, walking the list in its current
            // order.
            if (origin.isEqualToLocation(post.getOrigin()) && destination.isEqualToLocation(post.getDestination()))
                return post;
        }
        return null;
    }

    public List<TripPost> getPosts() {
        return mPosts;
    }

    public Exception getErrorGettingTripPosts() {
        return mErrorGettingTripPosts;
    }

    public int getTripPostErrorCode() {
        return mTripPostErrorCode;
    }
}
