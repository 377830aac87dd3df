package app.motiv.callbacks;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;

import app.oblanex.FirmwareParser;
import app.core.DialogFactory;
import app.firmware.DeviceUpdater;

/**
 * Creates a Runnable used to display a firmware dialog box.
 */
public final class FirmwareUpdatePrompt implements Runnable {

    public final MotivActivity.FirmwareUpdater.FirmwareUpdateCallback callback;
    public final String version;

    public FirmwareUpdatePrompt(MotivActivity.FirmwareUpdater.FirmwareUpdateCallback callback,
                         String version) {
        this.callback = callback;
        this.version = version;
    }

    @Override
    public final void run() {
        MotivActivity.FirmwareUpdater.FirmwareUpdateCallback updateCallback = callback;
        String mFirmwarePath = version;
        // Outside the record tab, resetAfterRecording runs before any dialog is shown.
        if (!updateCallback.updater.activity.recordFragment.isRecordTab()) {
            updateCallback.updater.activity.recordFragment.resetAfterRecording();
        }

        MotivActivity.FirmwareUpdater firmwareUpdater =
                updateCallback.updater.activity.firmwareUpdater;
        // The path is stored even when the dialog below is skipped.
        firmwareUpdater.firmwarePath = mFirmwarePath;

        // Non-short-circuit & evaluates all three operands, but each is only a null check. While
        // progressDialog is set, no second dialog is created.
        if (firmwareUpdater.progressDialog == null & mFirmwarePath != null
                & firmwareUpdater.activity.updateCallbacks != null) {
            // The cast requires updateCallbacks to be a DeviceUpdater. The first element of the
            // parse result becomes the version shown in the title.
            firmwareUpdater.analyticsVersion = (String) FirmwareParser.parse(mFirmwarePath,
                    ((DeviceUpdater)
                            firmwareUpdater.activity.updateCallbacks).fileNamePattern).first;

            // showTwoButtonDialog receives this order: title, message, update button, later
            // button.
            String[] options = {
                    String.format(firmwareUpdater.activity.getString(
                            R.string.txt_fw_available_title),
                            firmwareUpdater.analyticsVersion),
                            String.format(firmwareUpdater.activity.getString(
                            R.string.txt_fw_available_message),
                            firmwareUpdater.productName),
                            firmwareUpdater.activity.getString(R.string.txt_update_button),
                            firmwareUpdater.activity.getString(R.string.txt_later_button)};

            firmwareUpdater.progressDialog =
                    DialogFactory.showTwoButtonDialog(
                            firmwareUpdater.activity,
                            options,
                            firmwareUpdater.proceedCallback,
                            DialogFactory.FileAction.NO_OP);
        }
    }
}
