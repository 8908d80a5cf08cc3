/*
 * Static helpers that work through the Activity that BaseSdk last stored, so a BaseSdk must be
 * built before ShowToast or GetDeviceId is called.
 */
package com.kuyue.sdklib;

import android.provider.Settings;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlatformUtil {

    public static void ShowToast(String text, int duration) {
        // A duration of 0 gives a short toast, and every other value, 1 included, gives a long
        // one.
        Toast.makeText(BaseSdk.activity, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public static String GetDeviceId() {
        return Settings.Secure.getString(BaseSdk.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // MD5 of the bytes as 32 lowercase hex digits
    public static String getMessageDigest(byte[] buffer) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
                // %02x keeps each byte's leading zero, and a negative byte prints unsigned (-1
                // gives ff), so the 16 bytes always make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get null rather than an exception when MD5 is unavailable.
            return null;
        }
    }
}
