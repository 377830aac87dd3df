/*
 * Tests the firmware updater for one microphone model under Robolectric, with the mic connection
 * and request classes shadowed. The cases are choosing the newest package from a server manifest
 * or the local package dir, a manual check from the Settings tab that downloads a package and
 * flashes a microphone attached through StandInMicrophone, and a broken package that fails before
 * any command is sent. setUp swaps the static analytics tracker to capture result statuses and
 * clears ServiceFactory's shared manager. Background work is awaited either with a latch in the
 * callback or by stepping the main looper until a condition holds.
 */
package app.firmware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import analytics.consent.AnalyticsManager;
import analytics.consent.NoOpAnalyticsTracker;
import app.api.TestModeState;
import app.core.UpdateManager;
import app.download.DownloadStorage;
import app.update.ManifestUpdater;
import model.DeviceModels;
import provider.ServiceFactory;
import stubs.mic.ShadowMicConnection;
import stubs.mic.ShadowMicRequest;
import stubs.mic.StandInMicrophone;
import stubs.server.UpdateServer;
import ui.settings.SettingsFragment;

/**
 * The MV7's firmware update: finding the package to offer on the stand-in update server, and
 * from Settings' manual check through the download to the flashed stand-in microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {ShadowMicConnection.class, ShadowMicRequest.class})
public class FirmwareUpdaterTest {
    // A fresh folder per test; the server tests use its root as the server's root.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public Activity activity;
    public Mv7Updater updater;
    // Every status the tracker logged, in order; tests compare it to exactly one "Pass" or one
    // "Fail".
    public final List<String> results = new ArrayList<>();

    /** What a check for an update told its callback. */
    static class Offer implements UpdateCallbacks.UpdateCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Boxed so that null shows onCancelled was never called.
         */
        Boolean reached;
        String path;

        @Override
        public void onFinished(boolean cleanup) {
        }

        @Override
        public void onCancelled(boolean cleanup) {
            reached = cleanup;
        }

        @Override
        public void onError(String path) {
            this.path = path;
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        // Clears the static shared manager so this test doesn't pick up one left by another test.
        ServiceFactory.sharedManager = null;
        // A tracker that ignores everything except logResult, whose status it appends to results.
        AnalyticsManager.tracker = new NoOpAnalyticsTracker() {
            @Override
            public void logResult(String status, String accessoryName, String previousVersion, String newPackageVersion) {
                results.add(status);
            }
        };
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AppCompat widgets such as AlertDialog need an AppCompat theme on their context.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        updater = new Mv7Updater(activity);
    }

    @After
    public void tearDown() {
        // When a test ends with the updater in its DSP state, its transport is cancelled.
        if (updater.state instanceof FirmwareUpdater.DspState) {
            ((app.dsp.DspUpdater) updater.transport).cancel();
        }
    }

    // Copies the bundled test package into the updater's package dir under the given name and
    // returns its path. Any version named in the file name then has the bundled content.
    String packageCopy(String name) throws Exception {
        File file = new File(updater.packageDir, name);
        Files.copy(new File(getClass().getResource("/fw/MV7.1.5.0.pack").toURI()).toPath(), file.toPath());
        return file.getPath();
    }

    @Test
    public void updateCheckOffersTheNewestPackageOfTheModel() throws Exception {
        // The manifest has two versions of the model and one of another model. 1.10.0 must win
        // over 1.5.0 by comparing the parts as numbers (10 > 5), not as text where "1.10.0" sorts
        // first. The other model's entry must be ignored.
        Files.write(new File(folder.getRoot(), "Updates.xml").toPath(), ("<Updates>"
                + "<PackageUpdate><Name>MV7</Name><Version>1.5.0</Version><UpdateFile>fw/MV7.1.5.0.pack</UpdateFile></PackageUpdate>"
                + "<PackageUpdate><Name>MV7</Name><Version>1.10.0</Version><UpdateFile>fw/MV7.1.10.0.pack</UpdateFile></PackageUpdate>"
                + "<PackageUpdate><Name>MV88plus</Name><Version>3.0.0</Version><UpdateFile>fw/MV88plus.3.0.0.pack</UpdateFile></PackageUpdate>"
                + "</Updates>").getBytes(StandardCharsets.UTF_8));
        UpdateServer server = new UpdateServer(folder.getRoot(), "tester", "s3cret");
        // 1.10.0 is newer than 1.5.0, and already downloaded
        String newest = packageCopy("MV7.1.10.0.pack");
        ServiceFactory session = new ServiceFactory();
        session.request = new TestModeState.UpdateRequest(server.url("Updates.xml"), "tester", "s3cret");
        updater.setServerInfo(session);

        Offer offer = new Offer();
        // The device is on 1.4.0. With the server up onCancelled gets true, and onError gets the
        // path of the copy already in packageDir rather than a new download.
        updater.checkForUpdate("1.4.0", offer);
        assertTrue(offer.done.await(10, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, offer.reached);
        assertEquals(newest, offer.path);
        // a device on that version is offered nothing
        assertNull(updater.findLocalPackage("1.10.0"));

        // with the server down, the package downloaded before is still offered
        server.close();
        // With the server closed onCancelled gets false, yet the same local path is offered.
        Offer offline = new Offer();
        updater.checkForUpdate("1.4.0", offline);
        assertTrue(offline.done.await(10, TimeUnit.SECONDS));
        assertEquals(Boolean.FALSE, offline.reached);
        assertEquals(newest, offline.path);
    }

    @Test
    public void anOlderDownloadedPackageLeavesTheNewerBundledOneOffered() throws Exception {
        // the bundled package is 1.2.3; the one downloaded before is older than the device's 1.2.0
        Files.write(new File(updater.packageDir, "MV7.1.1.0.pack").toPath(), new byte[0]);
        // The only downloaded file, 1.1.0, is older than the device's 1.2.0. So the path of the
        // bundled 1.2.3 asset under fw/ is returned instead.
        assertEquals("fw/MV7.1.2.3.pack", updater.findLocalPackage("1.2.0"));
    }

    /** Runs the main looper 20 ms at a time until done holds, for at most 20 s. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the main looper's clock 20 ms on and runs what is due, then sleeps 20 ms
        // so threads such as the download and the server run in real time. The condition is read
        // once more after the loop, so the result is the final state even at the deadline.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    @Config(application = MotivApplication.class)
    public void aManualCheckInSettingsDownloadsTheNewerPackageAndFlashesTheMicrophone() throws Exception {
        // The server root gets fw/ with a copy of the test package and a manifest whose one entry
        // is 1.5.0, newer than the microphone's 1.4.0.
        new File(folder.getRoot(), "fw").mkdir();
        Files.copy(new File(getClass().getResource("/fw/MV7.1.5.0.pack").toURI()).toPath(),
                new File(folder.getRoot(), "fw/MV7.1.5.0.pack").toPath());
        Files.write(new File(folder.getRoot(), "Updates.xml").toPath(), ("<Updates><PackageUpdate><Name>MV7</Name>"
                + "<Version>1.5.0</Version><UpdateFile>fw/MV7.1.5.0.pack</UpdateFile></PackageUpdate></Updates>")
                .getBytes(StandardCharsets.UTF_8));
        UpdateServer server = new UpdateServer(folder.getRoot(), "tester", "s3cret");
        // the record tab's meter draws each frame; frames wait for the clock
        ShadowChoreographer.setPaused(true);
        // The shell binds the services, and the microphone is attached before the app is started
        // from the splash.
        MotivShellTest shell = new MotivShellTest();
        shell.bindServices();
        StandInMicrophone mic = shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        try {
            MotivActivity app = shell.startFromSplash();
            shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
            // The Settings page is the pager's fourth tab, index 3, held in the libraryFragment
            // field.
            SettingsFragment settings = app.recordFragment.libraryFragment;
            app.recordFragment.selectTab(3);
            // the microphone's package version is shown, and the app's own check of the default
            // server on that version has ended (it gives the shared checker its listener back)
            ManifestUpdater checker = (ManifestUpdater) ServiceFactory.sharedManager;
            // Waits until the Settings tab shows the microphone's version and the app's own check
            // has handed the shared checker back the activity's listener. Entering test mode
            // before that could race with that check.
            assertTrue(until(() -> "1.4.0".equals(settings.packageVersion) && checker.listener == app.updateListener));
            // test mode: ten taps on the app version, then the stand-in server in its dialog
            View version = settings.aboutAdapter.getView(position(settings, app.getString(R.string.txt_app_version_label)),
                    null, new FrameLayout(app)).findViewById(R.id.text_subtitle_detail);
            for (int i = 0; i < 10; i++) {
                version.performClick();
            }
            AlertDialog testMode = UpdateManager.instance.dialog;
            ((EditText) testMode.findViewById(R.id.editTextServerUrl)).setText(server.url("Updates.xml") + "<tester><s3cret>");
            testMode.findViewById(R.id.buttonPositive).performClick();
            // the check that entering test mode starts has stored the stand-in server's manifest
            assertTrue(until(() -> ((DownloadStorage) checker.prefs).preferences.getLong("last_time_package_info_updated", 0) > 0));

            ListView list = settings.rootView.findViewById(R.id.list_settings);
            int check = position(settings, settings.checkFirmwareLabel);
            // Tapping the firmware check row leads to the offer dialog only after the package has
            // been downloaded. The server log must show that GET with 200, and no server dialog
            // may be open.
            list.performItemClick(null, check, check);
            assertTrue(until(() -> settings.fwAvailableDialog != null));
            assertTrue(server.requests.contains("GET /fw/MV7.1.5.0.pack 200"));
            assertNull(settings.fwServerDialog);
            // Confirming the offer starts the flash, which is awaited until the title reads the
            // "update complete" string.
            settings.fwAvailableDialog.findViewById(R.id.buttonPositive).performClick();
            Mv7Updater flashing = (Mv7Updater) app.firmwareManager;
            String complete = app.getString(R.string.txt_firmware_update_complete_title);
            assertTrue(until(() -> flashing.manifestChecker != null
                    && complete.equals(flashing.manifestChecker.titleView.getText().toString())));
            // Exactly one result was logged for the whole update.
            assertEquals(Arrays.asList("Pass"), results);
            // the DSP commands of the package, then the package version
            assertEquals(Arrays.asList("su sup", "lock off", "dspMode 1", "setBlock 19 00000000",
                    "pkgVersion 1.5.0 2.1.0.0 1.0.3.0"), mic.received.subList(mic.received.indexOf("su sup"), mic.received.size()));
            assertEquals("1.5.0", mic.values.get("pkgVersion"));
            // then the image of the firmware file's one row through the bootloader: enter,
            // write, verify, start
            assertArrayEquals(new byte[] {(byte) 0xAB}, mic.firmware.toByteArray());
            List<Integer> steps = mic.bootloaderSteps;
            // Only the last four bootloader steps are compared, so steps logged earlier in the
            // session don't matter.
            assertEquals(Arrays.asList(1, 3, 4, 5), steps.subList(steps.size() - 4, steps.size()));
        } finally {
            // Runs even when an assert fails, so the shell's services and the server don't outlive
            // the test.
            shell.tearDown();
            server.close();
        }
    }

    /** The position in the settings list of the row titled title. */
    static int position(SettingsFragment settings, String title) {
        // A linear search over the adapter's items by title. When nothing matches it throws an
        // AssertionError naming the title, so the failing test shows which row was missing.
        for (int i = 0; i < settings.aboutAdapter.getCount(); i++) {
            if (title.equals(settings.aboutAdapter.items.get(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void brokenPackageFailsWithoutTouchingTheMicrophone() throws Exception {
        // Attached without starting the app and detached in finally, so a failure still leaves no
        // microphone behind.
        StandInMicrophone mic = StandInMicrophone.attach(DeviceModels.MV7);
        try {
            File broken = new File(updater.packageDir, "MV7.1.6.0.pack");
            Files.write(broken.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
            // The "package" is plain text where a package archive is expected. Idling the main
            // looper runs what startUpdate posted, so the result is logged before the asserts.
            updater.startUpdate(mic.device, broken.getPath(), "1.4.0");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList("Fail"), results);
            assertTrue(mic.received.isEmpty());
        } finally {
            mic.detach();
        }
    }
}
