/*
 * Binds recordings into a RecyclerView list of file rows followed by one "recently deleted" header
 * row, which is the only row whose position equals the size of files. Rows come from files, or
 * from filteredFiles while filtering is set. The flags expanded, animated, showingDeleted and
 * filtering together decide the row count, the start margin, the checkbox fade and the selected
 * styling. Row and header clicks are handed to the listener cast to RecordingFragment, so a
 * listener of any other type fails with a ClassCastException on click. Each setter replaces one
 * piece of state and calls notifyDataSetChanged so every visible row is rebound.
 */
package app.audio2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioFile;

import analytics.consent.AnalyticsManager;
import app.core.MediaStoreUtils;
import app.main.MainTabsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holder for the trailing header row; tapping it switches the list into the recently-deleted
     * view.
     */
    public class DeletedHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView arrowView;
        public TextView countText;
        public TextView titleText;

        public DeletedHeaderViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.txt_recently_deleted);
            this.countText = (TextView) itemView.findViewById(R.id.txt_deleted);
            this.arrowView = (ImageView) itemView.findViewById(R.id.image_arrow);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Setting showingDeleted makes getItemCount drop the header row, and clearing animated
            // makes the rebinds that follow jump straight to their end margins instead of
            // animating.
            showingDeleted = true;
            animated = false;
            RecordingFragment fragment = (RecordingFragment) FileListAdapter.this.listener;
            // The new mode is stored as the fragment's actionMode before enterDeletedMode runs, so
            // the fragment already holds it during that call.
            RecordingFragment.DeletedListMode actionMode = fragment.new DeletedListMode(null);
            fragment.actionMode = actionMode;
            actionMode.enterDeletedMode();
            AnalyticsManager.tracker.logRecentlyDeletedOpened();
        }
    }

    /**
     * Holder for one recording row; clicks are taken by the whole row, not by the checkbox.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final RelativeLayout containerLayout;
        public final TextView deleteLabel;
        public final RelativeLayout dataLayout;
        public final TextView deletedDurationText;
        public final TextView durationText;
        public final TextView formatText;
        public final TextView nameText;
        public final CheckBox selectionBox;
        public final TextView timestampText;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.containerLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutContainer);
            this.dataLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutFileData);
            this.nameText = (TextView) itemView.findViewById(R.id.txt_filename);
            this.timestampText = (TextView) itemView.findViewById(R.id.txt_timestamp);
            this.durationText = (TextView) itemView.findViewById(R.id.txt_file_duration_or_remaining_days);
            this.formatText = (TextView) itemView.findViewById(R.id.txt_file_format);
            this.deletedDurationText = (TextView) itemView.findViewById(R.id.txt_deleted_file_duration);
            this.selectionBox = (CheckBox) itemView.findViewById(R.id.chk_file_selection);
            this.deleteLabel = (TextView) itemView.findViewById(R.id.txt_delete_label);
            itemView.setClickable(true);
            this.containerLayout.setClickable(true);
            // The checkbox keeps no change listener, so the setChecked call in onBindViewHolder
            // fires no callback; selection lives in RecordingItem.selected and is toggled only by
            // the row click.
            this.selectionBox.setOnCheckedChangeListener(null);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position indexes the list currently shown, which is filteredFiles while
            // filtering.
            int clickPosition = getAdapterPosition();
            if (FileListAdapter.this.filtering) {
                // Map the position in the filtered list back to the full list
                String name = FileListAdapter.this.filteredFiles.get(clickPosition).name;
                // The first full-list item with the same name wins; if none matches, the filtered
                // index is kept as it is.
                for (RecordingItem item : FileListAdapter.this.files) {
                    if (item.name.equals(name)) {
                        clickPosition = FileListAdapter.this.files.indexOf(item);
                        break;
                    }
                }
                RecordingFragment recordingsFragment = (RecordingFragment) FileListAdapter.this.listener;
                // Search is closed and reset before the item is used, so clickPosition, now a
                // full-list index, matches the rows shown afterwards.
                recordingsFragment.searchView.onActionViewCollapsed();
                recordingsFragment.resetSearch();
            }
            // -1 is RecyclerView's NO_POSITION, returned when the holder is not bound to a
            // position; the click then does nothing.
            if (clickPosition != -1) {
                RecordingFragment recordingsFragment = (RecordingFragment) FileListAdapter.this.listener;
                ((MainTabsFragment) recordingsFragment.host).setActivityFlag(false);
                recordingsFragment.scrolling = false;
                recordingsFragment.listAdapter.animated = false;
                RecordingItem recordingItem = recordingsFragment.recordings.get(clickPosition);
                boolean isSelected = recordingItem.selected;
                // With the panel hidden a click toggles selection; otherwise it opens the
                // recording for playback.
                if (recordingsFragment.panelHidden) {
                    recordingItem.selected = !isSelected;
                    // remainingCount follows the toggle: down on deselect, up on select. The
                    // options button is disabled while the count is zero or less.
                    if (isSelected) {
                        recordingsFragment.remainingCount--;
                    } else {
                        recordingsFragment.remainingCount++;
                    }
                    ((MainTabsFragment) recordingsFragment.host).setOptionsButtonDisabled(!(recordingsFragment.remainingCount > 0));
                    recordingsFragment.updateNavigationButtons();
                    recordingsFragment.layoutManager.scrollToPosition(clickPosition);
                    FileListAdapter listAdapter = recordingsFragment.listAdapter;
                    // The tapped row becomes selectedPosition and gets the branded colors on
                    // rebind, while every row is rebound to show its toggled checkbox.
                    listAdapter.selectedPosition = clickPosition;
                    listAdapter.notifyDataSetChanged();
                } else {
                    // Both currentIndex and selectTrack take the full-list index; seekPosition is
                    // reset to 0 so the opened recording starts from its beginning.
                    recordingsFragment.currentIndex = clickPosition;
                    recordingsFragment.selectTrack(clickPosition);
                    recordingsFragment.durationMs = recordingItem.duration;
                    recordingsFragment.seekPosition = 0;
                    recordingsFragment.showRecording(recordingItem, false);
                }
            }
        }
    }

    /**
     * Active recordings, held by the reference given to the constructor or setFiles; its size also
     * fixes the header row's position.
     */
    public List<RecordingItem> files;
    /**
     * Rows shown while filtering; it is not assigned in this class, so it must be set before
     * filtering is turned on or getItemCount cannot read its size.
     */
    public ArrayList<RecordingItem> filteredFiles;
    public final Context context;
    /**
     * Only its size is read, for the header's count text; null counts as zero.
     */
    public List<RecordingItem> deletedFiles;
    public RecordingListener listener;
    public final int expandedMargin;
    public final int normalMargin;
    /**
     * Position whose row shows the delete label; -1 marks no row.
     */
    public int markedPosition = -1;
    /**
     * Position of the row drawn in selected colors; -1 marks no row.
     */
    public int selectedPosition = -1;
    /**
     * When set, the selected row also gets a tinted background, not only branded text.
     */
    public boolean highlighted;
    /**
     * True for the normal layout: normal margin, checkbox faded out and header row present; false
     * widens the margin, fades the checkbox in and hides the header.
     */
    public boolean expanded = true;
    /**
     * When set, each bind animates the margin over 300 ms and the checkbox fade over 400 ms; when
     * clear, both go straight to their end values.
     */
    public boolean animated;
    /**
     * True while the list shows recently deleted recordings: the header row is hidden and rows
     * show remaining days instead of the format.
     */
    public boolean showingDeleted;
    public boolean filtering;

    @Override
    public int getItemCount() {
        // Examples: 5 files, expanded and not showing deleted, give 6 rows with the header at
        // position 5; the same files collapsed or in the deleted view give 5; with no files the
        // count is 1 for the header alone at position 0, or 0 while showing deleted or filtering.
        int itemCount = 0;
        if (this.files.size() == 0) {
            // Without files only the "recently deleted" row is shown
            if (!this.showingDeleted && !this.filtering) {
                itemCount = 1;
            }
            return itemCount;
        } else if (this.filtering) {
            return this.filteredFiles.size();
        } else {
            if (!this.expanded || this.showingDeleted) {
                return this.files.size();
            }
            return this.files.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to files.size() is type 1, the header; every other position is a
        // file row of type 0, matching the layouts chosen in onCreateViewHolder.
        return position == this.files.size() ? 1 : 0;
    }

    public FileListAdapter(List<RecordingItem> objects, Context context, boolean highlight, RecordingListener callback) {
        this.files = objects;
        this.context = context;
        this.highlighted = highlight;
        this.listener = callback;
        // Dimensions come back as float pixels and are truncated to int.
        this.normalMargin = (int) this.context.getResources().getDimension(R.dimen.activity_lr_margin);
        this.expandedMargin = (int) this.context.getResources().getDimension(R.dimen.recycler_expand_margin);
        this.showingDeleted = false;
        this.filtering = false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int normalTextColor = this.context.getColor(R.color.color_text_primary);
        int secondaryTextColor = this.context.getColor(R.color.color_text_secondary);
        RecordingItem recording;
        int marginDelta;
        if (holder instanceof FileViewHolder) {
            FileViewHolder viewHolder = (FileViewHolder) holder;
            if (this.filtering) {
                // Out-of-range positions return early and leave whatever the recycled holder last
                // showed.
                if (position < 0 || position >= this.filteredFiles.size()) {
                    return;
                }
                recording = this.filteredFiles.get(position);
            } else if (position < 0 || position >= this.files.size()) {
                return;
            } else {
                recording = this.files.get(position);
            }
            RelativeLayout containerLayout = viewHolder.containerLayout;
            RelativeLayout dataLayout = viewHolder.dataLayout;
            RelativeLayout.LayoutParams dataViewLayoutParams = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
            // Expanding animates the start margin from expandedMargin down to normalMargin,
            // collapsing the reverse; the listener writes each frame's value into the layout
            // params.
            if (this.animated) {
                ValueAnimator animator;
                if (this.expanded) {
                    animator = ValueAnimator.ofInt(new int[]{this.expandedMargin, this.normalMargin});
                } else {
                    animator = ValueAnimator.ofInt(new int[]{this.normalMargin, this.expandedMargin});
                }
                animator.addUpdateListener(new MarginAnimatorListener(this, dataViewLayoutParams, dataLayout));
                animator.setDuration(300);
                animator.start();
            } else {
                // Without animation the margin is set to its end value at once; requestLayout is
                // needed because changing the params object alone does not relayout the view.
                if (this.expanded) {
                    marginDelta = this.normalMargin;
                } else {
                    marginDelta = this.expandedMargin;
                }
                dataViewLayoutParams.setMarginStart(marginDelta);
                dataLayout.requestLayout();
            }
            CheckBox fileCheck = viewHolder.selectionBox;
            ObjectAnimator selectAnimation;
            if (this.expanded) {
                selectAnimation = ObjectAnimator.ofFloat(fileCheck, View.ALPHA, new float[]{1.0f, 0.0f});
            } else {
                selectAnimation = ObjectAnimator.ofFloat(fileCheck, View.ALPHA, new float[]{0.0f, 1.0f});
            }
            // With a zero duration the animator still runs and sets the checkbox alpha to its end
            // value, so every bind leaves the checkbox fully faded in or out.
            int i;
            if (this.animated) {
                i = 400;
            } else {
                i = 0;
            }
            selectAnimation.setDuration((long) i);
            selectAnimation.start();
            // Selected styling never applies while filtering or collapsed; it applies only to the
            // row at selectedPosition.
            if (this.filtering || this.selectedPosition != position || !this.expanded) {
                containerLayout.setBackgroundColor(this.context.getColor(android.R.color.transparent));
                viewHolder.nameText.setTextColor(normalTextColor);
                viewHolder.timestampText.setTextColor(secondaryTextColor);
                viewHolder.durationText.setTextColor(secondaryTextColor);
                viewHolder.formatText.setTextColor(secondaryTextColor);
                viewHolder.deletedDurationText.setTextColor(secondaryTextColor);
                fileCheck.setButtonDrawable(R.drawable.custom_checkbox);
            } else {
                // On the selected row the background is tinted only when highlighted, but the text
                // turns the branded color either way.
                if (this.highlighted) {
                    containerLayout.setBackgroundColor(this.context.getColor(R.color.color_filedetail_row_selected));
                } else {
                    containerLayout.setBackgroundColor(this.context.getColor(android.R.color.transparent));
                }
                int selectedRowColor = this.context.getColor(R.color.color_app_branded);
                viewHolder.nameText.setTextColor(selectedRowColor);
                viewHolder.timestampText.setTextColor(selectedRowColor);
                viewHolder.durationText.setTextColor(selectedRowColor);
                viewHolder.formatText.setTextColor(selectedRowColor);
                viewHolder.deletedDurationText.setTextColor(selectedRowColor);
            }
            // Read the duration lazily from the file
            if (recording.duration == 0) {
                String path = recording.path;
                try {
                    recording.duration = MediaStoreUtils.readDuration(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recording.durationText = MediaStoreUtils.getFormattedDuration(path);
            }
            // Deleted rows swap the format label for the remaining-days text and show the duration
            // in deletedDurationText instead.
            if (this.showingDeleted) {
                long daysLeft = MediaStoreUtils.getRemainingDays(recording.name);
                viewHolder.nameText.setText(MediaStoreUtils.getDeletedDisplayName(recording.name));
                viewHolder.deletedDurationText.setVisibility(View.VISIBLE);
                viewHolder.deletedDurationText.setText(recording.durationText);
                viewHolder.formatText.setVisibility(View.GONE);
                // Exactly one day uses the singular string; any other count, 0 included, uses the
                // plural string with the number filled in.
                if (daysLeft == 1) {
                    viewHolder.durationText.setText(this.context.getString(R.string.txt_recently_deleted_file_remaining_day));
                } else {
                    viewHolder.durationText.setText(this.context.getString(R.string.txt_recently_deleted_file_remaining_days, new Object[]{Long.valueOf(daysLeft)}));
                }
            } else {
                viewHolder.nameText.setText(MediaStoreUtils.getDisplayName(recording.name));
                viewHolder.deletedDurationText.setVisibility(View.GONE);
                viewHolder.durationText.setText(recording.durationText);
                viewHolder.formatText.setVisibility(View.VISIBLE);
                TextView formatText = viewHolder.formatText;
                String formatString = "";
                try {
                    AudioFile audioFile;
                    // The path is used only when it names an existing regular file; otherwise the
                    // recording is opened through its content uri.
                    String filePath = recording.path != null && new File(recording.path).isFile() ? recording.path : null;
                    if (filePath == null || filePath.isEmpty()) {
                        audioFile = AudioFile.fromUri(recording.uri);
                    } else {
                        audioFile = AudioFile.fromPath(filePath);
                    }
                    audioFile.open();
                    // m4a rows show the stored bitRate rather than values from the opened file;
                    // for example a bitRate of 128 gives the AAC label, then "(128 ", the kbps
                    // label and ")".
                    if (recording.format.equals("m4a")) {
                        int bitrate = recording.bitRate;
                        formatString = Integer.toString(bitrate);
                        String outputFormat = this.context.getString(R.string.txt_audio_format_aac);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(outputFormat);
                        stringBuilder.append(" (");
                        stringBuilder.append(formatString);
                        stringBuilder.append(" ");
                        stringBuilder.append(this.context.getString(R.string.txt_audio_format_kbps_capital));
                        stringBuilder.append(")");
                        formatString = stringBuilder.toString();
                    } else {
                        // Other formats show bits per sample and sample rate around a "/"
                        // (File.separator on Android), cut before the first " KHz"; if
                        // formatSampleRate gives "48 KHz", a 16-bit wav shows "WAV (16 / 48)".
                        formatString = (audioFile.getBitsPerSample() + " " + File.separator + " "
                                + MediaStoreUtils.formatSampleRate(this.context, audioFile.getSampleRate(), true)).split(" KHz")[0];
                        formatString = recording.format.toUpperCase() + " (" + formatString + ")";
                    }
                    audioFile.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                formatText.setText(formatString);
            }
            viewHolder.selectionBox.setChecked(recording.selected);
            // Dates always use this fixed month/day/year, 12-hour pattern.
            viewHolder.timestampText.setText(MediaStoreUtils.formatDate(recording.date, "MM/dd/yy, hh:mm a"));
            // Only the row at markedPosition shows the delete label; all others hide it.
            if (this.markedPosition != position) {
                viewHolder.deleteLabel.setVisibility(View.GONE);
            } else {
                viewHolder.deleteLabel.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof DeletedHeaderViewHolder) {
            DeletedHeaderViewHolder viewHolder2 = (DeletedHeaderViewHolder) holder;
            viewHolder2.titleText.setTextColor(normalTextColor);
            viewHolder2.countText.setTextColor(secondaryTextColor);
            // SRC_IN keeps the arrow icon's shape and replaces its color with the secondary text
            // color.
            viewHolder2.arrowView.setColorFilter(new PorterDuffColorFilter(this.context.getColor(R.color.color_text_secondary), PorterDuff.Mode.SRC_IN));
            viewHolder2.titleText.setText(this.context.getString(R.string.txt_recently_deleted));
            List<RecordingItem> deletedFiles = this.deletedFiles;
            // A null deletedFiles list is reported as 0 recordings.
            if (deletedFiles != null) {
                viewHolder2.countText.setText(this.context.getString(R.string.txt_recently_deleted_recordings, new Object[]{Integer.valueOf(deletedFiles.size())}));
            } else {
                viewHolder2.countText.setText(this.context.getString(R.string.txt_recently_deleted_recordings, new Object[]{Integer.valueOf(0)}));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 comes from getItemViewType for the header position; every other type gets a file
        // row.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recently_deleted_view, parent, false);
            return new DeletedHeaderViewHolder(itemView);
        }
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_detail_view, parent, false);
        return new FileViewHolder(itemView);
    }

    /**
     * Same effect as assigning selectedPosition and rebinding every row.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setMarkedPosition(int position) {
        this.markedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * The caller's list itself is stored, not a copy, so later changes to it are what the adapter
     * reads on the next rebind.
     */
    public void setFiles(List<RecordingItem> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public void setDeletedFiles(List<RecordingItem> deletedFiles) {
        this.deletedFiles = deletedFiles;
        notifyDataSetChanged();
    }
}
