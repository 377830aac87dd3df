/*
 * Builds the rows of a sort choice list from the fragment's sortLabels. Each row shows one label
 * in the primary text colour, with a check box tinted in the branded colour. The check box is
 * ticked only on the row whose index equals selectedPosition. A row click goes to a
 * ModeSelectListener that gets this adapter, the row's position and its holder.
 */
package app.audio2;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;

/**
 * Rows of the sort sheet: one per label in the fragment's sortLabels, the row at selectedPosition
 * checked. A click is handled by ModeSelectListener.
 */
public class SortOptionAdapter extends RecyclerView.Adapter<SortOptionAdapter.SortOptionHolder> {
    public final RecordingFragment fragment;
    /**
     * -1 checks no row.
     */
    public int selectedPosition = -1;

    public SortOptionAdapter(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // The count is read from the fragment's list on every call, so it follows changes once the
        // adapter is notified.
        return fragment.sortLabels.size();
    }

    @Override
    public SortOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_row, parent, false);
        return new SortOptionHolder(row);
    }

    @Override
    public void onBindViewHolder(SortOptionHolder holder, int position) {
        holder.title.setText(fragment.sortLabels.get(position));
        holder.title.setTextColor(fragment.context.getColor(R.color.color_text_primary));
        holder.checkBox.setButtonTintList(ColorStateList.valueOf(fragment.context.getColor(R.color.color_app_branded)));
        // A recycled holder may still carry an old tick, so every bind sets the check state, not
        // only on the selected row.
        holder.checkBox.setChecked(position == selectedPosition);
        // A new listener is made on each bind, so the position it holds is the row's current one.
        holder.row.setOnClickListener(new ModeSelectListener(this, position, holder));
    }

    public class SortOptionHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public CheckBox checkBox;
        public LinearLayout row;

        public SortOptionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            checkBox = itemView.findViewById(R.id.row_checkBox);
            row = itemView.findViewById(R.id.bottom_row);
            itemView.setClickable(true);
        }
    }
}
