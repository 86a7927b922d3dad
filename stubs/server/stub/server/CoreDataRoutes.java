/*
 * Registers HTTP routes on the StubServer that read and change one shared JSON object,
 * data("core"), and every route holds the lock on that object while it works. At registration the
 * seed file fills in only the keys the store lacks, so keys already present are kept. The seed's
 * folder comes from the stub.seed system property, else stubs/server/seed, and a malformed seed
 * becomes an IOException naming the file. Public routes answer straight from the store. Member
 * routes go through CoreRoutes.withMember, which finds the signed-in member and hands the handler
 * that stored JSON object to read or change. The lookup helpers scan arrays in order and return
 * the stored objects themselves, so changes made to them stay in the store.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Locale;

/**
 * Part of the stub Qummute web API (see StubServer): regions, social networks, partner
 * organizations, organizations and their search, the postal address check, the member's saved
 * locations, email notification settings and devices, and other members as a member sees them.
 * Its seed (seed/coredata.json) joins data("core"), so that the member endpoints of CoreRoutes
 * see the same organizations.
 */
class CoreDataRoutes {

    static void register(StubServer server) throws IOException {
        JSONObject core = server.data("core");
        Path file = Paths.get(System.getProperty("stub.seed", "stubs/server/seed"), "coredata.json");
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            synchronized (core) {
                Iterator<String> keys = seed.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!core.has(key))
                        core.put(key, seed.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }

        server.route("GET", "/public/regions", req -> {
            synchronized (core) {
                return StubServer.ok(core.getJSONArray("regions"));
            }
        });

        server.route("GET", "/public/regions/welcome", req -> {
            synchronized (core) {
                JSONArray regions = new JSONArray();
                JSONArray all = core.getJSONArray("regions");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).optBoolean("welcome"))
                        regions.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("name", all.getJSONObject(i).optString("name")));
                }
                return StubServer.ok(regions);
            }
        });

        server.route("GET", "/public/socialnetworks", req -> {
            synchronized (core) {
                return StubServer.ok(forRegion(core.getJSONArray("social_networks"), req.intParam("region", 0)));
            }
        });

        server.route("GET", "/public/partnerorgs", req -> {
            synchronized (core) {
                JSONObject program = forRegion(core.getJSONArray("partner_programs"), req.intParam("region", 0));
                JSONArray organizations = new JSONArray();
                JSONArray ids = program.optJSONArray("organizations");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject organization = organizationWithId(core, ids.getInt(i));
                    if (organization != null)
                        organizations.put(organization);
                }
                return StubServer.ok(new JSONObject().put("label", program.optString("label"))
                        .put("description", program.optString("description")).put("organizations", organizations));
            }
        });

        // Search by a part of the name, or by website ignoring its protocol and "www."
        server.route("GET", "/public/organizations", req -> {
            synchronized (core) {
                String name = req.param("name", "").trim().toLowerCase(Locale.US);
                String url = site(req.param("url", ""));
                JSONArray found = new JSONArray();
                JSONArray organizations = core.getJSONArray("organizations");
                for (int i = 0; i < organizations.length(); i++) {
                    JSONObject organization = organizations.getJSONObject(i);
                    boolean match = !url.isEmpty() ? site(organization.optString("website")).equals(url)
                            : !name.isEmpty() && organization.optString("name").toLowerCase(Locale.US).contains(name);
                    if (match)
                        found.put(organization);
                }
                return StubServer.ok(found);
            }
        });

        server.route("GET", "/public/organizations/invalidnames", req -> {
            synchronized (core) {
                return StubServer.ok(core.getJSONArray("invalid_org_names"));
            }
        });

        server.route("GET", "/public/organizations/{id}", req -> {
            synchronized (core) {
                JSONObject organization = organizationWithId(core, req.intPathParam("id"));
                return organization != null ? StubServer.ok(organization) : StubServer.failure(404, "No such organization");
            }
        });

        // The postal service's form of an address it knows, or no address
        server.route("GET", "/public/usps/verify", req -> {
            synchronized (core) {
                String street = postal(req.param("address1", ""));
                String city = postal(req.param("city", ""));
                String state = postal(req.param("state", ""));
                String zip = req.param("zip", "").trim();
                JSONArray addresses = core.getJSONArray("usps_addresses");
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject address = addresses.getJSONObject(i);
                    boolean sameZip = !zip.isEmpty() && address.getString("zip").startsWith(zip.length() >= 5 ? zip.substring(0, 5) : zip);
                    boolean sameCity = address.getString("city").equals(city) && address.getString("state").equals(state);
                    if (address.getString("address1").equals(street) && (sameZip || sameCity))
                        return StubServer.ok(new JSONObject(address.toString()).put("address2", postal(req.param("address2", ""))));
                }
                return StubServer.ok(new JSONObject());
            }
        });

        // Saved locations: the organization's chosen location (type 1), home (type 2) and others (type 3)
        server.route("GET", "/member/locations", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONArray locations = new JSONArray();
            JSONObject organizationLocation = organizationLocation(core, member);
            if (organizationLocation != null)
                locations.put(organizationLocation);
            if (member.optJSONObject("home") != null)
                locations.put(new JSONObject(member.getJSONObject("home").toString()).put("type", 2));
            JSONArray saved = core.getJSONArray("saved_locations");
            for (int i = 0; i < saved.length(); i++) {
                if (saved.getJSONObject(i).optInt("member_id") == member.optInt("member_id"))
                    locations.put(saved.getJSONObject(i));
            }
            return locations;
        }));

        // An id of -1 adds a location; home and other locations can be changed
        server.route("POST", "/member/locations/put", req -> CoreRoutes.withMember(server, core, req, member -> {
            int id = req.intParam("id", -1);
            JSONObject sent = new JSONObject();
            for (String key : new String[]{"name", "address1", "address2", "city", "state", "zip", "placeId"})
                sent.put(key, req.param(key, ""));
            sent.put("latitude", Double.parseDouble(req.param("latitude", "0")))
                    .put("longitude", Double.parseDouble(req.param("longitude", "0")));
            JSONObject home = member.optJSONObject("home");
            if (home != null && id > 0 && home.optInt("id") == id) {
                copy(sent, home);
                return new JSONObject(home.toString()).put("type", 2);
            }
            JSONArray saved = core.getJSONArray("saved_locations");
            if (id <= 0) {
                int nextId = 5001;
                for (int i = 0; i < saved.length(); i++)
                    nextId = Math.max(nextId, saved.getJSONObject(i).optInt("id") + 1);
                JSONObject location = sent.put("member_id", member.optInt("member_id")).put("id", nextId)
                        .put("type", 3).put("tripProfiles", new JSONArray());
                saved.put(location);
                return location;
            }
            JSONObject location = savedLocation(core, member, id);
            if (location == null)
                return StubServer.failure(1, "This location can't be changed").getJSONObject("data");
            copy(sent, location);
            return location;
        }));

        server.route("GET", "/member/locations/{id}/delete", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONObject location = savedLocation(core, member, req.intPathParam("id"));
            if (location == null)
                return StubServer.failure(1, "This location can't be deleted").getJSONObject("data");
            if (location.getJSONArray("tripProfiles").length() > 0)
                return StubServer.failure(2, "Trip profiles use this location").getJSONObject("data");
            JSONArray saved = core.getJSONArray("saved_locations");
            for (int i = saved.length() - 1; i >= 0; i--) {
                if (saved.getJSONObject(i) == location)
                    saved.remove(i);
            }
            return new JSONObject();
        }));

        server.route("GET", "/member/emailnotifications", req -> CoreRoutes.withMember(server, core, req,
                member -> emailNotifications(core, member)));

        // The member's own addresses are kept; only what each is sent changes
        server.route("POST", "/member/emailnotifications", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONObject settings = emailNotifications(core, member);
            for (String block : new String[]{"primary", "secondary"}) {
                JSONObject flags = settings.getJSONObject(block);
                for (String flag : new String[]{"whatsNew", "features", "special", "drawing", "member", "record", "races", "autoRecord", "recurring"}) {
                    String value = req.param(block + "[" + flag + "]");
                    if (value != null)
                        flags.put(flag, !flags.optString("email").isEmpty() && Boolean.parseBoolean(value));
                }
            }
            return settings;
        }));

        server.route("POST", "/member/devices", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONArray devices = core.getJSONArray("devices");
            for (int i = devices.length() - 1; i >= 0; i--) {
                if (devices.getJSONObject(i).optString("device").equals(req.param("device", "")))
                    devices.remove(i);
            }
            devices.put(new JSONObject().put("member_id", member.optInt("member_id")).put("device", req.param("device", ""))
                    .put("token", req.param("token", "")).put("platform", req.param("platform", "")));
            return new JSONObject();
        }));

        // Members whose username or name holds the text, the searching member left out
        server.route("GET", "/member/members/search", req -> CoreRoutes.withMember(server, core, req, member -> {
            String text = req.param("q", "").trim().toLowerCase(Locale.US);
            JSONArray found = new JSONArray();
            JSONArray members = core.getJSONArray("members");
            for (int i = 0; i < members.length() && !text.isEmpty(); i++) {
                JSONObject other = members.getJSONObject(i);
                String names = (other.optString("username") + " " + other.optString("first_name") + " " + other.optString("last_name")).toLowerCase(Locale.US);
                if (other != member && names.contains(text))
                    found.put(memberAsSeen(core, other, member));
            }
            return found;
        }));

        server.route("GET", "/member/members/{id}", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONObject other = CoreRoutes.memberWithId(core, req.intPathParam("id"));
            return other != null ? memberAsSeen(core, other, member) : commuter(server, req.intPathParam("id"));
        }));

        // A match's places: from home to the organization's chosen location, for each way asked for
        server.route("GET", "/member/matches/{search}/members/{id}", req -> CoreRoutes.withMember(server, core, req, member -> {
            JSONObject other = CoreRoutes.memberWithId(core, req.intPathParam("id"));
            if (other == null)
                return StubServer.failure(404, "No such member").getJSONObject("data");
            JSONObject seen = memberAsSeen(core, other, member);
            JSONObject destination = organizationLocation(core, other);
            for (String way : new String[]{"driving", "transit", "bike", "walk"}) {
                if (Boolean.parseBoolean(req.param(way, "false")) && other.optJSONObject("home") != null && destination != null)
                    seen.put(way + "Origin", other.getJSONObject("home")).put(way + "Destination", destination);
            }
            return seen;
        }));
    }

    /**
     * A commuter of the rides data (seed/rides.json), as the matches show them; else a failure.
     */
    static JSONObject commuter(StubServer server, int id) throws JSONException {
        JSONArray commuters = server.data("rides").getJSONArray("commuters");
        for (int i = 0; i < commuters.length(); i++)
            if (commuters.getJSONObject(i).getJSONObject("member").optInt("id") == id)
                return commuters.getJSONObject(i).getJSONObject("member");
        return StubServer.failure(404, "No such member").getJSONObject("data");
    }

    /**
     * The entry for the region, else the one for region 0.
     */
    private static JSONObject forRegion(JSONArray entries, int region) throws JSONException {
        JSONObject fallback = new JSONObject();
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optInt("region") == region)
                return entries.getJSONObject(i);
            if (entries.getJSONObject(i).optInt("region") == 0)
                fallback = entries.getJSONObject(i);
        }
        return fallback;
    }

    private static JSONObject organizationWithId(JSONObject core, int id) throws JSONException {
        JSONArray organizations = core.getJSONArray("organizations");
        for (int i = 0; i < organizations.length(); i++) {
            if (organizations.getJSONObject(i).optInt("id") == id)
                return organizations.getJSONObject(i);
        }
        return null;
    }

    private static String site(String url) {
        return url.trim().toLowerCase(Locale.US).replaceFirst("^[a-z]+://", "").replaceFirst("^www\\.", "").replaceFirst("/+$", "");
    }

    private static final String[][] POSTAL_WORDS = {{"STREET", "ST"}, {"AVENUE", "AVE"}, {"ROAD", "RD"}, {"DRIVE", "DR"},
            {"BOULEVARD", "BLVD"}, {"LANE", "LN"}, {"COURT", "CT"}, {"PLACE", "PL"}, {"PARKWAY", "PKWY"}, {"NORTH", "N"},
            {"SOUTH", "S"}, {"EAST", "E"}, {"WEST", "W"}, {"APARTMENT", "APT"}, {"SUITE", "STE"}};

    /**
     * Upper case, without punctuation, single spaces and the postal abbreviations.
     */
    private static String postal(String text) {
        StringBuilder builder = new StringBuilder();
        for (String word : text.toUpperCase(Locale.US).replaceAll("[.,#]", " ").trim().split("\\s+")) {
            for (String[] abbreviation : POSTAL_WORDS) {
                if (word.equals(abbreviation[0]))
                    word = abbreviation[1];
            }
            builder.append(builder.length() > 0 && !word.isEmpty() ? " " : "").append(word);
        }
        return builder.toString();
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static JSONObject savedLocation(JSONObject core, JSONObject member, int id) throws JSONException {
        JSONArray saved = core.getJSONArray("saved_locations");
        for (int i = 0; i < saved.length(); i++) {
            JSONObject location = saved.getJSONObject(i);
            if (location.optInt("id") == id && location.optInt("member_id") == member.optInt("member_id"))
                return location;
        }
        return null;
    }

    /**
     * The location the member chose among their organization's, or null.
     */
    private static JSONObject organizationLocation(JSONObject core, JSONObject member) throws JSONException {
        JSONObject chosen = member.optJSONObject("organization");
        if (chosen == null)
            return null;
        JSONObject organization = organizationWithId(core, chosen.optInt("id"));
        JSONArray locations = organization != null ? organization.getJSONArray("locations") : new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).optInt("id") == chosen.optInt("selected_location_id", -1))
                return locations.getJSONObject(i);
        }
        return null;
    }

    /**
     * The member's settings, made on first use: every email for an address the member has.
     */
    private static JSONObject emailNotifications(JSONObject core, JSONObject member) throws JSONException {
        JSONObject all = core.getJSONObject("email_notifications");
        String key = String.valueOf(member.optInt("member_id"));
        if (!all.has(key)) {
            JSONObject settings = new JSONObject().put("recurringTripCount", 0);
            for (String block : new String[]{"primary", "secondary"}) {
                String email = member.optString(block + "_email");
                JSONObject flags = new JSONObject();
                for (String flag : new String[]{"whatsNew", "features", "special", "drawing", "member", "record", "races", "autoRecord", "recurring"})
                    flags.put(flag, !email.isEmpty());
                settings.put(block, flags);
            }
            all.put(key, settings);
        }
        JSONObject settings = all.getJSONObject(key);
        settings.getJSONObject("primary").put("email", member.optString("primary_email"));
        settings.getJSONObject("secondary").put("email", member.optString("secondary_email"));
        return settings;
    }

    /**
     * Another member's public profile, with the viewer's flag on and preference for them.
     */
    static JSONObject memberAsSeen(JSONObject core, JSONObject other, JSONObject viewer) throws JSONException {
        String id = String.valueOf(other.optInt("member_id"));
        boolean phoneShared = other.optBoolean("phone_call") || other.optBoolean("phone_text");
        // No photo is no address (null), not an empty one
        Object photo = other.optString("photo_url").isEmpty() ? JSONObject.NULL : other.optString("photo_url");
        JSONObject seen = new JSONObject()
                .put("id", other.optInt("member_id"))
                .put("username", other.optString("username"))
                .put("fullname", (other.optString("first_name") + " " + other.optString("last_name")).trim())
                .put("gender", other.optInt("gender"))
                .put("smokes", other.optInt("smokes"))
                .put("phone", phoneShared ? other.optString("phone") : "")
                .put("phoneOnly", other.optBoolean("phone_only"))
                .put("aboutMe", other.optString("about_me"))
                .put("commuteDays", other.optJSONArray("commute_days") != null ? other.getJSONArray("commute_days") : new JSONArray())
                .put("departTime", other.optInt("depart_time", -1))
                .put("returnTime", other.optInt("return_time", -1))
                .put("languages", other.optJSONArray("languages") != null ? other.getJSONArray("languages") : new JSONArray())
                .put("covidVaccinated", other.optBoolean("covid_vaccinated"))
                .put("covidMask", other.optBoolean("covid_mask"))
                .put("preference", viewer.optJSONObject("preferences") != null ? viewer.getJSONObject("preferences").optInt(id, 0) : 0)
                .put("photo", new JSONObject().put("small", photo).put("large", photo));
        JSONObject flags = viewer.optJSONObject("flags");
        boolean red = flags != null && Boolean.parseBoolean(flags.optString(id, "false"));
        seen.put("flag", new JSONObject().put("red", red).put("flaggerId", red ? viewer.optInt("member_id") : 0));
        if (other.optJSONObject("home") != null)
            seen.put("home", other.getJSONObject("home"));
        if (other.optJSONObject("organization") != null) {
            JSONObject organization = organizationWithId(core, other.getJSONObject("organization").optInt("id"));
            seen.put("organization", organization != null ? new JSONObject(organization.toString())
                    .put("selected_location_id", other.getJSONObject("organization").optInt("selected_location_id", 0))
                    : other.getJSONObject("organization"));
        }
        if (other.optJSONObject("travel_criteria") != null)
            seen.put("travelCriteria", other.getJSONObject("travel_criteria"));
        return seen;
    }
}
