package com.alletro.go.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short beeps through a ToneGenerator on the notification stream. init must run once before
 * beep; beeps before that are dropped.
 */
public class Beeper {

    private static ToneGenerator toneGenerator;

    public static void init(Context context) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * Type 0 is one short beep; any other type is a double beep.
     */
    public static void beep(int type) {
        if (toneGenerator != null) {
            toneGenerator.startTone(type == 0 ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2, 100);
        }
    }
}
