package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stub Qummute web API (see StubServer): the endpoints of the rewards domain. The
 * reward catalogue and redeeming (points kept on the member in data("core")), redemptions,
 * points awards, messages and polls, help topics, contact us, cobrand pages, special events and
 * race events. Everything lives in data("rewards"), first read from seed/rewards.json, and is
 * changed in place by what members post. Member routes lock data("core") before data("rewards").
 */
class RewardsRoutes {
    interface RewardsHandler {
        Object handle(JSONObject member, int memberId) throws Exception;
    }

    static void register(StubServer server) {
        JSONObject rewards = server.data("rewards");
        JSONObject core = server.data("core");

        // ---- rewards

        server.route("GET", "/public/rewards", req -> {
            synchronized (rewards) {
                return StubServer.ok(rewards.getJSONArray("rewards"));
            }
        });

        server.route("GET", "/member/rewards", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONArray list = new JSONArray();
            JSONArray all = rewards.getJSONArray("rewards");
            for (int i = 0; i < all.length(); i++)
                list.put(rewardForMember(all.getJSONObject(i), member));
            return list;
        }));

        server.route("GET", "/member/rewards/{id}", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject reward = byId(rewards.getJSONArray("rewards"), req.intPathParam("id"));
            return reward == null ? noSuch("reward") : rewardForMember(reward, member);
        }));

        // Counts how often the member was shown the offer's ad or details.
        server.route("POST", "/member/rewards/{id}/displayed", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject reward = byId(rewards.getJSONArray("rewards"), req.intPathParam("id"));
            if (reward == null)
                return noSuch("reward");
            String key = "displayed_" + req.param("displayed", "details");
            reward.put(key, reward.optInt(key) + 1);
            return new JSONObject().put(key, reward.getInt(key));
        }));

        // Takes the points off the member's balance and keeps the redemption; answers the member.
        server.route("POST", "/member/rewards/{id}/redeem", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject reward = byId(rewards.getJSONArray("rewards"), req.intPathParam("id"));
            if (reward == null)
                return noSuch("reward");
            JSONObject points = member.getJSONObject("points");
            int cost = reward.optInt("points");
            if (points.optInt("balance") < cost)
                return StubServer.failure(2, "Not enough points").getJSONObject("data");
            points.put("balance", points.optInt("balance") - cost);
            points.put("redeemed", points.optInt("redeemed") + cost);
            long now = System.currentTimeMillis();
            boolean mobile = Boolean.parseBoolean(req.param("mobile", "false"));
            JSONArray redemptions = rewards.getJSONArray("redemptions");
            JSONObject redemption = new JSONObject()
                    .put("id", StubServer.nextId(redemptions))
                    .put("member_id", memberId)
                    .put("reward_id", reward.getInt("id"))
                    .put("redemption_status", 1)
                    .put("delivery_mode", mobile ? 0 : req.intParam("mode", 0))
                    .put("redemption_date", now)
                    .put("delivery_date", now + reward.getJSONObject("fulfillment").optInt("days") * 86400000L);
            for (String name : new String[]{"name", "email", "address[address1]", "address[address2]", "address[city]", "address[state]", "address[zip]"})
                if (req.param(name) != null)
                    redemption.put(name, req.param(name));
            // The survey's answers: answers[question id] = answer id
            JSONArray questions = reward.optJSONArray("survey_questions");
            for (int i = 0; questions != null && i < questions.length(); i++) {
                String answer = req.param("answers[" + questions.getJSONObject(i).getInt("id") + "]");
                if (answer != null)
                    redemption.append("answers", new JSONObject().put("question_id", questions.getJSONObject(i).getInt("id")).put("answer_id", Integer.parseInt(answer)));
            }
            redemptions.put(redemption);
            return member;
        }));

        // ---- redemptions and awards

        server.route("GET", "/member/redemptions", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONArray list = new JSONArray();
            JSONArray all = rewards.getJSONArray("redemptions");
            for (int i = all.length() - 1; i >= 0; i--)
                if (all.getJSONObject(i).optInt("member_id") == memberId)
                    list.put(redemptionView(rewards, all.getJSONObject(i)));
            return new JSONObject().put("total", list.length()).put("redemptions", list);
        }));

        server.route("GET", "/member/redemptions/{id}", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject redemption = byId(rewards.getJSONArray("redemptions"), req.intPathParam("id"));
            if (redemption == null || redemption.optInt("member_id") != memberId)
                return noSuch("redemption");
            return redemptionView(rewards, redemption);
        }));

        // The member's points awards and the member's trips that earned points (in the trips
        // domain's "members"), newest first.
        server.route("GET", "/member/points/awarded", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            List<JSONObject> entries = new ArrayList<>();
            JSONArray awards = rewards.getJSONArray("awards");
            for (int i = 0; i < awards.length(); i++)
                if (awards.getJSONObject(i).optInt("member_id") == memberId)
                    entries.add(new JSONObject(awards.getJSONObject(i).toString()).put("type", "award"));
            JSONObject tripsData = server.data("trips");
            synchronized (tripsData) {
                JSONArray trips = tripsOf(tripsData, memberId);
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.getJSONObject(i);
                    if (trip.optInt("points") > 0)
                        entries.add(new JSONObject(trip.toString()).put("type", "trip"));
                }
            }
            entries.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
            return new JSONObject().put("total", entries.size()).put("awards", new JSONArray(entries));
        }));

        // ---- messages and polls

        server.route("GET", "/member/messages", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONArray mine = new JSONArray();
            JSONArray messages = rewards.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++)
                if (messages.getJSONObject(i).optInt("member_id") == memberId)
                    mine.put(messages.getJSONObject(i));
            JSONObject answer = new JSONObject().put("messages", mine);
            JSONArray polls = rewards.getJSONArray("polls");
            for (int i = 0; i < polls.length(); i++) {
                JSONObject poll = polls.getJSONObject(i);
                if (!contains(poll.getJSONArray("responded_by"), memberId) && !contains(poll.getJSONArray("dismissed_by"), memberId)) {
                    answer.put("poll", new JSONObject().put("id", poll.getInt("id")).put("question", poll.getString("question"))
                            .put("responses", poll.getJSONArray("responses")).put("responded", false));
                    break;
                }
            }
            return answer;
        }));

        for (String what : new String[]{"displayed", "dismissed"}) {
            server.route("POST", "/member/polls/{id}/" + what, req -> withMember(server, core, rewards, req, (member, memberId) -> {
                JSONObject poll = byId(rewards.getJSONArray("polls"), req.intPathParam("id"));
                if (poll == null)
                    return noSuch("poll");
                if (!contains(poll.getJSONArray(what + "_by"), memberId))
                    poll.getJSONArray(what + "_by").put(memberId);
                return new JSONObject();
            }));
        }

        // One vote per member; the answer gives every choice's votes.
        server.route("POST", "/member/polls/{id}/responses", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject poll = byId(rewards.getJSONArray("polls"), req.intPathParam("id"));
            if (poll == null)
                return noSuch("poll");
            JSONObject response = byId(poll.getJSONArray("responses"), req.intParam("response_id", -1));
            if (response == null)
                return noSuch("response");
            if (contains(poll.getJSONArray("responded_by"), memberId))
                return StubServer.failure(2, "Already answered").getJSONObject("data");
            response.put("votes", response.optInt("votes") + 1);
            if (response.optBoolean("other") && req.param("response") != null)
                poll.getJSONArray("answers").put(req.param("response"));
            poll.getJSONArray("responded_by").put(memberId);
            JSONArray votes = new JSONArray();
            JSONArray responses = poll.getJSONArray("responses");
            for (int i = 0; i < responses.length(); i++)
                votes.put(new JSONObject().put("id", responses.getJSONObject(i).getInt("id")).put("votes", responses.getJSONObject(i).optInt("votes")));
            return new JSONObject().put("responses", votes);
        }));

        // ---- help and contact us

        server.route("GET", "/public/help/topics", req -> {
            synchronized (rewards) {
                return StubServer.ok(rewards.getJSONArray("help_topics"));
            }
        });

        server.route("GET", "/public/help/topics/top", req -> {
            synchronized (rewards) {
                JSONArray top = new JSONArray();
                JSONArray topics = rewards.getJSONArray("help_topics");
                for (int i = 0; i < topics.length(); i++)
                    if (topics.getJSONObject(i).optBoolean("top"))
                        top.put(topics.getJSONObject(i));
                return StubServer.ok(top);
            }
        });

        server.route("POST", "/public/contactus", req -> {
            if (req.param("message", "").trim().isEmpty())
                return StubServer.failure(1, "The message is empty");
            synchronized (rewards) {
                JSONArray messages = rewards.getJSONArray("contact_messages");
                JSONObject message = new JSONObject().put("id", StubServer.nextId(messages)).put("member_id", server.memberId(req));
                for (String name : new String[]{"message", "name", "username", "email"})
                    message.put(name, req.param(name, ""));
                messages.put(message);
                return StubServer.ok(new JSONObject().put("id", message.getInt("id")));
            }
        });

        // ---- cobranding: the pages of the member's organization, or else of the member's region

        server.route("GET", "/member/cobranding", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONArray list = new JSONArray();
            JSONArray cobrands = rewards.getJSONArray("cobrands");
            for (int i = 0; i < cobrands.length(); i++)
                if (cobrandForMember(cobrands.getJSONObject(i), member))
                    list.put(new JSONObject().put("id", cobrands.getJSONObject(i).getInt("id")).put("name", cobrands.getJSONObject(i).getString("name")));
            return list;
        }));

        server.route("GET", "/member/cobranding/{id}", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject cobrand = byId(rewards.getJSONArray("cobrands"), req.intPathParam("id"));
            if (cobrand == null || !cobrandForMember(cobrand, member))
                return noSuch("cobrand page");
            return new JSONObject().put("html", cobrand.getString("html"));
        }));

        // ---- special events

        server.route("GET", "/public/specialevents", req -> {
            synchronized (rewards) {
                JSONArray list = new JSONArray();
                JSONArray events = rewards.getJSONArray("special_events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = new JSONObject(events.getJSONObject(i).toString());
                    event.remove("organizations");
                    event.remove("participant_results");
                    list.put(event);
                }
                return StubServer.ok(list);
            }
        });

        server.route("GET", "/public/specialevents/{id}/organizations", req -> {
            synchronized (rewards) {
                JSONObject event = byId(rewards.getJSONArray("special_events"), req.intPathParam("id"));
                return StubServer.ok(event == null ? noSuch("event") : event.getJSONArray("organizations"));
            }
        });

        // The results of the organization, team or individual given as "org", "team" or
        // "individual"; one without results has none.
        server.route("GET", "/public/specialevents/{id}/results", req -> {
            synchronized (rewards) {
                JSONObject event = byId(rewards.getJSONArray("special_events"), req.intPathParam("id"));
                if (event == null)
                    return StubServer.ok(noSuch("event"));
                JSONArray results = event.getJSONArray("participant_results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    for (String kind : new String[]{"org", "team", "individual"})
                        if (req.param(kind) != null && result.optInt(kind, -1) == req.intParam(kind, -2))
                            return StubServer.ok(result);
                }
                return StubServer.ok(new JSONObject().put("agg_results", new JSONArray()));
            }
        });

        // ---- race events

        server.route("GET", "/member/raceevents", req -> withMember(server, core, rewards, req, (member, memberId) -> {
            JSONArray list = new JSONArray();
            JSONArray events = rewards.getJSONArray("race_events");
            for (int i = 0; i < events.length(); i++)
                list.put(raceEventForMember(server, core, events.getJSONObject(i), member, memberId));
            return list;
        }));

        server.route("GET", "/member/raceevents/{id}/individual", req -> withRaceEvent(server, core, rewards, req,
                (event, member, memberId) -> individualParticipation(server, event, memberId)));

        server.route("GET", "/member/raceevents/{id}/team", req -> withRaceEvent(server, core, rewards, req,
                (event, member, memberId) -> teamParticipation(server, core, event, memberId)));

        server.route("POST", "/member/raceevents/{id}/individual", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            if (!event.optBoolean("active"))
                return StubServer.failure(602, "The event is over").getJSONObject("data");
            String nickname = req.param("nickname", "").trim();
            JSONArray individuals = event.getJSONArray("individuals");
            for (int i = 0; i < individuals.length(); i++)
                if (individuals.getJSONObject(i).optInt("member_id") != memberId && individuals.getJSONObject(i).optString("nickname").equalsIgnoreCase(nickname))
                    return StubServer.failure(601, "The nickname is taken").getJSONObject("data");
            removeByMember(individuals, memberId);
            individuals.put(new JSONObject().put("member_id", memberId).put("nickname", nickname).put("joined", System.currentTimeMillis()));
            return individualParticipation(server, event, memberId);
        }));

        server.route("DELETE", "/member/raceevents/{id}/individual", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            removeByMember(event.getJSONArray("individuals"), memberId);
            return individualParticipation(server, event, memberId);
        }));

        // Creates the member's team, or changes the one the member captains. Members already on
        // another team are refused with 620 and listed in "member_errors".
        server.route("POST", "/member/raceevents/{id}/team", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            if (!event.optBoolean("active"))
                return StubServer.failure(602, "The event is over").getJSONObject("data");
            String name = req.param("name", "").trim();
            JSONArray teams = event.getJSONArray("teams");
            JSONObject team = teamOf(event, memberId);
            if (team != null && team.optInt("captain_id") != memberId)
                return StubServer.failure(603, "Only the captain changes the team").getJSONObject("data");
            List<Integer> members = new ArrayList<>();
            members.add(memberId);
            for (String id : req.params("members[]"))
                if (!members.contains(Integer.parseInt(id)))
                    members.add(Integer.parseInt(id));
            if (event.optInt("max_team_members") > 0 && members.size() > event.optInt("max_team_members"))
                return StubServer.failure(601, "The team is too large").getJSONObject("data");
            for (int i = 0; i < teams.length(); i++)
                if (teams.getJSONObject(i) != team && teams.getJSONObject(i).optString("name").equalsIgnoreCase(name))
                    return StubServer.failure(610, "The team name is taken").getJSONObject("data");
            JSONArray memberErrors = new JSONArray();
            for (int id : members) {
                JSONObject other = teamOf(event, id);
                if (other != null && other != team)
                    memberErrors.put(memberCard(core, id));
            }
            if (memberErrors.length() > 0)
                return StubServer.failure(620, "Members are on another team").getJSONObject("data").put("member_errors", memberErrors);
            if (team == null) {
                team = new JSONObject().put("id", StubServer.nextId(teams)).put("captain_id", memberId);
                teams.put(team);
            }
            team.put("name", name).put("members", new JSONArray(members)).put("updated", System.currentTimeMillis());
            return teamParticipation(server, core, event, memberId);
        }));

        server.route("DELETE", "/member/raceevents/{id}/team", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            JSONObject team = teamOf(event, memberId);
            if (team == null || team.optInt("captain_id") != memberId)
                return StubServer.failure(603, "Only the captain deletes the team").getJSONObject("data");
            JSONArray teams = event.getJSONArray("teams");
            for (int i = teams.length() - 1; i >= 0; i--)
                if (teams.getJSONObject(i) == team)
                    teams.remove(i);
            return teamParticipation(server, core, event, memberId);
        }));

        server.route("POST", "/member/raceevents/{id}/team/leave", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            JSONObject team = teamOf(event, memberId);
            if (team == null)
                return noSuch("team");
            JSONArray members = team.getJSONArray("members");
            for (int i = members.length() - 1; i >= 0; i--)
                if (members.getInt(i) == memberId)
                    members.remove(i);
            return teamParticipation(server, core, event, memberId);
        }));

        // The leaderboard inside the member's team for one metric: its members by their value.
        server.route("GET", "/member/raceevents/{id}/team/races/{metric}", req -> withRaceEvent(server, core, rewards, req, (event, member, memberId) -> {
            JSONObject team = teamOf(event, memberId);
            if (team == null)
                return noSuch("team");
            int metric = Integer.parseInt(req.pathParam("metric"));
            List<JSONObject> leaders = new ArrayList<>();
            JSONArray ids = team.getJSONArray("members");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject individual = null;
                for (int j = 0; j < event.getJSONArray("individuals").length(); j++)
                    if (event.getJSONArray("individuals").getJSONObject(j).optInt("member_id") == ids.getInt(i))
                        individual = event.getJSONArray("individuals").getJSONObject(j);
                leaders.add(new JSONObject().put("ind_id", ids.getInt(i)).put("value", metricValue(server, event, List.of(ids.getInt(i)), metric))
                        .put("name", individual != null ? individual.optString("nickname") : memberCard(core, ids.getInt(i)).optString("username")));
            }
            leaders.sort((a, b) -> Double.compare(b.optDouble("value"), a.optDouble("value")));
            return new JSONObject().put("criteria", new JSONObject().put("metric", metric).put("participants", 3))
                    .put("leaders", new JSONArray(leaders));
        }));
    }

    interface RaceEventHandler {
        Object handle(JSONObject event, JSONObject member, int memberId) throws Exception;
    }

    /** Runs the handler with the signed-in member; a JSONObject or JSONArray it returns is sent as data. */
    static Object withMember(StubServer server, JSONObject core, JSONObject rewards, StubServer.Request req, RewardsHandler handler) throws Exception {
        return CoreRoutes.withMember(server, core, req, member -> {
            synchronized (rewards) {
                return handler.handle(member, member.getInt("member_id"));
            }
        });
    }

    private static Object withRaceEvent(StubServer server, JSONObject core, JSONObject rewards, StubServer.Request req, RaceEventHandler handler) throws Exception {
        return withMember(server, core, rewards, req, (member, memberId) -> {
            JSONObject event = byId(rewards.getJSONArray("race_events"), req.intPathParam("id"));
            return event == null ? noSuch("event") : handler.handle(event, member, memberId);
        });
    }

    private static JSONObject noSuch(String what) throws JSONException {
        return StubServer.failure(1, "No such " + what).getJSONObject("data");
    }

    static JSONObject byId(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optInt("id") == id)
                return array.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getInt(i) == value)
                return true;
        return false;
    }

    private static void removeByMember(JSONArray array, int memberId) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--)
            if (array.getJSONObject(i).optInt("member_id") == memberId)
                array.remove(i);
    }

    /**
     * The reward as the member sees it: their points, the distances in miles from their home and
     * organization location to its nearest location (-1 without one), and the delivery details
     * filled in from their mailing name, address and email addresses.
     */
    static JSONObject rewardForMember(JSONObject reward, JSONObject member) throws JSONException {
        JSONObject copy = new JSONObject(reward.toString());
        copy.put("user_points_available", member.getJSONObject("points").optInt("balance"));
        copy.put("distance_home", nearest(copy.getJSONArray("locations"), member.optJSONObject("home")));
        JSONObject organization = member.optJSONObject("organization");
        JSONArray orgLocations = organization != null ? organization.optJSONArray("locations") : null;
        copy.put("distance_org", orgLocations != null && orgLocations.length() > 0
                ? nearest(copy.getJSONArray("locations"), orgLocations.getJSONObject(0)) : -1);
        JSONObject fulfillment = copy.getJSONObject("fulfillment");
        fulfillment.put("name", member.optString("mailing_name"));
        fulfillment.put("phone", member.optString("phone"));
        fulfillment.put("address", member.optJSONObject("mailing_address") != null ? member.getJSONObject("mailing_address") : new JSONObject());
        JSONArray emails = new JSONArray();
        for (String key : new String[]{"primary_email", "secondary_email"})
            if (!member.optString(key).isEmpty())
                emails.put(member.optString(key));
        fulfillment.put("emails", emails);
        return copy;
    }

    private static double nearest(JSONArray locations, JSONObject from) {
        if (from == null || !from.has("latitude") || !from.has("longitude"))
            return -1;
        double best = -1;
        for (int i = 0; i < locations.length(); i++) {
            JSONObject to = locations.optJSONObject(i);
            if (to == null || !to.has("latitude"))
                continue;
            double miles = miles(from.optDouble("latitude"), from.optDouble("longitude"), to.optDouble("latitude"), to.optDouble("longitude"));
            if (best < 0 || miles < best)
                best = miles;
        }
        return best;
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject redemptionView(JSONObject rewards, JSONObject redemption) throws JSONException {
        JSONObject view = new JSONObject(redemption.toString());
        JSONObject reward = byId(rewards.getJSONArray("rewards"), redemption.optInt("reward_id"));
        view.put("reward", reward != null ? reward : new JSONObject());
        return view;
    }

    private static boolean cobrandForMember(JSONObject cobrand, JSONObject member) throws JSONException {
        JSONObject organization = member.optJSONObject("organization");
        int organizationId = organization != null ? organization.optInt("id") : 0;
        return (organizationId > 0 && cobrand.optInt("organization_id") == organizationId)
                || (cobrand.optInt("organization_id") == 0 && cobrand.optInt("region_id") == member.optInt("region_id"));
    }

    private static JSONObject teamOf(JSONObject event, int memberId) throws JSONException {
        JSONArray teams = event.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++)
            if (contains(teams.getJSONObject(i).getJSONArray("members"), memberId))
                return teams.getJSONObject(i);
        return null;
    }

    private static JSONObject individualParticipation(StubServer server, JSONObject event, int memberId) throws JSONException {
        JSONArray individuals = event.getJSONArray("individuals");
        List<List<Integer>> participants = new ArrayList<>();
        JSONObject mine = null;
        for (int i = 0; i < individuals.length(); i++) {
            participants.add(List.of(individuals.getJSONObject(i).optInt("member_id")));
            if (individuals.getJSONObject(i).optInt("member_id") == memberId)
                mine = individuals.getJSONObject(i);
        }
        if (mine == null)
            return new JSONObject().put("participation_status", 2);
        return raceResults(server, event, List.of(memberId), participants).put("participation_status", 3)
                .put("name", mine.optString("nickname")).put("updated_date", mine.optLong("joined"));
    }

    private static JSONObject teamParticipation(StubServer server, JSONObject core, JSONObject event, int memberId) throws JSONException {
        JSONObject team = teamOf(event, memberId);
        if (team == null)
            return new JSONObject().put("participation_status", 2);
        JSONArray members = new JSONArray();
        JSONArray ids = team.getJSONArray("members");
        for (int i = 0; i < ids.length(); i++)
            members.put(memberCard(core, ids.getInt(i)));
        List<List<Integer>> teams = new ArrayList<>();
        for (int i = 0; i < event.getJSONArray("teams").length(); i++)
            teams.add(memberIds(event.getJSONArray("teams").getJSONObject(i)));
        return raceResults(server, event, memberIds(team), teams).put("participation_status", 3).put("name", team.optString("name"))
                .put("team_id", team.getInt("id")).put("captain_id", team.optInt("captain_id")).put("members", members)
                .put("updated_date", team.optLong("updated"));
    }

    private static List<Integer> memberIds(JSONObject team) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < team.getJSONArray("members").length(); i++)
            ids.add(team.getJSONArray("members").getInt(i));
        return ids;
    }

    /**
     * Each of the event's races with the participant's value (its members' together) and rank
     * among all the participants, and the values as the participant's results.
     */
    private static JSONObject raceResults(StubServer server, JSONObject event, List<Integer> participant, List<List<Integer>> all) throws JSONException {
        JSONArray races = new JSONArray();
        JSONArray results = new JSONArray();
        JSONArray definitions = event.getJSONArray("races");
        for (int i = 0; i < definitions.length(); i++) {
            int metric = definitions.getJSONObject(i).getJSONObject("criteria").getInt("metric");
            double value = metricValue(server, event, participant, metric);
            int rank = 1;
            for (List<Integer> other : all)
                if (metricValue(server, event, other, metric) > value)
                    rank++;
            races.put(new JSONObject(definitions.getJSONObject(i).toString()).put("result", value).put("rank", rank));
            results.put(new JSONObject().put("id", metric).put("value", value).put("order", i + 1));
        }
        return new JSONObject().put("aggregates", true).put("races", races)
                .put("results", new JSONObject().put("updated_date", event.optLong("updated_date")).put("agg_results", results));
    }

    /**
     * The members' value of a metric from their completed trips between the event's start and
     * end (none while it runs): miles (1002), trips not driven alone (1003), all trips (1004), and
     * the trips' emissions (1014), calories (1015), gas (1016), savings (1017) and points (1021).
     */
    private static double metricValue(StubServer server, JSONObject event, List<Integer> memberIds, int metric) throws JSONException {
        Map<Integer, String> sums = Map.of(1002, "distance", 1014, "emissions", 1015, "calories", 1016, "gas", 1017, "savings", 1021, "points");
        JSONObject tripsData = server.data("trips");
        double value = 0;
        synchronized (tripsData) {
            for (int memberId : memberIds) {
                JSONArray trips = tripsOf(tripsData, memberId);
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.getJSONObject(i);
                    long date = trip.optLong("departDate");
                    if (date < event.optLong("start_date") || date > Math.min(event.optLong("end_date", Long.MAX_VALUE), System.currentTimeMillis()))
                        continue;
                    if (sums.containsKey(metric))
                        value += trip.optDouble(sums.get(metric), 0);
                    else if (metric == 1004 || (metric == 1003 && !contains(trip.getJSONArray("modes"), 16)))
                        value++;
                }
            }
        }
        return Math.round(value * 10) / 10.0;
    }

    /** The member's trips in the trips domain's "members" (none when the member has none). */
    private static JSONArray tripsOf(JSONObject tripsData, int memberId) throws JSONException {
        JSONObject mine = tripsData.getJSONObject("members").optJSONObject(String.valueOf(memberId));
        return mine != null && mine.optJSONArray("trips") != null ? mine.getJSONArray("trips") : new JSONArray();
    }

    /** A member as other members see them: id, username and full name. */
    private static JSONObject memberCard(JSONObject core, int memberId) throws JSONException {
        JSONObject member = CoreRoutes.memberWithId(core, memberId);
        JSONObject card = new JSONObject().put("id", memberId);
        if (member != null)
            card.put("username", member.optString("username"))
                    .put("fullname", (member.optString("first_name") + " " + member.optString("last_name")).trim());
        return card;
    }

    private static JSONObject raceEventForMember(StubServer server, JSONObject core, JSONObject event, JSONObject member, int memberId) throws JSONException {
        JSONObject view = new JSONObject(event.toString());
        for (String internal : new String[]{"individuals", "races"})
            view.remove(internal);
        view.put("ind_participants", event.getJSONArray("individuals").length());
        view.put("teams", event.getJSONArray("teams").length());
        JSONObject organization = member.optJSONObject("organization");
        view.put("org_participation", organization != null
                ? new JSONObject().put("participation_status", 3).put("name", organization.optString("name"))
                : new JSONObject().put("participation_status", 2));
        view.put("ind_participation", individualParticipation(server, event, memberId));
        view.put("team_participation", teamParticipation(server, core, event, memberId));
        return view;
    }
}
