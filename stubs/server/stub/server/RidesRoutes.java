/*
 * Answers the rides endpoints from the seed object data("rides"), which each handler reads or
 * changes only while holding that object's lock, so searches, inquiries, logs and volunteer
 * profiles it adds stay there for later requests. The match count and list endpoints need the id
 * made by an earlier POST /public/matches/search. Where it answers in OpenTripPlanner's itinerary
 * shape it does less than that planner: each leg is one straight segment at a fixed speed, and
 * transit uses the seed lines' stop lists instead of street networks and timetables, giving at
 * most one itinerary per line.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stub Qummute web API (see StubServer): the endpoints of the rides domain, answered
 * from data("rides"): place search (for the Places stand-in), directions (straight lines between
 * the two places, and rides on the seed's transit lines), the transit, vanpool and volunteer
 * driver providers, special locations, events and destinations, match searches against the seed's
 * commuters and vanpools, vanpool inquiries, logs of what the user viewed, and the signed-in
 * member's volunteer driver profiles.
 */
class RidesRoutes {
    private static final double METRES_PER_MILE = 1609.344;

    static void register(StubServer server) {
        JSONObject rides = server.data("rides");

        // Places autocomplete: every word of the input must appear in the address; places inside
        // the bias rectangle come first. Answered in the shape PlacesClient reads.
        server.route("GET", "/places/autocomplete", req -> {
            String[] words = req.param("input", "").toLowerCase(Locale.US).trim().split("\\s+");
            double[] bias = numbers(req.param("bias"));
            JSONArray inside = new JSONArray();
            JSONArray outside = new JSONArray();
            synchronized (rides) {
                JSONArray addresses = rides.getJSONArray("addresses");
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject address = addresses.getJSONObject(i);
                    String secondary = address.optString("city") + ", " + address.optString("state") + " " + address.optString("zip");
                    String text = (address.optString("address1") + " " + secondary).toLowerCase(Locale.US);
                    boolean all = words.length > 0 && !words[0].isEmpty();
                    for (String word : words)
                        all &= text.contains(word);
                    if (!all)
                        continue;
                    JSONObject prediction = new JSONObject().put("place_id", address.getString("place_id"))
                            .put("primary_text", address.optString("address1")).put("secondary_text", secondary);
                    double lat = address.getDouble("latitude"), lng = address.getDouble("longitude");
                    boolean biased = bias.length == 4 && lat >= bias[0] && lng >= bias[1] && lat <= bias[2] && lng <= bias[3];
                    (biased ? inside : outside).put(prediction);
                }
            }
            for (int i = 0; i < outside.length(); i++)
                inside.put(outside.get(i));
            return new JSONObject().put("predictions", inside);
        });

        // The device's geocoder (stub.host.GeocoderStandIn): by address words, or the nearest
        // address to latlng=lat,lng. Answered as {"results": [address records]}.
        server.route("GET", "/places/geocode", req -> {
            String[] words = req.param("address", "").toLowerCase(Locale.US).trim().split("[\\s,]+");
            double[] near = numbers(req.param("latlng"));
            JSONArray results = new JSONArray();
            synchronized (rides) {
                JSONArray addresses = rides.getJSONArray("addresses");
                JSONObject nearest = null;
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject address = addresses.getJSONObject(i);
                    String text = (address.optString("address1") + " " + address.optString("city") + " " + address.optString("state")
                            + " " + address.optString("zip")).toLowerCase(Locale.US);
                    boolean all = near.length != 2 && !words[0].isEmpty();
                    for (String word : words)
                        all &= text.contains(word);
                    if (all)
                        results.put(address);
                    if (near.length == 2 && (nearest == null || metres(near, latLng(address)) < metres(near, latLng(nearest))))
                        nearest = address;
                }
                if (nearest != null)
                    results.put(nearest);
            }
            return new JSONObject().put("results", results);
        });

        server.route("GET", "/public/directions", req -> {
            double[] origin = numbers(req.param("origin"));
            double[] destination = numbers(req.param("destination"));
            if (origin.length != 2 || destination.length != 2)
                return StubServer.failure(1, "origin and destination are required");
            long depart = Long.parseLong(req.param("depart", String.valueOf(System.currentTimeMillis())));
            String mode = req.param("mode", "drive");
            synchronized (rides) {
                if (mode.equals("transit")) {
                    return StubServer.ok(transitRoutes(rides, origin, destination, depart, req))
                            .put("transit_apps", rides.getJSONArray("transit_apps"));
                }
                return StubServer.ok(new JSONArray().put(directRoute(mode, origin, destination, depart)));
            }
        });

        for (String[] list : new String[][]{{"/public/transitproviders", "transit_providers"},
                {"/public/vanpoolproviders", "vanpool_providers"}, {"/public/speciallocations/types", "special_location_types"},
                {"/public/speciallocations", "special_locations"}, {"/public/eventsdestinations", "events_destinations"}}) {
            server.route("GET", list[0], req -> {
                synchronized (rides) {
                    return StubServer.ok(rides.getJSONArray(list[1]));
                }
            });
        }

        // The volunteer providers whose service area holds the trip's origin and destination
        server.route("GET", "/public/volunteerproviders", req -> {
            synchronized (rides) {
                JSONArray found = new JSONArray();
                JSONArray providers = rides.getJSONArray("volunteer_providers");
                for (int i = 0; i < providers.length(); i++)
                    if (serves(providers.getJSONObject(i), numbers(req.param("origin"))) && serves(providers.getJSONObject(i), numbers(req.param("destination"))))
                        found.put(providers.getJSONObject(i));
                return StubServer.ok(found);
            }
        });

        server.route("GET", "/public/parkandrides/{id}", req -> {
            synchronized (rides) {
                JSONObject location = withId(rides.getJSONArray("special_locations"), req.intPathParam("id"));
                return StubServer.ok(location == null ? new JSONArray() : new JSONArray().put(location));
            }
        });

        server.route("POST", "/public/matches/search", req -> {
            double[] origin = {Double.parseDouble(req.param("origin_latitude", "0")), Double.parseDouble(req.param("origin_longitude", "0"))};
            double[] destination = {Double.parseDouble(req.param("destination_latitude", "0")), Double.parseDouble(req.param("destination_longitude", "0"))};
            synchronized (rides) {
                JSONArray searches = rides.getJSONArray("searches");
                JSONObject search = new JSONObject().put("id", StubServer.nextId(searches))
                        .put("origin", point(origin)).put("destination", point(destination))
                        .put("trip_type", req.intParam("trip_type", 0)).put("gender", req.intParam("gender", 1))
                        .put("days", new JSONArray(req.params("days[]"))).put("viewed_vanpools", new JSONArray());
                searches.put(search);
                double radius = rides.getDouble("match_radius_miles");
                return StubServer.ok(new JSONArray().put(new JSONObject().put("search_id", search.getInt("id"))
                        .put("origin_boundary", boundary(origin, radius)).put("destination_boundary", boundary(destination, radius))));
            }
        });

        server.route("GET", "/public/matches/{id}", req -> {
            synchronized (rides) {
                JSONObject search = withId(rides.getJSONArray("searches"), req.intPathParam("id"));
                if (search == null)
                    return StubServer.failure(404, "No such search");
                return StubServer.ok(new JSONArray().put(new JSONObject()
                        .put("carpoolers", matches(rides, search, "carpool").length())
                        .put("vanpools", vanpoolMatches(rides, search).length())
                        .put("transit_buddies", matches(rides, search, "transit").length())
                        .put("bike_buddies", matches(rides, search, "bike").length())
                        .put("walk_buddies", matches(rides, search, "walk").length())));
            }
        });

        server.route("GET", "/public/matches/{id}/{kind}", req -> {
            synchronized (rides) {
                JSONObject search = withId(rides.getJSONArray("searches"), req.intPathParam("id"));
                if (search == null)
                    return StubServer.failure(404, "No such search");
                switch (req.pathParam("kind")) {
                    case "carpoolers":
                        return StubServer.ok(matches(rides, search, "carpool"));
                    case "vanpools":
                        return StubServer.ok(vanpoolMatches(rides, search));
                    case "transit":
                    case "bike":
                    case "walk":
                        return StubServer.ok(matches(rides, search, req.pathParam("kind")));
                    default:
                        return StubServer.failure(404, "No such kind of match");
                }
            }
        });

        server.route("GET", "/public/vanpools/{id}", req -> {
            synchronized (rides) {
                JSONObject vanpool = withId(rides.getJSONArray("vanpools"), req.intPathParam("id"));
                JSONObject search = withId(rides.getJSONArray("searches"), req.intParam("search_id", 0));
                if (vanpool != null && search != null)
                    search.getJSONArray("viewed_vanpools").put(vanpool.getInt("id"));
                return StubServer.ok(vanpool == null ? new JSONArray() : new JSONArray().put(vanpool));
            }
        });

        server.route("POST", "/public/vanpools/{id}/inquiries", req -> {
            synchronized (rides) {
                if (withId(rides.getJSONArray("vanpools"), req.intPathParam("id")) == null)
                    return StubServer.failure(404, "No such vanpool");
                JSONObject inquiry = new JSONObject().put("vanpool_id", req.intPathParam("id")).put("type", req.param("type", ""));
                rides.getJSONArray("vanpool_inquiries").put(inquiry);
                return StubServer.ok(new JSONArray().put(inquiry));
            }
        });

        for (String[] log : new String[][]{{"/public/activity", "activity"}, {"/public/logs", "logs"}}) {
            server.route("POST", log[0], req -> {
                JSONObject entry = new JSONObject();
                for (String name : req.params.keySet())
                    entry.put(name, req.param(name));
                synchronized (rides) {
                    rides.getJSONArray(log[1]).put(entry);
                }
                return StubServer.ok(new JSONArray().put(entry));
            });
        }

        server.route("GET", "/member/volunteerprofiles", req -> withMember(server, rides, req, memberId -> {
            JSONArray mine = new JSONArray();
            JSONArray profiles = rides.getJSONArray("volunteer_profiles");
            for (int i = 0; i < profiles.length(); i++)
                if (profiles.getJSONObject(i).getInt("member_id") == memberId)
                    mine.put(profiles.getJSONObject(i));
            return StubServer.ok(mine);
        }));

        server.route("GET", "/member/volunteerprofiles/{id}", req -> withMember(server, rides, req, memberId -> {
            JSONObject profile = withId(rides.getJSONArray("volunteer_profiles"), req.intPathParam("id"));
            return profile == null ? StubServer.failure(404, "No such volunteer profile") : StubServer.ok(profile);
        }));

        server.route("POST", "/member/volunteerprofiles/put", req -> withMember(server, rides, req, memberId -> {
            JSONObject pickup = location(req, "pickup");
            JSONObject dropoff = location(req, "dropoff");
            JSONArray daysTimes = new JSONArray();
            for (int i = 0; req.param("days_times[" + i + "][day]") != null; i++) {
                daysTimes.put(new JSONObject().put("day", req.intParam("days_times[" + i + "][day]", 0))
                        .put("from", req.intParam("days_times[" + i + "][from]", -1)).put("to", req.intParam("days_times[" + i + "][to]", -1)));
            }
            long from = Long.parseLong(req.param("from_date", "").isEmpty() ? "0" : req.param("from_date"));
            long to = Long.parseLong(req.param("to_date", "").isEmpty() ? "0" : req.param("to_date"));
            // The codes the app explains: 2 pickup, 3 dropoff, 5 times, 6 days, 7 and 8 dates, 10 about
            if (pickup == null)
                return StubServer.failure(2, "A pickup place is required");
            if (dropoff == null)
                return StubServer.failure(3, "A dropoff place is required");
            if (daysTimes.length() == 0)
                return StubServer.failure(6, "At least one day is required");
            for (int i = 0; i < daysTimes.length(); i++) {
                JSONObject day = daysTimes.getJSONObject(i);
                if (day.getInt("from") < 0 || day.getInt("to") < 0 || day.getInt("to") <= day.getInt("from"))
                    return StubServer.failure(5, "Each day needs a time span");
            }
            if (from <= 0)
                return StubServer.failure(7, "A start date is required");
            if (to > 0 && to < from)
                return StubServer.failure(8, "The end date is before the start date");
            if (req.param("about", "").trim().isEmpty())
                return StubServer.failure(10, "Tell riders about yourself");
            JSONArray profiles = rides.getJSONArray("volunteer_profiles");
            JSONObject profile = withId(profiles, req.intParam("id", -1));
            if (profile == null || profile.getInt("member_id") != memberId) {
                profile = new JSONObject().put("id", StubServer.nextId(profiles)).put("member_id", memberId);
                profiles.put(profile);
            }
            profile.put("name", req.param("name", "")).put("about", req.param("about", "")).put("pickup", pickup).put("dropoff", dropoff)
                    .put("from_date", from).put("to_date", to).put("days_times", daysTimes);
            return StubServer.ok(new JSONArray().put(profile));
        }));

        server.route("POST", "/member/volunteerprofiles/{id}/delete", req -> withMember(server, rides, req, memberId -> {
            JSONArray profiles = rides.getJSONArray("volunteer_profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).getInt("id") == req.intPathParam("id") && profiles.getJSONObject(i).getInt("member_id") == memberId) {
                    profiles.remove(i);
                    return StubServer.ok(new JSONArray());
                }
            }
            return StubServer.failure(404, "No such volunteer profile");
        }));
    }

    private interface MemberHandler {
        Object handle(int memberId) throws Exception;
    }

    private static Object withMember(StubServer server, JSONObject rides, StubServer.Request req, MemberHandler handler) throws Exception {
        int memberId = server.memberId(req);
        if (memberId < 0)
            return CoreRoutes.unauthorized();
        synchronized (rides) {
            return handler.handle(memberId);
        }
    }

    /** "a,b,c" as numbers; an absent or unreadable value gives none. */
    static double[] numbers(String text) {
        if (text == null || text.isEmpty())
            return new double[0];
        String[] parts = text.split(",");
        double[] numbers = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++)
                numbers[i] = Double.parseDouble(parts[i].trim());
        } catch (NumberFormatException e) {
            return new double[0];
        }
        return numbers;
    }

    private static JSONObject withId(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optInt("id") == id)
                return array.getJSONObject(i);
        return null;
    }

    private static JSONObject point(double[] latLng) throws JSONException {
        return new JSONObject().put("latitude", latLng[0]).put("longitude", latLng[1]);
    }

    private static double[] latLng(JSONObject point) throws JSONException {
        return new double[]{point.getDouble("latitude"), point.getDouble("longitude")};
    }

    /** The place a volunteer profile sends as prefix[latitude] ...; null without coordinates. */
    private static JSONObject location(StubServer.Request req, String prefix) throws JSONException {
        double lat = Double.parseDouble(req.param(prefix + "[latitude]", "0"));
        double lng = Double.parseDouble(req.param(prefix + "[longitude]", "0"));
        if (lat == 0 && lng == 0)
            return null;
        JSONObject location = new JSONObject().put("latitude", lat).put("longitude", lng);
        for (String key : new String[]{"name", "address1", "address2", "city", "state", "zip"})
            location.put(key, req.param(prefix + "[" + key + "]", ""));
        return location;
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The box of the given radius in miles around a place. */
    private static JSONObject boundary(double[] centre, double radiusMiles) throws JSONException {
        double dLat = radiusMiles * METRES_PER_MILE / 111320.0;
        double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(centre[0])));
        return new JSONObject().put("northeast_outer", point(new double[]{centre[0] + dLat, centre[1] + dLng}))
                .put("southwest_outer", point(new double[]{centre[0] - dLat, centre[1] - dLng}));
    }

    /** Google's encoded polyline format of the points. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** One leg in the OpenTripPlanner itinerary format that the app's Route reads. */
    private static JSONObject leg(String mode, double[] from, double[] to, long start, double metresPerSecond, double detour,
                                  String toName) throws JSONException {
        double distance = metres(from, to) * detour;
        double duration = Math.max(1, Math.round(distance / metresPerSecond));
        List<double[]> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        JSONObject leg = new JSONObject().put("mode", mode).put("distance", distance).put("duration", duration)
                .put("startTime", start).put("endTime", start + (long) (duration * 1000))
                .put("legGeometry", new JSONObject().put("points", encode(points)));
        if (toName != null)
            leg.put("to", new JSONObject().put("name", toName));
        return leg;
    }

    /** A one-leg route by car, bicycle or on foot; roads are taken to be 30% longer than the straight line. */
    private static JSONObject directRoute(String mode, double[] origin, double[] destination, long depart) throws JSONException {
        String otpMode;
        double speed;
        switch (mode) {
            case "walk":
                otpMode = "WALK";
                speed = 1.4;
                break;
            case "bicycle":
                otpMode = "BICYCLE";
                speed = 4.5;
                break;
            default:
                otpMode = "CAR";
                speed = 13.4;
                break;
        }
        JSONObject leg = leg(otpMode, origin, destination, depart, speed, 1.3, null);
        return new JSONObject().put("source", "otp").put("startTime", depart).put("endTime", leg.getLong("endTime"))
                .put("legs", new JSONArray().put(leg));
    }

    /**
     * Walk, ride one seed transit line between its stops nearest the two places, walk: one route
     * per line whose nearest stops lie in travel order and within the walk limit (walk_distance
     * miles, 0 for any). Lines that need a reservation or an eligibility are used only when the
     * request allows them. With arrive_by the ride is timed to end at the given time.
     */
    private static JSONArray transitRoutes(JSONObject rides, double[] origin, double[] destination, long time, StubServer.Request req)
            throws JSONException {
        double walkLimit = Double.parseDouble(req.param("walk_distance", "0")) * METRES_PER_MILE;
        boolean arriveBy = req.param("arrive_by", "0").equals("1");
        JSONArray routes = new JSONArray();
        JSONArray lines = rides.getJSONArray("transit_lines");
        for (int l = 0; l < lines.length(); l++) {
            JSONObject line = lines.getJSONObject(l);
            if (line.optBoolean("reservations") && !req.param("reservations", "0").equals("1"))
                continue;
            if (line.optBoolean("eligibility") && !req.param("eligibility", "0").equals("1"))
                continue;
            JSONArray stops = line.getJSONArray("stops");
            int board = nearestStop(stops, origin), alight = nearestStop(stops, destination);
            double[] boardAt = latLng(stops.getJSONObject(board)), alightAt = latLng(stops.getJSONObject(alight));
            double walkIn = metres(origin, boardAt), walkOut = metres(alightAt, destination);
            if (alight <= board || (walkLimit > 0 && (walkIn > walkLimit || walkOut > walkLimit)))
                continue;
            double rideMetres = 0;
            for (int s = board; s < alight; s++)
                rideMetres += metres(latLng(stops.getJSONObject(s)), latLng(stops.getJSONObject(s + 1)));
            // Unlike OpenTripPlanner, which boards at a departure taken from the line's timetable
            // and so can include waiting at the stop, the ride here starts the moment the first
            // walk ends, with no wait.
            double total = walkIn / 1.4 + rideMetres / line.getDouble("speed") + walkOut / 1.4;
            long start = arriveBy ? time - (long) (total * 1000) : time;
            JSONObject first = leg("WALK", origin, boardAt, start, 1.4, 1.0, stops.getJSONObject(board).getString("name"));
            JSONObject ride = leg("BUS", boardAt, alightAt, first.getLong("endTime"), line.getDouble("speed"), rideMetres / Math.max(1, metres(boardAt, alightAt)), null);
            ride.put("agencyId", line.getInt("agency_id")).put("agencyName", line.getString("agency_name"))
                    .put("agencyUrl", line.optString("agency_url")).put("route", line.getString("short_name"))
                    .put("routeLongName", line.optString("long_name")).put("routeColor", line.optString("color"))
                    .put("routeTextColor", line.optString("text_color")).put("headsign", stops.getJSONObject(stops.length() - 1).getString("name"))
                    .put("from", new JSONObject().put("name", stops.getJSONObject(board).getString("name")).put("stopIndex", board))
                    .put("to", new JSONObject().put("name", stops.getJSONObject(alight).getString("name")).put("stopIndex", alight));
            JSONObject last = leg("WALK", alightAt, destination, ride.getLong("endTime"), 1.4, 1.0, null);
            routes.put(new JSONObject().put("source", "otp").put("startTime", start).put("endTime", last.getLong("endTime"))
                    .put("fare", new JSONObject().put("fare", new JSONObject().put("regular", new JSONObject()
                            .put("currency", new JSONObject().put("currency", "USD")).put("cents", line.getInt("fare_cents")))))
                    .put("legs", new JSONArray().put(first).put(ride).put(last)));
        }
        // Then, after the scheduled lines, each provider without schedules (non_gtfs) whose area
        // holds the trip, as a provider route
        JSONArray providers = rides.getJSONArray("transit_providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            if (provider.optBoolean("non_gtfs") && serves(provider, origin) && serves(provider, destination))
                routes.put(new JSONObject(provider.toString()).put("source", "provider"));
        }
        return routes;
    }

    /**
     * Whether the seed entry's service_area (latitude, longitude, radius_miles) holds the place;
     * an entry without an area, or a request without the place, is served.
     */
    private static boolean serves(JSONObject entry, double[] place) throws JSONException {
        JSONObject area = entry.optJSONObject("service_area");
        return area == null || place.length != 2 || metres(latLng(area), place) <= area.getDouble("radius_miles") * METRES_PER_MILE;
    }

    private static int nearestStop(JSONArray stops, double[] place) throws JSONException {
        int nearest = 0;
        for (int s = 1; s < stops.length(); s++)
            if (metres(latLng(stops.getJSONObject(s)), place) < metres(latLng(stops.getJSONObject(nearest)), place))
                nearest = s;
        return nearest;
    }

    /**
     * The seed commuters who travel the mode (carpool, transit, bike, walk) from near the search's
     * origin to near its destination (within match_radius_miles of each), nearest first. A gender
     * other than 1 (any) must be the commuter's, and one-time trips (type 2) leave out those who
     * only commute. distance is the miles between the two origins plus the two destinations.
     */
    private static JSONArray matches(JSONObject rides, JSONObject search, String mode) throws JSONException {
        double radius = rides.getDouble("match_radius_miles") * METRES_PER_MILE;
        double[] origin = latLng(search.getJSONObject("origin")), destination = latLng(search.getJSONObject("destination"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray commuters = rides.getJSONArray("commuters");
        for (int i = 0; i < commuters.length(); i++) {
            JSONObject commuter = commuters.getJSONObject(i);
            if (!commuter.getJSONArray("modes").toString().contains("\"" + mode + "\""))
                continue;
            int gender = search.getInt("gender");
            if (gender != 1 && commuter.getJSONObject("member").optInt("gender") != gender)
                continue;
            if (search.getInt("trip_type") == 2 && commuter.optInt("volunteer_profile_id") == 0 && commuter.optInt("trip_post_id") == 0)
                continue;
            double fromOrigin = metres(origin, latLng(commuter.getJSONObject("origin")));
            double fromDestination = metres(destination, latLng(commuter.getJSONObject("destination")));
            if (fromOrigin > radius || fromDestination > radius)
                continue;
            found.add(new JSONObject().put("member", commuter.getJSONObject("member"))
                    .put("distance", Math.round((fromOrigin + fromDestination) / METRES_PER_MILE * 10) / 10.0)
                    .put("role", commuter.optString("role")).put("commute", commuter.optBoolean("commute"))
                    .put("volunteer_profile_id", commuter.optInt("volunteer_profile_id"))
                    .put("trip_post_id", commuter.optInt("trip_post_id")));
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONArray(found);
    }

    /** The seed vanpools with a stop near the origin and a later stop near the destination. */
    private static JSONArray vanpoolMatches(JSONObject rides, JSONObject search) throws JSONException {
        double radius = rides.getDouble("match_radius_miles") * METRES_PER_MILE;
        double[] origin = latLng(search.getJSONObject("origin")), destination = latLng(search.getJSONObject("destination"));
        JSONArray found = new JSONArray();
        JSONArray vanpools = rides.getJSONArray("vanpools");
        for (int i = 0; i < vanpools.length(); i++) {
            JSONObject vanpool = vanpools.getJSONObject(i);
            JSONArray stops = vanpool.getJSONArray("stops");
            int board = nearestStop(stops, origin), alight = nearestStop(stops, destination);
            double fromOrigin = metres(origin, latLng(stops.getJSONObject(board)));
            double fromDestination = metres(destination, latLng(stops.getJSONObject(alight)));
            if (alight > board && fromOrigin <= radius && fromDestination <= radius) {
                found.put(new JSONObject().put("vanpool", vanpool)
                        .put("distance", Math.round((fromOrigin + fromDestination) / METRES_PER_MILE * 10) / 10.0));
            }
        }
        return found;
    }
}
