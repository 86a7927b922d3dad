package com.peldaria.qummute.model;

import android.app.NotificationManager;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Push notifications: registers the device's messaging token for the signed-in member at
 * /member/devices, announces notifications that arrive, and keeps the app badge, which launchers
 * draw from the app's notifications, in step with the unread messages.
 */
public class Notifications {

    public static class NewTokenReceivedMessage {}
    public static class NotificationReceivedMessage {}

    /**
     * Does nothing while no member is signed in; the registration is fire and forget.
     */
    public static void registerDeviceForUser(Context context, String token) {
        if (!User.get(context).isLoggedIn())
            return;

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
            }

            @Override
            public void onDownloadFailed(Exception exception) {
            }
        });
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("device", Device.deviceId);
        parameters.put("platform", "android");
        webService.callQummuteWebservice("/member/devices", "POST", null, null, parameters, false, null);
    }

    public void notificationReceived() {
        EventBus.getDefault().post(new NotificationReceivedMessage());
    }

    /**
     * A count below 0 means the unread messages. With nothing left unread the app's
     * notifications are cleared, which clears the badge.
     */
    public void updateAppBadgeMessagesCount(Context context, int count) {
        if (count < 0)
            count = Messages.get().getUnreadMessages();

        if (count == 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancelAll();
        }
    }
}
