package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

/**
 * Dialogs shared by the settings pages.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * Shows a spinning progress dialog that the user cannot cancel. It closes itself after
     * timeoutMillis unless the caller dismisses it first.
     */
    public static AlertDialog showProgressDialog(Activity activity, long timeoutMillis) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_spinning)
                .setCancelable(false)
                .create();
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, timeoutMillis);
        return dialog;
    }
}
