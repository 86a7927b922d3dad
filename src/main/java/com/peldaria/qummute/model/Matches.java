/*
 * Holds the trip planner's shared state and runs its server requests. fetchSearchId makes the
 * search and stores mSearchId, and every match fetch puts that id into its path, so the search
 * must exist before fetchMatches or the per-kind fetches run. Most requests go through call(),
 * which reads the answer's "data" array into an Answer and hands any exception to the callback.
 * Each result replaces its field whole. The user's own routes come from Directions or from a
 * separate /public/directions request. clearMatches drops the results and sets the reset flag, but
 * the criteria and map options stay.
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
 * The trip planner's state: the search criteria and map options, the search the server made for
 * them (its id and its totals), the matches of each kind, the user's own routes for each mode and
 * the volunteer driver providers. The server keeps a search under its id
 * (/public/matches/search), answers its totals (/public/matches/{id}) and its matches of one kind
 * (/public/matches/{id}/{kind}). fetchMatches posts GotMatchesMessage or FailedToGetMatchesMessage;
 * every other fetch reports to its callback.
 */
public class Matches {
    /**
     * Created when the class loads; get() always returns this one instance.
     */
    private static final Matches sMatches = new Matches();

    /**
     * These criteria objects survive clearMatches. Their setters replace them, and each fetch
     * reads them when it is called.
     */
    private MatchesCriteria mCriteria = new MatchesCriteria();
    private TransitCriteria mTransitCriteria = new TransitCriteria();
    private VolunteerProviderCriteria mVolunteerProviderCriteria = new VolunteerProviderCriteria();
    private MapOptions mMapOptions = new MapOptions();

    /**
     * Stays 0 until fetchSearchId succeeds, and clearMatches sets it back to 0.
     */
    private int mSearchId;
    private Date mUpdatedDate;
    private boolean mGettingMatches;
    /**
     * Only clearMatches sets this flag; only setResetTripPlanner clears it.
     */
    private boolean mResetTripPlanner;
    /**
     * These totals come from fetchMatches and are separate from the lists below. A list is filled
     * only by its own fetch.
     */
    private int mTotalCarpoolers;
    private int mTotalVanpools;
    private int mTotalTransitBuddies;
    private int mTotalBikeBuddies;
    private int mTotalWalkBuddies;
    private List<Match> mCarpoolers = new ArrayList<>();
    /**
     * These are positions in mCarpoolers, not member ids. A carpooler whose role is "either" is
     * listed in both.
     */
    private List<Integer> mCarpoolDrivers = new ArrayList<>();
    private List<Integer> mCarpoolRiders = new ArrayList<>();
    private List<Match> mVanpools = new ArrayList<>();
    private List<Match> mTransitBuddies = new ArrayList<>();
    private List<Match> mBikeBuddies = new ArrayList<>();
    private List<Match> mWalkBuddies = new ArrayList<>();
    private Route mUsersDrivingRoute;
    private Route mUsersBikeRoute;
    private Route mUsersWalkRoute;
    private List<Route> mUsersTransitRoutes = new ArrayList<>();
    private boolean mGettingVolunteerProviders;
    /**
     * The full fetched set. The filtered and informational lists are always rebuilt from it by
     * filterVolunteerProviders.
     */
    private List<VolunteerProvider> mVolunteerProviders = new ArrayList<>();
    private List<VolunteerProvider> mVolunteerProvidersFiltered = new ArrayList<>();
    private List<VolunteerProvider> mVolunteerProvidersInformational = new ArrayList<>();

    /**
     * The exception is null on success; otherwise it holds the parse or network error.
     */
    public interface MatchesCallbackInterface {
        void doneFetchingMatches(Exception exception);
    }

    public static Matches get() {
        return sMatches;
    }

    private Matches() {
    }

    /** The answer's "data" array, or an exception when there is none. */
    private static JSONArray data(String webServiceData) throws Exception {
        // The JSONObject constructor throws on a body that is not JSON, and getJSONArray throws
        // when "data" is missing or is not an array.
        return new JSONObject(webServiceData).getJSONArray("data");
    }

    /**
     * Each implementation writes its result into this object's fields. Anything it throws becomes
     * the callback's exception.
     */
    private interface Answer {
        void parse(JSONArray data) throws Exception;
    }

    /**
     * One request with its own WebService, so that the planner's fetches can run side by side. The
     * answer is parsed and then the callback, when given, is told.
     */
    private static void call(Context context, String path, String method, Map<String, String> query, Map<String, Object> body,
                             final Answer answer, final MatchesCallbackInterface callback) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                // A parse failure and a network failure reach the callback the same way, as a
                // non-null exception.
                Exception exception = null;
                try {
                    answer.parse(data(webServiceData));
                } catch (Exception e) {
                    exception = e;
                }
                // The callback is optional here; log() passes null.
                if (callback != null) {
                    callback.doneFetchingMatches(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                if (callback != null) {
                    callback.doneFetchingMatches(exception);
                }
            }
        });
        // Only the path, method, query and body vary between calls; the other arguments are always
        // null or false.
        webService.callQummuteWebservice(path, method, null, query, body, false, null);
    }

    /** Forgets every result and asks the trip planner to start over. */
    public void clearMatches() {
        mSearchId = 0;
        mUpdatedDate = null;
        // Forced to false even if a fetch is still running. That fetch's answer will still write
        // its totals and post its message later.
        mGettingMatches = false;
        mTotalCarpoolers = 0;
        mTotalVanpools = 0;
        mTotalTransitBuddies = 0;
        mTotalBikeBuddies = 0;
        mTotalWalkBuddies = 0;
        // New lists rather than clear(), so a list already handed out by a getter keeps its
        // contents.
        mCarpoolers = new ArrayList<>();
        mCarpoolDrivers = new ArrayList<>();
        mCarpoolRiders = new ArrayList<>();
        mVanpools = new ArrayList<>();
        mTransitBuddies = new ArrayList<>();
        mBikeBuddies = new ArrayList<>();
        mWalkBuddies = new ArrayList<>();
        mUsersDrivingRoute = null;
        mUsersBikeRoute = null;
        mUsersWalkRoute = null;
        mUsersTransitRoutes = new ArrayList<>();
        mVolunteerProviders = new ArrayList<>();
        mVolunteerProvidersFiltered = new ArrayList<>();
        mVolunteerProvidersInformational = new ArrayList<>();
        mResetTripPlanner = true;
    }

    /** Makes a search for the criteria on the server and keeps its id and the search boundaries. */
    public void fetchSearchId(Context context, MatchesCallbackInterface callback) {
        // Fails at once without any request, so the callback must not be null here.
        if (!mCriteria.haveOriginAndDestination()) {
            callback.doneFetchingMatches(new Exception("The search needs an origin and a destination."));
            return;
        }
        call(context, "/public/matches/search", "POST", null, mCriteria.parameters(), new Answer() {
            @Override
            public void parse(JSONArray data) throws Exception {
                // The search is the first element of "data". An empty array throws, and the
                // callback receives that exception.
                JSONObject search = data.getJSONObject(0);
                // getInt throws when search_id is missing, which sends an exception to the
                // callback.
                mSearchId = search.getInt("search_id");
                mCriteria.setBoundaries(new MatchesCriteria.Boundary(search.getJSONObject("origin_boundary")),
                        new MatchesCriteria.Boundary(search.getJSONObject("destination_boundary")));
            }
        }, callback);
    }

    /** The totals of the current search; a limit caps the counts the server answers (null for none). */
    public void fetchMatches(Context context, Integer limit, final MatchesCallbackInterface callback) {
        // Set before the request and cleared in the wrapping callback, whether the fetch succeeds
        // or fails.
        mGettingMatches = true;
        Map<String, String> query = new HashMap<>();
        // For a limit of 5 the query becomes limit=5; a null limit sends no query parameter.
        if (limit != null) {
            query.put("limit", String.valueOf(limit));
        }
        // Uses mSearchId as it is now, so fetchSearchId must have finished first.
        call(context, "/public/matches/" + mSearchId, "GET", query, null, new Answer() {
            @Override
            public void parse(JSONArray data) throws Exception {
                JSONObject totals = data.getJSONObject(0);
                // A total missing from the answer reads as 0.
                mTotalCarpoolers = totals.optInt("carpoolers", 0);
                mTotalVanpools = totals.optInt("vanpools", 0);
                mTotalTransitBuddies = totals.optInt("transit_buddies", 0);
                mTotalBikeBuddies = totals.optInt("bike_buddies", 0);
                mTotalWalkBuddies = totals.optInt("walk_buddies", 0);
                // Set only when the totals parse, so a failure keeps the previous date.
                mUpdatedDate = new Date();
            }
        }, new MatchesCallbackInterface() {
            @Override
            public void doneFetchingMatches(Exception exception) {
                // Cleared before the caller's callback runs, so isGettingMatches already reports
                // false inside it.
                mGettingMatches = false;
                if (callback != null) {
                    callback.doneFetchingMatches(exception);
                }
                // The EventBus message is posted after the callback, on success and on failure
                // alike.
                EventBus.getDefault().post(exception == null ? new GotMatchesMessage() : new FailedToGetMatchesMessage());
            }
        });
    }

    private interface MatchList {
        void keep(List<Match> matches);
    }

    /**
     * The kind is appended to the path. For search 42 and kind "bike", the request goes to
     * /public/matches/42/bike.
     */
    private void fetchMatchList(Context context, String kind, final MatchList matchList, MatchesCallbackInterface callback) {
        call(context, "/public/matches/" + mSearchId + "/" + kind, "GET", null, null, new Answer() {
            @Override
            public void parse(JSONArray data) throws Exception {
                // Built in a fresh list and handed to keep only after every item parses, so a bad
                // item leaves the old list.
                List<Match> matches = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    matches.add(new Match(data.getJSONObject(i)));
                }
                matchList.keep(matches);
            }
        }, callback);
    }

    /**
     * Carpoolers, with the positions of those who drive (role "driver" or "either") and of those
     * who ride (role "rider" or "either").
     */
    public void fetchCarpoolers(Context context, MatchesCallbackInterface callback) {
        // Not routed through fetchMatchList, because each item's role must also be read.
        call(context, "/public/matches/" + mSearchId + "/carpoolers", "GET", null, null, new Answer() {
            @Override
            public void parse(JSONArray data) throws Exception {
                List<Match> carpoolers = new ArrayList<>();
                List<Integer> drivers = new ArrayList<>();
                List<Integer> riders = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject match = data.getJSONObject(i);
                    // For roles driver, either and rider at positions 0, 1 and 2, drivers becomes
                    // [0, 1] and riders becomes [1, 2].
                    String role = WebService.optString(match, "role");
                    // The match is case-sensitive: any other role, or an empty one, lands in
                    // neither list, though the carpooler is still kept.
                    if (role.equals("driver") || role.equals("either")) {
                        drivers.add(i);
                    }
                    if (role.equals("rider") || role.equals("either")) {
                        riders.add(i);
                    }
                    carpoolers.add(new Match(match));
                }
                mCarpoolers = carpoolers;
                mCarpoolDrivers = drivers;
                mCarpoolRiders = riders;
            }
        }, callback);
    }

    public void fetchVanpools(Context context, MatchesCallbackInterface callback) {
        // Each lambda implements MatchList and only swaps in the new list for its kind.
        fetchMatchList(context, "vanpools", matches -> mVanpools = matches, callback);
    }

    public void fetchTransitBuddies(Context context, MatchesCallbackInterface callback) {
        fetchMatchList(context, "transit", matches -> mTransitBuddies = matches, callback);
    }

    public void fetchBikeBuddies(Context context, MatchesCallbackInterface callback) {
        fetchMatchList(context, "bike", matches -> mBikeBuddies = matches, callback);
    }

    public void fetchWalkBuddies(Context context, MatchesCallbackInterface callback) {
        fetchMatchList(context, "walk", matches -> mWalkBuddies = matches, callback);
    }

    private interface RouteKeeper {
        void keep(Route route);
    }

    /** A failed fetch leaves no route for the mode. */
    private void fetchUsersRoute(Context context, int mode, final RouteKeeper keeper, final MatchesCallbackInterface callback) {
        // A new Directions object is made for each call, using the criteria's origin and
        // destination as they are now.
        new Directions().fetchDirections(context, mCriteria.getOrigin(), mCriteria.getDestination(), mode,
                new Directions.RouteCallbackInterface() {
                    @Override
                    public void doneGettingRoute(Route route, Exception exception) {
                        // The keeper runs on failure too, before the callback, so the field is
                        // always replaced. The callback must not be null.
                        keeper.keep(route);
                        callback.doneFetchingMatches(exception);
                    }
                });
    }

    public void fetchUsersDrivingRoute(Context context, MatchesCallbackInterface callback) {
        // The mode numbers are passed to Directions unchanged.
        fetchUsersRoute(context, 18, route -> mUsersDrivingRoute = route, callback);
    }

    public void fetchUsersBikeRoute(Context context, MatchesCallbackInterface callback) {
        fetchUsersRoute(context, 6, route -> mUsersBikeRoute = route, callback);
    }

    public void fetchUsersWalkRoute(Context context, MatchesCallbackInterface callback) {
        fetchUsersRoute(context, 7, route -> mUsersWalkRoute = route, callback);
    }

    /**
     * The transit routes for the transit criteria, and the transit apps that go with them. A
     * failed fetch leaves no routes.
     */
    public void fetchUsersTransitRoutes(final Context context, final MatchesCallbackInterface callback) {
        // Clears the routes before failing, so screens never show routes for a trip without both
        // ends.
        if (!mCriteria.haveOriginAndDestination()) {
            mUsersTransitRoutes = new ArrayList<>();
            callback.doneFetchingMatches(new Exception("The search needs an origin and a destination."));
            return;
        }
        final Location origin = mCriteria.getOrigin();
        final Location destination = mCriteria.getDestination();
        // The shared directions parameters come first; the transit options below are added on top
        // of them.
        Map<String, String> query = Directions.directionsParameters(origin, destination, "transit", mTransitCriteria.searchDateTime());
        // Boolean options go to the server as "1" or "0".
        query.put("arrive_by", mTransitCriteria.isArriveBy() ? "1" : "0");
        query.put("walk_distance", String.valueOf(mTransitCriteria.getWalkDistance()));
        query.put("reservations", mTransitCriteria.isReservations() ? "1" : "0");
        query.put("eligibility", mTransitCriteria.isEligibility() ? "1" : "0");
        // The planner value follows the branding setting read by useOpenTripPlanner.
        query.put("planner", useOpenTripPlanner(context) ? "otp" : "google");
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    JSONObject answer = new JSONObject(webServiceData);
                    JSONArray data = answer.getJSONArray("data");
                    List<Route> routes = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        // Each route is given the origin and destination captured when the request
                        // was made, so criteria changed in the meantime do not affect it.
                        routes.add(new Route(context, data.getJSONObject(i), origin, destination));
                    }
                    // The routes are stored before the transit apps are saved. If saving throws,
                    // the catch below clears the routes again.
                    mUsersTransitRoutes = routes;
                    TransitApps.get().saveTransitAppsFromJSONArray(answer.optJSONArray("transit_apps"));
                    callback.doneFetchingMatches(null);
                } catch (Exception e) {
                    mUsersTransitRoutes = new ArrayList<>();
                    callback.doneFetchingMatches(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mUsersTransitRoutes = new ArrayList<>();
                callback.doneFetchingMatches(exception);
            }
        });
        webService.callQummuteWebservice("/public/directions", "GET", null, query, null, false, null);
    }

    /** The volunteer driver providers serving the trip, filtered by the current provider criteria. */
    public void fetchVolunteerProviders(final Context context, final MatchesCallbackInterface callback) {
        // Cleared in the wrapping callback once the request succeeds or fails.
        mGettingVolunteerProviders = true;
        Map<String, String> query = new HashMap<>();
        // Without both ends, no origin or destination is sent, but the request still goes out.
        if (mCriteria.haveOriginAndDestination()) {
            // Sent as "latitude,longitude" from Java's double text form, for example
            // "47.6,-122.3".
            query.put("origin", mCriteria.getOrigin().getLatitude() + "," + mCriteria.getOrigin().getLongitude());
            query.put("destination", mCriteria.getDestination().getLatitude() + "," + mCriteria.getDestination().getLongitude());
        }
        call(context, "/public/volunteerproviders", "GET", query, null, new Answer() {
            @Override
            public void parse(JSONArray data) throws Exception {
                List<VolunteerProvider> providers = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    providers.add(new VolunteerProvider(context, data.getJSONObject(i)));
                }
                mVolunteerProviders = providers;
                // Filtering runs inside parse, so the filtered lists are ready before the callback
                // runs.
                filterVolunteerProviders(context, true);
            }
        }, new MatchesCallbackInterface() {
            @Override
            public void doneFetchingMatches(Exception exception) {
                mGettingVolunteerProviders = false;
                // The caller's callback is required here; it is not null-checked.
                callback.doneFetchingMatches(exception);
            }
        });
    }

    /**
     * Splits the providers into the informational ones and the others, keeping of the others those
     * that meet the provider criteria (all of them when useCriteria is false).
     */
    public void filterVolunteerProviders(Context context, boolean useCriteria) {
        // Always rebuilt from mVolunteerProviders, so calling again with other criteria, or with
        // false, replaces the earlier split.
        List<VolunteerProvider> filtered = new ArrayList<>();
        List<VolunteerProvider> informational = new ArrayList<>();
        for (VolunteerProvider provider : mVolunteerProviders) {
            // Informational providers go to their own list whatever the criteria say.
            if (provider.isInformational()) {
                informational.add(provider);
            } else if (!useCriteria || meetsCriteria(provider.getDetails(), mVolunteerProviderCriteria)) {
                filtered.add(provider);
            }
        }
        mVolunteerProvidersFiltered = filtered;
        mVolunteerProvidersInformational = informational;
    }

    /**
     * Trip types: 1 all, 2 medical, 3 emergent (general trips). Rider types: 11 all, 12 seniors,
     * 13 military, 14 standard (general trips), 15 riders with disabilities. Each accessibility
     * need must be served, and a provider with fees is left out when fees are not allowed.
     */
    static boolean meetsCriteria(VolunteerProviderDetails details, VolunteerProviderCriteria criteria) {
        // Trip type 1, and any value not listed, adds no condition.
        switch (criteria.getSelectedTripType()) {
            case 2:
                if (!details.isMedicalTrips()) return false;
                break;
            case 3:
                if (!details.isGeneralTrips()) return false;
                break;
        }
        // Rider type is checked separately from trip type. For example, trip type 2 with rider
        // type 12 needs a provider that does both medical trips and older adults.
        switch (criteria.getSelectedRiderType()) {
            case 12:
                if (!details.isOlderAdults()) return false;
                break;
            case 13:
                if (!details.isVeterans()) return false;
                break;
            case 14:
                if (!details.isGeneralTrips()) return false;
                break;
            case 15:
                if (!details.isWithDisabilities()) return false;
                break;
        }
        // A need that is not selected passes any provider. A selected need requires the provider
        // to support it. When fees are not allowed, a provider with fees fails.
        return (!criteria.isPowerWheelchair() || details.isPowerWheelchair())
                && (!criteria.isStandardWheelchair() || details.isStandardWheelchair())
                && (!criteria.isMobilityDevice() || details.isMobilityDevice())
                && (!criteria.isServiceAnimals() || details.isServiceAnimal())
                && (!criteria.isTravelAides() || details.isTravelAide())
                && (criteria.isFees() || !details.isHasFees());
    }

    public boolean useOpenTripPlanner(Context context) {
        // The branding is read on each call, not cached here.
        return Branding.get(context).isUseOpenTripPlanner();
    }

    /**
     * Sets the trip from a deep link's "key=value" pairs: olat, olng, oname for the origin, dlat,
     * dlng, dname for the destination, type for the trip type and event for the event or
     * destination id. Unknown keys and unreadable values are skipped.
     */
    public void setCriteria(Context context, List<String> pairs) {
        Location origin = new Location();
        Location destination = new Location();
        for (String pair : pairs) {
            // The split limit of 2 keeps any later '=' in the value, so "oname=a=b" gives the name
            // "a=b". A pair with no '=' is skipped.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length != 2) {
                continue;
            }
            // Uri.decode turns percent escapes in the value back into characters.
            String value = android.net.Uri.decode(keyValue[1]);
            try {
                // Keys are matched case-insensitively, so "OLAT" and "olat" both set the origin
                // latitude.
                switch (keyValue[0].toLowerCase()) {
                    case "olat":
                        origin.setLatitude(Double.parseDouble(value));
                        break;
                    case "olng":
                        origin.setLongitude(Double.parseDouble(value));
                        break;
                    case "oname":
                        origin.setName(value);
                        break;
                    case "dlat":
                        destination.setLatitude(Double.parseDouble(value));
                        break;
                    case "dlng":
                        destination.setLongitude(Double.parseDouble(value));
                        break;
                    case "dname":
                        destination.setName(value);
                        break;
                    case "type":
                        mCriteria.setTripType(Integer.parseInt(value));
                        break;
                    case "event":
                        mCriteria.setEventDestinationId(Integer.parseInt(value));
                        break;
                }
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        // The criteria's origin is replaced only when the link gave both coordinates; a name alone
        // changes nothing.
        if (origin.haveLatitudeAndLongitude()) {
            mCriteria.setOrigin(origin);
        }
        if (destination.haveLatitudeAndLongitude()) {
            mCriteria.setDestination(destination);
        }
    }

    /** Tells the server what the user looked at; the outcome does not matter to the screens. */
    private void log(Context context, String action, int id) {
        // Every value is sent as a string, with the current search id attached.
        Map<String, Object> body = new HashMap<>();
        body.put("action", action);
        body.put("id", String.valueOf(id));
        body.put("search_id", String.valueOf(mSearchId));
        // An empty Answer and a null callback: the answer is parsed for "data" and then ignored.
        call(context, "/public/activity", "POST", null, body, data -> { }, null);
    }

    public void logTransitRoutesViewed(Context context) {
        // Id 0 is used for actions that have no single subject.
        log(context, "transit_routes_viewed", 0);
    }

    public void logTransitRouteViewed(Context context, Route route) {
        // indexOf gives -1 for a route that is not in the current list.
        log(context, "transit_route_viewed", mUsersTransitRoutes.indexOf(route));
    }

    public void logTransitProviderViewed(Context context, TransitProvider provider) {
        log(context, "transit_provider_viewed", provider.getProviderId());
    }

    public void logTransitProviderWebsiteViewed(Context context, TransitProvider provider) {
        log(context, "transit_provider_website_viewed", provider.getProviderId());
    }

    public void logViewedBikeRoute(Context context) {
        log(context, "bike_route_viewed", 0);
    }

    public void logViewedWalkRoute(Context context) {
        log(context, "walk_route_viewed", 0);
    }

    public void logVolunteerProvidersViewed(Context context) {
        log(context, "volunteer_providers_viewed", 0);
    }

    public void logVolunteerProviderViewed(Context context, VolunteerProvider provider) {
        log(context, "volunteer_provider_viewed", provider.getProviderId());
    }

    public void logVolunteerProviderWebsiteViewed(Context context, VolunteerProvider provider) {
        log(context, "volunteer_provider_website_viewed", provider.getProviderId());
    }

    public MatchesCriteria getCriteria() {
        return mCriteria;
    }

    /**
     * Replaces the criteria object. Fetches started later read the new one, but fetches already
     * running keep the origin and destination they captured.
     */
    public void setCriteria(MatchesCriteria criteria) {
        mCriteria = criteria;
    }

    public TransitCriteria getTransitCriteria() {
        return mTransitCriteria;
    }

    public void setTransitCriteria(TransitCriteria transitCriteria) {
        mTransitCriteria = transitCriteria;
    }

    public VolunteerProviderCriteria getVolunteerProviderCriteria() {
        return mVolunteerProviderCriteria;
    }

    public void setVolunteerProviderCriteria(VolunteerProviderCriteria volunteerProviderCriteria) {
        mVolunteerProviderCriteria = volunteerProviderCriteria;
    }

    public MapOptions getMapOptions() {
        return mMapOptions;
    }

    public void setMapOptions(MapOptions mapOptions) {
        mMapOptions = mapOptions;
    }

    public int getSearchId() {
        return mSearchId;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        mUpdatedDate = updatedDate;
    }

    public boolean isGettingMatches() {
        return mGettingMatches;
    }

    public boolean isResetTripPlanner() {
        return mResetTripPlanner;
    }

    public void setResetTripPlanner(boolean resetTripPlanner) {
        mResetTripPlanner = resetTripPlanner;
    }

    public int getTotalCarpoolers() {
        return mTotalCarpoolers;
    }

    public int getTotalVanpools() {
        return mTotalVanpools;
    }

    public int getTotalTransitBuddies() {
        return mTotalTransitBuddies;
    }

    public int getTotalBikeBuddies() {
        return mTotalBikeBuddies;
    }

    public int getTotalWalkBuddies() {
        return mTotalWalkBuddies;
    }

    public List<Match> getCarpoolers() {
        return mCarpoolers;
    }

    public List<Integer> getCarpoolDrivers() {
        return mCarpoolDrivers;
    }

    public List<Integer> getCarpoolRiders() {
        return mCarpoolRiders;
    }

    public List<Match> getVanpools() {
        return mVanpools;
    }

    public List<Match> getTransitBuddies() {
        return mTransitBuddies;
    }

    public List<Match> getBikeBuddies() {
        return mBikeBuddies;
    }

    public List<Match> getWalkBuddies() {
        return mWalkBuddies;
    }

    public Route getUsersDrivingRoute() {
        return mUsersDrivingRoute;
    }

    public Route getUsersBikeRoute() {
        return mUsersBikeRoute;
    }

    public Route getUsersWalkRoute() {
        return mUsersWalkRoute;
    }

    public List<Route> getUsersTransitRoutes() {
        return mUsersTransitRoutes;
    }

    public boolean isGettingVolunteerProviders() {
        return mGettingVolunteerProviders;
    }

    public List<VolunteerProvider> getVolunteerProviders() {
        return mVolunteerProviders;
    }

    public List<VolunteerProvider> getVolunteerProvidersFiltered() {
        return mVolunteerProvidersFiltered;
    }

    public List<VolunteerProvider> getVolunteerProvidersInformational() {
        return mVolunteerProvidersInformational;
    }

    /**
     * Only fetchMatches posts this message and FailedToGetMatchesMessage below.
     */
    public static class GotMatchesMessage {
    }

    public static class FailedToGetMatchesMessage {
    }
}
