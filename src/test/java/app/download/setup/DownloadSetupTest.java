package app.download.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.download.FileDownloaderImpl;
import app.fwserver.DownloadListener;
import app.fwserver.DownloadRequest;
import stubs.server.UpdateServer;

/**
 * Package downloads from the stand-in update server, as FirmwareUpdater sets them up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadSetupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public UpdateServer server;
    public byte[] pack;
    public DownloadListener.ErrorCode errorCode;
    public int errorStatus;
    public boolean done;

    @Before
    public void setUp() throws Exception {
        File served = folder.newFolder("served");
        new File(served, "fw").mkdir();
        pack = Files.readAllBytes(new File(getClass().getResource("/fw/MV7.1.5.0.pack").toURI()).toPath());
        Files.write(new File(served, "fw/MV7.1.5.0.pack").toPath(), pack);
        server = new UpdateServer(served, "tester", "s3cret");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void packageDownloadsAndFailuresKeepTheFileBefore() throws Exception {
        DownloadSetup setup = new DownloadSetup(RuntimeEnvironment.getApplication(), new FileDownloaderImpl());
        setup.destinationDir = folder.newFolder("packages").getPath();
        setup.request = new DownloadRequest(server.url("fw/MV7.1.5.0.pack"), "tester", "s3cret");
        setup.listener = new DownloadListener() {
            @Override
            public void onError(ErrorCode code, int httpStatusCode, String message) {
                errorCode = code;
                errorStatus = httpStatusCode;
            }

            @Override
            public void onDone() {
                done = true;
            }
        };
        FileDownloaderImpl downloader = (FileDownloaderImpl) setup.downloader;
        downloader.listener = setup.downloadCallback;
        File file = new File(setup.getFilePath(setup.request));
        assertEquals(new File(setup.destinationDir, "MV7.1.5.0.pack"), file);

        assertTrue(downloader.download(setup.request.url, "tester", "s3cret", file));
        // told on the downloading thread's looper, after the file is in place
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done);
        assertArrayEquals(pack, Files.readAllBytes(file.toPath()));
        assertNull(errorCode);

        // a package the server lacks, and a wrong password: the file downloaded before stays
        assertFalse(downloader.download(server.url("fw/MV7.9.9.pack"), "tester", "s3cret", file));
        assertEquals(DownloadListener.ErrorCode.eUNKNOWN_FAILURE, errorCode);
        assertEquals(404, errorStatus);
        assertFalse(downloader.download(setup.request.url, "tester", "wrong", file));
        assertEquals(401, errorStatus);
        assertArrayEquals(pack, Files.readAllBytes(file.toPath()));

        assertFalse(downloader.download("no url", "tester", "s3cret", file));
        assertEquals(DownloadListener.ErrorCode.eBAD_URL, errorCode);
    }
}
