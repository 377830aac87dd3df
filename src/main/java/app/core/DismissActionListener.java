/*
 * Click handler that closes its dialog and then reports an action with zero bit rate, zero period
 * and a null URL, so a plain confirmation uses the same callback as the test-mode settings.
 */
package app.core;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DismissActionListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final DialogFactory.ActionCallback callback;
    public final DialogFactory.FileAction item;

    public DismissActionListener(AlertDialog dialog, DialogFactory.ActionCallback callback, DialogFactory.FileAction item) {
        this.dialog = dialog;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        callback.onAction(view, 0, 0, null, item);
    }

}
