/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications for the account
 * recorded in the app's private preferences under ACCOUNT. Each push must name that account and a
 * well-formed id. It then either cancels the notification tagged with that id or posts one that
 * opens MainActivity when tapped. installation() lazily creates a random identifier and keeps it
 * in the same preferences file. A token refresh is only announced through a broadcast that is
 * limited to this package.
 */
package com.sydavo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

/**
 * FCM entry point. Maintains the per-app installation identifier,
 * validates its addressed audience, and displays or removes platform
 * notifications.
 */
public final class QoptionMessagingService extends FirebaseMessagingService {
    static final String CHANNEL = "qoption_alerts_high";
    static final String LEGACY_CHANNEL = "qoption_alerts";
    static final String TOKEN_CHANGED = "com.sydavo.app.TOKEN_CHANGED";
    static final String EXTRA_NOTIFICATION_ID = "qoption_notification_id";
    static final String ACCOUNT = "client_uid";
    /**
     * Each notification is keyed by the pair of its push id (as tag) and this constant, so cancel
     * and notify address the same entry.
     */
    static final int ALERT = 1;

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("qoption_android", MODE_PRIVATE);
    }

    /**
     * Returns the stored identifier, or generates a random UUID when none is stored yet and reuses
     * it afterwards; apply() writes asynchronously.
     */
    static String installation(Context context) {
        SharedPreferences settings = settings(context);
        String current = settings.getString("installation", "");
        if (current.isEmpty()) {
            current = UUID.randomUUID().toString();
            settings.edit().putString("installation", current).apply();
        }
        return current;
    }

    static NotificationManager notificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = notificationManager(context);
        // Removes the older channel id so only the high-importance channel remains; an
        // already-existing channel keeps the user's own settings when created again.
        manager.deleteNotificationChannel(LEGACY_CHANNEL);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, context.getString(R.string.alerts_channel),
            NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    static boolean canNotify(Context context) {
        NotificationManager manager = notificationManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            // A missing channel still counts as allowed, while IMPORTANCE_NONE means the user has
            // blocked this channel.
            return channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    @Override
    public void onNewToken(String token) {
        // setPackage keeps the broadcast inside this app; the token itself is not attached.
        sendBroadcast(new Intent(TOKEN_CHANGED).setPackage(getPackageName()));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String uid = data.get("uid");
        String id = data.get("id");
        // Drops the push unless uid equals the stored account and id is 1 to 128 letters, digits,
        // underscores or hyphens; for example "ab-12" passes but "ab 12" fails on the space.
        if (uid == null || !uid.equals(
                settings(this).getString(ACCOUNT, "")) || id == null
                || !id.matches("[A-Za-z0-9_-]{1,128}")) return;
        // A cancel runs before any permission or channel check, so it works even while
        // notifications are disabled.
        if ("cancel".equals(data.get("action"))) {
            notificationManager(this).cancel(id, ALERT);
            return;
        }

        // The channel is created first so that canNotify can look up its importance.
        createChannel(this);
        if (!canNotify(this)) return;
        String title = data.getOrDefault("title", getString(R.string.app_name));
        String body = data.getOrDefault("body", "You have a new notification.");
        // Putting the id in the action makes each id's intent distinct, so PendingIntents for "a1"
        // and "b2" are not merged; FLAG_UPDATE_CURRENT refreshes the extras when the same id is
        // posted again.
        Intent open = new Intent(this, MainActivity.class)
            .setAction("com.sydavo.app.OPEN_NOTIFICATION." + id).putExtra(EXTRA_NOTIFICATION_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, id.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Generic text shown on a secure lock screen in place of the private title and body.
        Notification.Builder publicVersion = builder()
            .setSmallIcon(R.drawable.ic_qoption_status)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("You have a new notification.");
        Notification.Builder privateVersion = builder()
            .setSmallIcon(R.drawable.ic_qoption_status).setContentTitle(title)
            .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion.build()).setAutoCancel(true);
        // Re-verify that the signed-in account is still the addressed one
        // immediately before posting.
        if (uid.equals(settings(this).getString(ACCOUNT, "")))
            notificationManager(this).notify(id, ALERT, privateVersion.build());
    }

    /**
     * On Android O and later the builder is tied to CHANNEL; older versions get high priority and
     * default sound, vibration and lights instead.
     */
    private Notification.Builder builder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(this, CHANNEL);
        return new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL);
    }
}
