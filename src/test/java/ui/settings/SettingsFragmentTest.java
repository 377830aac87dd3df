package ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.ScreenAwakeActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import analytics.consent.AnalyticsConsentSheet;
import analytics.consent.AnalyticsManager;
import analytics.consent.NoOpAnalyticsTracker;
import app.core.MediaStoreUtils;
import app.firmware.FirmwareUpdater;
import model.DeviceModels;
import prefs.PreferenceHelper;
import services.AppServicesImpl;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final MotivShellTest shell = new MotivShellTest();
    private MotivActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        // The app's start as MotivShellTest drives it: services bound, splash, then the tabs.
        shell.bindServices();
        activity = shell.startFromSplash();
        settings = activity.recordFragment.libraryFragment;
        // The first-run analytics prompt is closed first, as a user does before using the settings.
        androidx.fragment.app.Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag("AnalyticsBottomSheet");
        if (prompt != null)
            activity.getSupportFragmentManager().beginTransaction().remove(prompt).commitNow();
    }

    @After
    public void tearDown() {
        shell.tearDown();
        ScreenAwakeActivity.recording = false;
        ScreenAwakeActivity.keepAwakeEnabled = false;
    }

    /** The position in the settings list of the row titled with the given string. */
    private int position(int titleId) {
        String title = activity.getString(titleId);
        for (int i = 0; i < settings.aboutAdapter.getCount(); i++) {
            if (title.equals(settings.aboutAdapter.items.get(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The row of the settings list titled with the given string, bound into a fresh view. */
    private View row(int titleId) {
        return settings.aboutAdapter.getView(position(titleId), null, new FrameLayout(activity));
    }

    /** Picks an option of the Settings theme sheet as a user does: the theme row, then the option's row. */
    private void pickTheme(int option) {
        int themeRow = position(R.string.txt_settings_theme_header);
        ((ListView) settings.rootView.findViewById(R.id.list_settings)).performItemClick(null, themeRow, themeRow);
        assertTrue(settings.themeDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        settings.bottomSheetRecycler.findViewHolderForAdapterPosition(option).itemView.performClick();
        assertFalse(settings.themeDialog.isShowing());
    }

    /** The toolbar and the settings page show the dark (or light) theme, their text readable on it. */
    private void assertShowsTheme(boolean dark) {
        float bar = Color.luminance(((ColorDrawable) activity.toolbar.getBackground()).getColor());
        float page = Color.luminance(((ColorDrawable) settings.rootLayout.getBackground()).getColor());
        float text = Color.luminance(((TextView) row(R.string.txt_settings_theme_header).findViewById(R.id.text_subtitle)).getCurrentTextColor());
        assertEquals(dark, bar < 0.5f && page < 0.5f && text > 0.5f);
        assertEquals(!dark, bar > 0.5f && page > 0.5f && text < 0.5f);
        // Dark icons on the navigation bar with the light theme only.
        assertEquals(!dark, (activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0);
    }

    @Test
    public void themeChoiceIsStoredAndApplied() {
        pickTheme(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, MediaStoreUtils.getNightModeIndex(activity));
        assertEquals(1, settings.themeAdapter.selectedIndex);
        assertShowsTheme(true);

        // The system here is in day mode, so following it shows the light theme at once.
        pickTheme(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, MediaStoreUtils.getNightModeIndex(activity));
        assertShowsTheme(false);
        // The theme row shows the stored choice.
        assertEquals(activity.getString(R.string.txt_theme_follow_system_label),
                ((TextView) row(R.string.txt_settings_theme_header).findViewById(R.id.text_subtitle_detail)).getText().toString());
    }

    @Test
    public void keepScreenAwakeSwitchIsStoredAndAppliedWhileRecording() {
        ScreenAwakeActivity.recording = true;
        Switch awake = row(R.string.txt_keep_screen_awake_label).findViewById(R.id.screenOnSwitch);
        assertEquals(View.VISIBLE, awake.getVisibility());

        awake.setChecked(true);
        assertTrue(PreferenceHelper.getPreferences(activity).getBoolean("prefsScreenOn", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        awake.setChecked(false);
        assertFalse(PreferenceHelper.getPreferences(activity).getBoolean("prefsScreenOn", true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** A tap on the analytics row, and the consent sheet it opens shown. */
    private void openAnalyticsSheet() {
        ListView list = settings.rootView.findViewById(R.id.list_settings);
        int analyticsRow = position(R.string.txt_settings_analytics_header);
        list.performItemClick(null, analyticsRow, analyticsRow);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void optingOutInTheConsentSheetIsStoredAndAReopenedSheetPreselectsDontShare() {
        openAnalyticsSheet();
        AnalyticsConsentSheet sheet = settings.analyticsSheet;
        // With no stored choice the sheet preselects sharing.
        assertTrue(sheet.binding.radioShare.isChecked());

        sheet.binding.radioDontShare.performClick();
        assertFalse(PreferenceHelper.getPreferences(activity).getBoolean("prefsCheckboxSendAnalytics", true));
        assertTrue(AnalyticsManager.tracker instanceof NoOpAnalyticsTracker);
        sheet.dismiss();

        openAnalyticsSheet();
        assertNotSame(sheet, settings.analyticsSheet);
        assertTrue(settings.analyticsSheet.binding.radioDontShare.isChecked());
        assertEquals(activity.getString(R.string.txt_do_not_share),
                ((TextView) row(R.string.txt_settings_analytics_header).findViewById(R.id.text_subtitle_detail)).getText().toString());
    }

    @Test
    public void theConsentSheetShowingWhenTheAppIsRecreatedComesBackOnTheNewTabs() {
        openAnalyticsSheet();
        // As after the system ended the app in the background: a new activity from its saved state.
        Bundle state = new Bundle();
        shell.controller.saveInstanceState(state).pause().stop().destroy();
        shell.controller = Robolectric.buildActivity(MotivActivity.class, activity.getIntent())
                .create(state).start().postCreate(state).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shell.connectAudioService();
        activity = shell.controller.get();
        AnalyticsConsentSheet sheet = (AnalyticsConsentSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("AnalyticsBottomSheet");
        assertSame(activity.recordFragment, sheet.tabFragment);
    }

    @Test
    public void aSecondStartLeavesOneSettingsListenerOnTheDeviceBridge() {
        int listeners = ((AppServicesImpl) shell.app.deviceBridge).listeners.size();
        // Back closes the app; the process, and with it the device bridge, stays.
        shell.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity = shell.startFromSplash();
        assertEquals(listeners, ((AppServicesImpl) shell.app.deviceBridge).listeners.size());
    }

    @Test
    @Config(shadows = ShadowMicConnection.class)
    public void aPackageFoundOnALaterVersionReportTurnsTheCheckRowIntoTheUpdateRow() throws Exception {
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        shell.app.settings.receiver.onReceive(activity, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, shell.mic.device));
        MotivShellTest.await(() -> "1.4.0".equals(settings.packageVersion));
        assertEquals(1, rows(settings.checkFirmwareLabel) + rows(settings.updateFirmwareLabel));

        // A newer package is downloaded, then the microphone reports its version again.
        Files.copy(new File(getClass().getResource("/fw/MV7.1.5.0.pack").toURI()).toPath(),
                new File(((FirmwareUpdater) settings.deviceConnection).packageDir, "MV7.1.5.0.pack").toPath());
        settings.handler.obtainMessage(2, "1.4.0").sendToTarget();
        MotivShellTest.await(() -> !settings.handler.hasMessages(2));
        assertEquals(0, rows(settings.checkFirmwareLabel));
        assertEquals(1, rows(settings.updateFirmwareLabel));
    }

    private int rows(String title) {
        int count = 0;
        for (SettingsItem item : settings.items) {
            if (title.equals(item.title)) {
                count++;
            }
        }
        return count;
    }
}
