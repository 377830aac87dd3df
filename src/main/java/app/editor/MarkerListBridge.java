/*
 * Holds the owning presenter so adapter code can cast its listener to this type and reach
 * owner.markerEvents.
 */
package app.editor;

public class MarkerListBridge implements MarkerListPresenter.MarkerAdapter.MarkerAdapterListener {
    public final MarkerListPresenter owner;

    public MarkerListBridge(MarkerListPresenter markerListPresenter) {
        this.owner = markerListPresenter;
    }
}
