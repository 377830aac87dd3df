/*
 * Shows a firmware-update dialog on a MotivActivity for the given firmware file path. run() stores
 * the path on the activity's firmwareUpdater. A dialog is built only when none is already held,
 * the path is non-null and a firmware manager exists. In that case it parses the version from the
 * path, fills the title, message and button texts, and keeps the dialog that DialogFactory
 * returns, so a later run opens no second dialog while one is held.
 */
package app.motiv.callbacks;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;

import app.oblanex.FirmwareParser;
import app.core.DialogFactory;
import app.firmware.FirmwareUpdater;

/**
 * Creates a Runnable used to display a firmware dialog box.
 */
public final class FirmwareUpdatePrompt implements Runnable {

    public final MotivActivity activity;
    public final String version;

    public FirmwareUpdatePrompt(MotivActivity activity,
                         String version) {
        this.activity = activity;
        this.version = version;
    }

    @Override
    public final void run() {
        String mFirmwarePath = version;
        // When the record tab is not the one selected, the recording fragment is reset before the
        // prompt appears.
        if (!activity.recordFragment.isRecordTab()) {
            activity.recordFragment.resetAfterRecording();
        }

        MotivActivity.FirmwareUpdater firmwareUpdater =
                activity.firmwareUpdater;
        firmwareUpdater.firmwarePath = mFirmwarePath;

        // The non-short-circuit & evaluates all three tests; each one only reads a field, so the
        // result matches &&.
        if (firmwareUpdater.progressDialog == null & mFirmwarePath != null
                & activity.firmwareManager != null) {
            // The cast requires firmwareManager to be a FirmwareUpdater. The version read from
            // the package name is shown in the title.
            firmwareUpdater.analyticsVersion = FirmwareParser.parse(mFirmwarePath,
                    ((FirmwareUpdater)
                            activity.firmwareManager).fileNamePattern).version;

            // Holds the title, the message, then the update and later button labels; the title is
            // filled with analyticsVersion and the message with productName.
            String[] options = {
                    String.format(activity.getString(
                            R.string.txt_fw_available_title),
                            firmwareUpdater.analyticsVersion),
                            String.format(activity.getString(
                            R.string.txt_fw_available_message),
                            firmwareUpdater.productName),
                            activity.getString(R.string.txt_update_button),
                            activity.getString(R.string.txt_later_button)};

            firmwareUpdater.progressDialog =
                    DialogFactory.showTwoButtonDialog(
                            activity,
                            options,
                            firmwareUpdater.proceedCallback,
                            DialogFactory.FileAction.NO_OP);
        }
    }
}
