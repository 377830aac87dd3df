/*
 * Swipe handler for the recordings list that allows a swipe only while the panel is shown, search
 * is inactive and the row is not a deleted-items header, and never reorders rows by drag.
 */
package app.audio2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class ConditionalSwipeCallback extends SwipeDeleteCallback {
    public final RecordingFragment fragment;

    public ConditionalSwipeCallback(RecordingFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public int getMovementFlags(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
        if (fragment.panelHidden || fragment.searchActive || viewHolder instanceof FileListAdapter.DeletedHeaderViewHolder) {
            return 0;
        } else {
            // Left swipe only, no drag
            return 1028;
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    // A swiped row is deleted once the user confirms.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // getAdapterPosition() returns -1 for a row that is no longer bound. That value, and any
        // index past the recordings list, skip the delete prompt. The adapter position is used
        // directly as an index into recordings.
        if (position >= 0 && position < fragment.recordings.size()) {
            fragment.confirmDelete(Collections.singletonList(fragment.recordings.get(position)), position);
        }
    }
}
