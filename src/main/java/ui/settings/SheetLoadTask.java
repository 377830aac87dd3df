/*
 * Shows a spinner unless one already exists, resets the server error count and starts a firmware
 * update check for the fragment's package version.
 */
package ui.settings;

import app.core.SpinningDialog;
import app.firmware.FirmwareUpdater;

public class SheetLoadTask implements Runnable {
    public final SettingsFragment owner;

    public SheetLoadTask(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override public void run() {
        if(owner.fwServerDialog == null) {
            owner.fwServerDialog = SpinningDialog.showSpinner(owner.getActivity(), 0L);
        }
        owner.serverErrorCount = 0;
        ((FirmwareUpdater) owner.deviceConnection).checkForUpdate(owner.packageVersion, owner.fwCallbackListener);
    }
}
