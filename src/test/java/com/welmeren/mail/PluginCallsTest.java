/*
 * Robolectric tests that call the SaveFile and BiometricPlugin plugins as the page does: a JSON
 * message is posted to the androidBridge JavaScript interface, and the reply is read from the last
 * script the bridge evaluates on the WebView. Every test launches a fresh activity through
 * MainActivityTest.launch. The document picker and the biometric prompt are answered through
 * Robolectric shadows. Since results can arrive after other threads finish, each check waits
 * through await, which idles the main looper between tries.
 */
package com.welmeren.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The page's calls of the native plugins, sent into Capacitor's bridge as its JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    private MainActivity activity;
    private ShadowWebView web;
    /**
     * Each post takes the next id, and answer() accepts only a reply to the latest id, so a late
     * reply to an earlier call is never taken for the current one.
     */
    private int callbackId;

    @Before
    public void start() {
        activity = MainActivityTest.launch().get();
        web = shadowOf(activity.getBridge().getWebView());
    }

    /**
     * The message is built by concatenation, so options must already be JSON text such as {}.
     * Plugin and method names are inserted unescaped, so they must not contain quotes.
     */
    private void post(String plugin, String method, String options) {
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Idles the main looper until what the app does on its other threads shows, up to 5 s. */
    private static <T> T await(Callable<T> shown) throws Exception {
        // 100 tries with 50 ms sleeps give about 5 s. The main looper is idled before each try,
        // because anything posted to it runs only then.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = shown.call();
            // null means not yet. Any other value ends the wait, so a check that is still waiting
            // must return null rather than false.
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing shown within 5 s");
    }

    /** The answer to the last call, as the bridge hands it to window.Capacitor.fromNative. */
    private JSONObject answer() throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return await(() -> {
            String js = web.getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) return null;
            // Cutting the prefix and the last character, the closing parenthesis, leaves the JSON
            // argument of fromNative.
            JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            return answer.getString("callbackId").equals(String.valueOf(callbackId)) ? answer : null;
        });
    }

    private ShadowActivity.IntentForResult picker() throws Exception {
        // getNextStartedActivityForResult consumes the entry it returns, so each call sees a new
        // picker launch or null.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveAsWritesPickedDocument() throws Exception {
        File picked = File.createTempFile("keys", ".json");
        // The umlaut, check mark and CJK character show whether the content is written as UTF-8
        // rather than a one-byte charset.
        String content = "{\"key\":\"Schlüssel ✓ 鍵\"}";

        post("SaveFile", "saveAs", new JSONObject().put("filename", "mine.json")
            .put("content", content).toString());
        Intent create = picker().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/json", create.getType());
        assertEquals("mine.json", create.getStringExtra(Intent.EXTRA_TITLE));
        // A file: URI plays the picked document here. The plugin has to open it and write the
        // content there.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(picked)));

        JSONObject answer = answer();
        assertTrue(answer.getBoolean("success"));
        assertEquals(Uri.fromFile(picked).toString(), answer.getJSONObject("data").getString("uri"));
        assertEquals(content, new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveAsRejectsCancelAndMissingDocument() throws Exception {
        post("SaveFile", "saveAs", "{}");
        Intent create = picker().intent;
        // With no filename in the options, the suggested title falls back to
        // welmeren-mail-keys.json.
        assertEquals("welmeren-mail-keys.json", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answer().getJSONObject("error").getString("message"));

        post("SaveFile", "saveAs", "{}");
        // RESULT_OK with an intent that carries no data is a picker that returned no document.
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, new Intent());
        assertEquals("No file selected", answer().getJSONObject("error").getString("message"));
    }

    /** The sensor: enrolled biometrics can authenticate, or none. */
    private void biometrics(boolean available) {
        // Shadow.extract reaches Robolectric's shadow of the platform BiometricManager, whose
        // canAuthenticate answer is set here.
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(available);
    }

    @Test
    public void checkBiometryTellsWhetherWeakBiometricsWork() throws Exception {
        biometrics(false);
        post("BiometricPlugin", "checkBiometry", "{}");
        // Both outcomes come back as data with isAvailable, not as an error.
        assertFalse(answer().getJSONObject("data").getBoolean("isAvailable"));

        biometrics(true);
        post("BiometricPlugin", "checkBiometry", "{}");
        assertTrue(answer().getJSONObject("data").getBoolean("isAvailable"));
    }

    private BiometricPrompt prompt() throws Exception {
        // getCurrentPrompt stays null until the plugin has shown a prompt, which await waits for.
        return await(ShadowBiometricPrompt::getCurrentPrompt);
    }

    @Test
    public void authenticateShowsPromptAndAnswers() throws Exception {
        biometrics(true);

        // reason becomes the subtitle and cancelTitle the negative button text, while the title is
        // fixed.
        post("BiometricPlugin", "authenticate", "{\"reason\":\"Open the mailbox\",\"cancelTitle\":\"PIN\"}");
        BiometricPrompt shown = prompt();
        assertEquals("WELMEREN Mail", shown.getTitle());
        assertEquals("Open the mailbox", shown.getSubtitle());
        assertEquals("PIN", shown.getNegativeButtonText());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // On success, the flag is read at the top level of the answer, not under data.
        assertTrue(answer().getBoolean("success"));
    }

    @Test
    public void authenticateRejectsErrorsAndMissingBiometry() throws Exception {
        biometrics(true);
        post("BiometricPlugin", "authenticate", "{}");
        BiometricPrompt shown = prompt();
        // Without options, the subtitle and the button text fall back to these defaults.
        assertEquals("Unlock WELMEREN Mail", shown.getSubtitle());
        assertEquals("Use PIN", shown.getNegativeButtonText());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Use PIN");
        // The error message is auth_error: followed by the numeric error code the prompt reported.
        assertEquals("auth_error:" + BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
            answer().getJSONObject("error").getString("message"));

        // When biometrics are unavailable, authenticate is rejected with this fixed message.
        biometrics(false);
        post("BiometricPlugin", "authenticate", "{}");
        assertEquals("Biometry not available", answer().getJSONObject("error").getString("message"));
    }
}
