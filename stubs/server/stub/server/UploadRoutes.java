package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Part of the stub Qummute web API (see StubServer): the tracker's token and its upload server.
 * A signed-in member gets a tracker token, which is a session of the member. The tracker posts
 * its event batches, gzipped JSON ({"id", "sequential_id", "time_ms", "events": [...]}), with that
 * token as "Authorization: Bearer ..."; the server unpacks and parses each batch and keeps it
 * for the member. A missing, unknown or expired token is answered 401.
 */
class UploadRoutes {
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    static void register(StubServer server) {
        Map<Integer, JSONArray> batches = new HashMap<>();

        server.route("GET", "/member/tracking/token/{deviceId}", request -> {
            int memberId = server.memberId(request);
            if (memberId < 0)
                return StubServer.failure(401, "Not signed in");
            return StubServer.ok(new JSONObject().put("token", server.newSession(memberId, TOKEN_LIFETIME_SECONDS)));
        });

        server.route("POST", "/v1/batches", request -> {
            int memberId = server.memberId(request);
            if (memberId < 0)
                return StubServer.Response.json(401, new JSONObject().put("message", "Invalid tracker token"));
            byte[] body = "gzip".equalsIgnoreCase(request.header("X-Content-Encoding")) ? gunzip(request.body) : request.body;
            JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray events = batch.getJSONArray("events");
            JSONObject kept = new JSONObject()
                    .put("id", batch.getString("id"))
                    .put("sequential_id", batch.getLong("sequential_id"))
                    .put("time_ms", batch.getLong("time_ms"))
                    .put("events", events);
            synchronized (batches) {
                batches.computeIfAbsent(memberId, id -> new JSONArray()).put(kept);
            }
            return StubServer.ok(new JSONObject().put("id", kept.getString("id")).put("events", events.length()));
        });

        // The batches received from the token's member, oldest first.
        server.route("GET", "/v1/batches", request -> {
            int memberId = server.memberId(request);
            if (memberId < 0)
                return StubServer.Response.json(401, new JSONObject().put("message", "Invalid tracker token"));
            synchronized (batches) {
                return StubServer.ok(new JSONArray(batches.getOrDefault(memberId, new JSONArray()).toString()));
            }
        });
    }

    private static byte[] gunzip(byte[] gzipped) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }
}
