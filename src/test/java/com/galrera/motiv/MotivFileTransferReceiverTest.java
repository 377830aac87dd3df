/*
 * Tests MotivFileTransferReceiver, an activity opened with ACTION_VIEW and an audio/x-wav URI, by
 * checking that the shared file shows up in the Library list of the running app. startApp binds
 * services, grants media permissions, writes both migration flags as false and keeps the
 * recordings fragment. Each test writes a small all-zero WAV file, opens it and polls
 * library.recordings by name.
 */
package com.galrera.motiv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import stubs.media.ShadowDetachFd;
import com.galrera.motiv.usbaudiolib.ShadowPrimaryOutput;
import com.galrera.motiv.usbaudiolib.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.audio2.RecordingFragment;
import app.audio2.RecordingItem;
import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.core.PermissionChecker;
import stubs.media.ShadowMediaScanner;
import stubs.media.SharedFileProvider;
import stubs.mic.ShadowMicConnection;

/** A recording that another app opens in this one is imported into the Library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicConnection.class, ShadowDetachFd.class, ShadowPrimaryOutput.class, ShadowMediaScanner.class})
public class MotivFileTransferReceiverTest {
    private final MotivShellTest shell = new MotivShellTest();
    private RecordingFragment library;

    @Before
    public void startApp() throws Exception {
        shell.bindServices();
        shadowOf(shell.app).grantPermissions(PermissionChecker.mediaPermissions);
        PreferenceManager.getDefaultSharedPreferences(shell.app).edit()
                .putBoolean("files_migrated", false).putBoolean("albumart_migrated", false).commit();
        library = shell.startFromSplash().recordFragment.myRecordingsFragment;
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    // setup() takes the activity through create, start and resume, so handling of the intent
    // begins before this returns.
    private MotivFileTransferReceiver open(Uri uri) {
        return Robolectric.buildActivity(MotivFileTransferReceiver.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/x-wav")).setup().get();
    }

    // A linear scan with exact matching, so names include the extension and any copy suffix.
    private boolean listed(String name) {
        for (RecordingItem item : library.recordings) {
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRecordingSharedThroughAFileProviderIsImported() throws Exception {
        File take = new File(shell.app.getCacheDir(), "take.wav");
        TestAudio.writeWav(take, 8000, 1, new short[8000]);
        MotivFileTransferReceiver receiver = open(SharedFileProvider.share(take));
        // The import completes later, so the test waits for the list first, and only then expects
        // the receiver to be finishing with its progress dialog cleared.
        await(() -> listed("take.wav"));
        assertTrue(receiver.isFinishing());
        assertNull(receiver.progressDialog);
        assertTrue(MediaFileUtils.hasRecordingNamed(shell.app, "take.wav"));
    }

    @Test
    public void aRecordingSharedAgainTakesTheNextCopyNumber() throws Exception {
        File take = new File(shell.app.getCacheDir(), "take.wav");
        TestAudio.writeWav(take, 8000, 1, new short[8000]);
        // The same file is shared three times and each import takes the next free copy number;
        // waiting for each name before the next share keeps the order of numbering fixed.
        for (String name : new String[]{"take.wav", "take (1).wav", "take (2).wav"}) {
            open(SharedFileProvider.share(take));
            await(() -> listed(name));
        }
    }

    @Test
    public void aFileOpenedByItsPathIsMovedIntoTheLibrary() throws Exception {
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "my song.wav");
        song.getParentFile().mkdirs();
        TestAudio.writeWav(song, 8000, 1, new short[8000]);
        // For a file URI, the move into the recording directory has already happened when setup
        // returns, since the file is checked right away.
        assertTrue(open(Uri.fromFile(song)).isFinishing());
        assertTrue(new File(MediaStoreUtils.getRecordingDir(shell.app), "my song.wav").exists());
        // The Library lists it when it loads again.
        library.onStorageReady(true);
        // The file appears in the list only after onStorageReady(true) makes the Library load
        // again.
        await(() -> listed("my song.wav"));
    }
}
