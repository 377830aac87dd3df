/*
 * Click handler that, like DismissOnlyListener, closes its dialog and then calls onCancel on the
 * callback.
 */
package app.core;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DismissRunListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final DialogFactory.ActionCallback callback;

    public DismissRunListener(AlertDialog dialog, DialogFactory.ActionCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        callback.onCancel();
    }

}
