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
    // Marker views are rebuilt first, and the list is then notified only when it has an adapter.
    view.updateMarkerViews();
    if (view.markerListView != null) {
      RecyclerView.e_2 adapter = view.markerRecyclerView.c;
      if (adapter != null) {
        adapter.a.b();
      }
    }
  }
}
