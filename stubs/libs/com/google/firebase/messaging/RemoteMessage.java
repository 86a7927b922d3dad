/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message, here only its data
 * payload, the string values of the bundle it is made from.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof String) {
                mData.put(key, bundle.getString(key));
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
