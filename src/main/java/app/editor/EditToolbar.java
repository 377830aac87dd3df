package app.editor;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.FadeInOutView;
import com.galrera.motiv.edit.view.MarkerView;
import com.galrera.motiv.edit.view.SelectedAreaView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.audio.FileConversionBase;
import app.audio.FileConversionLegacy;
import app.core.DialogFactory;
import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.core.ProgressDialog2;
import app.model.Slot;
import app.postprocess.AudioExporter;
import app.postprocess.EnhanceController;
import app.model.StateRecord;
import app.table.Record;

/**
 * The editor's toolbar: back, undo and the save menu (replace the original, save as a new WAV
 * file, or save as AAC), the name dialogs and the progress of a save. The trim tab (mode 0)
 * saves the selection with its fades, the split tab (mode 1) saves one file per span between
 * markers.
 */
public class EditToolbar implements Toolbar.OnMenuItemClickListener {
    public final Context context;
    public final EditUiView editView;
    public final Toolbar toolbar;
    public MenuItem undoItem;
    public View saveActionView;
    public Dialog formatDialog;
    public Dialog saveDialog;
    public ProgressDialog2 progressDialog;
    public FileConversionBase fileConversion;
    /**
     * The selected tab: 0 trim, 1 split.
     */
    public int mode;
    /**
     * Length of the open file in ms.
     */
    public long duration;
    public String filePath;
    public String fileName;
    public Uri sourceUri;
    public String baseName;
    /**
     * Extension of the files being saved, ".wav" or ".m4a".
     */
    public String extension = ".wav";
    public FileConversionBase.BitRate bitRate = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
    /**
     * Names of the split parts of the running save, in order.
     */
    public List<String> partNames = new ArrayList<>();

    /**
     * The completion dialogs use BACK: their button closes the editor.
     */
    public DialogFactory.DialogButtonCallback dialogListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction item) {
            if (item == DialogFactory.FileAction.BACK) {
                editView.closeEditor();
            }
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction item) {
        }
    };

    /**
     * Name dialogs: SAVE saves WAV, CONVERSION saves AAC at the chosen bit rate.
     */
    public DialogFactory.RenameCallback nameListener = new DialogFactory.RenameCallback() {
        @Override
        public void onRenameResult(String result, DialogFactory.FileAction item) {
            String[] text = {"", result, context.getString(R.string.txt_ok_button)};
            DialogFactory.showTwoButtonDialog(context, text, dialogListener, DialogFactory.FileAction.NO_OP);
        }

        @Override
        public void onRenameCancel(DialogFactory.FileAction item) {
        }

        @Override
        public void onRenameAction(View view, String newName, DialogFactory.FileAction item) {
            startSave(newName, false);
        }

        @Override
        public void onRenameDialogAction(AlertDialog dialog, String newName) {
        }
    };

    public EditToolbar(Context context, EditUiView editView, Toolbar toolbar) {
        this.context = context;
        this.editView = editView;
        this.toolbar = toolbar;
        fileConversion = new FileConversionLegacy(context);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // Undo stays disabled until the first edit is recorded.
        Menu menu = toolbar.getMenu();
        undoItem = menu.add(Menu.NONE, Menu.NONE, 0, "");
        undoItem.setIcon(R.drawable.ic_undo_enabled);
        undoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        undoItem.setEnabled(false);
        undoItem.getIcon().setTint(context.getColor(R.color.color_app_non_selected));

        // "Save" shows as text and opens the save options of the overflow menu.
        MenuItem saveItem = menu.add(Menu.NONE, R.id.action_save, 1, R.string.txt_save_action);
        TextView saveText = new TextView(context);
        saveText.setText(R.string.txt_save_action);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.duration_view_offset);
        saveText.setPadding(padding, 0, padding, 0);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditToolbar.this.toolbar.showOverflowMenu();
            }
        });
        saveItem.setActionView(saveText);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveActionView = saveText;

        menu.add(Menu.NONE, R.id.action_saveAndReplace, 2, R.string.txt_edit_menu_save_replace_original);
        menu.add(Menu.NONE, R.id.action_saveAsNew, 3, R.string.txt_edit_menu_save_new_file);
        SubMenu formats = menu.addSubMenu(Menu.NONE, R.id.action_saveAsNewFormat, 4,
                R.string.txt_edit_menu_save_new_format);
        formats.add(Menu.NONE, R.id.action_format_96, 0, R.string.txt_menu_bitrate_96);
        formats.add(Menu.NONE, R.id.action_format_128, 1, R.string.txt_menu_bitrate_128);
        formats.add(Menu.NONE, R.id.action_format_256, 2, R.string.txt_menu_bitrate_256);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == undoItem) {
            undo();
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_save:
                toolbar.showOverflowMenu();
                return true;
            case R.id.action_saveAndReplace:
                extension = ".wav";
                bitRate = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                startSave(MediaFileUtils.getFileNameWithoutExtension(getSourceName()) + extension, true);
                return true;
            case R.id.action_saveAsNew:
                extension = ".wav";
                bitRate = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                showSaveDialog();
                return true;
            case R.id.action_format_96:
                return chooseBitRate(FileConversionBase.BitRate.BIT_RATE_96);
            case R.id.action_format_128:
                return chooseBitRate(FileConversionBase.BitRate.BIT_RATE_128);
            case R.id.action_format_256:
                return chooseBitRate(FileConversionBase.BitRate.BIT_RATE_256);
            default:
                return false;
        }
    }

    /**
     * Name of the open file: set from its path, or given with its uri.
     */
    public final String getSourceName() {
        return fileName != null ? fileName : baseName;
    }

    public final boolean chooseBitRate(FileConversionBase.BitRate rate) {
        extension = ".m4a";
        bitRate = rate;
        showFormatDialog();
        return true;
    }

    /**
     * Asks for the name of a new WAV file.
     */
    public void showSaveDialog() {
        saveDialog = showNameDialog(DialogFactory.FileAction.SAVE,
                context.getString(R.string.txt_edit_menu_save_new_file));
    }

    /**
     * Asks for the name of a new AAC file at the chosen bit rate.
     */
    public void showFormatDialog() {
        formatDialog = showNameDialog(DialogFactory.FileAction.CONVERSION,
                context.getString(R.string.txt_edit_menu_save_new_format));
    }

    public final AlertDialog showNameDialog(DialogFactory.FileAction action, String title) {
        // The suggestion is the first free "<name> (n)" of the open file.
        String base = MediaFileUtils.getFileNameWithoutExtension(getSourceName());
        String suggestion = MediaFileUtils.nextAvailableName(context, base, extension) + extension;
        String[] text = {title, context.getString(R.string.txt_save_recording_message),
                context.getString(R.string.txt_save_action), context.getString(R.string.txt_cancel_button)};
        return DialogFactory.showRenameDialog(context, text, suggestion, -1, nameListener, action);
    }

    /**
     * Saves the edit under name on a worker thread, behind the progress dialog. The player's
     * post-process callbacks report progress, parts and completion back to the UI.
     */
    public void startSave(String name, final boolean replace) {
        final PlayerCallbacks.PlayerListener player = editView.bridge.player;
        final Uri uri = sourceUri != null ? sourceUri : Uri.fromFile(new File(filePath));
        final boolean aac = ".m4a".equals(extension);
        // An AAC title gets its extension from the encoder.
        final String title = aac ? MediaFileUtils.getFileNameWithoutExtension(name) : name;
        player.pausePlayback();
        // Clears a cancel left over from an earlier save.
        player.setLooping(false);
        fileConversion.cancelled = false;

        final List<Record> cues;
        if (mode == 1) {
            cues = getSplitCues();
            partNames = new ArrayList<>();
            for (int i = 1; i < cues.size(); i++) {
                partNames.add(title.replaceAll("\\.wav$", "") + "_" + i + (aac ? "" : ".wav"));
            }
        } else {
            cues = getTrimCues();
        }
        showProgressDialog();

        if (mode == 1 && aac) {
            new Thread(new AudioEnhanceTask(this, uri, partNames, bitRate, cues)).start();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mode == 1) {
                    player.exportSegments(uri, partNames, cues);
                } else if (aac) {
                    player.exportFile(uri, title, bitRate, cues, fileConversion);
                } else if (replace) {
                    player.saveCopy(uri, title, cues);
                } else {
                    player.showFileInfo(uri, title, cues);
                }
            }
        }).start();
    }

    /**
     * The markers with the selection as start (4) and end (5) records, the fade-in length (1) and
     * the fade-out start (2), both counted from the selection start.
     */
    public List<Record> getTrimCues() {
        List<Record> cues = new ArrayList<>(editView.getMarkerList());
        long start = editView.getSelectedAreaLeftTimeStamp();
        long end = editView.getSelectedAreaRightTimeStamp();
        cues.add(new Record(4, null, start));
        cues.add(new Record(5, null, end));
        cues.add(new Record(1, null, Math.max(0L, editView.getFadeInPos() - start)));
        cues.add(new Record(2, null, Math.min(end, Math.max(start, editView.getFadeOutPos())) - start));
        return cues;
    }

    /**
     * The markers with 0 and the track end added: part i spans cues i - 1 to i.
     */
    public List<Record> getSplitCues() {
        List<Record> cues = new ArrayList<>(editView.getMarkerList());
        // The exporter pads them as it will when it cuts the parts.
        return ((AudioExporter) ((EnhanceController) editView.bridge.player).sink).padCues(cues, duration);
    }

    public final void showProgressDialog() {
        progressDialog = new ProgressDialog2(context, false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.titleView.setText(context.getString(R.string.txt_save_action));
        progressDialog.setPercentProgress(0);
        progressDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the exporter and the encoder at their next block.
                editView.bridge.player.setLooping(true);
                fileConversion.cancelled = true;
            }
        });
        if (mode == 1) {
            progressDialog.setCountText(1, partNames.size());
            updateProgress(1, partNames.size());
        }
        MediaStoreUtils.setKeepScreenOn(context, true);
    }

    /**
     * Shows the name of the part being saved, part counting from 1.
     */
    public void updateProgress(int part, int total) {
        if (part >= 1 && part <= partNames.size()) {
            progressDialog.setMessageText(partNames.get(part - 1));
        }
    }

    /**
     * Back closes the editor, unless a save is running. A running enhance analysis is stopped.
     */
    public void handleBack() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        editView.bridge.player.cancel();
        editView.closeEditor();
    }

    /**
     * Takes back the last recorded edit. Undoing records nothing itself.
     */
    public void undo() {
        PlayerCallbacks.PlayerListener player = editView.bridge.player;
        Slot action = player.getEffects();
        if (action != null) {
            editView.isUpdating = true;
            try {
                undo(action.key, action.state);
            } finally {
                editView.isUpdating = false;
            }
        }
        if (!player.isRecording()) {
            undoItem.setEnabled(false);
            undoItem.getIcon().setTint(context.getColor(R.color.color_app_non_selected));
        }
    }

    /**
     * Edit types: 0 a marker action (the record's mode: 0 added, 1 moved, 2 deleted, 3 renamed),
     * 1 fade-in, 2 fade-out, 3 both fades, 4 selection start, 5 selection end, 6 a fade changed by
     * turning mirroring on, 7 the mirror switch.
     */
    public void undo(int editType, StateRecord state) {
        FadeInOutView fade = editView.fadeInOut;
        switch (editType) {
            case 0:
                undoMarker(state);
                return;
            case 1:
                fade.setLeftStamp(state.time);
                break;
            case 2:
                fade.setRightStamp(state.time);
                break;
            case 3:
                fade.setLeftStamp(state.time);
                fade.setRightStamp(state.length);
                break;
            case 4:
            case 5:
                moveSelection(editType == 4, state.time);
                return;
            case 6:
                editView.fadeMirrorPending = false;
                editView.mirrorSwitch.setChecked(state.enabled);
                if (state.flag) {
                    fade.setLeftStamp(state.time);
                } else {
                    fade.setRightStamp(state.time);
                }
                break;
            case 7:
                editView.mirrorSwitch.setChecked(state.enabled);
                return;
            default:
                return;
        }
        if (editView.enhanceEnabled) {
            editView.bridge.player.setSelection(true, true, (long) fade.leftTimeStamp, (long) fade.rightTimeStamp);
        }
    }

    public final void undoMarker(StateRecord state) {
        MarkerDispatcher markers = (MarkerDispatcher) editView.markerModel;
        switch (state.mode) {
            case 0:
                markers.onMarkerDeleted(findMarker(state.time, state.id));
                break;
            case 1: {
                int index = findMarker(state.length, state.id);
                MarkerView marker = editView.markerViews.get(index);
                marker.timeStamp = state.time;
                marker.currentTime = state.time;
                marker.invalidate();
                markers.onMarkerMoved(index, state.time);
                editView.handler.postDelayed(editView.hideTimeStamp, 1000L);
                break;
            }
            case 2: {
                MarkerListPresenter presenter = editView.markerAdapter;
                if (state.label != null && presenter.isDefaultMarkerName(state.label)) {
                    presenter.defaultLabels.add(state.label.replaceAll("\\..*", ""));
                }
                markers.onMarkerAdded(state.label, state.time);
                break;
            }
            case 3:
                editView.markerViews.get(state.id).setMarkerName(state.label);
                editView.markerAdapter.renameMarker(state.id, state.label);
                break;
            default:
                break;
        }
    }

    /**
     * Index of the marker view at time, or the recorded index when none is there.
     */
    public final int findMarker(long time, int index) {
        for (int i = 0; i < editView.markerViews.size(); i++) {
            if (editView.markerViews.get(i).getTimeStamp() == time) {
                return i;
            }
        }
        return index;
    }

    public final void moveSelection(boolean left, long time) {
        SelectedAreaView area = editView.selectedArea;
        float x = area.timeToScreenX(time);
        if (left) {
            area.mLeftTime = area.mPrevLeftTime = area.mLastLeftTime = time;
            area.mLeftX = x;
        } else {
            area.mRightTime = area.mPrevRightTime = area.mLastRightTime = time;
            area.mRightX = x;
        }
        // The fades keep their lengths inside the moved bound.
        editView.fadeInOut.setBoundary(x, left, false);
        editView.fadeInOut.invalidate();
        area.invalidate();
        if (editView.enhanceEnabled) {
            editView.bridge.player.setSelectedRange((long) area.mLeftTime, (long) area.mRightTime);
        }
    }
}
