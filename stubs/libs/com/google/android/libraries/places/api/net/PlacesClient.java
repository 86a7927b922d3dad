// Stand-in for the Google Places SDK (com.google.android.libraries.places), whose service needs a
// Google key: autocomplete asks the stub server (the base URL in the "qummute.server" setting, as
// the app's Server reads it), which matches the query against its own address data.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * GET {server}/places/autocomplete?input=..&countries=..&bias=swLat,swLng,neLat,neLng answers
 * {"predictions": [{"place_id", "primary_text", "secondary_text"}]}.
 */
public class PlacesClient {
    private final String mServer;

    /**
     * Unlike the Places SDK, where PlacesClient is an interface obtained from Places.createClient,
     * this stub is a class built directly from the stub server's base URL.
     */
    public PlacesClient(String server) {
        mServer = server;
    }

    /** The answer is set on the main thread, where the task's listeners run. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FindAutocompletePredictionsResponse response = fetch(request);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            source.setResult(response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            source.setException(e);
                        }
                    });
                }
            }
        }).start();
        return source.getTask();
    }

    private FindAutocompletePredictionsResponse fetch(FindAutocompletePredictionsRequest request) throws Exception {
        StringBuilder url = new StringBuilder(mServer).append("/places/autocomplete?input=")
                .append(URLEncoder.encode(request.mQuery == null ? "" : request.mQuery, "UTF-8"))
                .append("&countries=").append(URLEncoder.encode(String.join(",", request.mCountries), "UTF-8"));
        if (request.mLocationBias != null) {
            url.append("&bias=").append(request.mLocationBias.getSouthwest().latitude).append(',')
                    .append(request.mLocationBias.getSouthwest().longitude).append(',')
                    .append(request.mLocationBias.getNortheast().latitude).append(',')
                    .append(request.mLocationBias.getNortheast().longitude);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                // A status other than 200 fails the task with a plain Exception carrying that
                // status in its message, whereas the SDK fails its tasks with an ApiException.
                throw new Exception("Places autocomplete failed with HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray predictions = new JSONObject(body.toString("UTF-8")).getJSONArray("predictions");
            List<AutocompletePrediction> list = new ArrayList<>();
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                list.add(new AutocompletePrediction(prediction.getString("place_id"),
                        prediction.optString("primary_text"), prediction.optString("secondary_text")));
            }
            return new FindAutocompletePredictionsResponse(list);
        } finally {
            connection.disconnect();
        }
    }
}
