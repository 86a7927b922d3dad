package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The commute cost per mile the server publishes, used to price a commute. It is 0 until it has
 * been fetched.
 */
public class CommuteMileageRate {
    private static CommuteMileageRate sCommuteMileageRate;

    public static class GotCommuteMileageRateMessage {}
    public static class FailedToGetCommuteMileageRateMessage {}

    private double mRate;
    private boolean mGettingRate;

    private transient WebService mWebService;

    public static CommuteMileageRate get() {
        if (sCommuteMileageRate == null) {
            sCommuteMileageRate = new CommuteMileageRate();
        }
        return sCommuteMileageRate;
    }

    private CommuteMileageRate() {}

    /**
     * A call made while a request runs sends nothing; its caller hears the running request's
     * outcome. A failure keeps the last rate.
     */
    public void fetchRate(Context context) {
        if (mGettingRate) {
            return;
        }
        mGettingRate = true;
        if (mWebService == null) {
            mWebService = new WebService(context);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        mRate = new JSONObject(result).getJSONObject("data").getDouble("rate");
                        mGettingRate = false;
                        EventBus.getDefault().post(new GotCommuteMileageRateMessage());
                    } catch (Exception ex) {
                        onDownloadFailed(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    mGettingRate = false;
                    EventBus.getDefault().post(new FailedToGetCommuteMileageRateMessage());
                }
            });
        }
        mWebService.callQummuteWebservice("/public/commute/mileagerate", "GET", null, null, null, false, null);
    }

    public double getRate() {
        return mRate;
    }
}
