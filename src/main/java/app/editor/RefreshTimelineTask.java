package app.editor;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.edit.view.EditUiView;

public class RefreshTimelineTask implements Runnable {
  public final EditController controller;

  public RefreshTimelineTask(EditController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    EditUiView view = controller.view;
    // Marker views are renumbered first, and the list is then notified only when it has an adapter.
    view.updateMarkerPositions();
    if (view.markersList != null) {
      RecyclerView.Adapter adapter = view.markersList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
