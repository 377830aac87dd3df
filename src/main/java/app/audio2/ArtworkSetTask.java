/*
 * Writes a picked bitmap into a recording's file through its artwork target, logs the addition
 * with the fragment's pickerPending flag, then posts MediaTask mode 1 to the UI thread so the
 * fragment refreshes its album art while holding progressLock.
 */
package app.audio2;

import android.graphics.Bitmap;

import analytics.consent.AnalyticsManager;
import artwork.ArtworkCallback;
import artwork.ArtworkTarget;

import java.util.Objects;

public final class ArtworkSetTask implements Runnable {
    public final RecordingFragment fragment;
    public final ArtworkTarget callback;
    public final Bitmap bitmap;

    public ArtworkSetTask(RecordingFragment fragment, ArtworkTarget callback, Bitmap bitmap) {
        this.fragment = fragment;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        RecordingFragment fragment = this.fragment;
        ArtworkTarget callback = this.callback;
        Bitmap bitmap = this.bitmap;
        // Throws NullPointerException before anything is written if no fragment was given.
        Objects.requireNonNull(fragment);
        ((ArtworkCallback) callback).setArtwork(bitmap);
        AnalyticsManager.tracker.logArtworkAdded(fragment.pickerPending);
        fragment.getActivity().runOnUiThread(new MainUiTask(fragment, 1));
    }
}
