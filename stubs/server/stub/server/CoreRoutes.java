/*
 * Registers the brand, legal, session and member routes on the StubServer over the shared
 * data("core") object, and holds the helpers that CoreDataRoutes builds on. Signing in or joining
 * stores a random refresh token under core "refresh_tokens", mapped to the member id, and asks the
 * server for a session token. Signing in with a refresh token removes that token, so each one
 * works once. Member routes run through withMember, which resolves the session's member id, holds
 * the lock on core, and hands the handler the stored member object to change in place. It then
 * removes the secret fields only when the handler returns that very object, checked by identity.
 * Phone and email verification codes are six random digits that are printed to the server's
 * console and kept on the member until they are matched.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;

/**
 * Part of the stub Qummute web API (see StubServer): brands, legal documents, and members with
 * their sessions: sign in (with a password or a refresh token), join, sign out, and the member's
 * info, profile, contact info, supervisor, photo and points. Members live in data("core")
 * "members"; each answer about the member is the member as stored, without its password.
 */
class CoreRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        JSONObject core = server.data("core");

        server.route("GET", "/public/brand", req -> {
            JSONObject brand = brandForDomain(core, req.param("domain", ""));
            if (brand == null)
                return StubServer.Response.json(404, new JSONObject().put("message", "Unknown domain"));
            return StubServer.ok(brand);
        });

        server.route("GET", "/public/legal", req -> {
            int region = req.intParam("region", 0);
            JSONArray documents = new JSONArray();
            synchronized (core) {
                JSONArray all = core.optJSONArray("legal_documents");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject document = all.getJSONObject(i);
                    int documentRegion = document.optInt("region", 0);
                    if (documentRegion == 0 || documentRegion == region)
                        documents.put(document);
                }
            }
            return StubServer.ok(documents);
        });

        server.route("POST", "/public/signin", req -> {
            synchronized (core) {
                JSONObject member;
                if (req.param("refresh_token") != null) {
                    JSONObject refreshTokens = core.getJSONObject("refresh_tokens");
                    member = memberWithId(core, refreshTokens.optInt(req.param("refresh_token"), -1));
                    if (member == null)
                        return StubServer.failure(601, "The session has ended. Please sign in again.");
                    refreshTokens.remove(req.param("refresh_token"));
                } else {
                    member = memberWithEmail(core, req.param("email", ""));
                    if (member == null || !member.optString("password").equals(req.param("password", "")))
                        return StubServer.failure(601, "Incorrect email or password");
                    JSONObject redirect = otherBrand(core, req.param("domain", ""), member.optInt("region_id"));
                    if (redirect != null) {
                        JSONObject answer = StubServer.failure(5005, "This account belongs to "
                                + redirect.optString("app_name") + ". Please use its app.");
                        answer.getJSONObject("data").put("app_name", redirect.optString("app_name"))
                                .put("url", redirect.optString("android_app_link"));
                        return answer;
                    }
                }
                return StubServer.ok(session(server, core, member));
            }
        });

        server.route("POST", "/public/join", req -> {
            synchronized (core) {
                String email = req.param("email", "").trim();
                if (email.isEmpty() || req.param("password", "").isEmpty())
                    return StubServer.failure(1, "Email and password are required");
                if (memberWithEmail(core, email) != null)
                    return StubServer.failure(2, "The email address is already in use");
                JSONArray members = core.getJSONArray("members");
                JSONObject member = new JSONObject(core.getJSONObject("new_member").toString())
                        .put("member_id", StubServer.nextId(members, "member_id"))
                        .put("email", email)
                        .put("primary_email", email)
                        .put("password", req.param("password"))
                        .put("first_name", req.param("first_name", ""))
                        .put("last_name", req.param("last_name", ""))
                        .put("region_id", req.intParam("region_id", 0))
                        .put("partner_org_id", req.intParam("partner_org_id", 0))
                        .put("partner_org_affiliation_id", req.intParam("partner_org_affiliation_id", 0));
                members.put(member);
                return StubServer.ok(session(server, core, member));
            }
        });

        server.route("POST", "/member/signout", req -> {
            if (server.memberId(req) < 0)
                return unauthorized();
            server.endSession(req.token());
            return StubServer.ok(new JSONObject());
        });

        server.route("POST", "/public/password/reset", req -> {
            synchronized (core) {
                JSONObject member = memberWithEmail(core, req.param("email", ""));
                if (member == null)
                    return StubServer.failure(5001, "No member has this email address");
                member.put("password_reset_requested", true);
                return StubServer.ok(new JSONObject());
            }
        });

        server.route("GET", "/public/email/check", req -> {
            synchronized (core) {
                return StubServer.ok(new JSONObject().put("in_use", memberWithEmail(core, req.param("email", "")) != null));
            }
        });

        // The member as stored
        for (String path : new String[]{"/member/profile", "/member/contactinfo",
                "/member/supervisor", "/member/photo", "/member/points"}) {
            server.route("GET", path, req -> withMember(server, core, req, member -> member));
        }
        // The record trip info: the member with the per-mode long trip warnings
        server.route("GET", "/member/info", req -> withMember(server, core, req,
                member -> new JSONObject(member.toString()).put("validations", core.getJSONArray("trip_validations"))));

        server.route("GET", "/member/username/check", req -> withMember(server, core, req, member -> {
            String username = req.param("username", "");
            int valid = 0;
            if (!username.matches("[A-Za-z0-9_]*"))
                valid = 1;
            else if (username.length() < 6)
                valid = 2;
            else if (username.length() > 16)
                valid = 3;
            else if (core.optJSONArray("reserved_usernames").toString().toLowerCase().contains("\"" + username.toLowerCase() + "\""))
                valid = 5;
            else {
                for (int i = 0; i < core.getJSONArray("members").length(); i++) {
                    JSONObject other = core.getJSONArray("members").getJSONObject(i);
                    if (other != member && username.equalsIgnoreCase(other.optString("username")))
                        valid = 4;
                }
            }
            return new JSONObject().put("valid", valid);
        }));

        server.route("POST", "/member/profile", req -> withMember(server, core, req, member -> {
            for (String key : new String[]{"username", "first_name", "last_name", "about_me"})
                if (req.param(key) != null)
                    member.put(key, req.param(key));
            for (String key : new String[]{"gender", "smokes", "commuter", "time_zone_id", "depart_time", "return_time"})
                if (req.param(key) != null)
                    member.put(key, req.intParam(key, 0));
            for (String key : new String[]{"covid_vaccinated", "covid_mask"})
                if (req.param(key) != null)
                    member.put(key, Boolean.parseBoolean(req.param(key)));
            if (req.param("baseline_days") != null)
                member.put("baseline_setup", true).put("baseline_days", req.intParam("baseline_days", 0))
                        .put("baseline_mode", req.intParam("baseline_mode", 0));
            member.put("languages", new JSONArray(req.params("languages[]")));
            JSONArray commuteDays = new JSONArray();
            for (String day : req.params("commute_days[]"))
                commuteDays.put(Integer.parseInt(day));
            member.put("commute_days", commuteDays);
            JSONObject travelCriteria = new JSONObject();
            for (String key : new String[]{"bike", "walk", "transit", "rideshare", "carpooling_vehicle"})
                travelCriteria.put(key, Boolean.parseBoolean(req.param("travel_criteria[" + key + "]", "false")));
            for (String key : new String[]{"gender", "smoke", "carpooling_role"})
                travelCriteria.put(key, req.intParam("travel_criteria[" + key + "]", 0));
            member.put("travel_criteria", travelCriteria);
            JSONObject home = prefixed(req, "home");
            if (home.length() > 0) {
                for (String key : new String[]{"id", "type"})
                    home.put(key, home.optInt(key, 0));
                if (home.optInt("id") <= 0)
                    home.put("id", member.optInt("member_id") * 1000 + 1);
                home.put("latitude", home.optDouble("latitude", 0)).put("longitude", home.optDouble("longitude", 0));
                member.put("home", home);
            }
            member.put("organization", organization(core, prefixed(req, "organization")));
            member.put("account_setup", !member.optString("first_name").isEmpty() && home.length() > 0)
                    .put("profile_expired", false);
            return member;
        }));

        server.route("POST", "/member/contactinfo", req -> withMember(server, core, req, member -> {
            String email = req.param("primary_email", member.optString("primary_email"));
            JSONObject owner = memberWithEmail(core, email);
            if (owner != null && owner != member)
                return StubServer.failure(500, "The email address belongs to another member").getJSONObject("data");
            String phone = req.param("phone", "");
            boolean text = Boolean.parseBoolean(req.param("phone_text", "false"));
            if (text && !phone.equals(member.optString("verified_phone"))) {
                String code = req.param("code");
                if (code == null) {
                    String newCode = String.format("%06d", RANDOM.nextInt(1000000));
                    member.put("pending_phone_code", newCode);
                    System.out.println("Stub server: phone verification code for " + phone + " is " + newCode);
                    return new JSONObject().put("verify_phone", true);
                }
                if (!code.equals(member.optString("pending_phone_code")))
                    return StubServer.failure(501, "The verification code is not correct").getJSONObject("data");
                member.put("verified_phone", phone).remove("pending_phone_code");
            }
            if (!email.equalsIgnoreCase(member.optString("primary_email")))
                member.put("primary_email_verify", 2).put("email", email);
            member.put("primary_email", email)
                    .put("secondary_email", req.param("secondary_email", ""))
                    .put("phone", phone)
                    .put("phone2", req.param("phone2", ""))
                    .put("phone_call", Boolean.parseBoolean(req.param("phone_call", "false")))
                    .put("phone_text", text)
                    .put("phone_only", Boolean.parseBoolean(req.param("phone_only", "false")))
                    .put("mailing_name", req.param("mailing_name", ""))
                    .put("mailing_address", prefixed(req, "mailing_address"));
            return member;
        }));

        server.route("POST", "/member/email/resend", req -> withMember(server, core, req, member -> {
            member.put("email_verify_code", String.format("%06d", RANDOM.nextInt(1000000)));
            System.out.println("Stub server: email verification code for " + member.optString("primary_email")
                    + " is " + member.optString("email_verify_code"));
            return new JSONObject();
        }));

        server.route("POST", "/member/email/verify", req -> withMember(server, core, req, member -> {
            if (!req.param("code", "").equals(member.optString("email_verify_code", null)))
                return StubServer.failure(1, "The code is not correct").getJSONObject("data");
            member.put("primary_email_verify", 1).put("verify_email", false).remove("email_verify_code");
            return member;
        }));

        server.route("POST", "/member/password", req -> withMember(server, core, req, member -> {
            if (!member.optString("password").equals(req.param("current_password", "")))
                return StubServer.failure(1, "The current password is not correct").getJSONObject("data");
            if (member.optString("password").equals(req.param("new_password", "")))
                return StubServer.failure(2, "The new password is the current one").getJSONObject("data");
            member.put("password", req.param("new_password")).put("password_expired", false);
            return new JSONObject();
        }));

        server.route("POST", "/member/supervisor", req -> withMember(server, core, req, member -> {
            JSONObject supervisor = new JSONObject();
            for (String key : new String[]{"first_name", "last_name", "email", "phone", "extension"})
                supervisor.put(key, req.param(key, ""));
            member.put("supervisor", supervisor);
            return member;
        }));

        server.route("POST", "/member/photo", req -> withMember(server, core, req, member -> {
            byte[] photo = req.files.get("file");
            if (photo == null || photo.length == 0)
                return StubServer.failure(1, "No photo was sent").getJSONObject("data");
            server.photos.put(member.optInt("member_id"), photo);
            member.put("photo_url", "/public/photos/" + member.optInt("member_id") + ".jpg?v=" + System.currentTimeMillis());
            return member;
        }));

        server.route("DELETE", "/member/photo", req -> withMember(server, core, req, member -> {
            server.photos.remove(member.optInt("member_id"));
            member.put("photo_url", "");
            return member;
        }));

        server.route("GET", "/public/photos/{file}", req -> {
            byte[] photo = server.photos.get(Integer.parseInt(req.pathParam("file").replace(".jpg", "")));
            return photo == null ? StubServer.Response.json(404, new JSONObject().put("message", "No photo"))
                    : new StubServer.Response(200, "image/jpeg", photo);
        });

        server.route("POST", "/member/members/{id}/message", req -> withMember(server, core, req, member -> {
            // To a member, or to a matched commuter of the rides data
            if (memberWithId(core, req.intPathParam("id")) == null && CoreDataRoutes.commuter(server, req.intPathParam("id")).has("status"))
                return StubServer.failure(1, "No such member").getJSONObject("data");
            JSONObject message = new JSONObject().put("from", member.optInt("member_id"))
                    .put("to", req.intPathParam("id"))
                    .put("message", req.param("message", ""))
                    .put("email", req.param("email", ""))
                    .put("trip_type", req.intParam("trip_type", 1));
            if (req.param("date") != null)
                message.put("date", Long.parseLong(req.param("date")));
            core.getJSONArray("member_messages").put(message);
            return new JSONObject();
        }));

        for (String setting : new String[]{"flag", "preference"}) {
            server.route("POST", "/member/members/{id}/" + setting, req -> withMember(server, core, req, member -> {
                if (memberWithId(core, req.intPathParam("id")) == null)
                    return StubServer.failure(1, "No such member").getJSONObject("data");
                JSONObject settings = member.has(setting + "s") ? member.getJSONObject(setting + "s") : new JSONObject();
                settings.put(req.pathParam("id"), req.param(setting, ""));
                member.put(setting + "s", settings);
                return new JSONObject();
            }));
        }

        server.route("POST", "/member/delete", req -> withMember(server, core, req, member -> {
            JSONArray members = core.getJSONArray("members");
            for (int i = 0; i < members.length(); i++)
                if (members.getJSONObject(i) == member)
                    members.remove(i);
            core.getJSONArray("deleted_members").put(new JSONObject()
                    .put("member_id", member.optInt("member_id"))
                    .put("reason", req.param("reason", ""))
                    .put("feedback", req.param("feedback", "")));
            server.endSession(req.token());
            return new JSONObject();
        }));
    }

    interface MemberHandler {
        Object handle(JSONObject member) throws Exception;
    }

    /**
     * Runs the handler with the signed-in member; a JSONObject it returns is sent as data (the
     * member itself without its secrets). No live session gives HTTP 401.
     */
    static Object withMember(StubServer server, JSONObject core, StubServer.Request req, MemberHandler handler) throws Exception {
        int memberId = server.memberId(req);
        synchronized (core) {
            JSONObject member = memberWithId(core, memberId);
            if (member == null)
                return unauthorized();
            Object answer = handler.handle(member);
            return StubServer.ok(answer == member ? publicMember(member) : answer);
        }
    }

    static StubServer.Response unauthorized() throws JSONException {
        return StubServer.Response.json(401, new JSONObject().put("message", "Not signed in"));
    }

    static JSONObject publicMember(JSONObject member) throws JSONException {
        JSONObject copy = new JSONObject(member.toString());
        for (String secret : new String[]{"password", "pending_phone_code", "email_verify_code", "verified_phone"})
            copy.remove(secret);
        return copy;
    }

    static JSONObject memberWithId(JSONObject core, int memberId) throws JSONException {
        JSONArray members = core.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).optInt("member_id") == memberId)
                return members.getJSONObject(i);
        return null;
    }

    static JSONObject memberWithEmail(JSONObject core, String email) throws JSONException {
        JSONArray members = core.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).optString("email").equalsIgnoreCase(email.trim()))
                return members.getJSONObject(i);
        return null;
    }

    private static JSONObject brandForDomain(JSONObject core, String domain) throws JSONException {
        synchronized (core) {
            JSONArray brands = core.getJSONArray("brands");
            for (int i = 0; i < brands.length(); i++)
                if (brands.getJSONObject(i).optString("domain").equalsIgnoreCase(domain))
                    return brands.getJSONObject(i);
            return null;
        }
    }

    /**
     * The brand whose region a member joined, when the app asking is another brand's.
     */
    private static JSONObject otherBrand(JSONObject core, String domain, int regionId) throws JSONException {
        JSONObject brand = brandForDomain(core, domain);
        if (brand == null || brand.optInt("id") <= 0 || brand.optInt("id") == regionId)
            return null;
        JSONArray brands = core.getJSONArray("brands");
        for (int i = 0; i < brands.length(); i++)
            if (brands.getJSONObject(i).optInt("id") == regionId)
                return brands.getJSONObject(i);
        return null;
    }

    /**
     * A new session: a JWT for the member and a one-time refresh token that renews it.
     */
    private static JSONObject session(StubServer server, JSONObject core, JSONObject member) throws JSONException {
        String refreshToken = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        core.getJSONObject("refresh_tokens").put(refreshToken, member.optInt("member_id"));
        return new JSONObject()
                .put("token", server.newSession(member.optInt("member_id"), core.optLong("token_lifetime_seconds", 3600)))
                .put("refresh_token", refreshToken)
                .put("member_id", member.optInt("member_id"));
    }

    /**
     * The fields sent as prefix[key], as one object.
     */
    private static JSONObject prefixed(StubServer.Request req, String prefix) throws JSONException {
        JSONObject object = new JSONObject();
        for (String name : req.params.keySet()) {
            if (name.startsWith(prefix + "[") && name.endsWith("]"))
                object.put(name.substring(prefix.length() + 1, name.length() - 1), req.param(name));
        }
        return object;
    }

    /**
     * The organization chosen in a profile: the known one with that id (or a new one with the
     * given name), with the chosen location, affiliation and subgroup.
     */
    private static Object organization(JSONObject core, JSONObject chosen) throws JSONException {
        if (chosen.length() == 0)
            return JSONObject.NULL;
        JSONObject organization = null;
        JSONArray organizations = core.optJSONArray("organizations");
        for (int i = 0; organizations != null && i < organizations.length(); i++)
            if (organizations.getJSONObject(i).optInt("id") == chosen.optInt("id", -1))
                organization = new JSONObject(organizations.getJSONObject(i).toString());
        if (organization == null)
            organization = new JSONObject().put("id", chosen.optInt("id", -1)).put("name", chosen.optString("name"));
        Iterator<String> keys = chosen.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("id") && !key.equals("name"))
                organization.put("selected_" + key, chosen.get(key));
        }
        return organization;
    }
}
