/*
 * Fetches the region's transit providers from the server and keeps them in one shared instance.
 * fetchProviders creates its WebService on the first call and reuses it after that. Each call sets
 * a new listener on it and issues a GET. The listener parses the "data" array into a fresh list
 * and swaps that list in only once every element has parsed. Every outcome reaches the caller's
 * callback, with null on success or the exception otherwise.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The transit providers of the app's region, from /public/transitproviders. A failed fetch keeps
 * the providers of the last good one.
 */
public class TransitProviders {
    private static final TransitProviders sTransitProviders = new TransitProviders();

    private List<TransitProvider> mProviders = new ArrayList<>();
    /**
     * Created on the first fetch and reused for every later one, so each fetch replaces the
     * listener on this same object.
     */
    private WebService mWebService;

    public interface FetchTransitProvidersCallbackInterface {
        void doneFetchingProviders(Exception exception);
    }

    public static TransitProviders get() {
        return sTransitProviders;
    }

    private TransitProviders() {
    }

    public void fetchProviders(Context context, final FetchTransitProvidersCallbackInterface callback) {
        if (mWebService == null) {
            mWebService = new WebService(context);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                // Detaches this listener from the shared WebService before the answer is handled.
                mWebService.setDownloadListener(null);
                try {
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    List<TransitProvider> providers = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        providers.add(new TransitProvider(data.getJSONObject(i)));
                    }
                    // The list is assigned only after the whole loop finishes, because
                    // getJSONObject throws on an element that is not an object. For example, with
                    // three elements where the second is a string, the exception skips this line
                    // and the previous providers stay.
                    mProviders = providers;
                    callback.doneFetchingProviders(null);
                } catch (Exception e) {
                    callback.doneFetchingProviders(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mWebService.setDownloadListener(null);
                callback.doneFetchingProviders(exception);
            }
        });
        mWebService.callQummuteWebservice("/public/transitproviders", "GET", null, null, null, false, null);
    }
}
