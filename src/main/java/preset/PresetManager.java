/*
 * Saves the current preset JSON as a named file in a Presets folder under the app's data
 * directory. The constructor collects existing file names. showSaveDialog either shows a
 * cannot-save notice or offers a default name, and the two callbacks route the dialog results. A
 * new name is written at once, a taken name asks for overwrite first, and a negative button
 * reopens the save dialog. content must hold the preset JSON before any write.
 */
package preset;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.galrera.motiv.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import analytics.consent.AnalyticsManager;
import app.core.DialogFactory;

public class PresetManager {

    public File presetDir;
    public List<String> presetNames;
    public String content;
    public Context context;
    /**
     * Stored by showSaveDialog so later button callbacks reopen the same kind of dialog.
     */
    public boolean discardPending;
    /**
     * Name chosen in the rename dialog, kept so an overwrite confirmation can write to it later.
     */
    public String presetName;

    public AlertDialog saveDialog;
    public AlertDialog notSaveDialog;
    public AlertDialog invalidNameDialog;
    public AlertDialog overwriteDialog;
    public DialogFactory.RenameCallback dialogListener = new DialogFactory.RenameCallback() {
        @Override
        public void onRenameDialogAction(AlertDialog alertDialog2, String name) {

        }

        @Override
        public void onRenameResult(String s, DialogFactory.FileAction action) {
            // invalid name dialog
            String[] dialogData = new String[]{context.getResources().getString(R.string.txt_filename_invalid_title),
            s, context.getResources().getString(R.string.txt_ok_button)};
            // The dialog uses the action passed in, so its positive button on a SAVE action
            // reopens the save dialog through dialogActionListener.
            invalidNameDialog = DialogFactory.showTwoButtonDialog(context, dialogData, dialogActionListener, action);
        }

        @Override
        public void onRenameAction(View view, String s, DialogFactory.FileAction action) {
            if (action.equals(DialogFactory.FileAction.SAVE)) {
                presetName = s;
                // A taken name is not written here; the overwrite dialog defers the write to
                // onPositive with OVERWRITE, which uses the stored presetName.
                if (presetNames.contains(s)) {
                    String[] dialogData = new String[]{context.getResources().getString(R.string.txt_preset_duplicate_mesage),
                            context.getString(R.string.txt_preset_duplicate_title),
                            context.getString(R.string.txt_preset_overwrite),
                            context.getResources().getString(R.string.txt_rename_action)};
                    overwriteDialog = DialogFactory.showTwoButtonDialog(context, dialogData, dialogActionListener, DialogFactory.FileAction.OVERWRITE);

                } else {
                    writePreset(PresetManager.this, presetDir, s);
                    // New names join the list so later default names and duplicate checks see
                    // them; overwrites skip this because the name is already present.
                    presetNames.add(s);
                }
            }
        }

        @Override
        public void onRenameCancel(DialogFactory.FileAction action) {

        }
    };

    public DialogFactory.DialogButtonCallback dialogActionListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction action) {
            if (action.equals(DialogFactory.FileAction.SAVE))  // save button on save dialog/ not save dialog
                showSaveDialog(discardPending);
            else if(action.equals(DialogFactory.FileAction.OVERWRITE)) {
                // confirm overwrite
                // write file
                writePreset(PresetManager.this, presetDir, presetName);
            }
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction action) {
            // Any negative button, such as rename on the overwrite dialog, reopens the save dialog
            // with the stored discardPending flag.
            showSaveDialog(discardPending);
        }
    };


    public PresetManager(Context c) {
        context = c;
        String dataDirPath = c.getApplicationInfo().dataDir;
        File presetFileDirectory = new File(dataDirPath, "Presets");
        // If mkdir fails, the exists test below is false and presetNames stays empty.
        if (!presetFileDirectory.exists()) {
            presetFileDirectory.mkdir();
        }

        presetDir = presetFileDirectory;

        try {
            presetNames = new ArrayList<String>();

            if (presetFileDirectory.exists()) {
                File[] contents = presetFileDirectory.listFiles();
                // listFiles returns null on an I/O error; that case and an empty folder both leave
                // an empty list.
                if (contents == null || contents.length == 0)
                    return;

                for (File file : contents) {
                    String entryName = file.getName();
                    // Only regular files count as presets, so subfolders never become names.
                    if (file.isFile())
                        presetNames.add(entryName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showSaveDialog(boolean discardPending) {
        this.discardPending = discardPending;
        if (discardPending) {
            String[] dialogData = new String[]{context.getString(R.string.txt_presets_not_save_title),
                    context.getString(R.string.txt_presets_not_save_msg),
                    context.getString(R.string.txt_ok_button)};
            notSaveDialog = DialogFactory.showTwoButtonDialog(context, dialogData, dialogActionListener, DialogFactory.FileAction.NO_OP);
        } else {
            // Five entries: title, message and two button labels, then the default name filled in
            // below.
            String[] dialogData = new String[5];
            dialogData[0] = context.getResources().getString(R.string.txt_save_presets_title);
            dialogData[1] = context.getResources().getString(R.string.txt_save_presets_message);
            dialogData[2] = context.getResources().getString(R.string.txt_recording_save_title);
            dialogData[3] = context.getResources().getString(R.string.txt_cancel_button);

            // compute default preset name
            BigInteger idVal = BigInteger.ONE;
            String base = context.getResources().getString(R.string.txt_new_preset_filename);
            String name = base + " " + idVal;

            // The default name counts upward from the number of saved presets plus one until it is
            // free. For example, with three presets where base 4 is taken, the dialog gets base 5.
            if (presetNames == null || presetNames.size() == 0)
                dialogData[4] = name;
            else{
                idVal = BigInteger.valueOf(presetNames.size()+1);
                name = base + " " + idVal;
                int i=1;
                while(presetNames.contains(name)){
                    idVal = BigInteger.valueOf(presetNames.size()+i);
                    name = base + " " + idVal;
                    ++i;
                }
                dialogData[4] = name;
            }

            saveDialog = DialogFactory.showRenameDialogWithDefault(context, dialogData, dialogListener, DialogFactory.FileAction.SAVE);
        }
    }

    /**
     * Writes pm.content to dir/presetName, replacing any existing file, then parses the same text
     * with Gson and reports its eventName to analytics. An IOException is printed, and because
     * tracking comes after the write, nothing is reported.
     */
    public static void writePreset(PresetManager pm, File dir, String presetName){
        try {

            File file = new File(dir, presetName);
            FileWriter writer = new FileWriter(file);
            try {
                writer.append(pm.content);
                writer.flush();
            } finally {
                // close in finally releases the file even if append or flush throws.
                writer.close();
            }

            Gson gson = new Gson();
            Preset preset = gson.fromJson(pm.content, Preset.class);
            AnalyticsManager.tracker.trackPresetSaved(preset.eventName);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
