/*
 * Reads and writes the sound, vibration and tone switches in a private preferences file named
 * alert_settings, and plays the timer vibration when vibration is on. Sound defaults to on and
 * vibration to off until they are set.
 */
package abix.it11;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Общие настройки локальных оповещений телефона.
 */
final class AlertSettings {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("alert_settings", Context.MODE_PRIVATE);
    }

    static boolean sound(Context context) {
        return preferences(context).getBoolean("sound", true);
    }

    static boolean vibration(Context context) {
        return preferences(context).getBoolean("vibration", false);
    }

    static AlarmTone tone(Context context) {
        return AlarmTone.fromId(preferences(context).getString("tone", null));
    }

    static boolean tone(Context context, AlarmTone tone) {
        SharedPreferences preferences = preferences(context);
        String previousTone = preferences.getString("tone", null);
        // commit writes synchronously and reports success, so a failed write is detected here. The
        // previous value is then restored, and a null previous value removes the key.
        if (preferences.edit().putString("tone", tone.id).commit()) return true;
        preferences.edit().putString("tone", previousTone).apply();
        return false;
    }

    static void sound(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("sound", enabled).apply();
    }

    static void vibration(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("vibration", enabled).apply();
    }

    static void silence(Context context) {
        // One edit turns both switches off together.
        preferences(context).edit()
                .putBoolean("sound", false)
                .putBoolean("vibration", false)
                .apply();
    }

    static void stopVibration(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    }

    static void signalTimer(Context context) {
        if (!vibration(context)) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // The pattern is in milliseconds: start at once, vibrate 200, pause 140, vibrate 250. The
        // -1 below means it does not repeat.
        long[] pattern = {0, 200, 140, 250};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            // Before Android O the array overload is used, since VibrationEffect does not exist
            // there.
            vibrator.vibrate(pattern, -1);
        }
    }
}
