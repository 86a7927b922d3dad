package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Qummute web API and the tracker's upload server: a small HTTP server on
 * 127.0.0.1 that keeps, in memory, its seed data (seed/DOMAIN.json) and what clients post, and
 * answers from both. Each routes class registers its endpoints through route(). Answers follow
 * the API's envelope: {"data": ...}, with a failure as {"data": {"status": CODE, "message": ...}}.
 * Run: main(port) from the test class path; the app points at it through the "qummute.server"
 * setting (see Server).
 */
public class StubServer {
    public static final String[] DOMAINS = {"core", "me", "trips", "rides", "rewards"};

    /** Answers one request: a JSONObject, JSONArray or String (sent as JSON), or a Response. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JSONObject> data = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    /** Uploaded files that are served back, such as member photos, by member id. */
    final Map<Integer, byte[]> photos = new java.util.concurrent.ConcurrentHashMap<>();
    private final byte[] secret = new byte[32];
    private HttpServer httpServer;

    private StubServer() {
        new SecureRandom().nextBytes(secret);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        for (String domain : DOMAINS)
            server.data.put(domain, loadSeed(domain));
        CoreRoutes.register(server);
        CoreDataRoutes.register(server);
        MeRoutes.register(server);
        TripsRoutes.register(server);
        RidesRoutes.register(server);
        RewardsRoutes.register(server);
        UploadRoutes.register(server);
        server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.httpServer.createContext("/", server::serve);
        server.httpServer.setExecutor(Executors.newCachedThreadPool());
        server.httpServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + server.getBaseUrl());
    }

    public void stop() {
        httpServer.stop(0);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private static JSONObject loadSeed(String domain) throws IOException {
        Path file = Paths.get(System.getProperty("stub.seed", "stubs/server/seed"), domain + ".json");
        try {
            return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /**
     * The live data of a domain, first read from its seed file. Handlers change it in place;
     * lock on it while reading or changing it.
     */
    public JSONObject data(String domain) {
        return data.get(domain);
    }

    /** Registers a handler; a path segment written {name} matches one segment, read by pathParam. */
    public void route(String method, String pathPattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pathPattern);
        StringBuffer regex = new StringBuffer();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pathPattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pathPattern.substring(last)));
        synchronized (routes) {
            routes.add(new Route(method, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE), names, handler));
        }
    }

    // ---- answers

    /** {"data": value} */
    public static JSONObject ok(Object value) throws JSONException {
        return new JSONObject().put("data", value == null ? JSONObject.NULL : value);
    }

    /** The API's failure envelope: {"data": {"status": code, "message": message}}. */
    public static JSONObject failure(int code, String message) throws JSONException {
        return ok(new JSONObject().put("status", code).put("message", message));
    }

    /** A raw answer with its own HTTP status and content type. */
    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- sessions (the JWT the app sends as "Authorization: Bearer ...")

    /** Makes a signed JWT for the member, valid lifetimeSeconds, and keeps it as a session. */
    public String newSession(int memberId, long lifetimeSeconds) throws JSONException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(new JSONObject()
                .put("sub", memberId)
                .put("exp", System.currentTimeMillis() / 1000 + lifetimeSeconds)
                .put("jti", Long.toHexString(new SecureRandom().nextLong()))
                .toString().getBytes(StandardCharsets.UTF_8));
        String token = header + "." + payload + "." + sign(header + "." + payload);
        synchronized (sessions) {
            sessions.put(token, memberId);
        }
        return token;
    }

    public void endSession(String token) {
        synchronized (sessions) {
            sessions.remove(token);
        }
    }

    /** The member whose live, unexpired session the request carries, or -1. */
    public int memberId(Request request) throws JSONException {
        String token = request.token();
        if (token == null)
            return -1;
        Integer memberId;
        synchronized (sessions) {
            memberId = sessions.get(token);
        }
        String[] parts = token.split("\\.");
        if (memberId == null || parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2]))
            return -1;
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return payload.getLong("exp") > System.currentTimeMillis() / 1000 ? memberId : -1;
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- requests

    /** One request: its path parameters, query and form fields, JSON or raw body, and token. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> pathParams = new HashMap<>();
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final byte[] body;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        /** A query or form field's (first) value, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String param(String name, String fallback) {
            String value = param(name);
            return value == null ? fallback : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (Exception e) {
                return fallback;
            }
        }

        /** Every value sent for a field, such as "days[]". */
        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        public String pathParam(String name) {
            return pathParams.get(name);
        }

        public int intPathParam(String name) {
            return Integer.parseInt(pathParams.get(name));
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The bearer token of the Authorization header, or else a "token" header. */
        public String token() {
            String authorization = header("Authorization");
            if (authorization != null && authorization.startsWith("Bearer "))
                return authorization.substring(7);
            return header("token");
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(text());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
            addParams(request, exchange.getRequestURI().getRawQuery());
            String contentType = request.header("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                addParams(request, request.text());
            else if (contentType != null && contentType.startsWith("multipart/form-data"))
                addMultipart(request, contentType.substring(contentType.indexOf("boundary=") + 9));
            response = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, "{\"message\": " + JSONObject.quote(String.valueOf(e)) + "}");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(Request request) throws Exception {
        List<Route> candidates;
        synchronized (routes) {
            candidates = new ArrayList<>(routes);
        }
        for (Route route : candidates) {
            Matcher m = route.pattern.matcher(request.path);
            if (route.method.equalsIgnoreCase(request.method) && m.matches()) {
                for (int i = 0; i < route.names.size(); i++)
                    request.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                Object answer = route.handler.handle(request);
                if (answer instanceof Response)
                    return (Response) answer;
                return Response.json(200, answer == null ? ok(null) : answer);
            }
        }
        return Response.json(404, "{\"message\": " + JSONObject.quote("No route for " + request.method + " " + request.path) + "}");
    }

    private static void addParams(Request request, String encoded) throws IOException {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            request.params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** Fields go to params, file parts (those with a filename) to files. */
    private static void addMultipart(Request request, String boundary) {
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find())
                continue;
            if (head.contains("filename="))
                request.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            else
                request.params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                        .add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** The next free integer id for the objects of an array, by their "id" field. */
    public static int nextId(JSONArray array) throws JSONException {
        return nextId(array, "id");
    }

    /** The next free integer id for the objects of an array, by their idKey field. */
    public static int nextId(JSONArray array, String idKey) throws JSONException {
        int max = 0;
        for (int i = 0; i < array.length(); i++)
            max = Math.max(max, array.getJSONObject(i).optInt(idKey));
        return max + 1;
    }
}
