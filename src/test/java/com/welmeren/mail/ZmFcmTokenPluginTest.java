/*
 * Tests saveTokenToSupabase and the messaging service's onNewToken against a SupabaseStub on the
 * port of the URL in supabase.properties, reading rows back through the same REST path. Each test
 * uses a fresh user id from System.nanoTime, so rows left by earlier runs in a server already
 * running don't match the filters. closeNetwork lets only hosts written as 127.x through, so the
 * configured URL must name such an address.
 */
package com.welmeren.mail;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import stubs.SupabaseStub;

@RunWith(RobolectricTestRunner.class)
public class ZmFcmTokenPluginTest {

    private final String user = "u" + System.nanoTime();
    private String url;
    private SupabaseStub supabase;

    @Before
    public void startSupabase() throws Exception {
        MainActivityTest.closeNetwork(false);
        Properties settings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/supabase.properties")) {
            settings.load(in);
        }
        // The trailing ? lets rows() append its filter directly.
        url = settings.getProperty("url") + "/rest/v1/fcm_tokens?";
        try {
            // SupabaseStub binds only the loopback address. If the port is taken, BindException is
            // caught and the tests use whatever server already listens there.
            supabase = SupabaseStub.start(new URL(url).getPort());
        } catch (BindException running) {
            // The stand-in started by hand is up: the rows go there
        }
    }

    @After
    public void stopSupabase() {
        // supabase stays null when the port was already taken, and that server is left running.
        if (supabase != null) supabase.stop();
    }

    /** The rows that Supabase holds for the filter, such as user_id=eq.u42. */
    private String rows(String filter) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + filter).openConnection();
        // Any apikey value is accepted, but without the header the answer is 401, and
        // getInputStream then throws.
        conn.setRequestProperty("apikey", "test");
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savesOneRowPerUserAndToken() throws Exception {
        ZmFcmTokenPlugin.saveTokenToSupabase(user, "tok-a");
        ZmFcmTokenPlugin.saveTokenToSupabase(user + "b", "tok-b");
        // Saving the same pair again must merge into the existing row, so the filter for user
        // still returns a single row.
        ZmFcmTokenPlugin.saveTokenToSupabase(user, "tok-a");

        assertEquals("[{\"user_id\":\"" + user + "\",\"token\":\"tok-a\"}]", rows("user_id=eq." + user));
        assertEquals("[{\"user_id\":\"" + user + "b\",\"token\":\"tok-b\"}]",
            rows("user_id=eq." + user + "b"));
    }

    @Test
    public void saveWithSupabaseUnreachableReturns() throws Exception {
        // Closing the loopback too makes the save fail at connect. The call must still return, and
        // the check after reopening shows that no row was stored.
        MainActivityTest.closeNetwork(true);
        ZmFcmTokenPlugin.saveTokenToSupabase(user, "tok-a");
        MainActivityTest.closeNetwork(false);
        assertEquals("[]", rows("user_id=eq." + user));
    }

    @Test
    public void newTokenIsStoredAndSavedForStoredUser() throws Exception {
        WelmerenMailFirebaseMessagingService service =
            Robolectric.setupService(WelmerenMailFirebaseMessagingService.class);

        service.onNewToken("tok-" + user);
        // The half-second wait gives any save started elsewhere time to land before checking that
        // none did, since no user id is stored yet.
        Thread.sleep(500);
        assertEquals("tok-" + user, MainActivityTest.prefs().getString("fcm_token", null));
        assertEquals("[]", rows("token=eq.tok-" + user));

        // Once a user id is stored, the next token is both kept in preferences and sent for that
        // user.
        MainActivityTest.prefs().edit().putString("zm_user_id", user).apply();
        service.onNewToken("tok-new");
        assertEquals("tok-new", MainActivityTest.prefs().getString("fcm_token", null));
        String expected = "[{\"user_id\":\"" + user + "\",\"token\":\"tok-new\"}]";
        // The rows are polled for up to 5 s (50 × 100 ms) before the final check.
        for (int i = 0; i < 50 && !expected.equals(rows("user_id=eq." + user)); i++) Thread.sleep(100);
        assertEquals(expected, rows("user_id=eq." + user));
    }
}
