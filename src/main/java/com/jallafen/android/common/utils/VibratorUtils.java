/*
 * Lazily created shared helper that vibrates the device for a given number of milliseconds. It
 * does nothing when the device has no vibrator.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.jallafen.android.common.app.Application;

public class VibratorUtils {

    private static VibratorUtils instance;

    public static synchronized VibratorUtils getSharedInstance() {
        if (instance == null) {
            instance = new VibratorUtils();
        }
        return instance;
    }

    public void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // From API 26 a one-shot VibrationEffect at default amplitude is used; earlier versions
        // take the plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
