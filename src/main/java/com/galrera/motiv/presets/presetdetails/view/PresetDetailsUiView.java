/*
 * Shows one stored preset as a screen of labelled detail rows and lets the user rename, delete or
 * apply it through dialogs. getDetailData turns the preset into an ordered map of localized label
 * to display value and, as a side effect, sets detailKeys to the same key order. The inner adapter
 * binds each row by position through detailKeys and picks the row style by comparing the label
 * with known strings. The host must first inflate the view, which builds the toolbar, buttons and
 * an empty list, then call setActivity, setCurrentMicName and the two version setters before
 * setPreset fills the rows. Each dialog reports back through dialogListener or renameListener,
 * tagged with a FileAction. Delete and apply set an activity result and finish the activity, while
 * a rename moves the file on disk and is reported later by setRenameResult.
 */
package com.galrera.motiv.presets.presetdetails.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.CustomEqualizerView;
import com.galrera.motiv.advsettings.MonitorMixButton;
import com.galrera.motiv.playback.views.CustomLayoutManager;

import base.HostActivity;
import analytics.consent.AnalyticsManager;
import divider.DividerDecoration;
import dsp.AppServices.BoostLevel;
import dsp.AppServices.EqMode;
import dsp.AppServices.HpfFrequency;
import dsp.AppServices.StereoMode;
import dsp.AppServices.Switch2;
import listeners.MenuItemClickListener;
import prefs.PreferenceHelper;
import preset.Preset;
import app.core.DialogFactory;
import app.core.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click listener for the apply, delete and rename buttons, and onClick tells them
 * apart by view id.
 */
public class PresetDetailsUiView extends RelativeLayout implements View.OnClickListener
{
    // A list of the mode keys (i.e. translation independent), which are
    // used in determining with which mode is being displayed.
    public static final List<String> modeKeys = Arrays.asList("Vocal", "Sing", "Acoustic", "Band", "Flat");
    // A list of the mode strings (i.e. translations).
    public static final int[] modeLabelIds = new int[]
            {
                    R.string.txt_mode_speech,
                    R.string.txt_mode_singing,
                    R.string.txt_mode_acoustic,
                    R.string.txt_mode_band,
                    R.string.txt_mode_flat
            };
    /**
     * Tone labels for automatic modes, indexed by the reduced sampleRate modulo this array's
     * length; the length of 3 also sets where near ends and far begins.
     */
    public static final int[] autoLabelIds = new int[]
            {
                    R.string.txt_auto_neutral,
                    R.string.txt_auto_darker,
                    R.string.txt_auto_brighter
            };
    /**
     * Indexed by EqMode ordinal in getDetailData, so the order must follow the EqMode constants.
     */
    public static final int[] eqLabelIds = new int[]
            {
                    R.string.txt_equalizer_gain_zero,
                    R.string.txt_eq_hp_txt,
                    R.string.txt_eq_presense_txt,
                    R.string.txt_eq_hp_presence_txt,
            };

    /**
     * Indexed by the same EqMode ordinal in the adapter, so each image must stay at the position
     * of its matching label in eqLabelIds.
     */
    public static final int[] sm7bImageIds = new int[]
            {
                    R.drawable.sm7b_flat_inactive,
                    R.drawable.sm7b_75_minus_6db_inactive,
                    R.drawable.sm7b_plus_3db_inactive,
                    R.drawable.sm7b_75_plus_3db_inactive
            };
    /**
     * Indexed by StereoMode ordinal, so the order must follow the StereoMode constants.
     */
    public static final int[] stereoLabelIds = new int[]
            {
                    R.string.txt_stereo_width_label,
                    R.string.txt_pattern_raw_mid_side,
                    R.string.txt_pattern_mono_bidirectional,
                    R.string.txt_pattern_mono_cardioid
            };

    /**
     * The constructor context, used for colors, string lookups, the layout manager, the divider
     * and the dialogs.
     */
    public Context context;

    public HostActivity activity;
    public Toolbar toolbar;
    public Preset preset;
    /**
     * Set to true only after a file rename succeeds; setRenameResult reads it to decide whether to
     * report a new name.
     */
    public boolean renamed;
    /**
     * Compared with preset.name in setPreset, so it must be set before setPreset is called.
     */
    public String currentMicName;
    /**
     * Along with micDspVersion, compared with the preset's versions when apply is tapped; both
     * must be non-null by then because equals is called on them.
     */
    public String micFwVersion;
    public String micDspVersion;

    public PresetDetailsAdapter adapter;
    /**
     * Row order for the list; replaced on every getDetailData call so that position i names the
     * i-th entry of the map returned with it.
     */
    public List<String> detailKeys;

    public AlertDialog deleteDialog;
    public AlertDialog renameDialog;
    public AlertDialog applyDialog;

    public Resources resources;
    public Button renameButton;
    public Button deleteButton;
    public Button applyButton;

    public PresetDetailsUiView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * A non-static inner class, so binding reads the outer view's preset, detailKeys and resources
     * directly.
     */
    public class PresetDetailsAdapter extends RecyclerView.Adapter
    {
        public Map<String, String> detailMap;
        public Context context;

        public PresetDetailsAdapter(Map<String, String> detailMap, Context context)
        {
            this.context = context;
            this.detailMap = detailMap;
        }

        @Override
        public int getItemCount()
        {
            // The count comes from the map, while binding reads keys from detailKeys; both come
            // from the same getDetailData call, so their sizes agree.
            return detailMap.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            DetailViewHolder detailViewHolder = (DetailViewHolder) holder;

            // The label doubles as the lookup key, and the branches below compare it with
            // localized strings, so each of those labels must differ from the other row labels.
            String key = detailKeys.get(position);
            detailViewHolder.titleView.setText(key);

            if (key.equalsIgnoreCase(context.getString(R.string.txt_preset_detail_equalizer)))
            {
                float[] eqGains = preset.eqGains;
                int[] eqLevels = new int[eqGains.length];
                for (int i = 0; i < eqGains.length; i++)
                {
                    // Turns a gain into a bar level, with higher gain giving a smaller level
                    // number: gain 4 gives 5 - 2 = 3 and gain -6 gives 5 + 3 = 8, while gain 3
                    // gives 5 - 1 = 4 because the cast truncates 1.5.
                    eqLevels[i] = 5 - (int) (eqGains[i] / 2);
                }

                // Copies only as many levels as both arrays hold; any extra bars keep whatever
                // values they had before.
                System.arraycopy(
                        eqLevels, 0, detailViewHolder.equalizerView.barLevels, 0,
                        Math.min(eqLevels.length, detailViewHolder.equalizerView.barLevels.length));
                // The bar array was changed in place, so the view is asked to redraw.
                detailViewHolder.equalizerView.invalidate();
                detailViewHolder.equalizerView.setVisibility(View.VISIBLE);

                // Each branch sets the visibility of all four optional views because holders are
                // reused for rows of other kinds.
                detailViewHolder.valueView.setVisibility(View.GONE);
                detailViewHolder.monitorMixView.setVisibility(GONE);
                detailViewHolder.imageView.setVisibility(GONE);
            }
            else if (key.equalsIgnoreCase(context.getString(R.string.txt_monitor_mix_label)))
            {
                int progress = preset.monitorMix;
                detailViewHolder.monitorMixView.setProgress(progress);
                detailViewHolder.monitorMixView.setVisibility(VISIBLE);
                // Disabled so the control only displays the stored mix and cannot be dragged.
                detailViewHolder.monitorMixView.setEnabled(false);
                detailViewHolder.valueView.setVisibility(GONE);
                detailViewHolder.equalizerView.setVisibility(GONE);
                detailViewHolder.imageView.setVisibility(GONE);
            }
            else if (key.equalsIgnoreCase(resources.getString(R.string.txt_eq_label)))
            {
                String value = detailMap.get(key);
                // This row exists only for a manual MV7 preset whose eqMode is neither null nor
                // UNKNOWN (see getDetailData), and its ordinal picks the matching image.
                int imgIndex = preset.eqMode.ordinal();
                detailViewHolder.imageView.setImageResource(sm7bImageIds[imgIndex]);
                detailViewHolder.valueView.setText(value);

                detailViewHolder.imageView.setVisibility(View.VISIBLE);
                detailViewHolder.valueView.setVisibility(View.VISIBLE);
                detailViewHolder.equalizerView.setVisibility(View.GONE);
                detailViewHolder.monitorMixView.setVisibility(GONE);
            }
            else
            {
                detailViewHolder.equalizerView.setVisibility(View.GONE);
                detailViewHolder.monitorMixView.setVisibility(GONE);
                detailViewHolder.imageView.setVisibility(View.GONE);
                detailViewHolder.valueView.setVisibility(View.VISIBLE);
                detailViewHolder.valueView.setText(detailMap.get(key));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType)
        {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.row_preset_details_dailog, parent, false);

            return new DetailViewHolder(view);
        }

        public class DetailViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView titleView;
            public final TextView valueView;
            public final ImageView imageView;
            public final CustomEqualizerView equalizerView;
            public final MonitorMixButton monitorMixView;

            public DetailViewHolder(View view)
            {
                super(view);
                titleView = view.findViewById(R.id.textview_row_title);
                valueView = view.findViewById(R.id.txt_row_value);
                imageView = view.findViewById(R.id.sm7b_eq_image);
                equalizerView = view.findViewById(R.id.view_equalizer_summary);
                monitorMixView = view.findViewById(R.id.monitor_mix_ui);

                // Marks the row clickable; this class sets no click listener on it.
                view.setClickable(true);
            }
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Read here before anything else, because getDetailData and the click handlers look up
        // strings through this field.
        resources = getContext().getResources();

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.preset_details);
        // Toolbar menu selections go to MenuItemClickListener, which is given this view.
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));
        applyButton = findViewById(R.id.textview_preset_apply);
        deleteButton = findViewById(R.id.textview_preset_delete);
        renameButton = findViewById(R.id.textview_preset_rename);
        applyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);

        RecyclerView detailRecyclerView = findViewById(R.id.recyclerview_details);
        detailRecyclerView.setLayoutManager(new CustomLayoutManager(context));
        detailRecyclerView.setItemAnimator(new DefaultItemAnimator());
        detailRecyclerView.setHasFixedSize(true);
        detailRecyclerView.addItemDecoration(new DividerDecoration(context, 1));
        // No preset is set yet at inflation, so the adapter starts with an empty map and an empty
        // detailKeys; setPreset fills both later.
        adapter = new PresetDetailsAdapter(getDetailData(), context);
        detailRecyclerView.setAdapter(adapter);
    }

    /**
     * Depends on onFinishInflate having run, since it colors the toolbar; the stored activity
     * later receives the results and finish calls.
     */
    public void setActivity(HostActivity activity)
    {
        this.activity = activity;

        int toolBarColor = context.getColor(R.color.color_tool_bar_bg);
        int backgroundColor = context.getColor(R.color.color_motiv_app_bg);
        int statusColor = context.getColor(R.color.color_status_bar_bg);

        setBackgroundColor(backgroundColor);
        toolbar.setBackgroundColor(toolBarColor);
        // The status bar belongs to the window, so its color is set through the host activity.
        this.activity.getWindow().setStatusBarColor(statusColor);
    }

    public void setCurrentMicName(String micName)
    {
        currentMicName = micName;
    }

    /**
     * Rebuilds the map and key order together, then refreshes the whole list, because rows may
     * appear or vanish depending on the preset.
     */
    public void setPreset(Preset preset)
    {
        this.preset = preset;
        adapter.detailMap = getDetailData();
        adapter.notifyDataSetChanged();

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // sortKey is both the shown title and the file name that rename, delete and apply build
        // paths from.
        title.setText(this.preset.sortKey);

        // The apply button is only enabled if the preset mic type matches the current mic type.
        boolean enabled = currentMicName.equalsIgnoreCase(preset.name);
        applyButton.setEnabled(enabled);
        // Half opacity gives the disabled apply button a dimmed look.
        applyButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.textview_preset_rename:
            showRenameDialog();
            break;

        case R.id.textview_preset_delete:
        {
            // The confirmation message is formatted with the preset's sortKey.
            String confirmMessage = String.format(
                    resources.getString(R.string.txt_delete_x_confirmation_message),
                    preset.sortKey);
            String[] strings = new String[]{
                    resources.getString(R.string.txt_delete_preset_title),
                    confirmMessage,
                    resources.getString(R.string.txt_delete_button),
                    resources.getString(R.string.txt_cancel_button)
            };
            // The DELETE tag is what dialogListener.onPositive checks before deleting the file.
            deleteDialog = DialogFactory.showTwoButtonDialog(context,
                                                             strings,
                                                             dialogListener,
                                                             DialogFactory.FileAction.DELETE);

        }
        break;

        case R.id.textview_preset_apply:
        {
            // Applying is allowed only when both the firmware and the DSP version strings match
            // the preset exactly.
            boolean canApply = micFwVersion.equals(preset.firmwareVersion) &&
                    micDspVersion.equals(preset.dspVersion);
            if (!canApply)
            {
                String[] strings = new String[]{
                        resources.getString(R.string.txt_presets_not_apply_title),
                        resources.getString(R.string.txt_presets_not_apply_msg),
                        resources.getString(R.string.txt_ok_button)
                };
                // NO_OP matches none of the branches in dialogListener.onPositive, so confirming
                // this notice starts no action.
                DialogFactory.showTwoButtonDialog(getContext(),
                                                  strings,
                                                  dialogListener,
                                                  DialogFactory.FileAction.NO_OP);
            }
            else
            {
                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
                // Records the preset's full path (directory plus sortKey) and a flag in shared
                // preferences; apply writes them without blocking.
                editor.putString("Applied Preset", preset.directory + preset.sortKey);
                editor.putBoolean("Is Applied Preset", true);
                editor.apply();

                // The applied preset's mode name is passed to the analytics tracker.
                AnalyticsManager.tracker.trackPresetApplied(preset.modeName);

                String applyPreset = resources.getString(R.string.txt_applied_preset_msg);
                // The preset name fills the title slot, and the last slot is null where the other
                // dialogs put a cancel label.
                String[] applyPresetStrings = new String[]{
                        preset.sortKey,
                        applyPreset,
                        resources.getString(R.string.txt_ok_button),
                        null
                };
                // The APPLY tag makes dialogListener.onPositive set the result and finish the
                // activity when OK is pressed.
                applyDialog = DialogFactory.showTwoButtonDialog(context,
                                                                applyPresetStrings,
                                                                dialogListener,
                                                                DialogFactory.FileAction.APPLY);
            }
        }
        break;

        }
    }

    /**
     * Opens a rename dialog prefilled with the current sortKey; dialogListener calls it again for
     * RENAME, so confirming a rename error reopens this dialog.
     */
    public final void showRenameDialog()
    {
        String[] strings = new String[]{
                resources.getString(R.string.txt_rename_preset_title),
                resources.getString(R.string.txt_rename_preset_message),
                resources.getString(R.string.txt_rename_action),
                resources.getString(R.string.txt_cancel_action),
                preset.sortKey
        };
        renameDialog = DialogFactory.showRenameDialogWithDefault(getContext(),
                                                                 strings,
                                                                 renameListener,
                                                                 DialogFactory.FileAction.RENAME);
    }

    /**
     * Receives the rename dialog's outcomes; the checks below must pass before any file is moved.
     */
    public DialogFactory.RenameCallback renameListener = new DialogFactory.RenameCallback()
    {
        @Override
        public void onRenameAction(View v, String text, DialogFactory.FileAction type)
        {
            // First check: is the new name already used in the parent path of preset.directory?
            if (MediaFileUtils.fileExistsInDir(MediaFileUtils.getParentPath(preset.directory), text))
            {
                String[] strings = new String[]{
                        resources.getString(R.string.txt_filename_duplicate_title),
                        resources.getString(R.string.txt_filename_duplicate_message),
                        resources.getString(R.string.txt_ok_button)
                };

                DialogFactory.showTwoButtonDialog(getContext(),
                                                  strings,
                                                  dialogListener,
                                                  type);
            }
            else
            {
                String presetName = preset.sortKey;
                // Paths are built by joining strings, so preset.directory must already end with a
                // separator for these to name files inside it.
                String outputName = preset.directory + text;
                String inputName = preset.directory + presetName;

                File outputFile = new File(outputName);
                File originalFile = new File(inputName);

                File parentDir = new File(preset.directory);
                File[] files = parentDir.listFiles();

                // Second check: the new name is compared, ignoring case, with every entry in the
                // preset's own directory; renaming to "Live" when "live" exists shows an error and
                // returns before any file is moved.
                for (File file : files)
                {
                    String filename = file.getName();
                    if (filename.equalsIgnoreCase(text))
                    {
                        String[] strings = new String[]{
                                resources.getString(R.string.txt_cannot_rename_file_title),
                                resources.getString(R.string.txt_filename_duplicate_message),
                                resources.getString(R.string.txt_ok_button)
                        };
                        DialogFactory.showTwoButtonDialog(context,
                                                          strings,
                                                          dialogListener,
                                                          DialogFactory.FileAction.RENAME);
                        return;
                    }
                }

                // renameTo returns false on failure, and then sortKey, the title and the renamed
                // flag all stay unchanged.
                if (originalFile.renameTo(outputFile))
                {
                    preset.sortKey = text;
                    TextView title = toolbar.findViewById(R.id.toolbar_title);
                    title.setText(preset.sortKey);
                    // The outer instance is named explicitly to set the field of the view and not
                    // of this anonymous class.
                    PresetDetailsUiView.this.renamed = true;
                }
            }
        }

        @Override
        public void onRenameCancel(DialogFactory.FileAction type)
        {

        }

        @Override
        public void onRenameResult(String text, DialogFactory.FileAction type)
        {
            // Picks the error title by whether the entered text contains the path separator: "a/b"
            // gets the cannot-rename title, any other text gets the invalid-name title, and the
            // text itself becomes the message.
            String title = text.contains(File.separator) ?
                    resources.getString(R.string.txt_cannot_rename_file_title) :
                    resources.getString(R.string.txt_filename_invalid_title);
            String[] strings = new String[]{
                    title,
                    text,
                    getContext().getString(R.string.txt_ok_button)
            };

            DialogFactory.showTwoButtonDialog(getContext(),
                                              strings,
                                              dialogListener,
                                              type);

        }

        @Override
        public void onRenameDialogAction(AlertDialog dialog, String text)
        {
            // This callback only closes the dialog it is given.
            dialog.dismiss();
        }
    };

    /**
     * Insertion order in the LinkedHashMap is the display order; keys are localized labels and
     * values are display text. With no preset the map is empty, and detailKeys is still replaced
     * to match.
     */
    private Map<String, String> getDetailData()
    {
        Map<String, String> firmwareKeyValuePairs = new LinkedHashMap<>();
        if (preset != null)
        {
            firmwareKeyValuePairs.put(resources.getString(R.string.txt_preset_detail_mic), preset.name);

            String name = preset.name;
            String mode = preset.modeName;
            // The MV7 name is the only one that takes the automatic-mode, manual-EQ and gain rules
            // below.
            boolean isSm7b = name.equalsIgnoreCase("Shure MV7");

            // Gain is shown for every other mic, and for the MV7 only when sampleRate is 1, which
            // is its manual setting.
            if (!isSm7b || preset.sampleRate == 1)
            {
                firmwareKeyValuePairs.put(
                        resources.getString(R.string.txt_preset_detail_gain),
                        String.valueOf(preset.volume).concat(
                                resources.getString(R.string.txt_preset_gain_db)));
            }

            // Only these two mic names get a monitor mix row; the adapter draws it as a disabled
            // control.
            if (name.equalsIgnoreCase("Shure MV88+") || name.equalsIgnoreCase("Shure MV7"))
            {
                String monitorMix = String.valueOf(preset.monitorMix);
                firmwareKeyValuePairs.put(
                        resources.getString(R.string.txt_monitor_mix_label),
                        monitorMix);
            }

            Resources res = context.getResources();
            if (isSm7b)
            {
                int sampleRate = preset.sampleRate;
                if (sampleRate == 1)
                {
                    String manual = res.getString(R.string.txt_mode_manual);
                    firmwareKeyValuePairs.put(
                            res.getString(R.string.txt_preset_detail_mode),
                            manual);
                }
                else
                {
                    // Auto modes encode the mic position and the tone in one value.
                    sampleRate -= 2;
                    // After subtracting 2, values 0 to 2 mean near and 3 and up mean far, and the
                    // remainder by 3 picks the tone: sampleRate 2 gives 0, near and neutral, while
                    // sampleRate 6 gives 4, far and darker.
                    String position = sampleRate < autoLabelIds.length
                            ? res.getString(R.string.txt_auto_near)
                            : res.getString(R.string.txt_auto_far);
                    firmwareKeyValuePairs.put(
                            res.getString(R.string.txt_mic_position_label),
                            position);

                    String tone = res.getString(autoLabelIds[sampleRate % autoLabelIds.length]);
                    firmwareKeyValuePairs.put(
                            res.getString(R.string.txt_tone_label),
                            tone);
                }
            }
            else
            {
                // A missing mode shows as Flat; any other mode must match a modeKeys entry
                // exactly, case included, since its index picks the label.
                if (mode == null)
                {
                    mode = "Flat";
                }
                int i = modeKeys.indexOf(mode);
                String presetVox = res.getString(modeLabelIds[i]);
                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_mode),
                        presetVox);
            }

            // Manual MV7 presets get the EQ, limiter and compressor rows, which other MV7 presets
            // skip.
            boolean manualSM7B = isSm7b && preset.sampleRate == 1;

            if (manualSM7B)
            {
                if (preset.eqMode != null && preset.eqMode != EqMode.UNKNOWN)
                {
                    // UNKNOWN and null are excluded above, so the ordinal picks a named EQ label.
                    int index = preset.eqMode.ordinal();
                    String eqLabel = res.getString(eqLabelIds[index]);
                    firmwareKeyValuePairs.put(
                            res.getString(R.string.txt_eq_label),
                            eqLabel);
                }
            }

            if (preset.stereoMode != null && preset.stereoMode != StereoMode.UNKNOWN)
            {
                int index = preset.stereoMode.ordinal();
                String stereoLabel = res.getString(stereoLabelIds[index]);
                if (preset.stereoMode.compareTo(StereoMode.LR_STEREO) == 0)
                {
                    String config = preset.stereoWidth.toString();
                    // The angle is the part of the stereoWidth constant name between the first
                    // and second underscore.
                    String angle = config.split("_")[1];

                    // The angle text and a degree sign are appended: if the second
                    // underscore-separated part of the width name is 90, the label ends in " -
                    // 90°".
                    stereoLabel += " - ".concat(angle).concat("°");
                }

                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_stereo),
                        stereoLabel);
            }

            // Limiter and compressor appear for every other mic and for a manual MV7 only.
            if (!isSm7b || manualSM7B)
            {
                String limiterOn = preset.limiter == Switch2.ON ?
                        res.getString(R.string.txt_on_label) :
                        res.getString(R.string.txt_off_label);
                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_limiter),
                        limiterOn);

                // These two names use the compressor-limiter label array and every other mic uses
                // the mono array; compressorMode's ordinal indexes whichever is chosen.
                String[] array =
                        name.equalsIgnoreCase("Shure MV7") || name.equalsIgnoreCase("Shure MV88+")
                                ? resources.getStringArray(R.array.ary_compressor_limiter_str)
                                : resources.getStringArray(R.array.ary_compressor_mono_str);

                firmwareKeyValuePairs.put(
                        resources.getString(R.string.txt_preset_detail_compressor),
                        array[preset.compressorMode.ordinal()]);
            }

            // The filter's ordinal indexes the localized frequency array, so that array must
            // follow the HpfFrequency order.
            if (preset.hpfFrequency != HpfFrequency.UNKNOWN)
            {
                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_hpf),
                        resources.getStringArray(R.array.ary_hpf_str)[preset.hpfFrequency.ordinal()]);
            }

            // Channel swap is only meaningful for left-right stereo, and an UNKNOWN swap value is
            // skipped.
            if (preset.stereoMode == StereoMode.LR_STEREO &&
                    preset.stereoSwap != Switch2.UNKNOWN)
            {
                String stereoSwap = preset.stereoSwap == Switch2.ON
                        ? res.getString(R.string.txt_on_label)
                        : res.getString(R.string.txt_off_label);
                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_stereo_swap),
                        stereoSwap);
            }

            if (preset.boostLevel != BoostLevel.UNKNOWN)
            {
                String boost = String.valueOf(preset.boostLevel);
                // Keeps only the enum name's part after its last underscore, so a name ending "_6"
                // shows as "6"; a name with no underscore is kept whole, since lastIndexOf gives
                // -1.
                boost = boost.substring(boost.lastIndexOf("_") + 1);
                firmwareKeyValuePairs.put(
                        res.getString(R.string.txt_preset_detail_boost),
                        boost);
            }

            // Every mic but the MV7 gets an equalizer row; the label is stored as its own value
            // because the adapter draws bars for it and hides the text.
            if (!name.equalsIgnoreCase("Shure MV7"))
            {
                String eq = res.getString(R.string.txt_preset_detail_equalizer);
                firmwareKeyValuePairs.put(eq, eq);
            }
        }

        // get key list
        {
            // The LinkedHashMap's entry order is copied into a list so the adapter can look up
            // keys by position.
            List<String> keyList = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = firmwareKeyValuePairs.entrySet();

            for (Map.Entry<String, String> entry : entries)
            {
                keyList.add(entry.getKey());
            }

            detailKeys = keyList;
        }

        return firmwareKeyValuePairs;
    }

    /**
     * Reports a successful rename to the activity so the caller can pick up the new name; it does
     * nothing if no rename succeeded.
     */
    public final void setRenameResult()
    {
        if (renamed)
        {
            Intent intent = new Intent();
            intent.putExtra("rename", "rename");
            // Uses the same key as the line above, so this value replaces it and the "rename"
            // extra ends up holding the new sortKey.
            intent.putExtra("rename", preset.sortKey);
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    public void setMicDSPVersion(String micDspVersion)
    {
        this.micDspVersion = micDspVersion;
    }

    public void setMicFWVersion(String micFwVersion)
    {
        this.micFwVersion = micFwVersion;
    }

    /**
     * One listener for all dialogs, which branches on the FileAction tag given when each dialog
     * was shown.
     */
    public DialogFactory.DialogButtonCallback dialogListener = new DialogFactory.DialogButtonCallback()
    {
        @Override
        public void onPositive(View button, DialogFactory.FileAction type)
        {
            if (type.equals(DialogFactory.FileAction.RENAME))
            {
                // Reached when OK is pressed on the duplicate-name or cannot-rename errors, so the
                // user is sent back to the rename dialog.
                showRenameDialog();
            }
            else if (type.equals(DialogFactory.FileAction.DELETE))
            {
                // Delete.
                if (new File(preset.directory + preset.sortKey).delete())
                {
                    // The result is set and the activity finished only when the file was actually
                    // deleted.
                    Intent intent = new Intent();
                    intent.putExtra("delete", "delete");
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }

                // The confirmation dialog is closed whether or not the delete worked.
                if (deleteDialog != null && deleteDialog.isShowing())
                {
                    deleteDialog.dismiss();
                }
            }
            else if (type.equals(DialogFactory.FileAction.APPLY))
            {
                // Apply
                Intent intent = new Intent();
                // The applied preset was already saved to preferences in onClick; this only tells
                // the caller and closes the screen.
                intent.putExtra("apply", "apply");
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }

        @Override
        public void onNegative(View button, DialogFactory.FileAction type)
        {

        }
    };
}
