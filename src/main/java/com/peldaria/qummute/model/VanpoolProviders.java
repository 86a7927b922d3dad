/*
 * Keeps one list of vanpool operators for the whole process, loaded on request. fetchProviders
 * builds the WebService on its first call and attaches a listener for this request. It detaches
 * the listener when the answer or a failure arrives. The callback gets null on success, or the
 * exception.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The vanpool operators of the region, from /public/vanpoolproviders. A failed fetch keeps the
 * providers of the last good one.
 */
public class VanpoolProviders {
    /**
     * Created eagerly, so get() never returns null.
     */
    private static final VanpoolProviders sVanpoolProviders = new VanpoolProviders();

    private List<VanpoolProvider> mProviders = new ArrayList<>();
    private WebService mWebService;

    public interface VanpoolProvidersCallbackInterface {
        void doneFetchingProviders(Exception exception);
    }

    public static VanpoolProviders get() {
        return sVanpoolProviders;
    }

    private VanpoolProviders() {
    }

    public void fetchProviders(Context context, final VanpoolProvidersCallbackInterface callback) {
        if (mWebService == null) {
            mWebService = new WebService(context);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                mWebService.setDownloadListener(null);
                try {
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    // The new list is built separately and swapped in only after every entry has
                    // parsed, so a bad entry leaves the previous providers in place.
                    List<VanpoolProvider> providers = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        providers.add(new VanpoolProvider(data.getJSONObject(i)));
                    }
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
        mWebService.callQummuteWebservice("/public/vanpoolproviders", "GET", null, null, null, false, null);
    }

    public List<VanpoolProvider> getProviders() {
        return mProviders;
    }
}
