/*
 * Exposes two Capacitor methods to the web layer: one reports whether weak-class biometrics can be
 * used right now, the other shows the system biometric prompt and settles the call from the
 * prompt's callback. authenticate repeats the availability check and rejects early if it fails.
 * Only then does it read the prompt texts and build and show the prompt on the UI thread, where
 * callbacks arrive through the main executor.
 */
package com.welmeren.mail;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BiometricPlugin")
public class BiometricPlugin extends Plugin {

    @PluginMethod
    public void checkBiometry(PluginCall call) {
        BiometricManager bm = BiometricManager.from(getContext());
        // Only BIOMETRIC_SUCCESS counts as available; every other status, such as no hardware or
        // nothing enrolled, resolves with isAvailable false rather than rejecting.
        int result = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        JSObject ret = new JSObject();
        ret.put("isAvailable", result == BiometricManager.BIOMETRIC_SUCCESS);
        call.resolve(ret);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // Below API 23 the call is rejected before any prompt is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.reject("Biometrics not supported on this OS version");
            return;
        }

        BiometricManager bm = BiometricManager.from(getContext());
        int canAuth = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // Unlike checkBiometry, an unusable status rejects here instead of resolving false.
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("Biometry not available");
            return;
        }

        // Defaults apply when the web side omits these options.
        String reason = call.getString("reason", "Unlock WELMEREN Mail");
        String cancelTitle = call.getString("cancelTitle", "Use PIN");

        getActivity().runOnUiThread(() -> {
            BiometricPrompt.AuthenticationCallback cb = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    call.resolve();
                }

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // The numeric error is folded into the message as "auth_error:<code>".
                    // Pressing the negative button also arrives here, so choosing the PIN fallback
                    // rejects the call.
                    call.reject("auth_error:" + errorCode, errString.toString());
                }

                @Override
                public void onAuthenticationFailed() {
                    // A single failed attempt does not end the call; the prompt stays open
                }
            };

            BiometricPrompt biometricPrompt = new BiometricPrompt(
                getActivity(),
                ContextCompat.getMainExecutor(getContext()),
                cb
            );

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("WELMEREN Mail")
                .setSubtitle(reason)
                .setNegativeButtonText(cancelTitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();

            biometricPrompt.authenticate(promptInfo);
        });
    }
}
