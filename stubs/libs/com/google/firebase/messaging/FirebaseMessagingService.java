/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, the service that the push
 * service hands new registration tokens and arriving messages to. Without Google's servers nothing
 * delivers here: whoever stands in for the push service (a run or a test) calls onNewToken and
 * onMessageReceived on the app's service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
