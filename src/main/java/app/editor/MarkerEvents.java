/*
 * Listener contract for marker changes. The outer interface declares no methods of its own, and
 * MarkerDispatcher implements it.
 */
package app.editor;

public interface MarkerEvents {
  interface MarkerListener {
    void onMarkerAdded(String name, float value);
    void onMarkerDeleted(int trashHook);
    void onMarkerSelected(int markerIndex);
    void onMarkerMoved(int index, long value);
    void onMarkerRenamed(int index, String value);
    void onVisibilityChanged(int trashHook, boolean isVisible);
    void onMarkersRequested();
  }
}
