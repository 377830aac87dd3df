package listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.galrera.motiv.R;
import com.galrera.motiv.presets.view.PresetUiView;

//toolbar menu of the preset screens: the list's select item turns selection mode on and off
public class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    // PresetUiView or PresetDetailsUiView
    public final Object view;

    public MenuItemClickListener(Object view) {
        this.view = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (view instanceof PresetUiView && item.getItemId() == R.id.action_select) {
            toggleSelectionMode((PresetUiView) view);
            return true;
        }
        return false;
    }

    // Entering starts with nothing checked; leaving resets the rows as refreshPresets does.
    private static void toggleSelectionMode(PresetUiView view) {
        view.animateChanges = true;
        view.adapter.expanded = view.selectionMode;
        view.setAllSelected(false);
        view.selectedCount = 0;
        view.selectionMode = !view.selectionMode;
        if (view.selectionMode) {
            view.selectItem.setTitle(view.getResources().getString(R.string.txt_cancel_button));
            view.updateSelectAllButton();
        } else {
            view.adapter.currentIndex = 1;
            view.selectItem.setTitle(view.getResources().getString(R.string.txt_select_button));
            view.selectAllButton.setText(view.getResources().getString(R.string.txt_apply_preset));
        }
        view.adapter.notifyDataSetChanged();
    }
}
