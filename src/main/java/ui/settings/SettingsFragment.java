/*
 * Builds the settings screen as one list of titled rows, shown by AboutAdapter in a ListView, and
 * keeps a block of device rows in step with the connected audio device. DeviceEventListener turns
 * device bridge events into handler messages, and handleMessage adds, updates or removes rows at
 * fixed indices through addAboutRows, setRow and clearAboutRows, shifted by settingsOffset. Rows
 * are found by title, so loadStrings must run before any row method. Row taps open sheets, links,
 * feedback email or the firmware check, and fwCallbackListener turns a server result into an
 * update offer, a local update or a dialog.
 */
package ui.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galrera.motiv.HeadsetMonitor;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import analytics.consent.AnalyticsConsentSheet;
import analytics.consent.AnalyticsManager;

import app.oblanex.FirmwareParser;

import app.core.TestModeSettingsListener;
import app.core.DismissOnlyListener;
import app.core.DismissRunListener;
import app.core.DismissActionListener;
import app.core.DialogFactory;
import app.core.EmptyListener;
import app.core.MediaStoreUtils;
import app.core.TrackComparators;
import app.core.UpdateManager;

import app.firmware.FirmwareUpdater;
import app.firmware.UpdateCallbacks;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.AudioDeviceWrapper;

import checks.CollectionChecks;

import app.main.MainTabsFragment;

import analytics2.DeviceConnectionFactory;

import dsp.AppServices;
import dsp.UiThreadDelegate;

import app.update.ManifestUpdater;

import prefs.PreferenceHelper;

import session.DeviceSession;
import app.api.TestModeState;

import provider.ServiceFactory;

import version.FirmwareVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SettingsFragment extends Fragment {

    public static final int NO_PRODUCT = 0;
    public String deviceName;
    public String serialNumberLabel;
    /**
     * Points at the shared UpdateManager.instance once onActivityCreated has given it this
     * activity, the session and testModeCallback; the app version row reads its tap counter, last
     * tap time and custom-server flag from it.
     */
    public UpdateManager testModeManager;
    /**
     * The application's updater session, possibly null. Every FirmwareUpdater this fragment
     * creates gets it through setServerInfo, and it is cast to ServiceFactory to obtain the test
     * mode settings.
     */
    public DeviceSession sessionCallback;
    /**
     * Taken from the session in onActivityCreated and left null without one. Only when it is set
     * does a tap on the firmware status row refresh productName and create a missing
     * deviceConnection.
     */
    public TestModeState testModeSettings;
    /**
     * Server-check dialog; fwCallbackListener dismisses it and sets it to null as soon as a server
     * result arrives.
     */
    public AlertDialog fwServerDialog;
    /**
     * Package handed to the activity's update flow by syncFirmwareConnection. showFwUpdateDialog
     * sets it to the server's version, and the local-update branches of fwCallbackListener set it
     * to availableFwVersion.
     */
    public String latestFirmwareVersion;
    /**
     * Non-null while the update-available dialog is open, which keeps showFwUpdateDialog from
     * stacking a second one; both dialog buttons and a disconnect set it back to null.
     */
    public AlertDialog fwAvailableDialog;
    /**
     * Sum of failed server steps: onFinished(false) adds 2 and onCancelled(false) adds 1. Any
     * non-zero value turns the next server result into a local update or a connection error dialog
     * instead of an update offer.
     */
    public int serverErrorCount;
    /**
     * Last string delivered to fwCallbackListener.onError; it is compared with availableFwVersion
     * to decide whether to offer an update.
     */
    public String serverFwVersion;
    /**
     * Version parsed from the offered package name; shown in the update dialog title and sent with
     * the cancel event.
     */
    public String fwPackageName;
    /**
     * Copied from the connected device when the firmware status row is tapped; used in the update
     * dialog message and the cancel event.
     */
    public String productName;
    /**
     * Locale in effect when the view was created; onConfigurationChanged rebuilds the rows only
     * when the new first locale differs from it, then stores the new one.
     */
    public Locale locale;
    public RecyclerView bottomSheetRecycler;
    /**
     * Serves both the theme list and the analytics list in the one bottom sheet; its showChecks
     * flag tells which is shown.
     */
    public ThemeAdapter themeAdapter;
    public BottomSheetDialog themeDialog;
    public AnalyticsConsentSheet analyticsSheet;
    public RecyclerView fwListRecycler;
    /**
     * Lists test firmware package paths in fwPackageDialog; it is refilled each time the package
     * list button is tapped.
     */
    public OptionListAdapter fwPackageAdapter;
    public MotivActivity motivActivity;
    public BottomSheetDialog fwPackageDialog;
    public View rootView;
    public LinearLayout fwDialogRoot;
    public Resources resources;
    public TextView fwDialogTitle;
    public RelativeLayout rootLayout;
    public TextView fwDialogCancel;
    public LinearLayout themeDialogRoot;
    public TextView themeDialogTitle;
    public TextView themeDialogCancel;
    public String[] versionValues;
    public String[] settingsTitles;
    /**
     * The single list behind the ListView, and the rows' identity: rows are located by title at
     * fixed positions. The device block starts at index 7, the serial row sits at 9 and firmware
     * rows start at settingsOffset + 10.
     */
    public List<SettingsItem> items;
    public AboutAdapter aboutAdapter;
    /**
     * Views of separate about and legal cards. This page shows both sections as rows of the one
     * list of aboutAdapter, so they stay null and MainTabsFragment.applyThemeColors skips them.
     */
    public LinearLayout aboutLayout;
    public TextView aboutTitleText;
    public TextView aboutValueText;
    public RecyclerView.Adapter legalAdapter;
    public LinearLayout legalLayout;
    public TextView legalTitleText;
    public TextView legalValueText;
    /**
     * Result of the last isDeviceReady check in handleMessage or buildSettingsItems; the package
     * list button is shown only while it is true.
     */
    public boolean deviceConnected;
    /**
     * Local package that updateFwStatus found for the current package version, or null. After an
     * update offer it holds the server version, so an equal second result starts the update from
     * it instead of showing the dialog again.
     */
    public String availableFwVersion;
    /**
     * Title of the firmware status row: updateFirmwareLabel when updateFwStatus found a local
     * package, otherwise checkFirmwareLabel.
     */
    public String fwStatusText;
    /**
     * The application's device bridge: source of the version features read in buildSettingsItems
     * and of the listener registration removed in onDestroy.
     */
    public AppServices deviceInfo;
    public UiThreadDelegate deviceDelegate;
    /**
     * This fragment's firmware connection for the current product, created on first need and
     * replaced in handler case 2 when the product id changes. It supplies local packages and the
     * file name pattern; the update itself runs on the activity's own firmwareManager.
     */
    public UpdateCallbacks deviceConnection;
    /**
     * Localized titles used both to build rows and to recognise them with hasRow; loadStrings
     * fills them.
     */
    public String themeHeader;
    public String analyticsHeader;
    public String dspVersionLabel;
    public String firmwareVersionLabel;
    public String packageVersionLabel;
    public String updateFirmwareLabel;
    public String checkFirmwareLabel;
    public String firmwareHeader;
    public String manufacturerLabel;
    /**
     * An empty string means unknown; clearAboutRows and the not-ready branches of handleMessage
     * reset these values to empty.
     */
    public String dspVersion = "";
    public String fwVersion = "";
    public String packageVersion = "";
    public String accessoryFwVersion = "";
    public String serialNumber = "";
    /**
     * 0 or 1: set to 1 when the serial row is inserted at index 9 and back to 0 by clearAboutRows.
     * Every firmware row index is shifted by it, e.g. the firmware header is at 10 without a
     * serial row and at 11 with one.
     */
    public int settingsOffset = 0;
    public List<String> themeOptions = new ArrayList<>();
    public List<String> analyticsOptions = new ArrayList<>();
    /**
     * Product id the connection was last created for in handler case 2; it starts at 0, so a
     * device reporting product id 0 does not trigger a new connection there.
     */
    public int fwIndex = 0;
    public final UpdateManager.UpdateCallback testModeCallback = new UpdateManager.UpdateCallback() {
        // The rows are bound again, so the test mode buttons follow the server now in use
        @Override
        public void isMonitoring() {
            notifyAboutChanged();
        }
    };

    /**
     * Buttons of the update-available dialog opened by showFwUpdateDialog.
     */
    public final DialogFactory.DialogButtonCallback fwPackageCallback = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction fileAction) {
            // Starts the update with latestFirmwareVersion, which showFwUpdateDialog set just
            // before opening the dialog.
            syncFirmwareConnection();
            fwAvailableDialog = null;
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction fileAction) {
            // Clearing the field lets a later server result open the dialog again.
            fwAvailableDialog = null;
            MediaStoreUtils.setPromptFlag(getActivity(), true);
            AnalyticsManager.tracker.trackException(productName, "Cancel", fwPackageName);
        }
    };

    /**
     * Receives the firmware server check. The two completion callbacks only count failures;
     * onError carries the resulting version and chooses, on the handler's looper, between an error
     * dialog, an update offer, a local update and an up-to-date notice.
     */
    public final UpdateCallbacks.UpdateCallback fwCallbackListener = new UpdateCallbacks.UpdateCallback() {
        @Override
        public void onFinished(boolean b) {
            // A failed finish counts twice as much as a failed cancel; below, only whether the sum
            // is zero matters.
            if (!b) {
                serverErrorCount += 2;
            }
        }

        @Override
        public void onError(String p0) {
            serverFwVersion = p0;
            // The dialog work is posted to the handler so it runs on the handler's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = fwServerDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        fwServerDialog = null;
                    }
                    // With failures counted: a local package found by updateFwStatus is installed
                    // instead, and without one the connection error dialog is shown.
                    if (serverErrorCount != 0) {
                        String localVersion = availableFwVersion;
                        if (localVersion == null) {
                            DialogFactory.showTwoButtonDialog(getActivity(),
                                    new String[]{
                                            getString(R.string.txt_fw_server_connection_error_title),
                                            getString(R.string.txt_fw_server_connection_error_message),
                                            getString(R.string.txt_ok_button)
                                    },
                                    emptyCallback, DialogFactory.FileAction.FW_SERVER_ERROR
                            );
                        } else {
                            latestFirmwareVersion = localVersion;
                            syncFirmwareConnection();
                        }
                    } else {
                        // Without failures: a non-null server version that differs from
                        // availableFwVersion is offered, e.g. server B with local A offers B and
                        // then records B. An equal or null server version falls through to the
                        // local package, and with neither the up-to-date dialog appears.
                        if (serverFwVersion != null && !serverFwVersion.equals(availableFwVersion)) {
                            showFwUpdateDialog(serverFwVersion);
                            availableFwVersion = serverFwVersion;
                        } else {
                            String localVersion = availableFwVersion;
                            if (localVersion != null) {
                                latestFirmwareVersion = localVersion;
                                syncFirmwareConnection();
                            } else {
                                DialogFactory.showTwoButtonDialog(getActivity(),
                                        new String[]{
                                                getString(R.string.txt_firmware_up_to_date_title),
                                                getString(R.string.txt_firmware_up_to_date_message),
                                                getString(R.string.txt_ok_button)
                                        },
                                        emptyCallback, DialogFactory.FileAction.NO_OP
                                );
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onCancelled(boolean b) {
            if (!b) {
                serverErrorCount++;
            }
        }
    };

    /**
     * Does nothing on either button; used for dialogs that only inform.
     */
    public final DialogFactory.DialogButtonCallback emptyCallback = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction fileAction) {
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction fileAction) {
        }
    };

    // Device info arrives on other threads and is applied to the list here
    public final Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String inputStr;
            switch (msg.what) {
                case 0:
                    inputStr = (String) msg.obj;
                    // The device block must exist before rows at settingsOffset + 11 and above are
                    // written, because those indices count it.
                    addAboutRows();
                    deviceConnected = isDeviceReady();
                    if (deviceConnected) {
                        dspVersion = inputStr;
                        // When the device reports a package version, the DSP value is only stored
                        // here and reaches the list through the package layout in case 2 or
                        // through addDeviceRows.
                        if (!CollectionChecks.usesPackageVersion()) {
                            setRow(settingsOffset + 12, dspVersionLabel, inputStr);
                            // Adds a spacer below the DSP row once; a later event with a new value
                            // only updates the row.
                            if (!hasRow((settingsOffset + 12) + 1, "empty_line")) {
                                setRow(settingsOffset + 12 + 1, "empty_line", "");
                            }
                        }
                    } else {
                        // A device that is not ready drops every device row together with the
                        // stored versions.
                        dspVersion = "";
                        clearAboutRows();
                    }
                    break;
                case 1:
                    inputStr = (String) msg.obj;
                    addAboutRows();
                    deviceConnected = isDeviceReady();
                    if (deviceConnected) {
                        fwVersion = inputStr;
                        if (!CollectionChecks.usesPackageVersion()) {
                            // Only the firmware row is touched; in package mode the value waits
                            // for addDeviceRows.
                            setRow(settingsOffset + 11, firmwareVersionLabel, inputStr);
                        }
                    } else {
                        fwVersion = "";
                        clearAboutRows();
                    }
                    break;
                case 2:
                    inputStr = (String) msg.obj;
                    AudioDevice audioDevice = AudioDeviceManager.INSTANCE.device;
                    if (audioDevice != null) {
                        int prodId = audioDevice.getProdId();
                        // A product id different from fwIndex replaces deviceConnection, set up
                        // with the session, before the package version is judged, so
                        // updateFwStatus below searches packages for the right device.
                        if (fwIndex != prodId) {
                            FragmentActivity act = getActivity();
                            if (act != null) {
                                UpdateCallbacks connection = DeviceConnectionFactory.create(act, audioDevice.getVendId(), prodId);
                                deviceConnection = connection;
                                if (connection != null) {
                                    ((FirmwareUpdater) connection).setServerInfo(sessionCallback);
                                }
                            }
                            fwIndex = prodId;
                        }
                    }
                    addAboutRows();
                    deviceConnected = isDeviceReady();

                    // Null or empty package strings count as disconnected: the stored package
                    // version is cleared along with all device rows.
                    if (deviceConnected && inputStr != null && !inputStr.isEmpty()) {
                        packageVersion = inputStr;
                        if (CollectionChecks.usesPackageVersion()) {
                            updateFwStatus(inputStr);
                            // A "*" in the package string selects the detailed layout (firmware,
                            // DSP, package, status and spacer at +11 to +15); otherwise only
                            // package, status and spacer at +11 to +13. Each branch first removes
                            // the other layout's rows.
                            if (inputStr.contains("*")) {
                                // Removal runs from the highest index down, so earlier removals
                                // never shift rows still to be checked. Example with offset 0:
                                // spacer at 13, status at 12, then package at 11.
                                if (hasRow((settingsOffset + 12) + 1, "empty_line")) {
                                    items.remove((settingsOffset + 12) + 1);
                                }
                                if (hasRow((settingsOffset + 12), updateFirmwareLabel) || hasRow((settingsOffset + 12), checkFirmwareLabel)) {
                                    items.remove((settingsOffset + 12));
                                }
                                if (hasRow((settingsOffset + 11), packageVersionLabel)) {
                                    items.remove((settingsOffset + 11));
                                }
                                addDeviceRows();
                            } else {
                                // Removes the detailed layout from spacer at +15 down to firmware
                                // at +11, each row only if its title matches.
                                if (hasRow((settingsOffset + 14) + 1, "empty_line")) {
                                    items.remove((settingsOffset + 14) + 1);
                                }
                                if (hasRow((settingsOffset + 14), updateFirmwareLabel) || hasRow((settingsOffset + 14), checkFirmwareLabel)) {
                                    items.remove((settingsOffset + 14));
                                }
                                if (hasRow((settingsOffset + 13), packageVersionLabel)) {
                                    items.remove((settingsOffset + 13));
                                }
                                if (hasRow((settingsOffset + 12), dspVersionLabel)) {
                                    items.remove((settingsOffset + 12));
                                }
                                if (hasRow((settingsOffset + 11), firmwareVersionLabel)) {
                                    items.remove((settingsOffset + 11));
                                }
                                // In the short layout the status row takes +12, the slot the DSP
                                // row held in the detailed one.
                                setRow(settingsOffset + 11, packageVersionLabel, inputStr);
                                setStatusRow(settingsOffset + 12);
                                if (!hasRow((settingsOffset + 12) + 1, "empty_line")) {
                                    setRow(settingsOffset + 12 + 1, "empty_line", "");
                                }
                            }
                        }
                    } else {
                        packageVersion = "";
                        clearAboutRows();
                    }
                    break;
                case 4:
                    inputStr = (String) msg.obj;
                    // The serial row only changes through addAboutRows, which shows it once the
                    // device block exists and the accessory version allows it.
                    serialNumber = inputStr;
                    addAboutRows();
                    break;
                case 5:
                    inputStr = (String) msg.obj;
                    // Stored before addAboutRows, whose serial row check compares this value with
                    // "0.2.0".
                    accessoryFwVersion = inputStr;
                    addAboutRows();
                    break;
            }
            // Every message is reported as handled.
            return true;
        }
    });
    /**
     * Both listeners keep a reference to this fragment; the sheet rows call back through them.
     */
    public ThemeSelectListener themeListener = new ThemeListener(this);
    public OptionListAdapter.OptionListener fwPackageListener = new FileSelectListener(this);

    /**
     * Closes the firmware package sheet only when it is showing; called on disconnect.
     */
    public static void dismissFwPackageDialog(SettingsFragment fragment) {
        Dialog dialog = fragment.fwPackageDialog;
        if (dialog != null && dialog.isShowing()) {
            fragment.fwPackageDialog.dismiss();
        }
    }

    /**
     * Opens an email composer with the subject and body, followed by a block of app, microphone,
     * firmware, OS, device model, country and language details. The microphone and firmware lines
     * fall back to the last saved device name and firmware when the live device gives none.
     */
    public static void sendEmail(SettingsFragment fragment, String subject, String body) {
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        AudioDevice device = manager.device;
        String productName = device != null ? device.getProductName() : null;
        // Name saved for the last device; wrapped in parentheses when present, e.g. a saved name X
        // becomes "(X)".
        String savedName = MediaStoreUtils.getPrefString(fragment.getActivity(), "latest_device_name", "");
        String savedNameText;
        if (savedName != null && !savedName.isEmpty()) {
            savedNameText = "(" + savedName + ")";
        } else {
            savedNameText = "";
        }
        // A USB device keeps its own name. A non-USB device shows the external mic label while the
        // built-in mic flag is set, else the saved name in parentheses if there is one. With no
        // device or no product name, the saved text is used, possibly empty.
        if (productName != null) {
            if (!device.isUsb()) {
                if (HeadsetMonitor.instance.builtInMicActive) {
                    productName = fragment.resources.getString(R.string.txt_external_mic_label);
                } else if (!savedNameText.isEmpty()) {
                    productName = savedNameText;
                }
            }
        } else {
            productName = savedNameText;
        }
        String firmware;
        // Without device info, the saved firmware appears in parentheses only if it is non-empty,
        // the device is absent or not USB, and the built-in mic flag is clear; otherwise "n/a".
        // With device info, a non-empty package version wins over the firmware version.
        if (!CollectionChecks.hasDeviceInfo()) {
            String savedFirmware = MediaStoreUtils.getPrefString(fragment.getActivity(), "latest_device_firmware_version", "");
            firmware = savedFirmware != null && !savedFirmware.isEmpty() && (device == null || !device.isUsb())
                    && !HeadsetMonitor.instance.builtInMicActive
                    ? "(" + savedFirmware + ")" : "n/a";
        } else {
            firmware = !fragment.packageVersion.isEmpty() ? fragment.packageVersion : fragment.fwVersion;
        }
        String versionHeader = fragment.resources.getString(R.string.txt_about_version_header);
        String countryLabel = fragment.resources.getString(R.string.txt_feedback_country_label);
        String languageLabel = fragment.resources.getString(R.string.txt_feedback_language_label);
        String text = body + "\n\n\n\n\n\n\n" + versionHeader + ": 3.7.2.52\nMicrophone: " + productName
                + "\nMicrophone Firmware: " + firmware + "\nAndroid Version: " + Build.VERSION.RELEASE
                + "\nAndroid Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + countryLabel + ": "
                + Locale.getDefault().getDisplayCountry() + "\n" + languageLabel + ": "
                + Locale.getDefault().getDisplayLanguage();
        // SENDTO with a mailto: URI lets only email apps answer; recipient, subject and text
        // travel as extras.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@mail.example"});
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", text);
        // Without an email app the tap only logs the failure.
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            Log.i("SettingsFragment", "displayEmailView(): No Activity found to handle Intent: " + e.toString());
        }
    }

    /**
     * Inserts the device block once: manufacturer at 7, device name at 8 and the firmware header
     * at settingsOffset + 10. The header title marks whether the block is already there, so
     * repeated device events do not add it twice. AudioDeviceManager.INSTANCE.device must be set
     * whenever the block is missing. The serial row is added or refreshed separately, below.
     */
    public final void addAboutRows() {
        // pos is the header slot, which moves from 10 to 11 once the serial row sits at 9.
        int pos = settingsOffset + 10;
        if (!hasRow(pos, firmwareHeader)) {
            SettingsItem item = new SettingsItem();
            item.title = manufacturerLabel;
            AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
            item.value = manager.device.getVendorName();
            item.isHeader = false;
            this.items.add(7, item);
            SettingsItem nameItem = new SettingsItem();
            nameItem.title = deviceName;
            nameItem.value = manager.device.getProductName();
            nameItem.isHeader = false;
            this.items.add(8, nameItem);
            SettingsItem headerItem = new SettingsItem();
            // Upper-cased like firmwareHeader in loadStrings, so hasRow recognises this header on
            // later calls.
            headerItem.title = resources.getString(R.string.txt_about_firmware_version).toUpperCase();
            headerItem.isHeader = true;
            this.items.add(pos, headerItem);
            this.notifyAboutChanged();
        }
        // The serial row needs the device block and an accessory version of at least "0.2.0" by
        // string comparison: "0.2.1" passes, while "0.1.9" and the initial empty string do not.
        if (hasRow(settingsOffset + 10, firmwareHeader) && accessoryFwVersion.compareTo("0.2.0") >= 0) {
            if (!hasRow(9, serialNumberLabel)) {
                SettingsItem serialItem = new SettingsItem();
                serialItem.title = resources.getString(R.string.txt_about_asseccory_serial_number);
                serialItem.value = this.serialNumber;
                serialItem.isHeader = false;
                // Inserted above the firmware header, which then moves to index 11, so
                // settingsOffset becomes 1 for every later firmware row.
                this.items.add(9, serialItem);
                settingsOffset = 1;
            } else {
                // A serial row already at 9 only takes the latest serial number.
                this.items.get(9).value = this.serialNumber;
            }
            this.notifyAboutChanged();
        }
    }

    /**
     * Updates the row at index when its title matches, otherwise inserts a new row there and
     * pushes the old one down; either way the adapter is notified. Example: setRow(11, label,
     * "1.4") with another title at 11 inserts the new row at 11 and moves that row to 12.
     */
    public final void setRow(int index, String title, String value) {
        if (!hasRow(index, title)) {
            SettingsItem item = new SettingsItem();
            item.title = title;
            item.value = value;
            item.isHeader = false;
            this.items.add(index, item);
        } else {
            this.items.get(index).value = value;
        }
        this.notifyAboutChanged();
    }

    /**
     * Starts the activity's update flow with latestFirmwareVersion. It uses the activity's own
     * firmwareManager, not this fragment's deviceConnection, and creates it for the current device
     * when missing. With neither a device nor a connection, nothing starts. Path and package
     * version are set before startUpdate() so the flow sees both.
     */
    public void syncFirmwareConnection() {
        MotivActivity act = (MotivActivity) getActivity();
        String firmwarePath = latestFirmwareVersion;
        MotivActivity.FirmwareUpdater updateFlow = act.firmwareUpdater;
        AudioDevice audioDevice = AudioDeviceManager.INSTANCE.device;
        if (act.firmwareManager == null && audioDevice != null) {
            act.firmwareManager = DeviceConnectionFactory.create(act, audioDevice.getVendId(), audioDevice.getProdId());
            UpdateCallbacks connection = act.firmwareManager;
            if (connection != null) {
                ((FirmwareUpdater) connection).setServerInfo(act.updateSource);
            }
        }
        UpdateCallbacks connection = act.firmwareManager;
        if (connection != null) {
            updateFlow.firmwarePath = firmwarePath;
            // The flow's analytics version is read from the same path the flow is given to
            // install.
            updateFlow.analyticsVersion = ((FirmwareUpdater) connection).readPackageVersion(firmwarePath);
            updateFlow.startUpdate();
        }
    }

    /**
     * Out-of-range indices and rows without a title count as no match, so callers can probe
     * positions past the end of the list. Titles compare exactly and case-sensitively.
     */
    public final boolean hasRow(int index, String mustMatch) {
        if (index >= this.items.size()) {
            return false;
        }
        String title = this.items.get(index).title;
        if (title != null) {
            return title.equals(mustMatch);
        }
        return false;
    }

    /**
     * Decides the firmware status row for a package version. It creates deviceConnection if
     * missing, resets availableFwVersion to null and the status to the check label, and a local
     * package found for pkgVersion becomes availableFwVersion and switches the status to the
     * update label. Without a device or activity both fields keep their old values.
     */
    public final void updateFwStatus(String pkgVersion) {
        AudioDevice audioDevice = AudioDeviceManager.INSTANCE.device;
        FragmentActivity act = getActivity();
        if (audioDevice != null && act != null) {
            if (this.deviceConnection == null) {
                UpdateCallbacks connection = this.deviceConnection = DeviceConnectionFactory.create(act, audioDevice.getVendId(), audioDevice.getProdId());
                if (connection != null) {
                    ((FirmwareUpdater) connection).setServerInfo(sessionCallback);
                }
            }
            availableFwVersion = null;
            fwStatusText = checkFirmwareLabel;
            UpdateCallbacks connection = this.deviceConnection;
            if (connection != null && (availableFwVersion = ((FirmwareUpdater) connection).findLocalPackage(pkgVersion)) != null) {
                fwStatusText = updateFirmwareLabel;
            }
        }
    }

    public void showFwUpdateDialog(String firmwareVersion) {
        latestFirmwareVersion = firmwareVersion;
        // One dialog at a time: while fwAvailableDialog is set, only latestFirmwareVersion
        // changes.
        if (fwAvailableDialog == null) {
            UpdateCallbacks connection = this.deviceConnection;
            // The dialog also needs a connection for its file name pattern and a non-null version;
            // without them nothing is shown.
            if (connection != null & firmwareVersion != null) {
                // The version read from the package name is used in the dialog title.
                fwPackageName = FirmwareParser.parse(firmwareVersion, ((FirmwareUpdater) connection).fileNamePattern).version;
                String[] dialogStrings = {
                        String.format(getString(R.string.txt_fw_available_title), fwPackageName),
                        String.format(getString(R.string.txt_fw_available_message), productName),
                        getString(R.string.txt_update_button), getString(R.string.txt_later_button)
                };
                fwAvailableDialog = DialogFactory.showTwoButtonDialog(getActivity(), dialogStrings, fwPackageCallback, DialogFactory.FileAction.NO_OP);
            }
        }
    }

    /**
     * Writes the firmware status row at this index. A row that shows either status label takes the
     * current one in place, so the label is not added twice.
     */
    private void setStatusRow(int index) {
        if (hasRow(index, updateFirmwareLabel) || hasRow(index, checkFirmwareLabel)) {
            items.get(index).title = fwStatusText;
        }
        // After the title fix-up this either refreshes that row's value to empty or, when the
        // index holds another title, inserts the status row there. Example: a check label row at
        // 14 with fwStatusText now the update label becomes an update row in place.
        setRow(index, fwStatusText, "");
    }

    /**
     * Writes the detailed layout from the stored versions: firmware, DSP, package and status at
     * settingsOffset + 11 to + 14 and a spacer at + 15, each through setRow so existing rows are
     * updated, not doubled.
     */
    public void addDeviceRows() {
        setRow(settingsOffset + 11, firmwareVersionLabel, this.fwVersion);
        setRow(settingsOffset + 12, dspVersionLabel, dspVersion);
        setRow(settingsOffset + 13, packageVersionLabel, packageVersion);
        setStatusRow(settingsOffset + 14);
        if (!hasRow((settingsOffset + 14) + 1, "empty_line")) {
            setRow(settingsOffset + 14 + 1, "empty_line", "");
        }
    }

    /**
     * A device counts as ready when it is not an AudioDeviceWrapper and CollectionChecks reports
     * device info; a null device passes the first test, so only the second decides then.
     */
    public final boolean isDeviceReady() {
        return !(AudioDeviceManager.INSTANCE.device instanceof AudioDeviceWrapper) && CollectionChecks.hasDeviceInfo();
    }

    /**
     * Hands the adapter the current list itself, so a list replaced by buildSettingsItems is
     * picked up here. Before the adapter exists this does nothing.
     */
    public void notifyAboutChanged() {
        AboutAdapter adapter = this.aboutAdapter;
        if (adapter != null) {
            adapter.items = this.items;
            adapter.notifyDataSetChanged();
        }
    }

    //
    // Lifecycle
    //

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set first because loadStrings, addAboutRows and getView read labels and colours from it.
        this.resources = getResources();
        MotivActivity activity = (MotivActivity) getActivity();
        this.motivActivity = activity;
        // Without an activity or application, no device listener is registered and sessionCallback
        // and testModeSettings keep their values.
        if (activity != null && activity.getApplication() != null) {
            MotivApplication self = (MotivApplication) getActivity().getApplication();
            this.deviceInfo = self.deviceBridge;
            // The listener is wrapped in UiThreadDelegate before registering; onDestroy removes
            // this same delegate.
            deviceDelegate = new UiThreadDelegate(getActivity(), new DeviceEventListener());
            this.deviceInfo.addListener(deviceDelegate);
            DeviceSession session = self.updater;
            this.sessionCallback = session;
            if (session != null) {
                testModeSettings = ((ServiceFactory) session).getInstance(self);
            }
        }

        ListView settingsList = rootView.findViewById(R.id.list_settings);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by localized title, ignoring case; rows that isEnabled rejects
                // are not tappable.
                final String selection = aboutAdapter.items.get(position).title;
                // Theme sheet: the shared adapter switches to the theme list with checks, the
                // saved night mode index becomes the checked row, and the title is set to the
                // theme header.
                if (selection.equalsIgnoreCase(getString(R.string.txt_settings_theme_header))) {
                    themeAdapter.updateThemes(themeOptions, true);
                    int mode = MediaStoreUtils.getNightModeIndex(getActivity());
                    themeAdapter.selectedIndex = mode;
                    themeAdapter.notifyDataSetChanged();
                    themeDialogTitle.setText(getResources().getString(R.string.txt_settings_theme_header));
                    themeDialog.show();
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_settings_analytics_header))) {
                    // A new consent sheet is made for each tap, attached to the parent tabs
                    // fragment and shown through the activity's fragment manager.
                    analyticsSheet = new AnalyticsConsentSheet((MainTabsFragment) getParentFragment(), true);
                    analyticsSheet.show(requireActivity().getSupportFragmentManager(), "AnalyticsBottomSheet");
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_app_user_guide_label))) {
                    AnalyticsManager.tracker.onAppBackground();
                    openUrl(getString(R.string.shure_plus_app_user_guides_url_link), null);
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_forum_label))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.txt_forum_web_link)));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_about_report_problem))) {
                    AnalyticsManager.tracker.onLaunch();
                    // The subject carries the app version string; sendEmail appends the device
                    // details to the prompt text.
                    String subject = "Android MOTIV " + getString(R.string.txt_motiv_app_version) + ": Problem";
                    String greeting = getString(R.string.txt_feedback_problem_prompt);
                    sendEmail(SettingsFragment.this, subject, greeting);
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_privacy_policy_title))) {
                    AnalyticsManager.tracker.enableAdvertising();
                    openUrl(getString(R.string.privacy_policy_url_link), null);
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_end_user_license_agreement_title))) {
                    AnalyticsManager.tracker.clearUserId();
                    openUrl(getString(R.string.end_user_license_agreement_url_link), null);
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_attribution))) {
                    openUrl(getString(R.string.attribution_url_link), "application/pdf");
                    AnalyticsManager.tracker.resetSession();
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_about_send_feedback))) {
                    AnalyticsManager.tracker.flushEvents();
                    String feedbackSubject = getString(R.string.txt_about_general_feedback) + " (" + getString(R.string.txt_motiv_app_version) + ")";
                    String feedbackSummary = getString(R.string.txt_feedback_unsolicited_ideas);
                    String feedbackUrl = getString(R.string.txt_feedback_unsolicited_ideas_url_link);
                    // Body: the suggestion prompt, then the ideas text and its link, joined with a
                    // period and spaces.
                    String formattedBody = getString(R.string.txt_feedback_suggestion_prompt) + ". " + feedbackSummary + " " + feedbackUrl + ".";
                    sendEmail(SettingsFragment.this, feedbackSubject, formattedBody);
                } else if (selection.equalsIgnoreCase(getString(R.string.txt_motiv_device_user_guides_label))) {
                    AnalyticsManager.tracker.markInstalled();
                    openUrl(getString(R.string.shure_plus_user_guides_url_link), null);
                } else if (selection.equalsIgnoreCase(updateFirmwareLabel) || selection.equalsIgnoreCase(checkFirmwareLabel)) {
                    if (testModeSettings != null) {
                        AudioDevice audioDevice = AudioDeviceManager.INSTANCE.device;
                        if (audioDevice != null) {
                            productName = audioDevice.getProductName();
                        }
                        if (deviceConnection == null && audioDevice != null) {
                            UpdateCallbacks connection = deviceConnection = DeviceConnectionFactory.create(getActivity(), audioDevice.getVendId(), audioDevice.getProdId());
                            if (connection != null) {
                                ((FirmwareUpdater) connection).setServerInfo(sessionCallback);
                            }
                        }
                    }
                    if (deviceConnection != null) {
                        handler.post(new SheetLoadTask(SettingsFragment.this));
                    }
                }
            }
        });
        // UpdateManager is one shared instance; it is created here when absent, then re-pointed at
        // this activity and session each time onActivityCreated runs.
        if (UpdateManager.instance == null) {
            UpdateManager.instance = new UpdateManager();
        }

        testModeManager = UpdateManager.instance;
        if (testModeManager != null) {
            testModeManager.context = getActivity();
            testModeManager.configHolder = sessionCallback;
            if (testModeManager.configHolder != null) {
                // The checker comes from the same session, so the test mode dialogs see that
                // session's polling state.
                testModeManager.updateChecker = ((ServiceFactory) testModeManager.configHolder).getInstance(testModeManager.context);
            }
            testModeManager.callback = testModeCallback;
        }
        // The list and adapter exist before buildSettingsItems, whose notifyAboutChanged calls
        // need the adapter.
        this.items = new ArrayList<>();
        this.aboutAdapter = new AboutAdapter(getActivity());
        settingsList.setAdapter(aboutAdapter);
        // loadStrings must precede buildSettingsItems: the row methods it calls compare titles
        // against these labels.
        this.loadStrings();
        this.buildSettingsItems();

        // The option arrays are loaded from resources again on a locale change.
        this.themeOptions = Arrays.asList(getResources().getStringArray(R.array.ary_theme_appearances));
        this.analyticsOptions = Arrays.asList(getResources().getStringArray(R.array.ary_analytic_selections));
        this.themeAdapter = new ThemeAdapter(getActivity(), themeOptions);
        this.themeAdapter.selectListener = this.themeListener;

        // Theme sheet: the dialog's parent view exists only after setContentView, and its
        // BottomSheetBehavior is handed to the show listener.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_dialog, null);
        this.themeDialogRoot = bottomSheetView.findViewById(R.id.bottom_sheet_dialog_root);
        this.themeDialogTitle = bottomSheetView.findViewById(R.id.bottom_dialog_title);
        this.themeDialogCancel = bottomSheetView.findViewById(R.id.bottom_dialog_cancel_button);
        this.themeDialog = new BottomSheetDialog(getActivity());
        this.themeDialog.setContentView(bottomSheetView);
        View parent = (View) bottomSheetView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        this.themeDialog.setOnShowListener(new BottomSheetPeekListener(this, behavior, bottomSheetView));
        this.bottomSheetRecycler = bottomSheetView.findViewById(R.id.bottom_dialog_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.bottomSheetRecycler.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = this.themeAdapter;
        this.bottomSheetRecycler.setAdapter(adapter);
        this.themeDialogCancel = bottomSheetView.findViewById(R.id.bottom_dialog_cancel_button);
        this.themeDialogCancel.setOnClickListener(new DismissDialogClickListener(this));

        // A second sheet with the same layout lists test firmware packages; its title is fixed and
        // its list starts empty.
        this.fwPackageAdapter = new OptionListAdapter(getActivity(), new ArrayList<>());
        this.fwPackageAdapter.listener = this.fwPackageListener;
        View fwView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_dialog, null);
        this.fwDialogRoot = fwView.findViewById(R.id.bottom_sheet_dialog_root);
        this.fwDialogTitle = fwView.findViewById(R.id.bottom_dialog_title);
        this.fwDialogCancel = fwView.findViewById(R.id.bottom_dialog_cancel_button);
        this.fwPackageDialog = new BottomSheetDialog(getActivity());
        this.fwPackageDialog.setContentView(fwView);
        this.fwDialogTitle.setText(getResources().getString(R.string.txt_test_mode_fw_package_select_title));
        View fwParent = (View) fwView.getParent();
        BottomSheetBehavior fwBehavior = BottomSheetBehavior.from(fwParent);
        this.fwPackageDialog.setOnShowListener(new BottomSheetPeekShowListener(this, fwBehavior, fwView));
        this.fwListRecycler = fwView.findViewById(R.id.bottom_dialog_recyclerview);
        LinearLayoutManager fwLayoutManager = new LinearLayoutManager(getActivity());
        this.fwListRecycler.setLayoutManager(fwLayoutManager);
        RecyclerView.Adapter fwAdapter = this.fwPackageAdapter;
        this.fwListRecycler.setAdapter(fwAdapter);
        this.fwDialogCancel.setOnClickListener(new OpenSheetClickListener(this));
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A null type leaves the intent with only the URI; a missing viewer is only printed.
     */
    public final void openUrl(String link, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), type);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every device row and resets the stored versions, serial and offset, notifying only
     * when a row was removed. The serial row at 9 goes first and settingsOffset returns to 0, so
     * the fixed indices below are the unshifted ones.
     */
    public final void clearAboutRows() {
        boolean needs = false;
        this.fwVersion = "";
        this.dspVersion = "";
        this.packageVersion = "";
        if (this.hasRow(9, this.serialNumberLabel)) {
            this.items.remove(9);
        }
        settingsOffset = 0;
        this.serialNumber = "";
        // Each check removes a row only when its title matches, so one sequence clears whichever
        // layout is present. Detailed layout: spacer 15, status 14, package 13, DSP 12, firmware
        // 11, in that order.
        if (hasRow(15, "empty_line")) {
            items.remove(15);
            needs = true;
        }
        if (hasRow(14, updateFirmwareLabel) || hasRow(14, checkFirmwareLabel)) {
            this.items.remove(14);
            needs = true;
        }
        if (hasRow(13, packageVersionLabel)) {
            this.items.remove(13);
            needs = true;
        }
        // The remaining checks cover shorter layouts: firmware with DSP and a spacer at 13,
        // firmware with a spacer at 12, and package with status at 12 and a spacer at 13.
        if (hasRow(13, "empty_line")) {
            this.items.remove(13);
            needs = true;
        }
        if (hasRow(12, "empty_line")) {
            this.items.remove(12);
            needs = true;
        }
        if (hasRow(12, dspVersionLabel)) {
            this.items.remove(12);
            needs = true;
        }
        if (hasRow(11, firmwareVersionLabel)) {
            this.items.remove(11);
            needs = true;
        }
        if (hasRow(13, "empty_line")) {
            this.items.remove(13);
            needs = true;
        }
        if (hasRow(12, updateFirmwareLabel) || hasRow(12, checkFirmwareLabel)) {
            this.items.remove(12);
            needs = true;
        }
        if (hasRow(11, packageVersionLabel)) {
            this.items.remove(11);
            needs = true;
        }
        // Device block: with the header at 10 removed, the device name is checked at 8 and the
        // manufacturer at 7; without a header the checks start one row lower, at 9.
        int pos = 9;
        if (hasRow(10, this.firmwareHeader)) {
            this.items.remove(10);
            needs = true;
        } else {
            pos = 10;
        }
        pos--;
        if (hasRow(pos, this.deviceName)) {
            this.items.remove(pos);
            --pos;
            needs = true;
        }
        if (hasRow(pos, this.manufacturerLabel)) {
            this.items.remove(pos);
            needs = true;
        }
        if (needs) {
            this.notifyAboutChanged();
        }
    }

    //
    // Setup
    //

    public final void loadStrings() {
        // Caches the localized titles; it runs again on a locale change, because rows built with
        // old titles would no longer match.
        this.themeHeader = getString(R.string.txt_settings_theme_header);
        this.analyticsHeader = getString(R.string.txt_settings_analytics_header);
        this.dspVersionLabel = getString(R.string.txt_about_dsp_version_label);
        this.firmwareVersionLabel = getString(R.string.txt_about_firmware_version);
        this.packageVersionLabel = getString(R.string.txt_about_package_version);
        this.updateFirmwareLabel = getString(R.string.txt_about_update_firmware);
        this.checkFirmwareLabel = getString(R.string.txt_about_check_for_firmware_update);
        // Upper-cased to equal the header title that addAboutRows creates.
        this.firmwareHeader = getString(R.string.txt_about_firmware_version).toUpperCase();
        this.manufacturerLabel = getString(R.string.txt_about_asseccory_manufacturer);
        this.deviceName = getString(R.string.txt_device_name_label);
        // Same string as the serial row title in addAboutRows, so hasRow(9, ...) finds that row.
        this.serialNumberLabel = resources.getString(R.string.txt_about_asseccory_serial_number);
    }

    /**
     * Rebuilds the whole list: a header and its subtitle rows per section title, then the device
     * rows if a device is ready. A new list replaces the old one, and the final notifyAboutChanged
     * points the adapter at it.
     */
    public final void buildSettingsItems() {
        this.items = new ArrayList<>();
        this.rootLayout = rootView.findViewById(R.id.settings_root_layout);
        this.settingsTitles = resources.getStringArray(R.array.ary_app_settings_titles);
        this.versionValues = resources.getStringArray(R.array.ary_info_about_version_value);

        for (int sectionIndex = 0; sectionIndex < settingsTitles.length; ++sectionIndex) {
            SettingsItem titleItem = new SettingsItem();
            // Section headers are upper-cased and flagged; getView uses the flag for colour, font
            // and divider.
            titleItem.title = settingsTitles[sectionIndex].toUpperCase();
            titleItem.isHeader = true;
            this.items.add(titleItem);
            String[] subtitles;
            // Positions 1 to 5 map to the five subtitle arrays; the second section (index 1) also
            // takes values from versionValues.
            switch (sectionIndex + 1) {
                case 1:
                    subtitles = resources.getStringArray(R.array.ary_app_settings_settings_sub_str);
                    break;
                case 2:
                    subtitles = resources.getStringArray(R.array.ary_app_settings_about_sub_str);
                    break;
                case 3:
                    subtitles = resources.getStringArray(R.array.ary_app_settings_support_sub_str);
                    break;
                case 4:
                    subtitles = resources.getStringArray(R.array.ary_app_settings_feedback_sub_str);
                    break;
                case 5:
                    subtitles = resources.getStringArray(R.array.ary_app_settings_legal_sub_str);
                    break;
                default:
                    subtitles = null;
                    break;
            }
            for (int subIndex = 0; subIndex < subtitles.length; ++subIndex) {
                boolean showUpdNotes = false;
                try {
                    String[] ver = "3.7.2.52".split("\\.");
                    int major = Integer.parseInt(ver[0]);
                    int minor = Integer.parseInt(ver[1]);
                    if (major > 2 || major == 2 && minor >= 3) {
                        showUpdNotes = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (showUpdNotes) {
                    SettingsItem subtitleItem = new SettingsItem();
                    subtitleItem.title = subtitles[subIndex];
                    // Only the second section's rows get a value, paired by position; rows beyond
                    // versionValues keep none.
                    if (this.versionValues.length > subIndex && sectionIndex == 1) {
                        subtitleItem.value = this.versionValues[subIndex];
                    }
                    subtitleItem.isHeader = false;
                    this.items.add(subtitleItem);
                }
            }
        }
        // Connected at build time: earlier device rows are cleared, the versions are read from the
        // bridge by feature, and the same layouts as in handleMessage are written.
        if (isDeviceReady()) {
            deviceConnected = true;
            this.clearAboutRows();
            if (deviceInfo.hasFeature(AppServices.Feature.FW_VERSION)) {
                this.fwVersion = deviceInfo.getFirmwareVersion();
            } else {
                this.fwVersion = "";
            }
            if (deviceInfo.hasFeature(AppServices.Feature.DSP_VERSION)) {
                this.dspVersion = deviceInfo.getDspVersion();
            } else {
                this.dspVersion = "";
            }
            if (deviceInfo.hasFeature(AppServices.Feature.PKG_VERSION)) {
                this.packageVersion = deviceInfo.getPackageVersion();
            } else {
                this.packageVersion = "";
            }
            // The serial number is read only when the feature exists; otherwise the empty value
            // clearAboutRows left stays.
            if (deviceInfo.hasFeature(AppServices.Feature.SAP_SERIAL_NUMBER)) {
                this.serialNumber = AppServices.connectedDevice.getSerialNumber();
            }
            addAboutRows();
            // Package mode picks the layout as case 2 does: "*" gives the detailed rows, otherwise
            // package, status and a spacer.
            if (CollectionChecks.usesPackageVersion()) {
                updateFwStatus(this.packageVersion);
                if (this.packageVersion.contains("*")) {
                    addDeviceRows();
                } else {
                    setRow(settingsOffset + 11, packageVersionLabel, packageVersion);
                    setRow(settingsOffset + 12, fwStatusText, "");
                    if (!hasRow((settingsOffset + 12) + 1, "empty_line")) {
                        setRow(settingsOffset + 12 + 1, "empty_line", "");
                    }
                }
            } else {
                // Without package mode: firmware at +11, DSP at +12 when known, and a spacer after
                // the last of them.
                setRow(settingsOffset + 11, firmwareVersionLabel, fwVersion);
                if (!dspVersion.isEmpty()) {
                    setRow(settingsOffset + 12, dspVersionLabel, dspVersion);
                    if (!hasRow((settingsOffset + 12) + 1, "empty_line")) {
                        setRow(settingsOffset + 12 + 1, "empty_line", "");
                    }
                } else if (!hasRow((settingsOffset + 11) + 1, "empty_line")) {
                    setRow(settingsOffset + 11 + 1, "empty_line", "");
                }
            }
            notifyAboutChanged();
        }
        // Runs in both cases, so the adapter shows the new list even without a device.
        notifyAboutChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflated here; the list inside rootView is set up in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        locale = Locale.getDefault();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open sheets are closed together with the fragment.
        Dialog dialog = this.themeDialog;
        if (dialog != null && dialog.isShowing()) {
            this.themeDialog.dismiss();
        }
        Dialog fwDialog = this.fwPackageDialog;
        if (fwDialog != null && fwDialog.isShowing()) {
            this.fwPackageDialog.dismiss();
        }
        // The app-wide device bridge outlives this screen.
        if (deviceDelegate != null) {
            deviceInfo.removeListener(deviceDelegate);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the shared menu's search, select, sort, delete-all and recording-done actions on
        // this screen; a null menu is ignored.
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_select).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_delete_all).setVisible(false);
        menu.findItem(R.id.action_recording_done).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only the first locale in the configuration's list is compared.
        Locale newLocale = configuration.getLocales().get(0);

        if (!locale.equals(newLocale)) {
            // Keeps the sheet on whichever list it showed, theme options with checks or analytics
            // options without, retitled in the new language.
            boolean showChecks = themeAdapter.showChecks;
            this.themeOptions = Arrays.asList(getResources().getStringArray(R.array.ary_theme_appearances));
            this.analyticsOptions = Arrays.asList(getResources().getStringArray(R.array.ary_analytic_selections));

            if (showChecks) {
                themeAdapter.updateThemes(themeOptions, true);
                themeDialogTitle.setText(getResources().getString(R.string.txt_settings_theme_header));
            } else {
                themeAdapter.updateThemes(analyticsOptions, false);
                themeDialogTitle.setText(getResources().getString(R.string.txt_settings_analytics_header));
            }

            themeDialogCancel.setText(getResources().getString(R.string.txt_cancel_action));
            themeAdapter.notifyDataSetChanged();
            // Labels reload before the rebuild, so new rows and later hasRow checks use the same
            // language.
            loadStrings();
            this.buildSettingsItems();
            locale = newLocale;
        }
    }

    /**
     * Rows of the shared bottom sheet: a title and a check box, with one checked row at
     * selectedIndex.
     */
    public class ThemeAdapter extends RecyclerView.Adapter {
        public final SettingsFragment owner = SettingsFragment.this;
        /**
         * True while the sheet lists themes, false while it lists analytics options;
         * onConfigurationChanged uses it to reload the right list.
         */
        public boolean showChecks;
        public ThemeSelectListener selectListener;
        /**
         * -1 checks nothing; the theme tap sets it to the saved night mode index.
         */
        public int selectedIndex = -1;
        public Context context;
        public List<String> items;

        public ThemeAdapter(Context c, List<String> list) {
            this.context = c;
            this.items = list;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v2holder, int position) {
            ThemeViewHolder holder = (ThemeViewHolder) v2holder;
            String item = items.get(position);
            holder.titleView.setText(item);
            holder.titleView.setTextColor(this.context.getColor(R.color.color_text_primary));
            holder.checkBox.setButtonTintList(ColorStateList.valueOf(this.context.getColor(R.color.color_app_branded)));
            // A new click listener per bind carries the current position.
            holder.rowView.setOnClickListener(new ThemeOptionClickListener(this, holder, position));
            if (selectedIndex == position) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_row, parent, false);
            return new ThemeViewHolder(v);
        }

        /**
         * Swaps the whole list, stores mode as showChecks and redraws.
         */
        public void updateThemes(List<String> themes, boolean mode) {
            this.items = themes;
            this.showChecks = mode;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Finds the row's title, check box and clickable container; titles keep their own case.
         */
        public class ThemeViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public CheckBox checkBox;
            public LinearLayout rowView;

            public ThemeViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.row_title);
                checkBox = itemView.findViewById(R.id.row_checkBox);
                rowView = itemView.findViewById(R.id.bottom_row);
                titleView.setAllCaps(false);
                itemView.setClickable(true);
            }
        }
    }

    /**
     * Marker type for the theme sheet listener; it declares no methods.
     */
    public interface ThemeSelectListener {}

    /**
     * The theme sheet's listener. ThemeOptionClickListener reaches this fragment through owner.
     */
    public static class ThemeListener implements ThemeSelectListener {
        public final SettingsFragment owner;

        public ThemeListener(SettingsFragment owner) {
            this.owner = owner;
        }
    }

    /**
     * The firmware package sheet's listener. OptionItemClickListener hands the picked package to
     * owner.
     */
    public static class FileSelectListener implements OptionListAdapter.OptionListener {
        public final SettingsFragment owner;

        public FileSelectListener(SettingsFragment owner) {
            this.owner = owner;
        }
    }

    /**
     * Turns device bridge callbacks into handler messages so list edits happen in handleMessage;
     * only a disconnect acts at once.
     */
    public class DeviceEventListener extends EmptyListener {
        public DeviceEventListener() {
        }

        @Override
        public void onSapSerialNumberChanged(String sn) {
            Message msg = handler.obtainMessage(4);
            msg.obj = sn;
            handler.sendMessage(msg);
        }

        @Override
        public void onFwVersionChanged(String fwVersion) {
            Message msg = handler.obtainMessage(1);
            msg.obj = fwVersion;
            handler.sendMessage(msg);
        }

        @Override
        public void onDspVersionChanged(String dspVersion) {
            Message msg = handler.obtainMessage(0);
            msg.obj = dspVersion;
            handler.sendMessage(msg);
        }

        @Override
        public void onPkgVersionChanged(String packageVersion) {
            Message msg = handler.obtainMessage(2);
            msg.obj = packageVersion;
            handler.sendMessage(msg);
        }

        @Override
        public void onDisconnected() {
            // Closes the update dialog and the package sheet, removes every device row and resets
            // the accessory version, so the serial row stays hidden until a version of at least
            // "0.2.0" arrives again.
            packageVersion = "";
            AlertDialog dialog = fwAvailableDialog;
            if (dialog != null) {
                dialog.dismiss();
                fwAvailableDialog = null;
            }
            dismissFwPackageDialog(SettingsFragment.this);
            clearAboutRows();
            accessoryFwVersion = "";
        }

        @Override
        public void onInterfaceIdChanged(String accFwVer) {
            Message msg = handler.obtainMessage(5);
            msg.obj = accFwVer;
            handler.sendMessage(msg);
        }
    }

    /**
     * Draws every list row from items. One row layout serves headers, values, spacer rows, the
     * keep-awake switch and the test mode buttons, so getView resets each optional part on every
     * bind of a recycled view.
     */
    public class AboutAdapter extends BaseAdapter {
        public List<SettingsItem> items;
        public final Context context;

        public AboutAdapter(Context ctx) {
            this.context = ctx;
        }

        @Override
        public int getCount() {
            // A null list, as before the first notifyAboutChanged, shows no rows.
            List<SettingsItem> list = this.items;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title;
            SettingsItem item;
            // Resources are fetched again on each bind, so colours and strings follow the current
            // configuration.
            SettingsFragment.this.resources = SettingsFragment.this.getResources();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Without an inflater or a parent no view is made and null is returned.
                if (inflater == null || parent == null) {
                    return null;
                }
                convertView = inflater.inflate(R.layout.row_about_subtitles, parent, false);
            }

            View divider = convertView.findViewById(R.id.view_about_divider);
            TextView subtitle = convertView.findViewById(R.id.text_subtitle);
            TextView subtitleDetail = convertView.findViewById(R.id.text_subtitle_detail);
            Switch screenOnSwitch = convertView.findViewById(R.id.screenOnSwitch);
            if (screenOnSwitch != null) {
                // The switch reappears only on the keep-awake row.
                screenOnSwitch.setVisibility(View.GONE);
            }
            Button testModeOnButton = convertView.findViewById(R.id.button_test_mode_on);
            Button fwListButton = convertView.findViewById(R.id.button_fw_list);
            item = this.items.get(position);
            title = item.title;
            subtitle.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_text_primary, null));
            subtitle.setText(title);
            subtitleDetail.setText(item.value);

            // Theme and analytics rows show their current choice in the branded colour; other
            // values use secondary text.
            if (!title.equals(SettingsFragment.this.themeHeader) && !title.equals(SettingsFragment.this.analyticsHeader)) {
                subtitleDetail.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_text_secondary, null));
            } else {
                subtitleDetail.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_app_branded, null));
            }
            // Theme value from the saved night mode index: 0 light, 1 dark, anything else follow
            // system. Example: index 2 shows the follow-system label.
            if (title.equals(SettingsFragment.this.resources.getString(R.string.txt_settings_theme_header))) {
                int modeNum = MediaStoreUtils.getNightModeIndex(this.context);
                String themeMode = SettingsFragment.this.resources.getString(R.string.txt_theme_follow_system_label);
                if (modeNum == 0) {
                    themeMode = SettingsFragment.this.resources.getString(R.string.txt_theme_light_label);
                } else if (modeNum == 1) {
                    themeMode = SettingsFragment.this.resources.getString(R.string.txt_theme_dark_label);
                }
                subtitleDetail.setText(themeMode);
            }
            if (title.equals(SettingsFragment.this.resources.getString(R.string.txt_keep_screen_awake_label)) && screenOnSwitch != null) {
                screenOnSwitch.setThumbTintList(SettingsFragment.this.resources.getColorStateList(R.color.switch_color_state_list, null));
                screenOnSwitch.setTrackTintList(SettingsFragment.this.resources.getColorStateList(R.color.switch_track_color_state_list, null));
                screenOnSwitch.setVisibility(View.VISIBLE);
                // The checked state comes from the "prefsScreenOn" preference, false when unset.
                boolean screenIsOn = PreferenceHelper.getPreferences(context).getBoolean("prefsScreenOn", false);
                screenOnSwitch.setChecked(screenIsOn);
                // The new listener is attached after setChecked, so restoring the state on bind
                // does not write the preference or touch the activity.
                screenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                        // Saved first; the static keep-awake flag and the activity's screen state
                        // change only while the activity is known.
                        PreferenceHelper.getPreferences(context).edit().putBoolean("prefsScreenOn", isChecked).apply();
                        ScreenAwakeActivity activity = SettingsFragment.this.motivActivity;
                        if (activity != null) {
                            ScreenAwakeActivity.keepAwakeEnabled = isChecked;
                            activity.updateKeepScreenOn();
                        }
                    }
                });
            }

            if (title.equals(SettingsFragment.this.resources.getString(R.string.txt_settings_analytics_header))) {
                boolean analyticsAllowed = MediaStoreUtils.isAnalyticsEnabled(context);
                subtitleDetail.setText(analyticsAllowed ? SettingsFragment.this.resources.getString(R.string.txt_share) : SettingsFragment.this.resources.getString(R.string.txt_do_not_share));
            }

            // App version row: its value text is the test mode trigger, and in test mode the row
            // adds the exit and package list buttons.
            if (title.equals(SettingsFragment.this.resources.getString(R.string.txt_app_version_label))) {
                subtitleDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateManager manager = testModeManager;
                        // Taps are counted only while no custom server is in use.
                        if (!manager.usingCustomServer) {
                            long checkMsTime = System.currentTimeMillis();
                            // A tap more than 2000 ms after the last recorded one, other than the
                            // first, only records its time. Any other tap increments retryCount;
                            // under 10 the time is recorded, and the tap that reaches 10 opens the
                            // dialog if none is open. Example: ten taps less than 2 s apart open
                            // it on the tenth.
                            long interval = checkMsTime - manager.lastCheckTime;
                            // Repeated quick taps on the app version open the test mode dialog
                            if (manager.lastCheckTime.longValue() != 0L && interval > 2000L || ++manager.retryCount < 10) {
                                manager.lastCheckTime = checkMsTime;
                            } else if (manager.dialog == null) {
                                Resources res = manager.context.getResources();
                                String[] dialogStrings = {res.getString(R.string.txt_test_mode_enter_title),
                                        null, res.getString(R.string.txt_ok_button),
                                        res.getString(R.string.txt_cancel_button)};
                                Context dialogContext = manager.context;
                                // The entry dialog starts with 60 and 5 in the period fields.
                                String normalPeriod = Long.toString(60L);
                                String retryPeriod = Long.toString(5L);
                                DialogFactory.ActionCallback listener = manager.serverDialogListener;
                                DialogFactory.FileAction action = DialogFactory.FileAction.APPLY;
                                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                                View dialogView = LayoutInflater.from(dialogContext).inflate(R.layout.test_mode_dialog, null);
                                builder.setView(dialogView);
                                // Not cancelable, so only its buttons close it.
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                TextView titleView = dialogView.findViewById(R.id.textTitle);
                                TextView messageView = dialogView.findViewById(R.id.textMessage);
                                EditText normalPeriodText = dialogView.findViewById(R.id.editTextNormalPeriod);
                                EditText retryPeriodText = dialogView.findViewById(R.id.editTextRetryPeriod);
                                EditText serverUrlText = dialogView.findViewById(R.id.editTextServerUrl);
                                Button positiveButton = dialogView.findViewById(R.id.buttonPositive);
                                Button negativeButton = dialogView.findViewById(R.id.buttonNegative);
                                titleView.setText(dialogStrings[0]);
                                messageView.setText(dialogStrings[1]);
                                positiveButton.setText(dialogStrings[2]);
                                negativeButton.setText(dialogStrings[3]);
                                normalPeriodText.setText(normalPeriod);
                                retryPeriodText.setText(retryPeriod);
                                serverUrlText.setText("https://updates.example/test/Updates.xml<userID><password>");
                                positiveButton.setOnClickListener(new TestModeSettingsListener(normalPeriodText, retryPeriodText, serverUrlText, dialogContext, dialog, listener, action));
                                negativeButton.setOnClickListener(new DismissRunListener(dialog, listener));
                                dialog.show();
                                // Kept in manager.dialog, which blocks a second entry dialog while
                                // the field is set.
                                manager.dialog = dialog;
                            }
                        }
                    }
                });
                // The test mode buttons show only while the manager uses a custom server;
                // otherwise both are hidden on this row.
                UpdateManager manager = SettingsFragment.this.testModeManager;
                if (manager != null && manager.usingCustomServer) {
                    testModeOnButton.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_test_mode_text_color, null));
                    testModeOnButton.setBackgroundColor(SettingsFragment.this.resources.getColor(R.color.color_app_branded, null));
                    testModeOnButton.setVisibility(View.VISIBLE);
                    testModeOnButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Exit dialog: shows the current polling periods and server URL read
                            // from the update checker; without a checker it reports that test mode
                            // cannot be left.
                            UpdateManager testManager = testModeManager;
                            Resources res = testManager.context.getResources();
                            String[] dialogStrings = {res.getString(R.string.txt_test_mode_exit_title), null,
                                    res.getString(R.string.txt_ok_button),
                                    res.getString(R.string.txt_cancel_button)};
                            TestModeState testModeState = testManager.updateChecker;
                            if (testModeState != null) {
                                ManifestUpdater pollingState = (ManifestUpdater) testModeState;
                                // Periods are held in milliseconds and shown in whole minutes:
                                // 3,600,000 gives 60, and 90,000 gives 1.
                                long normalMinutes = pollingState.normalPeriod / 60000L;
                                long retryMinutes = pollingState.retryPeriod / 60000L;
                                String customServer = ((ServiceFactory) testManager.configHolder).request.url;
                                Context dialogContext = testManager.context;
                                String normalPeriod = Long.toString(normalMinutes);
                                String retryPeriod = Long.toString(retryMinutes);
                                DialogFactory.ActionCallback listener = testManager.resetDialogListener;
                                DialogFactory.FileAction action = DialogFactory.FileAction.APPLY;
                                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                                View dialogView = LayoutInflater.from(dialogContext).inflate(R.layout.exit_test_mode_dialog, null);
                                builder.setView(dialogView);
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                TextView titleView = dialogView.findViewById(R.id.textTitle);
                                TextView messageView = dialogView.findViewById(R.id.textMessage);
                                TextView normalPeriodView = dialogView.findViewById(R.id.normalPeriod);
                                TextView retryPeriodView = dialogView.findViewById(R.id.retryPeriod);
                                TextView serverUrlView = dialogView.findViewById(R.id.serverUrl);
                                Button positiveButton = dialogView.findViewById(R.id.buttonPositive);
                                Button negativeButton = dialogView.findViewById(R.id.buttonNegative);
                                titleView.setText(dialogStrings[0]);
                                messageView.setText(dialogStrings[1]);
                                positiveButton.setText(dialogStrings[2]);
                                negativeButton.setText(dialogStrings[3]);
                                normalPeriodView.setText(normalPeriod);
                                retryPeriodView.setText(retryPeriod);
                                serverUrlView.setText(customServer);
                                positiveButton.setOnClickListener(new DismissActionListener(dialog, listener, action));
                                negativeButton.setOnClickListener(new DismissOnlyListener(dialog, listener));
                                dialog.show();
                            } else {
                                String dialogTitle = res.getString(R.string.txt_test_mode_can_not_exit_title);
                                String message = res.getString(R.string.txt_test_mode_can_not_get_info_message);
                                String okStr = res.getString(R.string.txt_ok_button);
                                String[] errorStrings = {dialogTitle, message, okStr};
                                DialogFactory.showTwoButtonDialog(testManager.context, errorStrings, testManager.emptyDialogListener, DialogFactory.FileAction.NO_OP);
                            }
                        }
                    });

                    fwListButton.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_test_mode_text_color, null));
                    fwListButton.setBackgroundColor(SettingsFragment.this.resources.getColor(R.color.color_app_branded, null));
                    // Package list: it needs deviceConnection for the file name pattern and does
                    // nothing without one.
                    fwListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingsFragment fragment = SettingsFragment.this;
                            UpdateCallbacks connection = fragment.deviceConnection;
                            if (connection != null) {
                                String pattern = ((FirmwareUpdater) connection).fileNamePattern;
                                // Packages are looked for in test_fw_packages under the app's
                                // external files directory; a missing directory gives a null
                                // array, handled like an empty one.
                                String dir = fragment.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "test_fw_packages";
                                File[] files = new File(dir).listFiles();
                                ArrayList<String> list = new ArrayList<>();
                                if (files != null && files.length > 0) {
                                    String currentVersion = fragment.packageVersion;
                                    Pattern compiled = Pattern.compile(pattern);
                                    for (File file : files) {
                                        String name = file.getName();
                                        String path = file.getPath();
                                        // Names must match the whole pattern, not just contain it.
                                        if (compiled.matcher(name).matches()) {
                                            FirmwareVersion packageInfo = ((FirmwareUpdater) fragment.deviceConnection).readPackageInfo(path);
                                            // Only packages other than the installed one are offered
                                            if (FirmwareVersion.parseVersion(currentVersion) != FirmwareVersion.parseVersion(packageInfo.version)) {
                                                list.add(path);
                                            }
                                        }
                                    }
                                }
                                if (list.size() > 0) {
                                    // The comparator reads the static versionPrefix, so it is set
                                    // to this pattern before sorting.
                                    TrackComparators.versionPrefix = pattern;
                                    Collections.sort(list, TrackComparators.byFirmwareVersion);
                                    OptionListAdapter adapter = fragment.fwPackageAdapter;
                                    adapter.items = list;
                                    adapter.notifyDataSetChanged();
                                    fragment.fwPackageDialog.show();
                                } else {
                                    // With no matching package besides the installed one, an
                                    // information dialog replaces the sheet.
                                    String[] dialogStrings = {
                                            fragment.getString(R.string.txt_test_mode_no_fw_package_title),
                                            fragment.getString(R.string.txt_test_mode_no_fw_package_message),
                                            fragment.getString(R.string.txt_ok_button)
                                    };
                                    DialogFactory.showTwoButtonDialog(fragment.getActivity(), dialogStrings, fragment.emptyCallback, DialogFactory.FileAction.FW_SERVER_ERROR);
                                }
                            }
                        }
                    });
                    // The package button shows only while a device is connected, package mode is
                    // on and a package version is known.
                    if (SettingsFragment.this.deviceConnected && CollectionChecks.usesPackageVersion()) {
                        String currentPackage = SettingsFragment.this.packageVersion;
                        if (currentPackage != null && !currentPackage.isEmpty()) {
                            fwListButton.setVisibility(View.VISIBLE);
                        } else {
                            fwListButton.setVisibility(View.GONE);
                        }
                    } else {
                        fwListButton.setVisibility(View.GONE);
                    }
                } else {
                    testModeOnButton.setVisibility(View.GONE);
                    fwListButton.setVisibility(View.GONE);
                }
            } else {
                // Any other row loses the click target and both buttons, undoing what a recycled
                // app version row had set.
                subtitleDetail.setFocusable(false);
                subtitleDetail.setClickable(false);
                testModeOnButton.setVisibility(View.GONE);
                fwListButton.setVisibility(View.GONE);
            }

            // Firmware status rows use the branded colour and are dimmed to half opacity while
            // audio is active, the same condition under which isEnabled blocks their taps.
            if (title.equals(SettingsFragment.this.updateFirmwareLabel) || title.equals(SettingsFragment.this.checkFirmwareLabel)) {
                subtitle.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_app_branded, null));
                boolean audioActive = SettingsFragment.this.motivActivity != null ? SettingsFragment.this.motivActivity.isAudioActive() : false;
                if (audioActive) {
                    subtitle.setAlpha(0.5f);
                } else {
                    subtitle.setAlpha(1.0f);
                }
            } else if (item.isHeader) {
                subtitle.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_text_secondary, null));
            } else {
                subtitle.setTextColor(SettingsFragment.this.resources.getColor(R.color.color_text_primary, null));
            }
            // Spacer rows keep their marker title in the list but show blank.
            if (title.equals("empty_line")) {
                subtitle.setText("");
            }
            // Header rows use the medium font family name and other rows the regular one, as
            // written.
            if (item.isHeader) {
                subtitle.setTypeface(Typeface.create("reboto-regular-medium", Typeface.NORMAL));
            } else {
                subtitle.setTypeface(Typeface.create("reboto-regular", Typeface.NORMAL));
            }
            if (this.items.size() > position) {
                if (item.isHeader || title.isEmpty() || title.equals("empty_line")) {
                    // Headers, untitled rows and spacer rows get no divider.
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Only the listed link, sheet and feedback rows and the firmware status rows accept taps;
         * headers, values and spacers do not. Firmware status rows are disabled while audio is
         * active; with no activity the ternary yields the current false, so they stay enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean isEnabled;
            String rowTitle = this.items.get(position).title;
            if (!rowTitle.equals(SettingsFragment.this.getString(R.string.txt_settings_theme_header))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_settings_analytics_header))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_app_user_guide_label))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_motiv_device_user_guides_label))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_about_report_problem))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_privacy_policy_title))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_end_user_license_agreement_title))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_attribution))
                    && !rowTitle.equals(SettingsFragment.this.getString(R.string.txt_about_send_feedback))) {
                isEnabled = false;
                if (rowTitle.equals(SettingsFragment.this.updateFirmwareLabel) || rowTitle.equals(SettingsFragment.this.checkFirmwareLabel)) {
                    if (SettingsFragment.this.motivActivity != null ? SettingsFragment.this.motivActivity.isAudioActive() : isEnabled) {
                        isEnabled = false;
                    } else {
                        isEnabled = true;
                    }
                }
            } else {
                isEnabled = true;
            }
            return isEnabled;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return (long) position;
        }
    }
}
