/*
 * Handles push events from Firebase Cloud Messaging. A token change only posts an EventBus message
 * and leaves the registration itself to the subscriber. A received message is first passed to
 * Notifications, and its data fields "message_id", "title" and "body" then fill a system
 * notification.
 */
package com.peldaria.qummute.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldaria.qummute.R;
import com.peldaria.qummute.controller.LaunchActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's push messaging service: a new token is registered again (BottomNavActivity listens),
 * and a message that arrives is announced and shown as a notification that opens the app with
 * the message's id.
 */
public class QummuteMessagingService extends FirebaseMessagingService {

    /**
     * The same channel id is created on every message. Android leaves an existing channel's
     * importance unchanged and at most updates its name.
     */
    private static final String MESSAGES_CHANNEL_ID = "messages_channel";

    @Override
    public void onNewToken(@NonNull String token) {
        EventBus.getDefault().post(new Notifications.NewTokenReceivedMessage());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        new Notifications().notificationReceived();

        String messageId = message.getData().get("message_id");
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtra("qummute_notification_message_id", messageId);
        // The request code comes from the message id hash, so different messages keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extra when a code repeats, and
        // FLAG_IMMUTABLE is required on recent Android versions. Every message without an id
        // shares code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, messageId != null ? messageId.hashCode() : 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = message.getData().get("title");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(MESSAGES_CHANNEL_ID, getString(R.string.more_messages), NotificationManager.IMPORTANCE_DEFAULT));
        // The notification id uses the same hash, so a repeated message id replaces its earlier
        // notification, and messages without an id replace one another. A missing title falls back
        // to the app name, while a missing body leaves the text null.
        notificationManager.notify(messageId != null ? messageId.hashCode() : 0, new NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(message.getData().get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
