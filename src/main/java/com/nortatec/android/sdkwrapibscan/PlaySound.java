/*
 * Plays a 200 ms negative-acknowledge tone at maximum volume on the notification stream, and each
 * call creates its own ToneGenerator.
 */
package com.nortatec.android.sdkwrapibscan;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays a short warning tone. */
public class PlaySound {
    private static final int TONE_MILLISECONDS = 200;

    public void playSound() {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, TONE_MILLISECONDS);
    }
}
