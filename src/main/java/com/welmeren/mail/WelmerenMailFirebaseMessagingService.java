/*
 * Handles FCM pushes and token refreshes using the "welmeren_mail_prefs" store that MainActivity
 * also uses. Each push raises a persisted badge counter, posts a notification on the
 * "welmeren_mail_fcm" channel, and broadcasts the count to launchers. MainActivity.onResume resets
 * that counter to 0 and calls the static sendOemBadge with 0 to clear launcher badges. A refreshed
 * token is stored under the same key MainActivity writes. It is passed to
 * ZmFcmTokenPlugin.saveTokenToSupabase when a user id is already known.
 */
package com.welmeren.mail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Handles incoming FCM messages for WELMEREN Mail.
 *
 * onMessageReceived: bumps the badge count and renders a local notification.
 *
 * onNewToken: persists the refreshed token to SharedPreferences and saves it
 * for the stored user, if any.
 */
public class WelmerenMailFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Persist the refreshed token
        SharedPreferences prefs = getSharedPreferences("welmeren_mail_prefs", MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();

        // If a user id is already stored, save the new token for it immediately
        String userId = prefs.getString("zm_user_id", null);
        // With no stored user id the token is only persisted; MainActivity's foreground poll
        // supplies the id later.
        if (userId != null && !userId.isEmpty()) {
            // Runs on its own thread so this callback returns without waiting for the save.
            new Thread(() -> ZmFcmTokenPlugin.saveTokenToSupabase(userId, token)).start();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Increment badge count
        SharedPreferences prefs = getSharedPreferences("welmeren_mail_prefs", MODE_PRIVATE);
        // Read, add one, write back; for example, a stored 2 becomes 3 and is used below as the
        // notification id and count.
        int badge = prefs.getInt("zm_badge", 0) + 1;
        prefs.edit().putInt("zm_badge", badge).apply();

        // Use the pushed title/body if present, otherwise defaults
        RemoteMessage.Notification n = message.getNotification();
        // Data-only messages have no notification payload, so both texts fall back to fixed
        // defaults.
        String title = n != null && n.getTitle() != null ? n.getTitle() : "WELMEREN Mail";
        String body  = n != null && n.getBody() != null ? n.getBody() : "New encrypted mail";

        Intent tapIntent = new Intent(this, MainActivity.class);
        // Reuses an existing MainActivity at the top of the task instead of stacking a new one.
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The badge value serves as the request code, so each message gets its own PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(this, badge, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This channel id must match the one created in MainActivity.createNotificationChannel, or
        // nothing is shown on Android 8.0+.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "welmeren_mail_fcm")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setNumber(badge)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pending);

        try {
            // Using the badge as the id adds a new notification per message rather than replacing
            // the last. The second message since a reset posts id 2.
            NotificationManagerCompat.from(this).notify(badge, builder.build());
        } catch (SecurityException ignored) {}

        // Launcher broadcasts go out even if posting the notification threw.
        sendOemBadge(badge);
    }

    /**
     * Sends badge count to OEM launchers via broadcasts.
     */
    static void sendOemBadge(Context context, int count) {
        // The component name is the package name plus ".MainActivity".
        String pkg = context.getPackageName();
        String cls = pkg + ".MainActivity";

        // BADGE_COUNT_UPDATE launchers (e.g. Samsung)
        try {
            // Each broadcast has its own try block, so a failure in one still lets the others be
            // sent.
            Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            i.putExtra("badge_count", count);
            i.putExtra("badge_count_package_name", pkg);
            i.putExtra("badge_count_class_name", cls);
            context.sendBroadcast(i);
        } catch (Exception ignored) {}

        // HTC
        try {
            Intent i = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            i.putExtra("com.htc.launcher.action.COUNT", count);
            i.putExtra("com.htc.launcher.action.PACKAGENAME", pkg);
            context.sendBroadcast(i);
        } catch (Exception ignored) {}

        // APPLICATION_MESSAGE_UPDATE launchers
        try {
            Intent i = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            i.putExtra("android.intent.extra.update_application_component_name", cls);
            i.putExtra("android.intent.extra.update_application_message_text",
                count > 0 ? String.valueOf(count) : "");
            context.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /**
     * Instance shortcut that passes this service as the Context.
     */
    private void sendOemBadge(int count) {
        sendOemBadge(this, count);
    }
}
