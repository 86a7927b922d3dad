/*
 * Builds and sends HTTP requests to the API and hands the reply body back as a string.
 * callQummuteWebservice captures the listener, waits for JWTManager to supply a token for the
 * path, then runs download on a shared thread pool and posts the result or exception to the main
 * looper. download assembles the URL, headers and an optional form or multipart body, and turns
 * any status of 400 or above into a BaseException carrying the status and the server's message.
 * optString and URLEncode are public helpers that the model classes use when reading replies.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request to the Qummute web API at a time per listener. The request runs on a background
 * thread; its listener is called on the main thread. Paths under /member carry the JWT that
 * JWTManager keeps, refreshed first when it has expired.
 */
public class WebService {
    /**
     * A cached pool starts a new thread whenever none is idle, so simultaneous requests do not
     * queue behind each other.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 30000;

    private final Context mContext;
    private DownloadListener mDownloadListener;

    public interface DownloadListener {
        void onDownloadComplete(String jsonString);

        void onDownloadFailed(Exception e);
    }

    public interface SignInListener {
        void onSignInComplete();

        void onSignInFailed(Exception e);
    }

    public WebService(Context context) {
        mContext = context.getApplicationContext();
        // Device is initialized each time a WebService is built, before any request.
        Device.initialize(mContext);
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * @param path            the API path, starting with "/", which may already hold a query
     * @param method          GET, POST, PUT or DELETE
     * @param server          the base URL to use instead of Server.get().getServer(), or null
     * @param queryParameters added to the URL's query, or null
     * @param bodyParameters  sent as a form; a Collection value is sent once per element, or null
     * @param multipart       send the form as multipart/form-data, with fileData as its "file" part
     * @param fileData        the bytes of the file to upload, or null
     */
    public void callQummuteWebservice(final String path, final String method, final String server,
                                      final Map<String, String> queryParameters, final Map<String, ?> bodyParameters,
                                      final boolean multipart, final byte[] fileData) {
        // Captured now, so setting another listener after this call does not redirect this
        // request's reply.
        final DownloadListener listener = mDownloadListener;
        // The download starts only when JWTManager runs this Runnable; download reads the current
        // token again when it sets the headers.
        JWTManager.get(mContext).getValidToken(path, new Runnable() {
            @Override
            public void run() {
                sExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception from download, including a BaseException for an error
                            // status, is delivered through onDownloadFailed.
                            final String response = download(path, method, server, queryParameters, bodyParameters, multipart, fileData);
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // With no listener the reply is dropped.
                                    if (listener != null)
                                        listener.onDownloadComplete(response);
                                }
                            });
                        } catch (final Exception e) {
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.onDownloadFailed(e);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private String download(String path, String method, String server, Map<String, String> queryParameters,
                            Map<String, ?> bodyParameters, boolean multipart, byte[] fileData) throws Exception {
        // Example: with no server, path "/member/x?a=1" and query parameters {b: "2"} give the
        // server's base URL plus "/member/x?a=1&b=2".
        String url = (server != null ? server : Server.get().getServer()) + path;
        String query = encodeParameters(queryParameters);
        if (!query.isEmpty())
            url += (url.contains("?") ? "&" : "?") + query;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            JWTManager jwtManager = JWTManager.get(mContext);
            // The header is added only when the path needs a token and one is held; otherwise the
            // request goes without it.
            if (jwtManager.tokenRequired(path) && jwtManager.getCurrentToken() != null)
                connection.setRequestProperty("Authorization", "Bearer " + jwtManager.getCurrentToken());

            byte[] body = null;
            // Multipart takes precedence and always yields a body, even with no parameters, in
            // which case it holds the file part, if any, and the closing boundary.
            if (multipart) {
                String boundary = UUID.randomUUID().toString();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipartBody(boundary, bodyParameters, fileData);
            } else if (bodyParameters != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                body = encodeParameters(bodyParameters).getBytes(StandardCharsets.UTF_8);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int status = connection.getResponseCode();
            // For an error status the error stream is read instead, and a null stream gives an
            // empty response.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : readAll(in);
            if (status >= 400) {
                JSONObject error = null;
                try {
                    error = new JSONObject(response);
                } catch (Exception ignored) {
                }
                // The message comes from the JSON "message" field when the body parses, else the
                // raw body; an empty result, such as a 503 with no body, becomes "HTTP 503".
                String message = error != null ? optString(error, "message") : response;
                throw new BaseException(status, message.isEmpty() ? "HTTP " + status : message, error);
            }
            return response;
        } finally {
            // Runs on both the success and the exception path.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * A null map gives "", so download adds no "?" to the URL. Null values are skipped and a
     * Collection repeats its key, so {"ids": [1, 2]} encodes as ids=1&ids=2.
     */
    private static String encodeParameters(Map<String, ?> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    for (Object element : (Collection<?>) value)
                        appendParameter(sb, entry.getKey(), element);
                } else if (value != null) {
                    appendParameter(sb, entry.getKey(), value);
                }
            }
        }
        return sb.toString();
    }

    private static void appendParameter(StringBuilder sb, String key, Object value) {
        if (sb.length() > 0)
            sb.append('&');
        // Both key and value are percent-encoded, the value after String.valueOf, with "&" between
        // pairs.
        sb.append(URLEncode(key)).append('=').append(URLEncode(String.valueOf(value)));
    }

    private static byte[] multipartBody(String boundary, Map<String, ?> parameters, byte[] fileData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                // A Collection is one part per element, as encodeParameters sends it
                Collection<?> values = entry.getValue() instanceof Collection ? (Collection<?>) entry.getValue() : Collections.singletonList(entry.getValue());
                for (Object value : values) {
                    // Null values are skipped here too, matching encodeParameters.
                    if (value == null)
                        continue;
                    // Each part is a boundary line, its Content-Disposition header, a blank line,
                    // then the value and CRLF.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + value + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        if (fileData != null) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(fileData);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The boundary with a trailing "--" ends the body.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * The value of a string field; "" when the field is missing or JSON null (never "null").
     */
    public static String optString(JSONObject jsonObject, String name) {
        // A null object also gives "".
        if (jsonObject == null || jsonObject.isNull(name))
            return "";
        return jsonObject.optString(name, "");
    }

    /**
     * Percent-encodes a value for a URL query, as UTF-8.
     */
    public static String URLEncode(String value) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+"; every Java platform must
            // support UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
