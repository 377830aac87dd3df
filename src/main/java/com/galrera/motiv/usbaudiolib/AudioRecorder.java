package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import java.io.IOException;

/**
 * Records what its device delivers into a file, in the format the file's extension names.
 */
public interface AudioRecorder {
    enum State {
        IDLE,
        MONITORING,
        PAUSED,
        RECORDING
    }

    void close();

    State getState();

    void open(String path) throws IOException;

    void open(Uri uri) throws IOException;

    void pause();

    float peakLevel(int channel);

    int position();

    void prepare(AudioDevice audioDevice);

    long recTimeMs();

    void record();

    void release();

    void setKbps(int kbps);

    void setWakeMode(int wakeMode);
}
