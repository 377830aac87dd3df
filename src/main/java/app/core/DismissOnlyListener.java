/*
 * Click handler that closes its dialog and then calls onCancel on the callback, with no values
 * passed.
 */
package app.core;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DismissOnlyListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final DialogFactory.ActionCallback callback;

    public DismissOnlyListener(AlertDialog dialog, DialogFactory.ActionCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        callback.onCancel();
    }

}
