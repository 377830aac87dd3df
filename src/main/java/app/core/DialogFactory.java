/*
 * Builds three kinds of dialogs from custom layouts: a two-button confirmation and two rename
 * dialogs with a name field. Each method inflates a layout and fills its texts by position from a
 * String array. It then wires button listeners that report to a callback and dismiss the dialog,
 * and finally shows the dialog and returns it. The FileAction passed in is never inspected here;
 * it goes back unchanged in every callback, so the caller can tell which operation a result
 * belongs to. The rename dialogs open the soft keyboard when shown and hide it when either button
 * is pressed.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

//contains functions creating various dialogs
public class DialogFactory {

    //types of actions
    public enum FileAction {
        /**
         * The code shown never branches on a particular constant; values are only carried through
         * dialogs and listeners.
         */
        SAVE,
        MOVE,
        RENAME,
        CONVERSION,
        LONG_CONVERSION,
        UPDATE,
        ERROR,
        BACK,
        CONVERSION_FAIL,
        NO_OP,
        OVERWRITE,
        DETAILS,
        APPLY,
        DELETE,
        FW_SERVER_ERROR,
        SAVE_IN_TALK_BACK
    }

    //result callback for action dialogs
    public interface ActionCallback {

        /**
         * bitRate, period and serverUrl carry parsed values from TestModeSettingsListener;
         * DismissActionListener sends 0, 0 and null instead.
         */
        void onAction(View view, int bitRate, int period, String serverUrl, FileAction item);
        void onCancel();
        /**
         * Receives an error text, either from the test-mode validation or from a rename name
         * conflict.
         */
        void onResult(String result, FileAction item);

    }

    //result callback for rename dialogs
    public interface RenameCallback {

        /**
         * Gets the conflict message from MediaStoreUtils.findConflictMessage when the typed name
         * is rejected.
         */
        void onRenameResult(String result, FileAction item);
        /**
         * Called by NameConfirmListener when the confirmed name is empty after trimming.
         */
        void onRenameCancel(FileAction item);
        void onRenameAction(View view, String newName, FileAction item);
        /**
         * Called from the rename dialogs' negative button with the already dismissed dialog and
         * the trimmed field text.
         */
        void onRenameDialogAction(AlertDialog dialog, String newName);

    }

    //action callback for button dialogs
    public interface DialogButtonCallback {
        /**
         * Both methods receive the clicked button view and are called before the dialog is
         * dismissed.
         */
        void onPositive(View view, FileAction item);
        void onNegative(View view, FileAction item);
    }

    //assemble two button dialog
    @SuppressLint({"InflateParams", "NewApi"})
    public static AlertDialog showTwoButtonDialog(final Context context, final String[] text,
                                                   final DialogButtonCallback callback, final FileAction item) {
        // text needs at least three entries: title, message and positive label; a fourth entry, if
        // present, labels the negative button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //inflate layout, retrieve views
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogView);
        // With cancel disabled, back and outside touches do nothing, so the dialog closes only
        // through its buttons.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        final TextView title = (TextView) dialogView.findViewById(R.id.textTitle);
        final TextView message = (TextView) dialogView.findViewById(R.id.textMessage);
        final Button positive = (Button) dialogView.findViewById(R.id.buttonPositive);
        final Button negative = (Button) dialogView.findViewById(R.id.buttonNegative);
        //assign texts
        if( text[0].isEmpty()) {
            title.setVisibility(View.GONE);
            message.setTextAppearance(R.style.DialogMessage_Custom);
        } else {
            title.setText(text[0]);
        }
        message.setText(text[1]);
        positive.setText(text[2]);
        //set listeners and according callbacks
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so the handler still sees the dialog on
                // screen.
                callback.onPositive(view, item);
                dialog.dismiss();
            }
        });
        // For example {"", "Delete?", "OK"} has no fourth entry, so only the positive button is
        // shown.
        if (text.length > 3 && text[3] != null && !text[3].isEmpty()) {
            negative.setVisibility(View.VISIBLE);
            negative.setText(text[3]);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onNegative(view, item);
                    dialog.dismiss();
                }
            });
        } else {
            negative.setVisibility(View.GONE);
        }
        //show dialog
        dialog.show();
        return dialog;
    }

    //assemble rename dialog with given name
    @SuppressLint("InflateParams")
    public static AlertDialog showRenameDialog(final Context context, final String[] text, String oldName,
                                                int tagValue, final RenameCallback callback, final FileAction item) {
        // text needs four entries, and oldName must not be null because its extension is cut off
        // below; tagValue is later stored on the confirming button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //inflate layout, retrieve views
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.rename_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        final TextView title = (TextView) dialogView.findViewById(R.id.textTitle);
        final TextView message = (TextView) dialogView.findViewById(R.id.textMessage);
        final EditText nameField = (EditText) dialogView.findViewById(R.id.editTextName);
        final Button positive = (Button) dialogView.findViewById(R.id.buttonPositive);
        final Button negative = (Button) dialogView.findViewById(R.id.buttonNegative);
        //assign texts
        title.setText(text[0]);
        message.setText(text[1]);
        positive.setText(text[2]);
        negative.setText(text[3]);
        // The field shows only the bare name: both the directory part and the extension are
        // removed.
        nameField.setText(MediaFileUtils.getFileNameWithoutExtension(oldName)); //show name without extension
        // The extension keeps its dot: "take.m4a" gives ".m4a", which is added back to the typed
        // name on confirm.
        int index = oldName.lastIndexOf(".");
        // A name without a dot gives an empty extension.
        final String extension = (index < 0) ? "" : oldName.substring(index);
        //set field modifiers, focus text and toggle keyboard
        nameField.setSelectAllOnFocus(true);
        nameField.requestFocus();
        final InputMethodManager inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once, so the user can type over the preselected name.
        inputMethods.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        //set listeners and according callbacks
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = nameField.getText().toString().trim();
                // The conflict check gets the trimmed name without its extension; the extension is
                // only added when the rename is reported.
                String conflictString = MediaStoreUtils.findConflictMessage(context, newName);
                // The keyboard is hidden with the button's window token while the dialog is still
                // attached.
                inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // On a conflict the rename is not reported; the message goes to onRenameResult
                // instead.
                if( conflictString != null ) {
                    dialog.dismiss();
                    callback.onRenameResult(conflictString, item);
                } else {
                    // The tag is set before the callback, so the receiver can read tagValue back
                    // from the view.
                    view.setTag(tagValue);
                    dialog.dismiss();
                    // For example, typing "take 2" for "take.m4a" reports "take 2.m4a".
                    callback.onRenameAction(view, new StringBuilder(newName).append(extension).toString(), item);
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = nameField.getText().toString().trim();
                inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
                // The dialog passed along has already been dismissed; the callback gets it
                // together with the current field text.
                callback.onRenameDialogAction(dialog, newName);
            }
        });
        //show dialog
        dialog.show();
        return dialog;
    }

    //assemble rename dialog with default name in text[4]
    @SuppressLint("InflateParams")
    public static AlertDialog showRenameDialogWithDefault(final Context context, final String[] text,
                                                           final RenameCallback callback, final FileAction item) {
        // text needs five entries; text[4] fills the name field as is, and no extension is removed
        // or added back.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //inflate layout, retrieve views
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.rename_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        final TextView title = (TextView) dialogView.findViewById(R.id.textTitle);
        final TextView message = (TextView) dialogView.findViewById(R.id.textMessage);
        final EditText nameField = (EditText) dialogView.findViewById(R.id.editTextName);
        final Button positive = (Button) dialogView.findViewById(R.id.buttonPositive);
        final Button negative = (Button) dialogView.findViewById(R.id.buttonNegative);
        //assign texts
        title.setText(text[0]);
        message.setText(text[1]);
        positive.setText(text[2]);
        negative.setText(text[3]);
        nameField.setText(text[4]);
        //set field modifiers, focus text and toggle keyboard
        nameField.setSelectAllOnFocus(true);
        nameField.requestFocus();
        final InputMethodManager inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethods.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        //set listeners and according callbacks
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = nameField.getText().toString().trim();
                String conflictString = MediaStoreUtils.findConflictMessage(context, newName);
                inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if( conflictString != null ) {
                    dialog.dismiss();
                    callback.onRenameResult(conflictString, item);
                } else {
                    dialog.dismiss();
                    // Unlike showRenameDialog, the view gets no tag and the name is reported
                    // exactly as typed after trimming.
                    callback.onRenameAction(view, newName, item);
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = nameField.getText().toString().trim();
                inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
                callback.onRenameDialogAction(dialog, newName);
            }
        });
        //show dialog
        dialog.show();
        return dialog;
    }

}
