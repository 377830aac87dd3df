/*
 * Click handler that hides the soft keyboard, closes its dialog and reports a name to
 * onRenameDialogAction. The name is fixed when the listener is built and is not read from any
 * field at click time.
 */
package app.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

public class InputDismissListener implements View.OnClickListener {

    public final InputMethodManager inputMethods;
    public final AlertDialog dialog;
    public final DialogFactory.RenameCallback callback;
    public final String name;

    public InputDismissListener(InputMethodManager inputMethods, AlertDialog dialog,
                         DialogFactory.RenameCallback callback, String name) {
        this.inputMethods = inputMethods;
        this.dialog = dialog;
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
        dialog.dismiss();
        callback.onRenameDialogAction(dialog, name);
    }

}
