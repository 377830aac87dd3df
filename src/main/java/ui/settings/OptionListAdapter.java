/*
 * Shows a list of file paths as checkbox rows of a single view type. Each row is labelled with
 * just the file name and wired to an OptionItemClickListener, which reads the tapped entry and
 * this adapter's listener back from the adapter.
 */
package ui.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;

import java.util.List;

public class OptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full paths; a row shows only the part after the last slash, while the click handler reads
     * the full entry.
     */
    public List<String> items;
    public Context context;
    public OptionListener listener;

    public OptionListAdapter(Context ctx, List<String> items) {
        this.context = ctx;
        this.items = items;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OptionViewHolder h = (OptionViewHolder) holder;
        String verboseRdmPath = items.get(position);
        // For "fw/pkg.bin" lastIndexOf('/') is 2, so substring(3) gives "pkg.bin"; a path with no
        // slash gives -1 + 1 = 0 and is shown whole.
        String fnameOnly = verboseRdmPath.substring(verboseRdmPath.lastIndexOf('/') + 1);
        h.titleView.setText(fnameOnly);
        h.titleView.setTextColor(context.getColor(R.color.color_text_primary));
        h.checkBox.setButtonTintList(ColorStateList.valueOf(context.getColor(R.color.color_app_branded)));
        // A new listener is set on each bind and captures this binding's position, so a recycled
        // row reports its current item.
        h.rowLayout.setOnClickListener(new OptionItemClickListener(this, position));
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_row, parent, false);
        return new OptionViewHolder(view);
    }

    /**
     * Always 0, so every row uses the one bottom_dialog_row layout.
     */
    @Override public int getItemViewType(int position) {
        return 0;
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public CheckBox checkBox;
        public LinearLayout rowLayout;

        public OptionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            checkBox = itemView.findViewById(R.id.row_checkBox);
            rowLayout = itemView.findViewById(R.id.bottom_row);
            // Show titles in their original case
            titleView.setAllCaps(false);
            itemView.setClickable(true);
        }
    }

    /** Notified when a row is clicked. */
    public interface OptionListener {
    }
}
