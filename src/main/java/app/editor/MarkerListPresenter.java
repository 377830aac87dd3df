/*
 * Shows the editor's markers in a RecyclerView and keeps that list in step with marker events for
 * add, move, select, delete and visibility. Marker records live in the adapter's markers list,
 * which the presenter mutates directly before calling a notify method, and selectedPosition marks
 * the one highlighted row. Taps on a row's name or delete area go through MarkerListBridge back to
 * this presenter's markerEvents, cast to MarkerDispatcher, which fans out to its listeners.
 * defaultLabels tracks auto-numbered names so an unnamed marker gets the first free number. The
 * constructor does not set markerEvents, so it must be assigned before any row is tapped or
 * deleted.
 */
package app.editor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaStoreUtils;
import app.table.Record;
import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.swipereveal.SwipeRevealLayout;
import divider.DividerDecoration;
import comparators.CueComparator;

import java.math.BigInteger;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class MarkerListPresenter implements MarkerEvents.MarkerListener {
    /**
     * Must hold a MarkerDispatcher by the time rows are clicked or deleted, because those paths
     * cast it without checking.
     */
    public MarkerEvents markerEvents;
    public MarkerAdapter adapter;
    public Context context;
    public String defaultLabel;
    /**
     * Labels counted as auto-numbered defaults, stored with any text from the first '.' onward
     * removed. onMarkerAdded and renameMarker add to it, and onMarkerDeleted and renameMarker
     * remove from it.
     */
    public List<String> defaultLabels = new ArrayList<>();
    public RecyclerView recyclerView;

    /**
     * Binds Record entries to marker_list_row rows. The presenter edits markers and
     * selectedPosition directly and then calls notify methods.
     */
    public static class MarkerAdapter extends RecyclerView.Adapter {
        public MarkerAdapterListener listener;
        public List<Record> markers = new ArrayList<>();
        /**
         * -1 means no row is highlighted.
         */
        public int selectedPosition = -1;
        /**
         * Three-character scratch space for '.', tenths and hundredths, reused by every
         * formatTimestamp call.
         */
        public final CharBuffer fractionBuffer = CharBuffer.allocate(3);
        public String timeText = "00:00:00";
        public Context context;

        /**
         * Handles taps on the name text and the delete area, and is also registered as the swipe
         * layout's click listener.
         */
        public class MarkerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SwipeRevealLayout.ClickListener {
            public SwipeRevealLayout swipeLayout;
            public final TextView timeStampText;
            public final TextView markerNameText;
            public TableRow tableRow;
            public View deleteLayout;

            public MarkerViewHolder(View itemView) {
                super(itemView);
                this.timeStampText = (TextView) itemView.findViewById(R.id.textTimeStamp);
                this.markerNameText = (TextView) itemView.findViewById(R.id.textMarkerName);
                this.tableRow = (TableRow) itemView.findViewById(R.id.maker_list_table_row);
                this.markerNameText.setOnClickListener(this);
                this.swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
                this.deleteLayout = itemView.findViewById(R.id.delete_layout);
                this.deleteLayout.setOnClickListener(this);
                this.swipeLayout.setClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                // getAdapterPosition gives -1 when the holder has no current adapter position, for
                // example during removal, and such taps are ignored.
                if (pos != -1) {
                    switch (v.getId()) {
                        case R.id.delete_layout:
                            this.swipeLayout.close(false);
                            ((MarkerDispatcher) ((MarkerListBridge) MarkerAdapter.this.listener).owner.markerEvents).onMarkerDeleted(pos);
                            return;
                        // Passes the row's current label to every dispatcher listener's
                        // onMarkerRenamed. This presenter's own onMarkerRenamed is empty, and the
                        // label change itself happens in renameMarker.
                        case R.id.textMarkerName:
                            MarkerAdapterListener markerListener = MarkerAdapter.this.listener;
                            String label = MarkerAdapter.this.markers.get(pos).label;
                            for (MarkerEvents.MarkerListener listener : ((MarkerDispatcher) ((MarkerListBridge) markerListener).owner.markerEvents).listeners) {
                                listener.onMarkerRenamed(pos, label);
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        /**
         * Has no methods; callers cast the listener to MarkerListBridge to reach the presenter.
         */
        public interface MarkerAdapterListener {
        }

        public MarkerAdapter(Context context, boolean isEditMode) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MarkerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.marker_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MarkerViewHolder holder = (MarkerViewHolder) viewHolder;
            View view = holder.itemView;
            // Every row that is not the selected one gets the unselect color, including all rows
            // when selectedPosition is -1, which resets recycled views that were highlighted
            // before.
            if (position == this.selectedPosition && this.selectedPosition != -1) {
                view.setBackgroundColor(this.context.getColor(R.color.color_marker_list_select));
            } else {
                view.setBackgroundColor(this.context.getColor(R.color.color_marker_list_unselect));
            }
            holder.markerNameText.setText(markers.get(position).label);
            long inMilli = markers.get(position).timestamp;
            holder.timeStampText.setText(formatTimestamp(inMilli));
            TextView textViewLabel = holder.markerNameText;
            TextView textViewTimeStamp = holder.timeStampText;
            textViewLabel.setTextColor(this.context.getColor(R.color.color_app_branded));
            textViewTimeStamp.setTextColor(this.context.getColor(R.color.color_text_primary));
            // The accessibility text is the formatted time immediately followed by the label, with
            // nothing between them.
            holder.tableRow.setContentDescription(formatTimestamp(inMilli) + markers.get(position).label);
        }

        @Override
        public int getItemCount() {
            return this.markers.size();
        }

        // Whole seconds from the time formatter, followed by tenths and hundredths
        public final String formatTimestamp(long ms) {
            // Example: 61237 ms gives formatDuration(61) followed by ".23". The result lives in
            // shared fields, so calls must not overlap.
            this.timeText = MediaStoreUtils.formatDuration(ms / 1000).toString();
            // This variable holds seconds, not milliseconds. For 61237 ms it is 61.237, so the
            // tenths digit is (int) 612.37 % 10 = 2 and the hundredths digit is (int) 6123.7 % 10
            // = 3. Digits are truncated, not rounded.
            double milliseconds = ((double) ms) / 1000.0d;
            int hundredthsOfSeconds = ((int) (100.0d * milliseconds)) % 10;
            this.fractionBuffer.put(0, '.');
            this.fractionBuffer.put(1, Character.forDigit(((int) (milliseconds * 10.0d)) % 10, 10));
            this.fractionBuffer.put(2, Character.forDigit(hundredthsOfSeconds, 10));
            return this.timeText + this.fractionBuffer.toString();
        }
    }

    @Override
    public void onMarkerDeleted(int position) {
        // Dropping the label from defaultLabels lets its number be reused by the next unnamed
        // marker. remove(Object) takes out only one copy if the label was stored twice.
        String label = this.adapter.markers.get(position).label;
        if (this.defaultLabels.contains(label)) {
            this.defaultLabels.remove(label);
        }
        MarkerAdapter markerAdapter = this.adapter;
        markerAdapter.markers.remove(position);
        // Keeps the highlight on the same marker. Deleting the selected row clears it, and
        // deleting a row above it shifts it up by one, so a selection at 4 becomes 3 when row 2 is
        // deleted.
        if (markerAdapter.selectedPosition == position) {
            markerAdapter.selectedPosition = -1;
        } else if (markerAdapter.selectedPosition > position) {
            markerAdapter.selectedPosition--;
        }
        markerAdapter.notifyDataSetChanged();
        // After removal every dispatcher listener gets onMarkersRequested. The dispatcher is
        // reached through the adapter's listener, so markerEvents must already be a
        // MarkerDispatcher.
        for (MarkerEvents.MarkerListener listener : ((MarkerDispatcher) ((MarkerListBridge) markerAdapter.listener).owner.markerEvents).listeners) {
            listener.onMarkersRequested();
        }
    }

    @Override
    public void onMarkerRenamed(int position, String newLabel) {
    }

    @Override
    public void onMarkerSelected(int position) {
        MarkerAdapter markerAdapter = this.adapter;
        // Every row is rebound so the previously highlighted row also repaints with the unselect
        // color.
        markerAdapter.selectedPosition = position;
        markerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMarkersRequested() {
    }

    /**
     * The given view must contain rvMarkersList. setHasFixedSize tells RecyclerView that changes
     * to the list do not change its own size. The MarkerListBridge set as the adapter's listener
     * is the route by which row taps reach markerEvents.
     */
    public MarkerListPresenter(View markerListView, boolean isEditMode) {
        this.context = markerListView.getContext();
        this.recyclerView = (RecyclerView) markerListView.findViewById(R.id.rvMarkersList);
        Context context = this.context;
        this.defaultLabel = context.getResources().getString(R.string.txt_edit_default_marker_label);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerDecoration(context));
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new MarkerAdapter(context, isEditMode);
        this.adapter.listener = new MarkerListBridge(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onMarkerAdded(String label, float position) {
        // A null label means an unnamed marker, which receives the next default number.
        if (label == null) {
            // Pick the first free number after the consecutive run of default marker numbers
            int i = this.defaultLabels.size();
            List<BigInteger> markerCounters = new ArrayList<>(i);
            for (String markerLabel : this.defaultLabels) {
                if (isDefaultMarkerName(markerLabel)) {
                    // Keeps only the digits, so "<default label> 12" gives "12". A label that
                    // reduces to "0" is not counted.
                    String regExpRemoved = markerLabel.replaceAll("\\D", "");
                    if (!regExpRemoved.equals("0")) {
                        markerCounters.add(new BigInteger(regExpRemoved));
                    }
                }
            }
            // Example: defaults numbered 1, 2 and 4 give [1, 2, 4]. The walk accepts 1 and 2 and
            // stops at 4 because 4 - 2 is not 1, so the new number is 3. With [2, 3] the first
            // step 2 - 0 already fails, prev stays 0, and the number is 1.
            Collections.sort(markerCounters);
            // The TreeSet drops duplicate numbers. Without it, [1, 2, 2, 3] would stop at the
            // second 2 and pick 3 again; with it the walk covers 1, 2, 3 and yields 4.
            markerCounters = new ArrayList<>(new TreeSet<>(markerCounters));
            BigInteger number = BigInteger.ONE;
            // With no counted defaults the number stays 1.
            if (markerCounters.size() > 0) {
                BigInteger prev = BigInteger.ZERO;
                int j = 0;
                while (j < markerCounters.size() && ((BigInteger) markerCounters.get(j)).subtract(prev).compareTo(BigInteger.ONE) == 0) {
                    prev = (BigInteger) markerCounters.get(j);
                    j++;
                }
                number = prev.add(BigInteger.ONE);
            }
            label = this.context.getResources().getString(R.string.txt_edit_default_marker_label) + " " + number;
            this.defaultLabels.add(label.replaceAll("\\..*", ""));
        }
        // The record gets id 0 and the position truncated to a long. The list is then re-sorted
        // with CueComparator(1), so the new marker does not necessarily end up last.
        Record record = new Record(0, label, (long) position);
        this.adapter.markers.add(record);
        Collections.sort(this.adapter.markers, new CueComparator(1));
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onMarkerMoved(int index, long timeMs) {
        // Moves the marker and makes it the selected row. Unlike onMarkerAdded, this does not
        // re-sort the list.
        this.adapter.markers.get(index).timestamp = (long) ((float) timeMs);
        MarkerAdapter markerAdapter = this.adapter;
        this.adapter.selectedPosition = index;
        markerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVisibilityChanged(int index, boolean visible) {
        // Visibility is kept in the record's dirty flag.
        this.adapter.markers.get(index).dirty = visible;
    }

    // True for labels of the form "<default label> <number>"
    public final boolean isDefaultMarkerName(String markerLabel) {
        // defaultLabel goes into the pattern unquoted, so any regex characters in it take effect.
        // matches() requires the whole label to fit, so "<default label> 12" passes while
        // "<default label> 12a" and "<default label>12" fail. The later check reads the text after
        // the last space.
        if (Pattern.compile(this.defaultLabel + " [0-9]+").matcher(markerLabel).matches()) {
            String tail;
            int spaceIndex = markerLabel.lastIndexOf(' ');
            if (spaceIndex >= 0) {
                tail = markerLabel.substring(spaceIndex + 1).trim();
            } else {
                tail = markerLabel;
            }
            return TextUtils.isDigitsOnly(tail);
        }
        return false;
    }

    /**
     * Moves the default-label bookkeeping from the old label to the new one. A default name freed
     * by the rename becomes reusable, and a typed name such as "<default label> 7" is counted so
     * auto-numbering skips 7. Only the renamed row is rebound.
     */
    public void renameMarker(int position, String label) {
        String previousLabel = this.adapter.markers.get(position).label;
        if (this.defaultLabels.contains(previousLabel)) {
            this.defaultLabels.remove(previousLabel);
        }
        if (isDefaultMarkerName(label)) {
            this.defaultLabels.add(label.replaceAll("\\..*", ""));
        }
        this.adapter.markers.get(position).label = label;
        this.adapter.notifyItemRangeChanged(position, 1);
    }
}
