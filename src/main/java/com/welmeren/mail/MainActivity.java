package com.welmeren.mail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {

    private int mNavBarHeightPx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate() (Capacitor convention)
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(ZmFcmTokenPlugin.class);
        registerPlugin(BiometricPlugin.class);

        super.onCreate(savedInstanceState);

        // Keep the content laid out inside the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // Create high-importance FCM notification channel (required Android 8.0+)
        // Channel ID must match the one in WelmerenMailFirebaseMessagingService
        createNotificationChannel();

        // Read navigation bar height on every window inset change
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            // The bottom inset is 0 when no navigation bar is reported; injection is then skipped
            // and --safe-b keeps its previous value.
            mNavBarHeightPx = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            return insets;
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mNavBarHeightPx > 0) {
            injectNavBarHeight(mNavBarHeightPx);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear app badge + dismiss notifications on foreground
        SharedPreferences prefs = getSharedPreferences("welmeren_mail_prefs", MODE_PRIVATE);
        // Resetting to 0 restarts notification ids and PendingIntent request codes at 1 for the
        // next message.
        prefs.edit().putInt("zm_badge", 0).apply();
        NotificationManagerCompat.from(this).cancelAll();

        // Clear OEM badge (Samsung, HTC, etc.)
        WelmerenMailFirebaseMessagingService.sendOemBadge(this, 0);

        // Let the web app know it was resumed
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Failures while the bridge or WebView isn't ready are swallowed; the hook runs only
            // if the page defines onAppResume.
            try {
                getBridge().getWebView().evaluateJavascript(
                    "if(typeof onAppResume==='function')onAppResume();", null);
            } catch (Exception ignored) {}
        }, 800);

        // Re-inject nav bar height on resume
        if (mNavBarHeightPx > 0) {
            // Runs 200 ms after the resume hook above.
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> injectNavBarHeight(mNavBarHeightPx), 1000);
        }

        // Re-read FCM token on every foreground and store in SharedPreferences.
        // If a user id is already stored, save the token for it right away.
        // A background thread then polls the WebView for window._welmerenMailUserId for
        // up to 90 seconds (30 × 3 s) and saves the token as soon as it arrives.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                // A failed or empty token result stores nothing and starts no verifier.
                if (!task.isSuccessful() || task.getResult() == null) return;
                String fcmToken = task.getResult();

                // Always persist the token so it is available when the userId arrives
                prefs.edit().putString("fcm_token", fcmToken).apply();

                String uid = prefs.getString("zm_user_id", null);
                // The verifier below starts regardless, so a user already stored can get the same
                // token saved twice.
                if (uid != null && !uid.isEmpty()) {
                    new Thread(() -> ZmFcmTokenPlugin.saveTokenToSupabase(uid, fcmToken)).start();
                }

                // Poll on a background thread — never block the UI thread
                startUserIdVerifier(prefs, uid, fcmToken);
            });
    }

    private void injectNavBarHeight(int heightPx) {
        // Example: 126 px at dpr 2.625 gives 48 CSS px, raised to 80; 300 px at dpr 2 gives 150.
        try {
            // Convert physical pixels → CSS pixels using the WebView's devicePixelRatio.
            // Round to nearest integer, with a minimum of 80px.
            String js = "(function(){"
                + "var dpr=window.devicePixelRatio||1;"
                + "var cssPx=Math.max(Math.round(" + heightPx + "/dpr),80);"
                + "document.documentElement.style.setProperty('--safe-b',cssPx+'px');"
                + "})()";
            getBridge().getWebView().evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /**
     * Background-thread loop: polls the WebView for window._welmerenMailUserId for up to
     * 90 seconds. When found, stores it and saves the FCM token for that user.
     */
    private void startUserIdVerifier(SharedPreferences prefs, String uidHint, String fcmToken) {
        // Each resume starts a new verifier, so several can poll at once.
        new Thread(() -> {
            final long INTERVAL_MS = 3_000L;
            final int  MAX_TRIES   = 30; // 30 × 3 s = 90 seconds

            for (int i = 0; i < MAX_TRIES; i++) {
                // The first check happens 3 s after start; an interrupt ends the loop without
                // saving.
                try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }

                // Fresh per attempt, so a late callback from an earlier attempt cannot fill this
                // one.
                final String[] result = { null };
                final Object lock = new Object();
                runOnUiThread(() -> {
                    try {
                        getBridge().getWebView().evaluateJavascript(
                            "(function(){var v=window._welmerenMailUserId;return v?v:null;})()",
                            value -> {
                                synchronized (lock) {
                                    result[0] = value;
                                    lock.notifyAll();
                                }
                            }
                        );
                    } catch (Exception e) {
                        synchronized (lock) { lock.notifyAll(); }
                    }
                });

                synchronized (lock) {
                    // Capped at 2.5 s, under the 3 s interval; on timeout result[0] stays null and
                    // the attempt counts as a miss.
                    try { lock.wait(2500L); } catch (InterruptedException ignored) {}
                }

                // evaluateJavascript returns JSON-encoded strings; strip surrounding quotes.
                String raw = result[0];
                // A returned u42 wrapped in quotes becomes u42.
                String uid = (raw != null) ? raw.replaceAll("^\"|\"$", "") : null;
                // A JS null comes back as the text null and is retried like a missing id.
                if (uid == null || "null".equals(uid) || uid.isEmpty()) continue;

                // Stored first so later onNewToken and onResume calls can save tokens for this
                // user.
                prefs.edit().putString("zm_user_id", uid).apply();
                ZmFcmTokenPlugin.saveTokenToSupabase(uid, fcmToken);
                return;
            }
        }).start();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            android.net.Uri soundUri = android.media.RingtoneManager
                .getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            android.media.AudioAttributes audioAttrs = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build();

            // Once created, a channel's importance and sound stay fixed on the device; changing
            // them here affects only new installs.
            NotificationChannel channel = new NotificationChannel(
                "welmeren_mail_fcm",
                "WELMEREN Mail",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Incoming encrypted mail alerts");
            channel.enableVibration(true);
            channel.setSound(soundUri, audioAttrs);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(channel);
        }
    }
}
