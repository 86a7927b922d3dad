package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stub Qummute web API (see StubServer): the endpoints of the trips domain. Recorded
 * trips (with the calendar, summary and completed lists worked out from them), trip profiles,
 * holidays and days off, trip sync services, trip posts, verified trip profiles and GTFS feeds.
 * Each member's data lives in data("trips") "members", keyed by member id, and is changed in
 * place by what the member posts; holidays, services, feeds and limits come from the seed.
 */
class TripsRoutes {
    private static final double MILES_PER_DEGREE = 69.0;

    interface TripsHandler {
        Object handle(JSONObject mine) throws Exception;
    }

    static void register(StubServer server) {
        JSONObject trips = server.data("trips");

        // Holiday icons: a plain red disc, the placeholder art each holiday's icon path names
        server.route("GET", "/public/holidays/{file}", req -> {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(new java.awt.Color(0xC62828));
            graphics.fillOval(0, 0, 20, 20);
            graphics.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return new StubServer.Response(200, "image/png", png.toByteArray());
        });

        // ---- trips

        server.route("POST", "/member/v2/trips/put", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "trips");
            int id = req.intParam("id", -1);
            JSONObject trip = tripFromForm(trips, req);
            if (trip.getJSONArray("modes").length() == 0)
                return StubServer.failure(900, "A trip needs a mode");
            long day = dayOf(trip.optLong("departDate"));
            int sameDay = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject other = list.getJSONObject(i);
                if (other.optInt("id") == id || dayOf(other.optLong("departDate")) != day)
                    continue;
                sameDay++;
                if (other.getJSONArray("modes").toString().equals(trip.getJSONArray("modes").toString()))
                    return StubServer.failure(800, "Trip already recorded on that day");
            }
            if (sameDay >= trips.getInt("max_trips_per_day"))
                return StubServer.failure(801, "Trip limit reached for that day");
            JSONObject old = find(list, id);
            trip.put("id", old != null ? id : StubServer.nextId(list)).put("method", 1);
            if (old != null)
                list.put(indexOf(list, id), trip);
            else
                list.put(trip);
            return new JSONObject().put("status", 0).put("id", trip.getInt("id"));
        }));

        server.route("GET", "/member/trips/{id}/delete", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "trips");
            int index = indexOf(list, req.intPathParam("id"));
            if (index < 0)
                return notFound();
            list.remove(index);
            return new JSONObject().put("status", 0);
        }));

        // Completed trips, newest first, at most page_size of them, of one mode (a multimode trip
        // counts for each of its modes) or of all.
        server.route("GET", "/member/trips/completed", req -> withMine(server, trips, req, mine -> {
            int mode = req.intParam("mode", 0);
            List<JSONObject> completed = new ArrayList<>();
            JSONArray list = array(mine, "trips");
            for (int i = 0; i < list.length(); i++) {
                JSONObject trip = list.getJSONObject(i);
                if (isCompleted(trip) && (mode <= 0 || trip.getInt("mode") == mode || contains(trip.getJSONArray("modes"), mode)))
                    completed.add(trip);
            }
            completed.sort((a, b) -> Long.compare(b.optLong("departDate"), a.optLong("departDate")));
            JSONArray page = new JSONArray();
            for (int i = 0; i < completed.size() && i < trips.getInt("page_size"); i++)
                page.put(answered(completed.get(i)));
            return new JSONObject().put("total", completed.size()).put("trips", page);
        }));

        // Trips, holidays and days off from start to end (epoch milliseconds).
        server.route("GET", "/member/trips/calendar", req -> withMine(server, trips, req, mine -> {
            long start = Long.parseLong(req.param("start", "0"));
            long end = Long.parseLong(req.param("end", String.valueOf(Long.MAX_VALUE)));
            JSONArray tripList = new JSONArray();
            JSONArray list = array(mine, "trips");
            for (int i = 0; i < list.length(); i++) {
                JSONObject trip = list.getJSONObject(i);
                if (trip.optLong("departDate") >= start && trip.optLong("departDate") <= end)
                    tripList.put(answered(trip));
            }
            JSONObject observed = object(mine, "holiday_observed");
            JSONArray holidays = new JSONArray();
            JSONArray seedHolidays = trips.getJSONArray("holidays");
            for (int i = 0; i < seedHolidays.length(); i++) {
                JSONObject holiday = new JSONObject(seedHolidays.getJSONObject(i).toString());
                long date = holiday.getLong("date");
                if (date < start || date > end)
                    continue;
                String key = String.valueOf(dayOf(date));
                if (observed.has(key))
                    holiday.put("observed", observed.getBoolean(key));
                holidays.put(holiday);
            }
            JSONArray daysOff = new JSONArray();
            JSONArray memberDaysOff = array(mine, "days_off");
            for (int i = 0; i < memberDaysOff.length(); i++) {
                long date = memberDaysOff.getJSONObject(i).getLong("date");
                if (date >= start && date <= end)
                    daysOff.put(memberDaysOff.getJSONObject(i));
            }
            return new JSONObject().put("trips", tripList).put("holidays", holidays).put("daysOff", daysOff);
        }));

        // Per mode: trips, miles and calories of the completed trips. Without multimode a
        // multimode trip counts for each of its modes.
        server.route("GET", "/member/trips/summary", req -> withMine(server, trips, req, mine -> {
            boolean multimode = req.intParam("multimode", 0) == 1;
            JSONObject byMode = new JSONObject();
            boolean hasMultiMode = false;
            JSONArray list = array(mine, "trips");
            for (int i = 0; i < list.length(); i++) {
                JSONObject trip = list.getJSONObject(i);
                if (!isCompleted(trip))
                    continue;
                JSONArray modes = trip.getJSONArray("modes");
                hasMultiMode |= modes.length() > 1;
                List<Integer> counted = new ArrayList<>();
                if (multimode && modes.length() > 1)
                    counted.add(14);
                else
                    for (int j = 0; j < modes.length(); j++)
                        counted.add(modes.getInt(j));
                for (int mode : counted) {
                    JSONObject summary = byMode.optJSONObject(String.valueOf(mode));
                    if (summary == null)
                        byMode.put(String.valueOf(mode), summary = new JSONObject().put("mode", mode).put("trips", 0).put("miles", 0.0).put("calories", 0.0));
                    summary.put("trips", summary.getInt("trips") + 1)
                            .put("miles", summary.getDouble("miles") + trip.optDouble("distance", 0) / counted.size())
                            .put("calories", summary.getDouble("calories") + trip.optDouble("calories", 0) / counted.size());
                }
            }
            JSONArray modes = new JSONArray();
            for (Iterator<String> it = byMode.keys(); it.hasNext(); )
                modes.put(byMode.get(it.next()));
            return new JSONObject().put("modes", modes).put("hasMultiModeTrip", hasMultiMode);
        }));

        server.route("GET", "/member/trips/{id}", req -> withMine(server, trips, req, mine -> {
            JSONObject trip = find(array(mine, "trips"), req.intPathParam("id"));
            return trip == null ? notFound() : answered(trip);
        }));

        // ---- holidays and days off (dates as epoch milliseconds of the day)

        // A day off, or observing a holiday, deletes the member's trips of that day when the
        // member answered Delete (delete_trips=1).
        server.route("POST", "/member/calendar/daysoff/put", req -> withMine(server, trips, req, mine -> {
            long date = Long.parseLong(req.param("date"));
            removeDay(array(mine, "days_off"), date, "date");
            array(mine, "days_off").put(new JSONObject().put("date", date));
            deleteTripsIfAsked(mine, req, date);
            return new JSONObject().put("status", 0);
        }));

        server.route("POST", "/member/calendar/daysoff/delete", req -> withMine(server, trips, req, mine -> {
            removeDay(array(mine, "days_off"), Long.parseLong(req.param("date")), "date");
            return new JSONObject().put("status", 0);
        }));

        server.route("POST", "/member/calendar/holidays/put", req -> withMine(server, trips, req, mine -> {
            long date = Long.parseLong(req.param("date"));
            object(mine, "holiday_observed").put(String.valueOf(dayOf(date)), true);
            deleteTripsIfAsked(mine, req, date);
            return new JSONObject().put("status", 0);
        }));

        server.route("POST", "/member/calendar/holidays/delete", req -> withMine(server, trips, req, mine -> {
            object(mine, "holiday_observed").put(String.valueOf(dayOf(Long.parseLong(req.param("date")))), false);
            return new JSONObject().put("status", 0);
        }));

        // ---- trip profiles

        server.route("GET", "/member/tripprofiles", req -> withMine(server, trips, req, mine -> {
            JSONArray listings = new JSONArray();
            JSONArray profiles = array(mine, "profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                JSONObject recurrence = profile.optJSONObject("recurrence");
                long end = recurrence != null ? recurrence.optLong("end", 0) : 0;
                JSONObject listing = new JSONObject().put("id", profile.getInt("id")).put("name", profile.optString("name"))
                        .put("mode", profile.getInt("mode")).put("expired", end > 0 && end < System.currentTimeMillis());
                if (recurrence != null)
                    listing.put("recurrence", recurrence);
                if (profile.has("compressed"))
                    listing.put("compressed", profile.get("compressed"));
                listings.put(listing);
            }
            return listings;
        }));

        server.route("GET", "/member/tripprofiles/{id}", req -> withMine(server, trips, req, mine -> {
            JSONObject profile = find(array(mine, "profiles"), req.intPathParam("id"));
            return profile == null ? notFound() : profile;
        }));

        server.route("POST", "/member/v2/tripprofiles/put", req -> withMine(server, trips, req, mine -> {
            JSONArray profiles = array(mine, "profiles");
            int id = req.intParam("id", -1);
            JSONObject profile = tripFromForm(trips, req);
            if (profile.getJSONArray("modes").length() == 0)
                return StubServer.failure(900, "A trip needs a mode");
            profile.put("name", req.param("name", ""));
            if (req.param("recurring[start]") != null) {
                JSONObject recurrence = new JSONObject().put("start", Long.parseLong(req.param("recurring[start]")))
                        .put("days", ints(req.params("recurring[days][]"))).put("drivers", ints(req.params("recurring[drivers][]")));
                if (req.param("recurring[end]") != null)
                    recurrence.put("end", Long.parseLong(req.param("recurring[end]")));
                profile.put("recurrence", recurrence);
            }
            JSONObject old = find(profiles, id);
            profile.put("id", old != null ? id : StubServer.nextId(profiles));
            if (old != null)
                profiles.put(indexOf(profiles, id), profile);
            else
                profiles.put(profile);
            return new JSONObject().put("status", 0).put("id", profile.getInt("id"));
        }));

        // Stops recording trips from the profile: its recurrence ends now.
        server.route("GET", "/member/tripprofiles/{id}/stoprecording", req -> withMine(server, trips, req, mine -> {
            JSONObject profile = find(array(mine, "profiles"), req.intPathParam("id"));
            if (profile == null)
                return notFound();
            if (profile.optJSONObject("recurrence") != null)
                profile.getJSONObject("recurrence").put("end", System.currentTimeMillis());
            return new JSONObject().put("status", 0);
        }));

        server.route("GET", "/member/tripprofiles/{id}/delete", req -> withMine(server, trips, req, mine -> {
            JSONArray profiles = array(mine, "profiles");
            int index = indexOf(profiles, req.intPathParam("id"));
            if (index < 0)
                return notFound();
            profiles.remove(index);
            return new JSONObject().put("status", 0);
        }));

        server.route("POST", "/member/v2/tripprofiles/keeprecording", req -> withMine(server, trips, req, mine -> {
            mine.put("profiles_viewed", System.currentTimeMillis());
            return new JSONObject().put("status", 0);
        }));

        // Sent without a session: asks recording to go on for m more minutes.
        server.route("POST", "/public/v2/tripprofiles/keeprecording", req -> {
            synchronized (trips) {
                trips.put("keep_recording_until", System.currentTimeMillis() + 60000L * req.intParam("m", 0));
            }
            return StubServer.ok(new JSONObject().put("status", 0));
        });

        // ---- trip sync services

        server.route("GET", "/member/tripsync", req -> withMine(server, trips, req, mine -> {
            JSONArray settings = new JSONArray();
            JSONArray services = trips.getJSONArray("sync_services");
            JSONObject connections = object(mine, "sync");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                JSONObject connection = connections.optJSONObject(String.valueOf(service.getInt("source")));
                JSONObject setting = new JSONObject().put("source", service.getInt("source"))
                        .put("client_id", service.getString("client_id")).put("connected", connection != null);
                if (connection != null && connection.has("updated_date"))
                    setting.put("updated_date", connection.getLong("updated_date"));
                settings.put(setting);
            }
            return settings;
        }));

        server.route("POST", "/member/tripsync/{source}/connect", req -> withMine(server, trips, req, mine -> {
            String code = req.param("code", "");
            if (service(trips, req.pathParam("source")) == null || code.isEmpty())
                return StubServer.Response.json(400, new JSONObject().put("message", "Authorization was not granted"));
            object(mine, "sync").put(req.pathParam("source"), new JSONObject().put("code", code));
            return new JSONObject().put("status", 0);
        }));

        // Disconnecting also deletes the trips that came from the service.
        server.route("POST", "/member/tripsync/{source}/disconnect", req -> withMine(server, trips, req, mine -> {
            int source = Integer.parseInt(req.pathParam("source"));
            object(mine, "sync").remove(String.valueOf(source));
            JSONArray list = array(mine, "trips");
            for (int i = list.length() - 1; i >= 0; i--)
                if (list.getJSONObject(i).optInt("method") == 2 && list.getJSONObject(i).optInt("source") == source)
                    list.remove(i);
            return new JSONObject().put("status", 0);
        }));

        // Pulls the service's activities not yet imported (seed "sync_activities") in as trips.
        server.route("POST", "/member/tripsync/{source}/update", req -> withMine(server, trips, req, mine -> {
            String source = req.pathParam("source");
            JSONObject connection = object(mine, "sync").optJSONObject(source);
            if (connection == null)
                return StubServer.Response.json(400, new JSONObject().put("message", "Not connected"));
            JSONArray imported = array(connection, "imported");
            JSONArray activities = trips.getJSONObject("sync_activities").optJSONArray(source);
            JSONArray list = array(mine, "trips");
            int added = 0;
            for (int i = 0; activities != null && i < activities.length(); i++) {
                JSONObject activity = activities.getJSONObject(i);
                if (contains(imported, activity.getInt("activity_id")))
                    continue;
                imported.put(activity.getInt("activity_id"));
                JSONObject trip = new JSONObject(activity.toString());
                trip.remove("activity_id");
                trip.put("id", StubServer.nextId(list)).put("method", 2).put("source", Integer.parseInt(source))
                        .put("modes", new JSONArray().put(trip.getInt("mode"))).put("date", trip.getLong("departDate"));
                list.put(trip);
                added++;
            }
            connection.put("updated_date", System.currentTimeMillis());
            return new JSONObject().put("trips", added);
        }));

        // ---- trip posts

        server.route("GET", "/member/tripposts", req -> withMine(server, trips, req, mine -> {
            boolean expired = req.intParam("expired", 0) == 1;
            JSONArray posts = new JSONArray();
            JSONArray list = array(mine, "posts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject post = list.getJSONObject(i);
                if (expired || post.optLong("lastDate", Long.MAX_VALUE) >= System.currentTimeMillis())
                    posts.put(post);
            }
            return posts;
        }));

        // Status 1: no origin or destination, 2: no mode, 3: a prohibited word in the message.
        server.route("POST", "/member/tripposts/put", req -> withMine(server, trips, req, mine -> {
            if (req.param("origin[latitude]") == null || req.param("destination[latitude]") == null)
                return new JSONObject().put("status", 1);
            String[] modes = {"transit", "bike", "walk", "carpoolDrive", "carpoolRide"};
            JSONObject post = new JSONObject();
            boolean anyMode = false;
            for (String mode : modes) {
                post.put(mode, "1".equals(req.param(mode)));
                anyMode |= "1".equals(req.param(mode));
            }
            if (!anyMode)
                return new JSONObject().put("status", 2);
            String message = req.param("message", "");
            JSONArray prohibited = trips.getJSONArray("prohibited_words");
            for (int i = 0; i < prohibited.length(); i++)
                if (message.toLowerCase().contains(prohibited.getString(i)))
                    return new JSONObject().put("status", 3);
            JSONArray list = array(mine, "posts");
            JSONObject origin = location(req, "origin");
            JSONObject destination = location(req, "destination");
            post.put("id", StubServer.nextId(list)).put("origin", origin).put("destination", destination)
                    .put("title", origin.getString("name") + " → " + destination.getString("name"))
                    .put("message", message).put("eventDestinationId", req.intParam("eventDestinationId", 0));
            if (req.param("firstDate") != null)
                post.put("firstDate", Long.parseLong(req.param("firstDate")));
            if (req.param("lastDate") != null)
                post.put("lastDate", Long.parseLong(req.param("lastDate")));
            list.put(post);
            return new JSONObject().put("status", 0).put("id", post.getInt("id"));
        }));

        server.route("GET", "/member/tripposts/{id}/delete", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "posts");
            int index = indexOf(list, req.intPathParam("id"));
            if (index < 0)
                return notFound();
            list.remove(index);
            return new JSONObject().put("status", 0);
        }));

        // ---- verified trip profiles and GTFS feeds

        server.route("GET", "/member/verifiedtrips", req -> withMine(server, trips, req, mine -> array(mine, "verified")));

        server.route("GET", "/member/verifiedtrips/mindistances", req -> withMine(server, trips, req, mine ->
                trips.getJSONObject("verified_min_distances")));

        // Status 501: no name or a name another profile has; 502: mode, origin or destination missing.
        server.route("POST", "/member/verifiedtrips/put", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "verified");
            int id = req.intParam("id", -1);
            String name = req.param("name", "").trim();
            for (int i = 0; i < list.length(); i++)
                if (list.getJSONObject(i).optInt("id") != id && list.getJSONObject(i).optString("name").equalsIgnoreCase(name))
                    name = "";
            if (name.isEmpty())
                return new JSONObject().put("status", 501);
            if (req.intParam("mode", 0) <= 0 || req.param("origin[latitude]") == null || req.param("destination[latitude]") == null)
                return new JSONObject().put("status", 502);
            JSONArray travelers = new JSONArray();
            for (String travelerId : req.params("travelers[]"))
                travelers.put(new JSONObject().put("id", Integer.parseInt(travelerId)));
            JSONObject profile = new JSONObject().put("name", name).put("mode", req.intParam("mode", 0))
                    .put("origin", location(req, "origin")).put("destination", location(req, "destination"))
                    .put("commuting", "1".equals(req.param("commuting"))).put("roundTrip", "1".equals(req.param("roundTrip")))
                    .put("travelers", travelers).put("feeds", ints(req.params("feeds[]")))
                    .put("tracking", "1".equals(req.param("tracking"))).put("deviceId", req.param("deviceId", ""));
            JSONObject old = find(list, id);
            profile.put("id", old != null ? id : StubServer.nextId(list));
            if (old != null)
                list.put(indexOf(list, id), profile);
            else
                list.put(profile);
            return new JSONObject().put("status", 0).put("id", profile.getInt("id"));
        }));

        server.route("POST", "/member/verifiedtrips/{id}/tracking", req -> withMine(server, trips, req, mine -> {
            JSONObject profile = find(array(mine, "verified"), req.intPathParam("id"));
            if (profile == null)
                return notFound();
            boolean tracking = "1".equals(req.param("tracking"));
            profile.put("tracking", tracking).put("deviceId", tracking ? req.param("deviceId", "") : "");
            return new JSONObject().put("status", 0);
        }));

        // Tracking stopped on a device: none of the member's verified trip profiles is tracked there
        server.route("PUT", "/member/tracking/disable/{deviceId}", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "verified");
            for (int i = 0; i < list.length(); i++)
                if (list.getJSONObject(i).optString("deviceId").equals(req.pathParam("deviceId")))
                    list.getJSONObject(i).put("tracking", false).put("deviceId", "");
            return new JSONObject().put("status", 0);
        }));

        server.route("GET", "/member/verifiedtrips/{id}/delete", req -> withMine(server, trips, req, mine -> {
            JSONArray list = array(mine, "verified");
            int index = indexOf(list, req.intPathParam("id"));
            if (index < 0)
                return notFound();
            list.remove(index);
            return new JSONObject().put("status", 0);
        }));

        server.route("GET", "/member/gtfsfeeds", req -> withMine(server, trips, req, mine -> trips.getJSONArray("gtfs_feeds")));
    }

    // ---- helpers

    static Object withMine(StubServer server, JSONObject trips, StubServer.Request req, TripsHandler handler) throws Exception {
        int memberId = server.memberId(req);
        if (memberId < 0)
            return CoreRoutes.unauthorized();
        synchronized (trips) {
            JSONObject members = object(trips, "members");
            Object answer = handler.handle(object(members, String.valueOf(memberId)));
            return answer instanceof StubServer.Response || (answer instanceof JSONObject && ((JSONObject) answer).has("data"))
                    ? answer : StubServer.ok(answer);
        }
    }

    private static StubServer.Response notFound() throws JSONException {
        return StubServer.Response.json(404, new JSONObject().put("message", "Not found"));
    }

    /**
     * A trip from the record form: modes, locations, times and travelers as posted, with its
     * listing fields (date, origin and destination names) and the benefits worked out from the
     * straight-line distance and the seed's rates.
     */
    private static JSONObject tripFromForm(JSONObject trips, StubServer.Request req) throws JSONException {
        JSONArray modes = ints(req.params("modes[]"));
        JSONArray locations = new JSONArray();
        for (int i = 0; req.param("locations[" + i + "][latitude]") != null; i++)
            locations.put(location(req, "locations[" + i + "]"));
        JSONArray members = new JSONArray();
        for (String id : req.params("members[]"))
            members.put(new JSONObject().put("id", Integer.parseInt(id)));
        long departDate = Long.parseLong(req.param("departDate", "0"));
        JSONObject trip = new JSONObject().put("name", req.param("name", "")).put("modes", modes)
                .put("mode", modes.length() > 1 ? 14 : modes.optInt(0)).put("commuting", "1".equals(req.param("commuting")))
                .put("timezone", req.intParam("timezone", 0)).put("roundTrip", "1".equals(req.param("roundTrip")))
                .put("locations", locations).put("members", members).put("carpoolers", req.intParam("carpoolers", 0))
                .put("youDrove", "1".equals(req.param("youDrove"))).put("departTime", req.intParam("departTime", -1))
                .put("returnTime", req.intParam("returnTime", -1)).put("departDate", departDate).put("date", departDate);
        if (req.param("returnDate") != null)
            trip.put("returnDate", Long.parseLong(req.param("returnDate")));
        if (req.param("compressed[type]") != null)
            trip.put("compressed", new JSONObject().put("type", req.intParam("compressed[type]", 0)).put("day", req.intParam("compressed[day]", 0)));
        if (locations.length() > 0) {
            trip.put("origin", locations.getJSONObject(0).getString("name"))
                    .put("destination", locations.getJSONObject(locations.length() - 1).getString("name"));
        }
        double miles = 0;
        for (int i = 1; i < locations.length(); i++)
            miles += distance(locations.getJSONObject(i - 1), locations.getJSONObject(i));
        if (trip.getBoolean("roundTrip"))
            miles *= 2;
        JSONObject rates = trips.getJSONObject("benefit_rates");
        boolean driveAlone = contains(modes, 16);
        boolean active = contains(modes, 6) || contains(modes, 7);
        double gas = driveAlone ? 0 : miles / rates.getDouble("miles_per_gallon");
        trip.put("distance", miles).put("gas", gas).put("savings", gas * rates.getDouble("dollars_per_gallon"))
                .put("emissions", gas * rates.getDouble("pounds_co2_per_gallon"))
                .put("calories", active ? miles * rates.getDouble("calories_per_active_mile") : 0)
                .put("points", driveAlone ? 0 : rates.getInt("points_per_trip"));
        return trip;
    }

    /** A copy of a stored trip with "completed" set: its depart date has passed. */
    private static JSONObject answered(JSONObject trip) throws JSONException {
        return new JSONObject(trip.toString()).put("completed", isCompleted(trip));
    }

    private static boolean isCompleted(JSONObject trip) {
        long date = trip.optLong("departDate", 0);
        return date > 0 && date <= System.currentTimeMillis();
    }

    /** A location posted as key[field] parameters, with its numbers as numbers. */
    private static JSONObject location(StubServer.Request req, String key) throws JSONException {
        JSONObject location = new JSONObject();
        for (String name : req.params.keySet()) {
            if (!name.startsWith(key + "[") || !name.endsWith("]"))
                continue;
            String field = name.substring(key.length() + 1, name.length() - 1);
            String value = req.param(name);
            if (field.equals("latitude") || field.equals("longitude"))
                location.put(field, Double.parseDouble(value));
            else if (field.equals("id") || field.equals("type"))
                location.put(field, Integer.parseInt(value));
            else
                location.put(field, value);
        }
        location.put("name", location.optString("name"));
        return location;
    }

    /** Straight-line miles between two locations. */
    private static double distance(JSONObject a, JSONObject b) {
        double dLat = a.optDouble("latitude") - b.optDouble("latitude");
        double dLng = (a.optDouble("longitude") - b.optDouble("longitude")) * Math.cos(Math.toRadians(a.optDouble("latitude")));
        return Math.sqrt(dLat * dLat + dLng * dLng) * MILES_PER_DEGREE;
    }

    /** The local day number of an epoch time. */
    private static long dayOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static void deleteTripsIfAsked(JSONObject mine, StubServer.Request req, long date) throws JSONException {
        if ("1".equals(req.param("delete_trips")))
            removeDay(array(mine, "trips"), date, "departDate");
    }

    private static void removeDay(JSONArray days, long date, String key) throws JSONException {
        for (int i = days.length() - 1; i >= 0; i--)
            if (dayOf(days.getJSONObject(i).optLong(key)) == dayOf(date))
                days.remove(i);
    }

    private static JSONObject service(JSONObject trips, String source) throws JSONException {
        JSONArray services = trips.getJSONArray("sync_services");
        for (int i = 0; i < services.length(); i++)
            if (String.valueOf(services.getJSONObject(i).getInt("source")).equals(source))
                return services.getJSONObject(i);
        return null;
    }

    private static JSONArray ints(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values)
            array.put(Integer.parseInt(value));
        return array;
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; i < array.length(); i++)
            if (array.optInt(i) == value)
                return true;
        return false;
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        int index = indexOf(array, id);
        return index < 0 ? null : array.getJSONObject(index);
    }

    private static int indexOf(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optInt("id") == id)
                return i;
        return -1;
    }

    private static JSONArray array(JSONObject object, String name) throws JSONException {
        if (!object.has(name))
            object.put(name, new JSONArray());
        return object.getJSONArray(name);
    }

    private static JSONObject object(JSONObject object, String name) throws JSONException {
        if (!object.has(name))
            object.put(name, new JSONObject());
        return object.getJSONObject(name);
    }
}
