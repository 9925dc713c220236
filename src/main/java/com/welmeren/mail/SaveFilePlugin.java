/*
 * Lets the web layer save a text payload as a JSON document at a location the user picks in the
 * system document picker. saveAs only launches the picker. Capacitor then hands the same call to
 * handleSaveResult, which reads the content option and writes it through the returned URI.
 */
package com.welmeren.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void saveAs(PluginCall call) {
        // Only a suggested name; the user may change it in the picker.
        String filename = call.getString("filename", "welmeren-mail-keys.json");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // The string must equal the callback method's name, or the result is never delivered.
        startActivityForResult(call, intent, "handleSaveResult");
    }

    @ActivityCallback
    private void handleSaveResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Backing out of the picker yields a non-OK result code.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("cancelled");
            return;
        }
        Intent data = result.getData();
        if (data == null || data.getData() == null) {
            call.reject("No file selected");
            return;
        }
        Uri uri = data.getData();
        // Content comes from the original call's options; when absent, an empty file is written.
        String content = call.getString("content", "");
        try {
            ParcelFileDescriptor pfd = getContext().getContentResolver()
                .openFileDescriptor(uri, "w");
            // If no descriptor is returned, nothing is written, yet the call still resolves with
            // the URI.
            if (pfd != null) {
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                // The finally block closes the stream and descriptor even when write throws; that
                // IOException then reaches the catch and rejects.
                try {
                    fos.write(content.getBytes("UTF-8"));
                } finally {
                    fos.close();
                    pfd.close();
                }
            }
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            call.resolve(ret);
        } catch (IOException e) {
            call.reject("Write failed: " + e.getMessage());
        }
    }
}
