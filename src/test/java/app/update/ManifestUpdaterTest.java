/*
 * Tests ManifestUpdater against a local UpdateServer that serves files from a temporary folder and
 * records each request as "METHOD /path status". setUp writes a two-package manifest and starts
 * the server with a user name and password. Each test gets its updater from ServiceFactory and
 * waits on a Result latch, which counts down on either updates or an error. tearDown closes the
 * server and cancels the monitor's timer when one exists.
 */
package app.update;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.api.TestModeState;
import app.core.DialogFactory;
import app.core.UpdateManager;
import app.download.DownloadStorage;
import provider.ServiceFactory;
import stubs.server.UpdateServer;

/**
 * Update checks against the stand-in update server, reached through the test-mode server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManifestUpdaterTest {
    /**
     * Two PackageUpdate entries, in this order; the first test expects them back in the same
     * order, with Name, Version and UpdateFile mapped to name, version and url.
     */
    static final String MANIFEST = "<Updates>"
            + "<PackageUpdate><Name>MV7</Name><Description>MV7 firmware</Description><Version>1.5.0</Version>"
            + "<ReleaseDate>2024-03-01</ReleaseDate><UpdateFile>fw/MV7.1.5.0.pack</UpdateFile></PackageUpdate>"
            + "<PackageUpdate><Name>MV88plus</Name><Description>MV88+ firmware</Description><Version>2.0.1</Version>"
            + "<ReleaseDate>2024-02-01</ReleaseDate><UpdateFile>fw/MV88plus.2.0.1.pack</UpdateFile></PackageUpdate>"
            + "</Updates>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public UpdateServer server;
    public Context context;
    public ManifestUpdater updater;

    /** What one check reported. */
    static class Result implements TestModeState.UpdateResult {
        /**
         * Counts down once on either outcome, so an await returns after the first report; onStart
         * leaves it untouched.
         */
        final CountDownLatch done = new CountDownLatch(1);
        List<TestModeState.PackageUpdate> packages;
        ResultCode error;

        @Override
        public void onStart() {
        }

        @Override
        public void onUpdates(List<TestModeState.PackageUpdate> packages) {
            this.packages = packages;
            done.countDown();
        }

        @Override
        public void onError(ResultCode code) {
            error = code;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The field is static, so it is cleared here to keep a manager from an earlier test from
        // carrying over.
        ServiceFactory.sharedManager = null;
        Files.write(new File(folder.getRoot(), "Updates.xml").toPath(), MANIFEST.getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(folder.getRoot(), "tester", "s3cret");
    }

    @After
    public void tearDown() {
        server.close();
        // The updater is null when a test failed before creating it, and the timer may be null
        // too, hence both tests before cancelling.
        if (updater != null && ((UpdateMonitor) updater.monitor).timer != null) {
            ((UpdateMonitor) updater.monitor).timer.cancel();
        }
    }

    /**
     * Installs a fresh Result as the listener before start, so that the report of this check goes
     * to it, and fails unless a report arrives within 10 seconds; it can be called several times
     * on one updater.
     */
    Result check(String url, String user, String password) throws InterruptedException {
        Result result = new Result();
        updater.listener = result;
        updater.start(new TestModeState.UpdateRequest(url, user, password));
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void testModeServerSettingReachesServerAndFindsPackages() throws Exception {
        ServiceFactory factory = new ServiceFactory();
        UpdateManager manager = new UpdateManager();
        manager.context = context;
        manager.configHolder = factory;
        manager.updateChecker = factory.getInstance(context);
        updater = (ManifestUpdater) manager.updateChecker;
        Result result = new Result();
        // The listener is set before the dialog action because that action itself starts the
        // check.
        updater.listener = result;

        // What the test-mode dialog passes on: periods in minutes, and url<user><password>
        manager.serverDialogListener.onAction(null, 60, 5, server.url("Updates.xml") + "<tester><s3cret>",
                DialogFactory.FileAction.APPLY);

        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertNull(result.error);
        assertEquals(2, result.packages.size());
        TestModeState.PackageUpdate mv7 = result.packages.get(0);
        assertEquals("MV7", mv7.name);
        assertEquals("1.5.0", mv7.version);
        assertEquals("fw/MV7.1.5.0.pack", mv7.url);
        assertEquals("2.0.1", result.packages.get(1).version);
        // The server saw one successful GET, and the factory's request holds the URL with the user
        // and password suffix removed.
        assertEquals("GET /Updates.xml 200", server.requests.get(0));
        assertEquals(server.url("Updates.xml"), factory.request.url);
        assertTrue(manager.usingCustomServer);
        // the periods are kept on the updater and in the preferences, in milliseconds
        SharedPreferences prefs = ((DownloadStorage) updater.prefs).preferences;
        // Minutes are turned into milliseconds: 60 × 60,000 = 3,600,000 for the normal period, and
        // 5 × 60,000 = 300,000 for the retry period stored under "retry_check_period".
        assertEquals(3600000L, updater.normalPeriod);
        assertEquals(300000L, prefs.getLong("retry_check_period", 0));
        // the manifest is kept, and the cache FirmwareUpdater reads holds its entries
        assertEquals(2, ((UpdateMonitor) updater.monitor).cache.entries.size());
    }

    @Test
    public void failedChecksReportErrorsOrNoPackages() throws Exception {
        updater = (ManifestUpdater) new ServiceFactory().getInstance(context);
        String url = server.url("Updates.xml");

        // wrong password: the server refuses the manifest
        assertEquals(TestModeState.UpdateResult.ResultCode.eCONNECTION_FAILED, check(url, "tester", "wrong").error);
        // The refused request is logged with status 401 and reported as eCONNECTION_FAILED rather
        // than as an empty package list.
        assertEquals("GET /Updates.xml 401", server.requests.get(0));

        // a manifest cut short lists no packages
        Files.write(new File(folder.getRoot(), "Updates.xml").toPath(),
                "<Updates><PackageUpdate><Name>MV7</Name><Version>1.5".getBytes(StandardCharsets.UTF_8));
        // A truncated manifest gives no error, only an empty list, so a parse failure is not
        // reported through onError.
        Result broken = check(url, "tester", "s3cret");
        assertNull(broken.error);
        assertTrue(broken.packages.isEmpty());

        // server down
        server.close();
        // With the server closed, the error code is the same as for the refused password.
        assertEquals(TestModeState.UpdateResult.ResultCode.eCONNECTION_FAILED, check(url, "tester", "s3cret").error);
    }
}
