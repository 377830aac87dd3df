/*
 * Confirm handler for a rename dialog built from a caller-supplied name field. It reads the
 * trimmed text and hides the keyboard. An empty name dismisses the dialog and reports
 * onRenameCancel; any other name tags the button with tagValue and reports onRenameAction. Unlike
 * DialogFactory.showRenameDialog, it does no conflict check and appends no extension.
 */
package app.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class NameConfirmListener implements View.OnClickListener {

    public final EditText nameField;
    public final InputMethodManager inputMethods;
    public final AlertDialog dialog;
    public final DialogFactory.RenameCallback callback;
    public final DialogFactory.FileAction item;
    public final int tagValue;

    public NameConfirmListener(EditText nameField, InputMethodManager inputMethods, AlertDialog dialog,
                        DialogFactory.RenameCallback callback, DialogFactory.FileAction item, int tagValue) {
        this.nameField = nameField;
        this.inputMethods = inputMethods;
        this.dialog = dialog;
        this.callback = callback;
        this.item = item;
        this.tagValue = tagValue;
    }

    @Override
    public void onClick(View view) {
        String newName = nameField.getText().toString().trim();
        inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (newName.isEmpty()) {
            dialog.dismiss();
            callback.onRenameCancel(item);
        } else {
            // The tag is set before the callback, so the receiver can read tagValue from the view.
            view.setTag(tagValue);
            dialog.dismiss();
            callback.onRenameAction(view, newName, item);
        }
    }

}
