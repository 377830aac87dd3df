/*
 * Passes each marker event to every registered MarkerListener, in HashSet iteration order. Only
 * five callbacks are forwarded; onMarkerRenamed and onMarkersRequested are not.
 */
package app.editor;

import java.util.HashSet;

public class MarkerDispatcher implements MarkerEvents {
  /**
   * A listener added twice is stored once. A listener that adds or removes listeners during a
   * dispatch causes a ConcurrentModificationException.
   */
  public HashSet<MarkerEvents.MarkerListener> listeners = new HashSet<>();

  public void onMarkerAdded(String name, float value) {
    for (MarkerEvents.MarkerListener listener : listeners) {
      listener.onMarkerAdded(name, value);
    }
  }

  public void onMarkerSelected(int trashHook) {
    for (MarkerEvents.MarkerListener listener : listeners) {
      listener.onMarkerSelected(trashHook);
    }
  }

  public void onMarkerMoved(int trashHook, long value) {
    for (MarkerEvents.MarkerListener listener : listeners) {
      listener.onMarkerMoved(trashHook, value);
    }
  }

  public void onMarkerDeleted(int trashHook) {
    for (MarkerEvents.MarkerListener listener : listeners) {
      listener.onMarkerDeleted(trashHook);
    }
  }

  public void onVisibilityChanged(int trashHook, boolean isVisible) {
    for (MarkerEvents.MarkerListener listener : listeners) {
      listener.onVisibilityChanged(trashHook, isVisible);
    }
  }
}
