/*
 * Click handler for one row of the sort options sheet. Picking a row other than the current one
 * sets the fragment's sort type, label and default direction, and turns the header's direction
 * toggle on or off. It then re-sorts the recordings and refreshes the list. The sheet is closed in
 * either case.
 */
package app.audio2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ModeSelectListener implements View.OnClickListener {


    public final SortOptionAdapter adapter;
    public final int position;
    public final SortOptionAdapter.SortOptionHolder holder;


    public ModeSelectListener(final SortOptionAdapter adapter, final int position, final SortOptionAdapter.SortOptionHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Tapping the current choice skips the re-sort and only closes the sheet.
        if (position != adapter.selectedPosition) {
            final RecyclerView.ViewHolder viewHolder = holder;
            RecordingFragment fragment = adapter.fragment;
            // update ui
            fragment.sortType = position;
            fragment.sortLabelText.setText(fragment.sortLabels.get(position));
            // Each sort type starts with its own default direction, taken from sortOrderDefaults
            // at the same position used for sortLabels.
            fragment.sortAscending = fragment.sortOrderDefaults[position];
            // for sort type 3 the sort order cannot be changed
            if (fragment.sortType == 3) {
                fragment.regularHeader.setClickable(false);
            } else {
                fragment.regularHeader.setClickable(true);
                // The fragment is registered again as the header's click handler, so the header
                // toggles the direction again after leaving type 3.
                fragment.regularHeader.setOnClickListener(fragment);
            }
            // update icon to reflect current ascending/descending state of sort order
            fragment.updateSortIcon();
            fragment.listAdapter.animated = false;
            fragment.sortRecordings(fragment.recordings);
            fragment.listAdapter.notifyDataSetChanged();
            fragment.updateSortLabel();

            // The new selection is taken from the holder's current adapter position, not from the
            // stored position field.
            adapter.selectedPosition = viewHolder.getAdapterPosition();
        }

        // dismiss popup
        adapter.fragment.sortSheet.dismiss();
    }
}
