package com.galrera.motiv.usbaudiolib;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Shared by the audio tests: the context for AudioManager, WAV input files, reading, waiting. */
public final class TestAudio {
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager.setContextProvider(() -> app);
        AudioManager.initialize();
        return app;
    }

    /** Writes 16-bit PCM, written here byte by byte so that no class under test is involved. */
    public static void writeWav(File file, int rate, int channels, short[] samples) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples)
            b.putShort(s);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    /** Opens the file and reads all its samples; the caller closes it. */
    public static float[] readAll(AudioFile file) throws IOException {
        file.open();
        float[] all = new float[4096];
        int n = 0, got;
        while (true) {
            if (all.length - n < 1024)
                all = Arrays.copyOf(all, all.length * 2);
            if ((got = file.read(all, n, 1024)) <= 0)
                break;
            n += got;
        }
        return Arrays.copyOf(all, n);
    }

    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(2);
        }
    }
}
