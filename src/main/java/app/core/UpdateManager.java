/*
 * Applies update-server settings chosen in dialogs to an update checker and a device session. Both
 * dialog callbacks share one apply sequence. It builds an UpdateRequest and stores it on the
 * session, sets the normal and retry check periods in memory and in shared preferences, and starts
 * the checker with the request. The reset callback uses the built-in server and fixed periods and
 * also deletes downloaded packages. The server callback parses the user's input and marks the
 * custom server as in use. context, configHolder and updateChecker must be set before either
 * callback runs.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

import java.io.File;

import app.update.ManifestUpdater;
import app.download.DownloadStorage;
import app.api.TestModeState;
import provider.ServiceFactory;
import session.DeviceSession;

public class UpdateManager
{
    private static final String DEFAULT_SERVER_URL = "https://updates.example/Updates.xml";
    private static final String DEFAULT_USERNAME = "update_user";
    private static final String DEFAULT_PASSWORD = "YOUR_PASSWORD";
    /**
     * When the entered user name or password still equals these hint texts, the built-in
     * credentials are used instead.
     */
    private static final String USER_ID_HINT = "userID";
    private static final String PASSWORD_HINT = "password";
    /**
     * Folder under the app's external files directory whose entries clearDownloadedPackages
     * removes.
     */
    private static final String DEFAULT_PACKAGE_DIR = "Server_FW_packages";

    public static UpdateManager instance;
    public Context context;
    /**
     * Must be a ServiceFactory at runtime, because both apply paths cast it to store the request.
     */
    public DeviceSession configHolder;
    /**
     * Must be a ManifestUpdater whose prefs is a DownloadStorage, because both listeners cast it
     * that way; a null value makes the apply paths do nothing.
     */
    public TestModeState updateChecker;
    /**
     * Notified through isMonitoring after settings are applied, if set.
     */
    public UpdateCallback callback;

    /**
     * Set back to zero by resetCheckState together with retryCount.
     */
    public Long lastCheckTime = 0L;
    public int retryCount = 0;
    /**
     * Set to true by the server dialog's apply path and to false by the reset path.
     */
    public boolean usingCustomServer = false;
    /**
     * Set to null whenever the server dialog finishes through cancel, a result or apply.
     */
    public AlertDialog dialog;

    public void resetCheckState()
    {
        lastCheckTime = (long)0;
        retryCount = 0;
    }

    /**
     * Does nothing on either button; it is used for the information dialog shown after a server
     * result.
     */
    public DialogFactory.DialogButtonCallback emptyDialogListener =
    new DialogFactory.DialogButtonCallback()
    {
        @Override
        public void onPositive(View view, DialogFactory.FileAction action) {
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction action) {
        }
    };

    public final void clearDownloadedPackages()
    {
        // getExternalFilesDir is called with a null type, which gives the app's root external
        // files directory.
        String dirPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + DEFAULT_PACKAGE_DIR;
        File dir = new File(dirPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // A missing folder or an empty listing leaves nothing to delete; only direct entries
            // of the folder are removed.
            if (files != null && files.length > 0) {
                for (File subFile : files) {
                    subFile.delete();
                }
            }
        }

    }

    /**
     * Restores the built-in server, credentials and default periods when the user applies a reset.
     */
    public DialogFactory.ActionCallback resetDialogListener =
        new DialogFactory.ActionCallback()
        {
            @Override
            public void onCancel() {
            }

            @Override
            public void onResult(String result, DialogFactory.FileAction action) {
            }

            @Override
            public void onAction(View view, int checkHour, int checkMinute, String serverUrl, DialogFactory.FileAction action) {
                // Only an APPLY action with an update checker present changes anything; other
                // actions are ignored.
                if (action.equals(DialogFactory.FileAction.APPLY)) {
                    if (updateChecker != null) {
                        // use the default server info and check periods, clear downloads, reset last check time
                        TestModeState.UpdateRequest request = new TestModeState.UpdateRequest(DEFAULT_SERVER_URL, DEFAULT_USERNAME, DEFAULT_PASSWORD);
                        ((ServiceFactory) configHolder).request = request;
                        // One day in milliseconds: 60 × 60 × 24 × 1000 = 86,400,000.
                        long normalCheckPeriod = 60 * 60 * 24 * 1000;
                        ManifestUpdater normalUpdater = (ManifestUpdater) updateChecker;
                        normalUpdater.normalPeriod = normalCheckPeriod;
                        SharedPreferences.Editor normalEditor = ((DownloadStorage) normalUpdater.prefs).preferences.edit();
                        normalEditor.putLong("normal_check_period", normalCheckPeriod);
                        normalEditor.apply();
                        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
                        long retryCheckPeriod = 60 * 60 * 1000;
                        ManifestUpdater retryUpdater = (ManifestUpdater) updateChecker;
                        retryUpdater.retryPeriod = retryCheckPeriod;
                        SharedPreferences.Editor retryEditor = ((DownloadStorage) retryUpdater.prefs).preferences.edit();
                        retryEditor.putLong("retry_check_period", retryCheckPeriod);
                        retryEditor.apply();
                        ((ManifestUpdater) updateChecker).start(request);
                        // Downloaded packages are cleared after the checker has been restarted
                        // with the new request.
                        clearDownloadedPackages();
                        usingCustomServer = false;
                        // The check counters are reset before the callback is notified, so the
                        // callback sees zeroed state.
                        resetCheckState();
                        if (callback != null) {
                            callback.isMonitoring();
                        }
                    }
                }
            }
       };

    /**
     * Handles the server settings dialog: cancel and result clear the counters, and apply installs
     * the entered server and periods.
     */
    public DialogFactory.ActionCallback serverDialogListener =
        new DialogFactory.ActionCallback()
        {
            // Cancelling keeps the current server settings and only resets the counters and the
            // dialog reference.
            @Override
            public void onCancel() {
                resetCheckState();
                dialog = null;
            }

            // Shows the result text in a dialog with a title and an OK button, using the no-op
            // listener.
            @Override
            public void onResult(String result, DialogFactory.FileAction action) {
                dialog = null;
                resetCheckState();
                Resources resources = context.getResources();
                String[] strings = new String[3];
                strings[0] = resources.getString(R.string.txt_test_mode_can_not_enter_title);
                strings[1] = result;
                strings[2] = resources.getString(R.string.txt_ok_button);
                DialogFactory.showTwoButtonDialog(context, strings, emptyDialogListener, action);
            }

            @Override
            public void onAction(View view, int checkHour, int checkMinute, String serverUrl, DialogFactory.FileAction action) {
                if (action.equals(DialogFactory.FileAction.APPLY)) {
                    if (updateChecker != null) {
                        // Each value is multiplied by 60,000; casting to long first keeps a large
                        // input from overflowing int. For example, 1440 gives 86,400,000 and 5
                        // gives 300,000.
                        long normalCheckPeriod = (long)checkHour*60*1000;
                        long retryCheckPeriod = (long)checkMinute*60*1000;
                        // serverUrl holds the url, user name and password, separated by '<'
                        int index = serverUrl.indexOf('<');
                        // Only input whose first '<' comes after at least one character is
                        // applied; otherwise no settings change.
                        if (index > 0) {
                            String url = serverUrl.substring(0, index);
                            serverUrl = serverUrl.substring(index+1);
                            index = serverUrl.indexOf('<');
                            // For input "u<name><pw>": url is "u", the rest is "name><pw>", and
                            // the second '<' is at index 5. The user name takes indices 0 to 3
                            // ("name") and the password runs from index 6 to one before the end
                            // ("pw"). Both the '>' before the second '<' and the final character
                            // are dropped.
                            String userName = serverUrl.substring(0, index-1);
                            String password = serverUrl.substring(index+1, serverUrl.length()-1);
                            // A URL that matches the built-in server, ignoring case, always uses
                            // the built-in credentials, whatever was typed.
                            if (url.equalsIgnoreCase(DEFAULT_SERVER_URL)) {
                                userName = DEFAULT_USERNAME;
                                password = DEFAULT_PASSWORD;
                            }
                            if (userName.equals(USER_ID_HINT)) {
                                userName = DEFAULT_USERNAME;
                            }
                            if (password.equals(PASSWORD_HINT)) {
                                password = DEFAULT_PASSWORD;
                            }
                            // use the given server info and check periods
                            TestModeState.UpdateRequest request = new TestModeState.UpdateRequest(url, userName, password);
                            ((ServiceFactory) configHolder).request = request;
                            // The same store-period-then-persist sequence as the reset path, but
                            // with the user's periods and without clearing downloads or check
                            // state.
                            ManifestUpdater normalUpdater = (ManifestUpdater) updateChecker;
                            normalUpdater.normalPeriod = normalCheckPeriod;
                            SharedPreferences.Editor normalEditor = ((DownloadStorage) normalUpdater.prefs).preferences.edit();
                            normalEditor.putLong("normal_check_period", normalCheckPeriod);
                            normalEditor.apply();
                            ManifestUpdater retryUpdater = (ManifestUpdater) updateChecker;
                            retryUpdater.retryPeriod = retryCheckPeriod;
                            SharedPreferences.Editor retryEditor = ((DownloadStorage) retryUpdater.prefs).preferences.edit();
                            retryEditor.putLong("retry_check_period", retryCheckPeriod);
                            retryEditor.apply();
                            ((ManifestUpdater) updateChecker).start(request);
                            // Marks the custom server as active once the checker has been started
                            // with it.
                            usingCustomServer = true;
                            if (callback != null) {
                                callback.isMonitoring();
                            }
                        }
                    }
                    // Cleared on every APPLY action, even when the input couldn't be parsed or no
                    // checker exists.
                    dialog = null;
                }
            }
       };

    public interface UpdateCallback
    {
        /**
         * Called after new update settings are applied, so the implementer can react to monitoring
         * having restarted.
         */
        void isMonitoring();
    }
}
