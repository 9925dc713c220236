/*
 * Registers the Capacitor plugin ZmFcmToken and offers a static, blocking upsert of one (user id,
 * token) row into fcm_tokens. Each call reloads the properties resource, builds a one-object JSON
 * body and POSTs it with merge-on-conflict settings. A status of 300 or more, or any exception,
 * ends in a warning log and a normal return.
 */
package com.welmeren.mail;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Saves FCM tokens for WELMEREN Mail users to the app's Supabase project.
 *
 * The project URL and anon key are read from supabase.properties, shipped with the app, so the
 * activity and the messaging service reach it alike without a Context.
 */
@CapacitorPlugin(name = "ZmFcmToken")
public class ZmFcmTokenPlugin extends Plugin {

    private static final String TAG = "ZmFcmToken";

    /**
     * Blocking upsert of the (user id, token) row into the fcm_tokens table through Supabase's
     * REST API. Callers run it on plain threads, so failures are logged, never thrown.
     */
    public static void saveTokenToSupabase(String userId, String token) {
        // getResourceAsStream gives null when the resource is missing. Properties.load then throws
        // NullPointerException, which the catch below logs like any other failure.
        try (InputStream in = ZmFcmTokenPlugin.class.getResourceAsStream("/supabase.properties")) {
            Properties settings = new Properties();
            settings.load(in);
            String key = settings.getProperty("anon_key");

            // The same pair can be saved more than once; merging on it keeps a single row.
            URL url = new URL(settings.getProperty("url")
                + "/rest/v1/fcm_tokens?on_conflict=user_id,token");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The anon key is sent both as apikey and as the bearer token, since Supabase checks
            // the first and takes the database role from the second.
            conn.setRequestProperty("apikey", key);
            conn.setRequestProperty("Authorization", "Bearer " + key);
            conn.setRequestProperty("Content-Type", "application/json");
            // Without resolution=merge-duplicates, the on_conflict parameter alone does not make
            // PostgREST update the matching row.
            conn.setRequestProperty("Prefer", "resolution=merge-duplicates");

            JSONObject row = new JSONObject();
            row.put("user_id", userId);
            row.put("token", token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(row.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status line. With both 10 s
            // timeouts, a server that accepts but never answers can hold the caller's thread for
            // about 20 s.
            int status = conn.getResponseCode();
            conn.disconnect();
            // Any 2xx, such as 201, counts as saved, and the response body is never read.
            if (status >= 300) Log.w(TAG, "Token not saved: HTTP " + status);
        } catch (Exception e) {
            Log.w(TAG, "Token not saved", e);
        }
    }
}
