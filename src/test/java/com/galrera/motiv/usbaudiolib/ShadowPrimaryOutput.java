package com.galrera.motiv.usbaudiolib;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stands in for the phone's primary audio output, whose sample rate and frames per buffer
 * android.media.AudioManager.getProperty reports. Zero means unknown, as on Robolectric without
 * this shadow.
 */
@Implements(AudioSystem.class)
public class ShadowPrimaryOutput extends ShadowAudioSystem {
    public static int sampleRate;
    public static int framesPerBuffer;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return sampleRate;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return framesPerBuffer;
    }
}
