/*
 * Runnable that passes a raw marker list to the controller's view through setMarkers.
 */
package app.editor;

import java.util.List;

public class SetMarkersTask implements Runnable {
  public final EditController controller;
  public final List markers;

  public SetMarkersTask(EditController controller, List markers) {
    this.controller = controller;
    this.markers = markers;
  }

  @Override
  public void run() {
    controller.view.setMarkers(markers);
  }
}
