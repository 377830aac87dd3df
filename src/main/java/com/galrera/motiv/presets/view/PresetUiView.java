/*
 * A screen that lists presets under microphone header rows and lets the user search them, switch
 * to a checkbox selection mode, delete the selected preset files, or open one preset in
 * PresetDetailsActivity. The view owns the full list in presets. PresetListAdapter shows either
 * that same list or a filtered copy built by SearchQueryListener, and each Preset's position field
 * maps a shown row back to its index in the full list. Selection lives on each Preset's selected
 * flag and is tallied in selectedCount. animateChanges and the adapter's expanded flag decide
 * whether a rebind slides rows and fades checkboxes. onFinishInflate must run before setActivity
 * and the other methods, since it finds the toolbar, buttons and list and creates the adapter.
 */
package com.galrera.motiv.presets.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import base.HostActivity;

import com.galrera.motiv.R;
import com.galrera.motiv.playback.views.CustomLayoutManager;
import com.galrera.motiv.presets.PresetDetailsActivity;

import divider.DividerDecoration;

import listeners.MenuItemClickListener;
import listeners.NavigationClickListener;
import listeners.RecyclerScrollListener;
import listeners.SearchClickListener;

import preset.Preset;

import app.core.DialogFactory;
import app.core.MediaStoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the preset list grouped by microphone, with search, selection and delete actions.
 */
public class PresetUiView extends RelativeLayout implements View.OnClickListener {

    /**
     * Full list in display order, header rows included. The adapter and search listeners read it,
     * and deleteFiles and refreshPresets remove from it in place.
     */
    public List<Preset> presets;
    /**
     * Paths awaiting deletion: replaced on each delete click and read when the dialog's positive
     * button fires.
     */
    public List<String> selectedFiles;
    public PresetListAdapter adapter;
    public RecyclerView recyclerView;
    public RelativeLayout actionsLayout;
    public Button selectAllButton;
    public Button deleteButton;
    public Context context;
    public MenuItem searchItem;
    public MenuItem selectItem;
    /**
     * Last delete dialog shown, kept so the positive callback can dismiss it.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    public static final int INITIAL_POSITION = 0;
    public String micName;
    public String dspVersion;
    public String fwVersion;
    public Resources resources;
    public Toolbar toolbar;
    public SearchView searchView;
    /**
     * While true, a row click toggles that preset's selection instead of opening it.
     * refreshPresets switches it off.
     */
    public boolean selectionMode;

    /**
     * When true, the next bind animates row margins and checkbox alpha. Row clicks, select-all and
     * query changes set it false so those rebinds snap into place.
     */
    public boolean animateChanges;
    /**
     * Number of selected non-header presets, adjusted step by step in onClick and onItemClick
     * rather than recounted. It is compared with getPresetCount to choose the select-all label.
     */
    public int selectedCount;
    public TextView noResultText;
    public HostActivity activity;

    /**
     * Deletes the selected preset files when the delete dialog is confirmed.
     */
    public DialogFactory.DialogButtonCallback deleteListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction fileAction) {

            // Only the DELETE action is handled. The list is refreshed only when deleteFiles
            // returns true, but the dialog is dismissed in either case.
            if (fileAction.equals(DialogFactory.FileAction.DELETE)) {
                if (deleteFiles(selectedFiles)) {
                    refreshPresets();
                }
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction fileAction) {
        }
    };

    /**
     * Walks the paths in order, deleting each file from disk and dropping its row from presets
     * only when File.delete reports success. It stops at the first path with no matching row and
     * returns false, leaving later paths untouched. A listed file that fails to delete is skipped
     * without changing the result, and an empty list returns true.
     */
    private boolean deleteFiles(List<String> filesToDelete) {

        for (final String FILE_PATH : filesToDelete) {
            File file = new File(FILE_PATH);
            // The index is looked up again for each path because every removal shifts the rows
            // after it.
            int index = indexOfFile(FILE_PATH);
            if (index != -1) {
                boolean deleted = file.delete();
                if (deleted) {
                    presets.remove(index);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Both lists start empty, so the first bind and any search run on an empty list until presets
     * are filled.
     */
    public PresetUiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        presets = new ArrayList<>();
        selectedFiles = new ArrayList<>();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_preset_delete:
                // Collects the selected non-header paths afresh. The previous list is cleared and
                // then replaced by the new one.
                List<String> selectedFiles = getSelectedFileList();
                this.selectedFiles.clear();
                this.selectedFiles = selectedFiles;
                if (selectedFiles != null) {
                    // For exactly one file, the message names it using the text after the last
                    // separator, so a path ending in /Vocal shows Vocal. Any other count, zero
                    // included, uses the count message.
                    if (selectedFiles.size() == 1) {
                        int index = selectedFiles.get(0).lastIndexOf(File.separator);
                        String name = selectedFiles.get(0).substring(index + 1);
                        showDeleteDialog(String.format(getResources().getString(R.string.txt_delete_x_confirmation_message), name));
                    } else {
                        showDeleteDialog(getResources().getString(R.string.txt_delete_n_presets_title, selectedFiles.size()));
                    }
                }

                break;
            case R.id.button_preset_selectall:
                // Select-all acts only in selection mode. It flips between all and none by
                // comparing selectedCount with the non-header count: 3 of 3 selected clears
                // everything and sets the count to 0, while 2 of 3 selects all and sets it to 3.
                if (selectionMode) {
                    // Turned off so the full rebind below does not replay the margin slide.
                    animateChanges = false;
                    if (selectedCount == getPresetCount()) {
                        setAllSelected(false);
                        selectedCount = 0;
                    } else {
                        setAllSelected(true);
                        selectedCount = getPresetCount();
                    }
                    updateSelectAllButton();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public final void showDeleteDialog(String message) {

        // Title, message, positive label and negative label are passed to DialogFactory in that
        // order. The returned dialog is stored so deleteListener can dismiss it.
        String[] arr = {getResources().getString(R.string.txt_delete_preset_title), message,
                getResources().getString(R.string.txt_delete_button),
                getResources().getString(R.string.txt_cancel_button)};

        dialog = DialogFactory.showTwoButtonDialog(context, arr, deleteListener, DialogFactory.FileAction.DELETE);
    }


    /**
     * Kept only to be sent as the micName extra when onItemClick opens a preset.
     */
    public void setCurrentMicName(String micName) {

        this.micName = micName;
    }

    /**
     * Sent as the fwVersion extra by onItemClick.
     */
    public void setMicFWVersion(String fwVersion) {

        this.fwVersion = fwVersion;
    }


    /**
     * Sent as the dspVersion extra by onItemClick.
     */
    public void setMicDSPVersion(String dspVersion) {

        this.dspVersion = dspVersion;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        resources = getContext().getResources();

        toolbar = findViewById(R.id.toolbar);
        Drawable icon = getResources().getDrawable(R.drawable.ic_back, null);
        // SRC_IN replaces the icon's own colours with the branded colour while keeping its shape.
        icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.color_app_branded, null), PorterDuff.Mode.SRC_IN));
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationContentDescription(getResources().getString(R.string.txt_back_button));
        toolbar.inflateMenu(R.menu.preset);
        toolbar.setTitle(R.string.txt_settings_presets_header);

        // Toolbar menu and back-navigation clicks go to listener objects that receive this view.
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        // Both menu items are kept so they can be hidden while the list is empty and shown again
        // by refreshPresets.
        searchItem = toolbar.getMenu().findItem(R.id.action_search);
        selectItem = toolbar.getMenu().findItem(R.id.action_select);

        selectAllButton = findViewById(R.id.button_preset_selectall);
        deleteButton = findViewById(R.id.button_preset_delete);
        actionsLayout = findViewById(R.id.rl_preset_actions);
        noResultText = findViewById(R.id.no_result_text);
        recyclerView = findViewById(R.id.recyclerview_preset);
        CustomLayoutManager layoutManager = new CustomLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Declares that content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        DividerDecoration dividerItemDecoration = new DividerDecoration(context);
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new PresetListAdapter(context);

        // With an empty list, search and select start hidden. refreshPresets shows them again once
        // rows exist.
        if (presets.size() == 0) {
            hideSearchItem();
            hideSelectItem();
        }

        // setPresets also sets the no-result text, hides the actions bar and requests a rebind.
        adapter.setPresets(presets);
        recyclerView.setAdapter(adapter);

        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerScrollListener(this));

        // Search item
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.txt_search_preset_title));

        // The plate, text field and close button are internal children of the platform SearchView.
        // They are located by their android ids at runtime so they can be restyled, which ties
        // this code to those ids.
        int searchPlateId = resources.getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.toolbar_search_background);

        int id = resources.getIdentifier("android:id/search_src_text", null, null);
        EditText searchText = searchView.findViewById(id);

        searchText.setTextColor(getResources().getColor(R.color.color_text_primary, null));
        searchText.setHintTextColor(getResources().getColor(R.color.color_text_secondary, null));
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen extract
        // editor, for example in landscape.
        searchText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        int closeButtonId = resources.getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = searchView.findViewById(closeButtonId);
        closeButtonImage.setColorFilter(context.getColor(R.color.color_text_primary), PorterDuff.Mode.SRC_IN);

        // Closing the search restores the full list, and each query change swaps in a filtered
        // list.
        searchView.setOnCloseListener(new SearchCloseListener(this));

        searchView.setOnSearchClickListener(new SearchClickListener(this));

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

    }

    public void setActivity(HostActivity activity) {

        // Must follow onFinishInflate, because it colours the toolbar and actionsLayout found
        // there. It also sets the host window's status bar colour and keeps the activity used to
        // launch the details screen.
        this.activity = activity;
        int topBarColor = context.getColor(R.color.color_tool_bar_bg);
        int appBgColor = context.getColor(R.color.color_motiv_app_bg);
        int statusBarColor = context.getColor(R.color.color_status_bar_bg);
        setBackgroundColor(appBgColor);
        toolbar.setBackgroundColor(topBarColor);
        actionsLayout.setBackgroundColor(topBarColor);
        this.activity.getWindow().setStatusBarColor(statusBarColor);

    }

    /**
     * Rewrites each Preset's position to its index in the full list. onItemClick relies on this to
     * map a row of a filtered list back to presets, so it must run after any removal.
     */
    public final void updatePositions() {
        for (int i = 0; i < presets.size(); i++) {
            Preset preset = presets.get(i);
            preset.position = i;
        }
    }

    /**
     * The argument means disabled: true dims the button to half alpha and disables it, and false
     * restores it. updateSelectAllButton passes true when nothing is selected.
     */
    public final void setDeleteButtonEnabled(boolean disabled) {
        deleteButton.setAlpha(disabled ? 0.5f : 1.0f);
        deleteButton.setEnabled(!disabled);
    }

    /**
     * Builds each row's path the same way getSelectedFileList does (folderPath, separator,
     * sortKey) and returns the first exact match. Header rows are compared too, and -1 means no
     * match or an empty or null list.
     */
    public final int indexOfFile(String path) {
        int index = -1;
        if (presets == null || presets.size() == 0) {
            return index;
        }
        for (int i = 0; i < presets.size(); i++) {
            Preset preset = presets.get(i);
            String filePath = preset.folderPath + File.separator + preset.sortKey;
            if (filePath.equals(path)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public final void hideSearchItem() {
        searchItem.setVisible(false);
    }

    public final void hideSelectItem() {
        selectItem.setVisible(false);
    }

    public final void refreshPresets() {
        // Leaving selection mode: animateChanges and expanded are set true so the next bind slides
        // rows back and fades the checkboxes out. currentIndex returns to its starting value of 1,
        // every selection flag is cleared, and the menu item and button get their default labels
        // back.
        if (selectionMode) {
            animateChanges = true;
            adapter.expanded = selectionMode;
            adapter.currentIndex = 1;
            setAllSelected(false);
            selectionMode = !selectionMode;
            selectItem.setTitle(getResources().getString(R.string.txt_select_button));
            selectAllButton.setText(getResources().getString(R.string.txt_apply_preset));
        }
        List<String> presetNames = MediaStoreUtils.getPresetNames(presets);

        // Drop microphone headers that no longer have any preset.
        for (String name : presetNames) {
            // A header is dropped only when no non-header preset shares its name, compared
            // ignoring case.
            boolean exists = false;
            for (Preset preset : presets) {
                if (!preset.header && name.equalsIgnoreCase(preset.name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                for (Preset preset : presets) {
                    if (preset.header && name.equalsIgnoreCase(preset.name)) {
                        // Breaking right after the removal means the for-each iterator is never
                        // advanced over the changed list, which would otherwise throw
                        // ConcurrentModificationException.
                        presets.remove(preset);
                        break;
                    }
                }
            }
        }

        // Positions are renumbered after the removals and before the list goes back to the
        // adapter.
        updatePositions();
        adapter.setPresets(presets);
        if (presets.size() == 0) {
            hideSearchItem();
            hideSelectItem();
        } else {
            searchItem.setVisible(true);
            showSelectItem();
        }

        // Clears and collapses any open search so the view ends on the full list.
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

    }

    public final void updateActionsVisibility(final boolean isListVisible) {
        // The actions bar is visible only when the argument is true and at least one non-header
        // row exists. setPresets always passes false, so every list swap hides the bar.
        boolean hasPresets = false;
        for (Preset preset : presets) {
            if (!preset.header) {
                hasPresets = true;
                break;
            }
        }
        actionsLayout.setVisibility((hasPresets && isListVisible) ? View.VISIBLE : View.GONE);
    }

    public final void showSelectItem() {
        selectItem.setVisible(true);
    }


    /**
     * Counts non-header rows only, which is the total that a full select-all reaches.
     */
    private int getPresetCount() {
        int count = 0;
        for (Preset preset : presets) {
            if (!preset.header) {
                count++;
            }
        }
        return count;
    }

    public final void updateSelectAllButton() {
        // Outside selection mode nothing changes. Otherwise the label offers select-all until
        // every non-header row is selected, and delete stays disabled while selectedCount is 0.
        if (selectionMode) {
            String text;
            boolean canSelectAll = selectedCount != getPresetCount();
            if (canSelectAll) {
                text = getResources().getString(R.string.txt_presets_select_all);
            } else {
                text = getResources().getString(R.string.txt_presets_unselect_all);
            }
            selectAllButton.setText(text);
            setDeleteButtonEnabled(selectedCount == 0);
        }
    }

    public final void setAllSelected(boolean selected) {
        // Header rows are flagged too. getSelectedFileList and getPresetCount skip headers, so
        // this does not affect deletion or counts.
        for (Preset preset : presets) {
            preset.selected = selected;
        }
    }

    private void setRecyclerViewSelection(int position) {
        // position indexes the adapter's current list, which may be filtered. Its stored position,
        // an index into the full list, becomes currentIndex before every row is rebound. An empty
        // adapter list leaves everything unchanged.
        if (adapter.presets.size() > 0) {
            adapter.currentIndex = adapter.presets.get(position).position;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Returns a new list of full paths for selected non-header presets in list order; the list is
     * empty when nothing is selected.
     */
    private ArrayList<String> getSelectedFileList() {
        ArrayList<String> fileList = new ArrayList<>();
        for (Preset preset : presets) {
            if (preset.selected && !preset.header) {
                String name = preset.folderPath + File.separator + preset.sortKey;
                fileList.add(name);
            }
        }

        return fileList;
    }

    /**
     * expanded true puts content at startMargin and fades checkboxes to 0 alpha. false pushes
     * content to endMargin and fades checkboxes in.
     */
    public class PresetListAdapter extends RecyclerView.Adapter<PresetListAdapter.PresetViewHolder> {

        /**
         * Either the view's full list, held by reference, or a filtered list from
         * SearchQueryListener.
         */
        public List<Preset> presets;
        public boolean expanded = true;
        /**
         * Index into the view's full presets list for the last clicked row, not an adapter row. It
         * starts at 1 and refreshPresets resets it to 1.
         */
        public int currentIndex = 1;
        public final int startMargin;
        public final int endMargin;

        public PresetListAdapter(Context context) {
            // getDimension returns pixels as a float, and the cast drops any fraction.
            startMargin = (int) context.getResources().getDimension(R.dimen.activity_lr_margin);
            endMargin = (int) context.getResources().getDimension(R.dimen.recycler_expand_margin);
        }

        @Override
        public int getItemCount() {
            return presets.size();
        }

        @Override
        public void onBindViewHolder(PresetViewHolder holder, final int position) {

            Preset preset = presets.get(position);
            View contentView = holder.dataLayout;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            // With animateChanges set, each bound row animates its start margin over 300 ms,
            // toward startMargin when expanded and toward endMargin otherwise. Without it, the
            // margin is set at once.
            if (animateChanges) {
                ValueAnimator animator = null;
                if (expanded) {
                    animator = ValueAnimator.ofInt(endMargin, startMargin);
                } else {
                    animator = ValueAnimator.ofInt(startMargin, endMargin);
                }
                animator.addUpdateListener(new MarginAnimatorListener(this, layoutParams, contentView));
                animator.setDuration(300);
                animator.start();
            } else {
                layoutParams.setMarginStart(expanded ? startMargin : endMargin);
                contentView.requestLayout();
            }
            // The checkbox always gets an alpha animation, ending at 0 when expanded and at 1
            // otherwise. A duration of 0 makes it jump straight to the end value.
            ObjectAnimator objectAnimator = null;
            CheckBox checkBox = holder.selectionCheckBox;
            if (expanded) {
                objectAnimator = ObjectAnimator.ofFloat(checkBox, View.ALPHA, 1.0f, 0.0f);
            } else {
                objectAnimator = ObjectAnimator.ofFloat(checkBox, View.ALPHA, 0.0f, 1.0f);
            }
            objectAnimator.setDuration(animateChanges ? 400 : 0);
            objectAnimator.start();
            if (preset.header) {

                // Every occurrence of a fixed word is removed from the microphone name before
                // display. Taps on a header still reach onItemClick, which ignores header rows.
                String micName = preset.name.replace("Shure", "");
                holder.micNameText.setText(micName);
                holder.micNameLayout.setEnabled(false);
                holder.micNameLayout.setVisibility(VISIBLE);
                holder.rowLayout.setVisibility(GONE);
            } else {

                holder.micNameLayout.setVisibility(GONE);
                holder.fileNameText.setText(preset.sortKey);

                // One specific microphone name hides the mode icon with INVISIBLE, so the icon
                // still takes its space. Other rows get an icon chosen by sampleRate.
                if (preset.name.equalsIgnoreCase("Shure MV7")) {
                    holder.modeIcon.setVisibility(View.INVISIBLE);
                } else {
                    Drawable modeImage;
                    Resources resources = PresetUiView.this.getResources();

                    // For values 2 and 3, one microphone name gets a different icon from the rest.
                    // Value 1 and any value outside 1 to 5 show the speech icon.
                    switch (preset.sampleRate) {
                        case 1:
                            modeImage = resources.getDrawable(R.drawable.ic_speech, null);
                            break;
                        case 2:
                            if (preset.name.equalsIgnoreCase("Shure MV5")) {
                                modeImage = resources.getDrawable(R.drawable.ic_acoustic, null);
                            } else {
                                modeImage = resources.getDrawable(R.drawable.ic_sing, null);
                            }
                            break;
                        case 3:
                            if (preset.name.equalsIgnoreCase("Shure MV5")) {
                                modeImage = resources.getDrawable(R.drawable.ic_flat, null);
                            } else {
                                modeImage = resources.getDrawable(R.drawable.ic_acoustic, null);
                            }
                            break;
                        case 4:
                            modeImage = resources.getDrawable(R.drawable.ic_band, null);
                            break;
                        case 5:
                            modeImage = resources.getDrawable(R.drawable.ic_flat, null);
                            break;
                        default:
                            modeImage = resources.getDrawable(R.drawable.ic_speech, null);
                            break;
                    }
                    holder.modeIcon.setImageDrawable(modeImage);
                    holder.modeIcon.setVisibility(View.VISIBLE);
                }
                holder.selectionCheckBox.setChecked(preset.selected);
                holder.rowLayout.setVisibility(VISIBLE);
            }
        }

        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_preset_details_view, parent, false);
            return new PresetViewHolder(view);
        }


        public final void updateEmptyView(final List<Preset> preset) {

            // Shows the no-result text for an empty list, including a filtered list with no
            // matches.
            if (preset.size() == 0) {
                noResultText.setVisibility(View.VISIBLE);
            } else {
                noResultText.setVisibility(View.GONE);
            }
        }

        public void setPresets(List<Preset> presets) {
            // The list is stored by reference, so removals from the view's presets appear here
            // whenever the full list is shown.
            this.presets = presets;
            updateEmptyView(presets);
            updateActionsVisibility(false);
            notifyDataSetChanged();
        }

        public class PresetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final RelativeLayout dataLayout;
            public final TextView fileNameText;
            public final ImageView modeIcon;
            public final CheckBox selectionCheckBox;
            public final TextView micNameText;
            public final RelativeLayout micNameLayout;
            public final RelativeLayout rowLayout;

            public PresetViewHolder(View itemView) {
                super(itemView);
                RelativeLayout containerLayout = itemView.findViewById(R.id.rl_preset_container);
                dataLayout = itemView.findViewById(R.id.rl_preset_data);
                fileNameText = itemView.findViewById(R.id.txt_filename);
                modeIcon = itemView.findViewById(R.id.imageview_mode);
                selectionCheckBox = itemView.findViewById(R.id.chk_file_selection);
                micNameText = itemView.findViewById(R.id.textview_mic_name);
                rowLayout = itemView.findViewById(R.id.rl_preset_row);
                micNameLayout = itemView.findViewById(R.id.rl_mic_name);
                itemView.setClickable(true);
                containerLayout.setClickable(true);
                // With no listener attached, setChecked during binding triggers no callback.
                selectionCheckBox.setOnCheckedChangeListener(null);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition returns -1 (NO_POSITION) when the holder is no longer bound,
                // so such clicks are dropped. The row's stored full-list position is saved as
                // currentIndex before onItemClick reads it.
                int position = getAdapterPosition();
                if (position != -1) {
                    currentIndex = presets.get(position).position;
                    PresetUiView.onItemClick(PresetUiView.this, position);
                }
            }
        }
    }

    /**
     * This method called when ever the items in the recyclerview got open/Click
     */

    public static void onItemClick(PresetUiView view, int position) {

        view.animateChanges = false;
        // Looks up the preset through currentIndex rather than the adapter position, so a filtered
        // row resolves to its real preset. For example, row 1 of a filtered list holding a header
        // and the preset at full index 4 gives currentIndex 4.
        Preset preset = view.presets.get(view.adapter.currentIndex);
        if (!preset.header) {
            if (view.selectionMode) {
                boolean selected = preset.selected;
                preset.selected = !selected;
                // Each toggle moves selectedCount by one in the matching direction.
                view.selectedCount = selected ? view.selectedCount - 1 : view.selectedCount + 1;
            }

            view.updateSelectAllButton();
            view.setRecyclerViewSelection(position);
            // Outside selection mode the preset opens in PresetDetailsActivity. The extras carry
            // the folder path with a trailing separator, the file name, the microphone name and
            // both versions, and the result returns to the host activity under request code 1001.
            if (!view.selectionMode) {
                String folderName = preset.folderPath + File.separator;
                String presetName = preset.sortKey;

                Intent intent = new Intent(view.activity, PresetDetailsActivity.class);
                intent.putExtra("micName", view.micName);
                intent.putExtra("presetFolderPath", folderName);
                intent.putExtra("fileName", presetName);
                intent.putExtra("dspVersion", view.dspVersion);
                intent.putExtra("fwVersion", view.fwVersion);
                view.activity.startActivityForResult(intent, 1001);
            }
        }
    }

}
