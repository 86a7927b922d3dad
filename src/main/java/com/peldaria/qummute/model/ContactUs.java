/*
 * Posts the contact form's fields to the server and reports the outcome only through EventBus
 * messages, done or failed, never by return value or callback. The constructor builds one
 * WebService on the application context and attaches the listener that judges every reply;
 * sendMessage only builds and sends the request.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends the contact form's message to support.
 */
public class ContactUs {
    /**
     * Shared by every send from this object, so every reply passes through the one listener set in
     * the constructor.
     */
    private final WebService mWebService;

    /**
     * Neither message carries data; listeners learn only whether the send went through.
     */
    public static class ContactedUsDoneMessage {}

    public static class ContactedUsFailedMessage {}

    public ContactUs(Context context) {
        mWebService = new WebService(context.getApplicationContext());
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // A "status" above 0 in "data" is the server refusing the message.
                JSONObject data = null;
                // Text that is not JSON, or has no "data" object, leaves data null, which is
                // reported as a failure.
                try {
                    data = new JSONObject(result).optJSONObject("data");
                } catch (Exception ignored) {
                }
                // Only a status of 0, or no status at all, counts as sent; any other value,
                // negative included, posts the failed message.
                if (data != null && data.optInt("status", 0) == 0) {
                    EventBus.getDefault().post(new ContactedUsDoneMessage());
                } else {
                    EventBus.getDefault().post(new ContactedUsFailedMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new ContactedUsFailedMessage());
            }
        });
    }

    public void sendMessage(Context context, String message, String name, String username, String email) {
        Map<String, String> parameters = new HashMap<>();
        // A null field is sent as an empty string, so all four keys are always in the request.
        parameters.put("message", message != null ? message : "");
        parameters.put("name", name != null ? name : "");
        parameters.put("username", username != null ? username : "");
        parameters.put("email", email != null ? email : "");
        mWebService.callQummuteWebservice("/public/contactus", "POST", null, null, parameters, false, null);
    }
}
