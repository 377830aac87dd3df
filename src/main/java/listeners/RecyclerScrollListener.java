package listeners;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.presets.view.PresetUiView;

/**
 * Rows bound while the preset list scrolls take their margin directly, so they do not replay the
 * selection mode animation.
 */
public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

    public final PresetUiView presetView;

    public RecyclerScrollListener(PresetUiView presetView) {
        this.presetView = presetView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        presetView.animateChanges = false;
    }
}
