// Stand-in for the Google Places SDK (com.google.android.libraries.places), whose service needs a
// Google key: autocomplete asks the stub server (the base URL in the "qummute.server" setting, as
// the app's Server reads it), which matches the query against its own address data.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean sInitialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sInitialized = apiKey != null && !apiKey.isEmpty();
    }

    public static void initializeWithNewPlacesApiEnabled(Context context, String apiKey) {
        initialize(context, apiKey);
    }

    /** Like the real SDK, it throws until initialize was called with a key. */
    public static PlacesClient createClient(Context context) {
        if (!sInitialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(System.getProperty("qummute.server", "http://localhost:8080"));
    }
}
