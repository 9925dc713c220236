/*
 * Robolectric tests that start MainActivity as Android would, then check the bridge and its
 * plugins, the notification channel, the bottom inset script injected into the page, badge and
 * notification clearing at launch, and that a failed token fetch stores nothing. The static
 * helpers closeNetwork, launch and prefs are shared with the other test classes, so launch is the
 * one way every test starts the activity. It closes the network first and sets up Firebase's
 * content provider. Scheduled work runs only when a test idles the main looper by hand.
 */
package com.welmeren.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity's resume script is compared verbatim, so any change in its text, even spacing,
     * fails these tests.
     */
    static final String RESUME_JS = "if(typeof onAppResume==='function')onAppResume();";

    /** Sends connections to a closed local port: all of them, or all but those to the loopback. */
    static void closeNetwork(boolean loopbackToo) {
        // This replaces the JVM-wide default ProxySelector, so the setting holds for every later
        // connection in the process until closeNetwork is called again.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(!loopbackToo && uri.getHost().startsWith("127.") ? Proxy.NO_PROXY
                    : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    /** Starts the app as Android does, with Firebase's servers out of reach. */
    static ActivityController<MainActivity> launch() {
        // The network is closed before Firebase initialises, so any token fetch it starts fails
        // instead of reaching its servers.
        closeNetwork(false);
        // Firebase is initialised through its init provider before the activity is built. The
        // authority string is the one this provider is set up under.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
            "com.welmeren.mail.firebaseinitprovider");
        // setup() runs create, start, postCreate, resume and visible, so the controller returned
        // holds a resumed activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * This must name the same preferences file the app writes, or the badge, user id and token
     * checks read an empty store.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("welmeren_mail_prefs", Application.MODE_PRIVATE);
    }

    @Test
    public void startsWithBridgePluginsAndChannel() throws Exception {
        MainActivity activity = launch().get();

        assertEquals(R.style.AppTheme_NoActionBarLaunch, activity.getPackageManager()
            .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals("http://localhost",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("SaveFile"));
        assertNotNull(activity.getBridge().getPlugin("ZmFcmToken"));
        assertNotNull(activity.getBridge().getPlugin("BiometricPlugin"));
        // getNotificationChannel returns null if the channel was never created, so a missing
        // channel fails on the next line with a NullPointerException rather than an assertion.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("welmeren_mail_fcm");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertNotNull(channel.getSound());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
    }

    @Test
    public void navigationBarHeightReachesPageAsSafeB() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling a second of looper time lets the work posted by the launch run before the inset
        // checks.
        main.idleFor(Duration.ofSeconds(1));

        // With a zero bottom inset, the last script after the focus change is still the resume
        // call, so no --safe-b script was evaluated.
        decor.dispatchApplyWindowInsets(navigationBar(0));
        activity.onWindowFocusChanged(true);
        assertEquals(RESUME_JS, web.getLastEvaluatedJavascript());

        // For 126 px of navigation bar, the page divides by its devicePixelRatio, rounds, and
        // keeps at least 80. At dpr 1 this gives 126px; at dpr 2, 63 is raised to 80px.
        decor.dispatchApplyWindowInsets(navigationBar(126));
        activity.onWindowFocusChanged(true);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("Math.max(Math.round(126/dpr),80)"));
        assertTrue(js, js.contains("setProperty('--safe-b',cssPx+'px')"));

        // Resume injects it again after the page's resume hook
        controller.pause().resume();
        // The resume hook runs 800 ms after resume, as the next test pins. The inset script comes
        // later but within 1000 ms, so at 900 ms only the hook has run.
        main.idleFor(Duration.ofMillis(900));
        assertEquals(RESUME_JS, web.getLastEvaluatedJavascript());
        main.idleFor(Duration.ofMillis(100));
        assertEquals(js, web.getLastEvaluatedJavascript());
    }

    private static android.view.WindowInsets navigationBar(int bottom) {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, bottom))
            .build().toWindowInsets();
    }

    @Test
    public void resumeClearsBadgeAndNotificationsAndCallsPage() {
        Application app = RuntimeEnvironment.getApplication();
        // A badge of 3 and an active notification are seeded before launch, so the zeros checked
        // below can only come from the activity's start.
        prefs().edit().putInt("zm_badge", 3).apply();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(3, new Notification.Builder(app, "welmeren_mail_fcm")
            .setSmallIcon(R.mipmap.ic_launcher).build());

        ActivityController<MainActivity> controller = launch();

        // The default of -1 tells a stored 0 apart from a key that was never written.
        assertEquals(0, prefs().getInt("zm_badge", -1));
        assertEquals(0, nm.getActiveNotifications().length);
        WelmerenMailFirebaseMessagingServiceTest.assertBadgeBroadcasts(0);

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(1));
        ShadowWebView web = shadowOf(controller.get().getBridge().getWebView());
        controller.pause().resume();
        // Idling 799 ms and then 1 ms pins the delay before onAppResume at exactly 800 ms: one
        // millisecond earlier, it must not have run.
        main.idleFor(Duration.ofMillis(799));
        assertNotEquals(RESUME_JS, web.getLastEvaluatedJavascript());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(RESUME_JS, web.getLastEvaluatedJavascript());
    }

    @Test
    public void failedTokenOnResumeStoresNothing() throws Exception {
        prefs().edit().putString("zm_user_id", "u42").apply();
        launch();

        // Because launch sent all connections to the closed port, this token task is expected to
        // fail.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // The test polls up to 30 s (300 × 100 ms), since the task completes on Firebase's
        // threads, not the main looper.
        for (int i = 0; i < 300 && !token.isComplete(); i++) Thread.sleep(100);
        // Idling runs any result listener posted to the main looper before the preferences are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(token.isSuccessful());
        // Even with a stored user id, a failed fetch must leave fcm_token unwritten.
        assertFalse(prefs().contains("fcm_token"));
    }
}
