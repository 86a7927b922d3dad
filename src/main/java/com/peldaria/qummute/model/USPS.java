package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks a mailing address with the postal service through /public/usps/verify. The answer is
 * the address as the postal service writes it, or no address when it knows none like it.
 * USPSAddressCheckDoneMessage then carries the suggestion (null for none) in getSuggestedAddress;
 * USPSAddressCheckFailedMessage means the check itself could not be made.
 */
public class USPS {

    public static class USPSAddressCheckDoneMessage {}
    public static class USPSAddressCheckFailedMessage {}

    private Address mSuggestedAddress;

    public void verifyAddress(Context context, Address address) {
        mSuggestedAddress = null;

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("address1", address.getAddress1());
        parameters.put("address2", address.getAddress2());
        parameters.put("city", address.getCity());
        parameters.put("state", address.getState());
        parameters.put("zip", address.getZip());

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    if (data != null && data.optInt("status", 0) > 0) {
                        EventBus.getDefault().post(new USPSAddressCheckFailedMessage());
                        return;
                    }
                    if (data != null && !WebService.optString(data, "address1").isEmpty())
                        mSuggestedAddress = new Address(data);
                } catch (Exception exception) {
                    EventBus.getDefault().post(new USPSAddressCheckFailedMessage());
                    return;
                }
                EventBus.getDefault().post(new USPSAddressCheckDoneMessage());
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new USPSAddressCheckFailedMessage());
            }
        });
        webService.callQummuteWebservice("/public/usps/verify", "GET", null, parameters, null, false, null);
    }

    public Address getSuggestedAddress() {
        return mSuggestedAddress;
    }
}
