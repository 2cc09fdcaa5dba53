/*
 * Plays a short preview of one tone through a single MediaPlayer kept in a static field. play
 * releases any earlier player first and sends every failure to onFailure, and stop is the one
 * place that releases the player and clears the field.
 */
package abix.it11;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * Короткий локальный preview одного выбранного тона.
 * Если на BLE уже звучит аларм, preview не запускается.
 */
final class AlarmPreview {
    private static MediaPlayer playing;

    static void play(Context context, AlarmTone tone, Runnable onFailure) {
        if (BluetoothLeService.isAlarmPlaying()) {
            onFailure.run();
            return;
        }
        stop();
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // For STANDARD this picks the timer sound, while other tones use their own resource.
            // create returns null when the resource cannot be prepared, which is handled just
            // below.
            MediaPlayer player = MediaPlayer.create(
                    context.getApplicationContext(),
                    tone.resourceFor(AlarmTone.Event.TIMER),
                    attributes,
                    android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (player == null) {
                onFailure.run();
                return;
            }
            playing = player;
            player.setVolume(0.65f, 0.65f);
            player.setOnCompletionListener(completed -> {
                // The identity check keeps a callback from a replaced player from stopping the
                // current one.
                if (playing == completed) stop();
            });
            player.setOnErrorListener((failed, what, extra) -> {
                if (playing == failed) {
                    stop();
                    onFailure.run();
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            });
            player.start();
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            stop();
            onFailure.run();
        }
    }

    static void stop() {
        MediaPlayer current = playing;
        if (current == null) return;
        playing = null;
        current.release();
    }
}
