/*
 * Runs FileDownloaderImpl, wired through DownloadSetup's callback, against a local UpdateServer
 * that requires a user name and password. It checks that failed downloads report an error code and
 * HTTP status to the listener and leave an existing target file unchanged. The downloader's
 * listener has to be set to setup.downloadCallback before download is called, or the fields the
 * test reads are never written.
 */
package app.download.setup;

import static org.junit.Assert.*;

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
import stubs.server.UpdateServer;

/**
 * A failed package download from the stand-in update server, set up as FirmwareUpdater does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadSetupTest {
    /**
     * A fresh temporary folder per test, deleted afterward; the server serves files from a
     * subfolder of it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public UpdateServer server;
    /**
     * Set by the listener's onError, so each assert reads what the latest failure reported.
     */
    public DownloadListener.ErrorCode errorCode;
    public int errorStatus;

    @Before
    public void setUp() throws Exception {
        // The server serves the new "served" folder and accepts only these credentials.
        server = new UpdateServer(folder.newFolder("served"), "tester", "s3cret");
    }

    @After
    public void tearDown() {
        // Closes the server started in setUp after every test.
        server.close();
    }

    @Test
    public void aFailedDownloadKeepsTheFileBefore() throws Exception {
        DownloadSetup setup = new DownloadSetup(RuntimeEnvironment.getApplication(), new FileDownloaderImpl());
        setup.listener = new DownloadListener() {
            @Override
            public void onError(ErrorCode code, int httpStatusCode, String message) {
                errorCode = code;
                errorStatus = httpStatusCode;
            }

            @Override
            public void onDone() {
            }
        };
        // The downloader built inside setup is handed the setup's callback, so its errors reach
        // setup.listener through it.
        FileDownloaderImpl downloader = (FileDownloaderImpl) setup.downloader;
        downloader.listener = setup.downloadCallback;
        // A one-byte file plays the package downloaded earlier. Its content is compared after the
        // failed download.
        File file = folder.newFile("MV7.1.5.0.pack");
        Files.write(file.toPath(), new byte[] {1});

        // a package the server lacks: the file downloaded before stays
        assertFalse(downloader.download(server.url("fw/MV7.1.6.0.pack"), "tester", "s3cret", file));
        // A package the server lacks gives eUNKNOWN_FAILURE, with the HTTP 404 passed along as the
        // status.
        assertEquals(DownloadListener.ErrorCode.eUNKNOWN_FAILURE, errorCode);
        assertEquals(404, errorStatus);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));

        // Text that is not a URL fails with eBAD_URL; the status is not checked for this case.
        assertFalse(downloader.download("no url", "tester", "s3cret", file));
        assertEquals(DownloadListener.ErrorCode.eBAD_URL, errorCode);
    }
}
