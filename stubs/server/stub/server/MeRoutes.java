package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Part of the stub Qummute web API (see StubServer): the endpoints of the me domain. The
 * member's dashboard (time periods, distance analogies, impacts, status, activity, badges,
 * shares), benefits, vehicles, do not contact, do not disturb and delete reasons, the commute
 * mileage rate and the EPA vehicle lookup. Each member's data lives in data("me") "members",
 * keyed by member id, and is changed in place by what the member posts.
 */
class MeRoutes {
    static void register(StubServer server) {
        JSONObject me = server.data("me");
        JSONObject core = server.data("core");

        server.route("GET", "/public/commute/mileagerate", req ->
                StubServer.ok(new JSONObject().put("rate", me.getDouble("commute_mileage_rate"))));

        server.route("GET", "/member/dashboard", req -> withMe(server, me, req, (memberId, mine) -> me.getJSONObject("dashboard")));

        server.route("GET", "/member/benefits", req -> withMe(server, me, req, (memberId, mine) -> mine.getJSONObject("benefits")));

        // Impacts come from the member's benefit totals: 31 calories, 32 emissions, 33 gasoline,
        // 34 miles, 35 money.
        server.route("GET", "/member/dashboard/impacts", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONObject benefits = mine.getJSONObject("benefits");
            String[] keys = {"calories", "emissions", "gas", "miles", "savings"};
            JSONArray impacts = new JSONArray();
            for (int i = 0; i < keys.length; i++)
                impacts.put(new JSONObject().put("impact", 31 + i).put("value", benefits.optDouble(keys[i], 0)));
            return impacts;
        }));

        // The member's share of the metric among the competitors: 0 every member, 1 the members
        // of the same town, 2 those of the same organization (and location, when one is given).
        server.route("GET", "/member/dashboard/status", req -> withMe(server, me, req, (memberId, mine) -> {
            String metric = req.param("metric", "0");
            int competitor = req.intParam("competitor", 0);
            int locationId = req.intParam("location_id", 0);
            double total = 0;
            JSONObject members = me.getJSONObject("members");
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                JSONObject other = members.getJSONObject(it.next());
                boolean counts = competitor == 0
                        || (competitor == 1 && other.optString("town").equals(mine.optString("town")))
                        || (competitor == 2 && other.optInt("organization_id") == mine.optInt("organization_id")
                        && (locationId == 0 || other.optInt("location_id") == locationId));
                if (counts || other == mine)
                    total += other.getJSONObject("metrics").optDouble(metric, 0);
            }
            double value = mine.getJSONObject("metrics").optDouble(metric, 0);
            return new JSONObject().put("result", total > 0 ? value / total : 0);
        }));

        server.route("GET", "/member/dashboard/activity/modes", req -> withMe(server, me, req, (memberId, mine) ->
                new JSONObject().put("results", mine.getJSONArray("trips_by_mode"))));

        server.route("GET", "/member/dashboard/activity/overtime", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONObject period = mine.getJSONObject("trips_over_time").optJSONObject(req.param("time_period", ""));
            return period != null ? period : new JSONObject().put("interval", 0).put("results", new JSONArray());
        }));

        server.route("GET", "/member/dashboard/badges", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray earned = new JSONArray();
            JSONArray available = new JSONArray();
            JSONArray badges = me.getJSONArray("badges");
            for (int i = 0; i < badges.length(); i++) {
                JSONObject badge = new JSONObject(badges.getJSONObject(i).toString());
                JSONArray earnedBy = (JSONArray) badge.remove("earned_by");
                boolean hasIt = false;
                for (int j = 0; j < earnedBy.length(); j++)
                    hasIt |= earnedBy.getInt(j) == memberId;
                (hasIt ? earned : available).put(badge);
            }
            return new JSONObject().put("earned", earned).put("available", available);
        }));

        // A share keeps what the member shared, and answers with its id.
        for (String kind : new String[]{"impact", "status", "activity", "badge"}) {
            server.route("POST", "/member/share/" + kind, req -> withMe(server, me, req, (memberId, mine) -> {
                JSONArray shares = array(me, "shares");
                JSONObject share = new JSONObject().put("id", StubServer.nextId(shares)).put("member_id", memberId).put("kind", kind);
                for (String name : req.params.keySet())
                    share.put(name, req.param(name));
                shares.put(share);
                return new JSONObject().put("chart_id", share.getInt("id"));
            }));
        }

        server.route("GET", "/member/delete/reasons", req -> withMe(server, me, req, (memberId, mine) -> me.getJSONArray("delete_reasons")));

        server.route("POST", "/member/delete/reasons/{id}/selected", req -> withMe(server, me, req, (memberId, mine) -> {
            me.getJSONArray("delete_reason_selections").put(new JSONObject().put("member_id", memberId).put("reason_id", req.intPathParam("id")));
            return new JSONObject();
        }));

        server.route("GET", "/member/donotcontact", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray members = new JSONArray();
            JSONArray ids = mine.getJSONArray("do_not_contact");
            synchronized (core) {
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject member = CoreRoutes.memberWithId(core, ids.getInt(i));
                    if (member != null)
                        members.put(CoreDataRoutes.memberAsSeen(core, member, CoreRoutes.memberWithId(core, memberId)));
                }
            }
            return members;
        }));

        server.route("POST", "/member/donotcontact", req -> withMe(server, me, req, (memberId, mine) -> {
            int otherId = req.intParam("member_id", -1);
            synchronized (core) {
                if (CoreRoutes.memberWithId(core, otherId) == null)
                    return StubServer.Response.json(404, new JSONObject().put("message", "No such member"));
            }
            JSONArray ids = mine.getJSONArray("do_not_contact");
            removeInt(ids, otherId);
            ids.put(otherId);
            return new JSONObject();
        }));

        server.route("DELETE", "/member/donotcontact/{id}", req -> withMe(server, me, req, (memberId, mine) -> {
            removeInt(mine.getJSONArray("do_not_contact"), req.intPathParam("id"));
            return new JSONObject();
        }));

        server.route("GET", "/member/verifiedtrips/donotdisturb", req -> withMe(server, me, req, (memberId, mine) -> mine.getJSONObject("do_not_disturb")));

        // Custom schedules may not overlap (509) and are at most 10 (510).
        server.route("POST", "/member/verifiedtrips/donotdisturb", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray schedules = new JSONArray(req.param("schedules", "[]"));
            if (schedules.length() > 10)
                return StubServer.failure(510, "Too many schedules");
            TreeSet<Integer> taken = new TreeSet<>();
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                JSONArray days = schedule.getJSONArray("days");
                int start = schedule.getInt("start"), end = schedule.getInt("end");
                int length = ((end - start) % 1440 + 1440) % 1440;
                for (int d = 0; d < days.length(); d++)
                    for (int minute = 0; minute < length; minute++)
                        if (!taken.add((days.getInt(d) * 1440 + start + minute) % (7 * 1440)))
                            return StubServer.failure(509, "Schedules overlap");
            }
            JSONObject settings = new JSONObject()
                    .put("custom", Boolean.parseBoolean(req.param("custom", "false")))
                    .put("weekends", Boolean.parseBoolean(req.param("weekends", "false")))
                    .put("nights", Boolean.parseBoolean(req.param("nights", "false")))
                    .put("night_schedule", new JSONObject(req.param("night_schedule", "{}")))
                    .put("schedules", schedules);
            mine.put("do_not_disturb", settings);
            return settings;
        }));

        server.route("GET", "/member/vehicles", req -> withMe(server, me, req, (memberId, mine) -> mine.getJSONArray("vehicles")));

        server.route("POST", "/member/vehicles", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray vehicles = mine.getJSONArray("vehicles");
            JSONObject vehicle = new JSONObject()
                    .put("id", nextVehicleId(me))
                    .put("name", req.param("name", ""))
                    .put("make", req.param("make", ""))
                    .put("model", req.param("model", ""))
                    .put("color", req.param("color", ""))
                    .put("year", req.intParam("year", 0))
                    .put("mpg", Double.parseDouble(req.param("mpg", "0")))
                    .put("epa_id", req.intParam("epa_id", 0))
                    .put("primary", false)
                    .put("default", false);
            vehicles.put(vehicle);
            return new JSONObject().put("id", vehicle.getInt("id"));
        }));

        server.route("DELETE", "/member/vehicles/{id}", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray vehicles = mine.getJSONArray("vehicles");
            for (int i = vehicles.length() - 1; i >= 0; i--)
                if (vehicles.getJSONObject(i).getInt("id") == req.intPathParam("id"))
                    vehicles.remove(i);
            return new JSONObject();
        }));

        server.route("POST", "/member/vehicles/{id}/primary", req -> withMe(server, me, req, (memberId, mine) -> {
            JSONArray vehicles = mine.getJSONArray("vehicles");
            boolean found = false;
            for (int i = 0; i < vehicles.length(); i++)
                found |= vehicles.getJSONObject(i).getInt("id") == req.intPathParam("id");
            if (!found)
                return StubServer.Response.json(404, new JSONObject().put("message", "No such vehicle"));
            for (int i = 0; i < vehicles.length(); i++)
                vehicles.getJSONObject(i).put("primary", vehicles.getJSONObject(i).getInt("id") == req.intPathParam("id"));
            return new JSONObject();
        }));

        // The EPA lookup narrows the vehicle list field by field.
        server.route("GET", "/public/epa/years", req -> StubServer.ok(distinct(me, req, "year")));
        server.route("GET", "/public/epa/makes", req -> StubServer.ok(distinct(me, req, "make")));
        server.route("GET", "/public/epa/models", req -> StubServer.ok(distinct(me, req, "model")));
        server.route("GET", "/public/epa/options", req -> {
            JSONArray options = new JSONArray();
            for (JSONObject vehicle : epaMatching(me, req))
                options.put(new JSONObject().put("id", vehicle.getString("id")).put("text", vehicle.getString("text")));
            return StubServer.ok(options);
        });
        server.route("GET", "/public/epa/vehicles/{id}", req -> {
            JSONArray vehicles = me.getJSONObject("epa").getJSONArray("vehicles");
            for (int i = 0; i < vehicles.length(); i++)
                if (vehicles.getJSONObject(i).getString("id").equals(req.pathParam("id")))
                    return StubServer.ok(vehicles.getJSONObject(i));
            return StubServer.Response.json(404, new JSONObject().put("message", "No such vehicle"));
        });
    }

    interface MeHandler {
        Object handle(int memberId, JSONObject mine) throws Exception;
    }

    /**
     * Runs the handler with the signed-in member's me data, made empty on first use; no live
     * session gives HTTP 401. A JSONObject or JSONArray it returns is sent as data.
     */
    static Object withMe(StubServer server, JSONObject me, StubServer.Request req, MeHandler handler) throws Exception {
        int memberId = server.memberId(req);
        if (memberId < 0)
            return CoreRoutes.unauthorized();
        synchronized (me) {
            JSONObject members = me.getJSONObject("members");
            if (!members.has(String.valueOf(memberId)))
                members.put(String.valueOf(memberId), new JSONObject()
                        .put("vehicles", new JSONArray())
                        .put("do_not_contact", new JSONArray())
                        .put("do_not_disturb", new JSONObject().put("schedules", new JSONArray()))
                        .put("benefits", new JSONObject())
                        .put("metrics", new JSONObject())
                        .put("trips_by_mode", new JSONArray())
                        .put("trips_over_time", new JSONObject()));
            Object answer = handler.handle(memberId, members.getJSONObject(String.valueOf(memberId)));
            return answer instanceof StubServer.Response || (answer instanceof JSONObject && ((JSONObject) answer).has("data"))
                    ? answer : StubServer.ok(answer);
        }
    }

    private static JSONArray array(JSONObject object, String name) throws JSONException {
        if (!object.has(name))
            object.put(name, new JSONArray());
        return object.getJSONArray(name);
    }

    private static void removeInt(JSONArray array, int value) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--)
            if (array.getInt(i) == value)
                array.remove(i);
    }

    private static int nextVehicleId(JSONObject me) throws JSONException {
        int max = 0;
        JSONObject members = me.getJSONObject("members");
        for (Iterator<String> it = members.keys(); it.hasNext(); )
            max = Math.max(max, StubServer.nextId(members.getJSONObject(it.next()).getJSONArray("vehicles")) - 1);
        return max + 1;
    }

    /** The EPA vehicles that match the year, make and model given, those not given matching all. */
    private static java.util.List<JSONObject> epaMatching(JSONObject me, StubServer.Request req) throws JSONException {
        java.util.List<JSONObject> matching = new java.util.ArrayList<>();
        JSONArray vehicles = me.getJSONObject("epa").getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (req.param("year", vehicle.getString("year")).equals(vehicle.getString("year"))
                    && req.param("make", vehicle.getString("make")).equals(vehicle.getString("make"))
                    && req.param("model", vehicle.getString("model")).equals(vehicle.getString("model")))
                matching.add(vehicle);
        }
        return matching;
    }

    private static JSONArray distinct(JSONObject me, StubServer.Request req, String field) throws JSONException {
        TreeSet<String> values = new TreeSet<>();
        for (JSONObject vehicle : epaMatching(me, req))
            values.add(vehicle.getString(field));
        return new JSONArray(values);
    }
}
