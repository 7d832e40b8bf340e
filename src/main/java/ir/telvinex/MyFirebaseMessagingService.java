/*
 * Handles Firebase Cloud Messaging events. onNewToken stores the push token under fcm_token in the
 * "TelvinexApp" preferences, where the main activity's bridge reads it. onMessageReceived turns
 * notification payloads, and data payloads carrying both title and body, into high-priority
 * notifications on the Announcements channel created in onCreate. Tapping a notification opens
 * MainActivity.
 */
package ir.telvinex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "Announcements";
    public MyFirebaseMessagingService() {}

    @Override
    public void onCreate() {
        // Creating a channel whose id already exists does not duplicate it, so running this each
        // time the service is created keeps a single channel.
        super.onCreate();
        // Create the notification channel
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Announcements",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Service Notifications");
        channel.enableLights(true);
        channel.enableVibration(true);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        
        // Save the new token
        SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Handle FCM notifications when app is in foreground
        if (remoteMessage.getNotification() != null) {
            // A message with a notification payload and also a data title and body produces two
            // notifications, one from each block.
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            showNotification(title, body);
        }

        // Handle FCM data messages
        if (remoteMessage.getData().size() > 0) {
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            // A data message missing either title or body shows nothing.
            if (title != null && body != null) {
                showNotification(title, body);
            }
        }
    }

    public final void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing MainActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE for Android 12 and above
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; the intent carries no extras, so all taps behave the same.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.custom_notification_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true) // Notification will be removed on click
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFFFFFFFF)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the current time truncated to int, so each notification normally gets its own
        // id and stays separate. Two notifications posted within the same millisecond share an id,
        // and the second replaces the first.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
