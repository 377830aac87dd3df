package app.audio2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class ConditionalSwipeCallback extends SwipeDeleteCallback {
    public final RecordingFragment fragment;

    public ConditionalSwipeCallback(RecordingFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public int e(RecyclerView parent, RecyclerView.b0_2 viewHolder) {
        // Returns 0, which blocks swiping, while the panel is hidden, while a search is active, or
        // on the deleted-items header row.
        if (fragment.panelHidden || fragment.searchActive || viewHolder instanceof FileListAdapter.DeletedHeaderViewHolder) {
            return 0;
        } else {
            // Left swipe only, no drag
            return 1028;
        }
    }
}
