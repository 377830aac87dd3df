/*
 * Connects an inflated edit UI to marker events and a player. initView inflates edit_main,
 * registers this controller as the view's bridge and as a listener on a new MarkerDispatcher, then
 * adds the view to the container. The marker callbacks update view.markerViews, the view's marker
 * containers and the action record, then push the refreshed marker list to player. This class
 * never assigns player, so it must be set before onMarkerAdded, onMarkerMoved or
 * onMarkersRequested runs. togglePlayback flips the loop panel's playing flag and the player's
 * mute state together.
 */
package app.editor;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.EditActivity;
import com.galrera.motiv.edit.view.EditContainer;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.MarkerView;
import com.galrera.motiv.edit.view.TimeStampView;

import comparators.CueComparator;
import base.HostActivity;

import java.util.Collections;

public class EditController implements PlayerCallbacks, MarkerEvents.MarkerListener {
  public EditUiView view;
  public PlayerListener player;
  public HostActivity activity;

  /**
   * The url is used only as the view title.
   */
  public EditController(HostActivity host, ViewGroup container, String url) {
    initView(host, container);
    view.setTitle(url);
  }

  /**
   * Stores the file name on the view and on the toolbar controller. Only this constructor sets
   * toolbar.sourceUri, which SaveCompleteTask later compares against the output Uri.
   */
  public EditController(HostActivity host,
                 ViewGroup container,
                 Uri uri,
                 String fileName) {

    initView(host, container);

    view.fileName = fileName;
    view.actionBarController.sourceUri = uri;
    view.actionBarController.baseName = fileName;
    view.actionBarController.toolbar.setTitle(fileName);
    view.actionBarController.baseName = fileName;
  }

  public final void initView(HostActivity host, ViewGroup container) {
    activity = host;
    // The attachToRoot value of false means the view is added explicitly at the end of this
    // method.
    view = (EditUiView) LayoutInflater.from(container.getContext()).inflate(R.layout.edit_main, container, false);

    view.setActivity(activity);

    MarkerDispatcher dispatcher = new MarkerDispatcher();

    // The bridge and the dispatcher are set before the view is added, so marker events raised
    // after attachment reach this controller.
    view.setBridgeRef(this);
    view.setUiMarkerRef(dispatcher);
    dispatcher.listeners.add(this);
    container.addView(view);
  }


  /** Returns true if playback is locked */
  public boolean isPlaybackLocked() {
    // Casts the host to EditActivity, so any other HostActivity subclass throws ClassCastException
    // here.
    return ((EditActivity)activity).app.audioRouted;
  }


  /** Enable the interface tabs */
  public void enableTabs() {
    // Treats child 0 of tabLayout as the tab strip, then restores full alpha and makes each tab
    // clickable again.
    LinearLayout tabStrip = (LinearLayout) view.tabLayout.getChildAt(0);
    tabStrip.setEnabled(true);
    tabStrip.setAlpha(1.0f);
    for (int i = 0; i < tabStrip.getChildCount(); i++) {
      tabStrip.getChildAt(i).setClickable(true);
    }
  }

  /** Interface Listeners */

  public void onMarkerSelected(int trashHook) {
    view.hideContextMenu();
    view.highlightMarker(trashHook);

    // trashHook is a position in view.markerViews, and its timestamp is also used as the seek
    // index.
    long sampleIndex = view.markerViews.get(trashHook).getTimeStamp();
    // The waveform is scrolled only when the marker is at or before lastSeekPosition, or at or
    // after lastDuration.
    if (sampleIndex <= view.lastSeekPosition || sampleIndex >= view.lastDuration) {
      int index = view.markerViews.get(trashHook).getScrolledValue();
      view.waveform.scrollWaveform(index);
    }
    view.disableAddButtons();
    view.bridge.player.seekToIndex((int) sampleIndex);
  }

  @Override
  public void onMarkerDeleted(int index) {
    MarkerView marker  = view.markerViews.get(index);
    EditContainer container = view.editContainer;

    long timeStamp = marker.getTimeStamp();
    // Removes only the first container marker with an equal timestamp, so one duplicate stays.
    for (int i = 0; i < container.markers.size(); i++) {
      if (timeStamp == container.markers.get(i).getTimeStamp()) {
        container.markers.remove(i);
        break;
      }
    }
    // Action code 2 is the value used for deletions here, and 0 is used for additions below. The
    // action is recorded before the views are removed.
    view.recordMarkerAction(2,
            index,
            marker.getTimeStamp(),
            -1,
            marker.getMarkerName());

    view.markerViewContainer.removeView(marker);
    // The int overload removes by position, and updateMarkerPositions then renumbers the remaining
    // views.
    view.markerViews.remove(index);
    view.updateMarkerPositions();

    // Add buttons come back only if the loop panel's current play position is free.
    if (view.isPositionAvailable(view.loopPanel.playPosition)) {
      view.enableAddButtons();
    }
  }

  public void onMarkersRequested() {
    player.updateMarkers(view.getMarkerList());
  }

  @Override
  public void onVisibilityChanged(int trashHook, boolean isVisible) {}

  @Override
  public void onMarkerRenamed(int trashHook, String name) {
    view.showRenameDialog(trashHook, name);
  }

  @Override
  public void onMarkerAdded(String name, float timeStamp) {
    view.addMarker(name, timeStamp);

    // Sort the markers by timestamp and update their positions
    Collections.sort(view.markerViews, new CueComparator(1));
    int index = 0;
    for (int i = 0; i < view.markerViews.size(); i++) {
      view.markerViews.get(i).setCurrentPosition(i);
      if (view.markerViews.get(i).getTimeStamp() == (long) timeStamp) {
        index = i;
      }
    }

    view.updateMarkerPositions();

    view.disableAddButtons();

    view.recordMarkerAction(0, index, (long) timeStamp, -1, null);
    player.updateMarkers(view.getMarkerList());
  }

  @Override
  public void onMarkerMoved(int index, long value) {
    view.hideContextMenu();
    view.highlightMarker(index);
    view.timeStamp.setDurationText((int) value);
    TimeStampView timeStamp = view.timeStamp;
    // Converts the time to timeline units and then to an x offset, with a scroll of 0.
    timeStamp.moveBox(timeStamp.offsetForTime(timeStamp.timeToUnits(value)), 0);
    view.timeStamp.setVisibility(View.VISIBLE);
    player.updateMarkers(view.getMarkerList());
  }

  public int getActivityState() {
    return ((EditActivity)activity).requestAudioFocus();
  }

  public void togglePlayback() {
    PlaybackControls panel = view.loopPanel;
    EditUiView uiView = panel.editView;
    // Stopping schedules hidePlayDuration after 1000 ms. Starting cancels any pending hide.
    if (!panel.playing) {
      uiView.handler.removeCallbacks(uiView.hidePlayDuration);
    } else {
      uiView.handler.postDelayed(uiView.hidePlayDuration, 1000);
    }

    // Starting sets playing and mutes the player. Stopping clears the flag through stopPlayback
    // and unmutes.
    if (panel.playing) {
      panel.stopPlayback();
      uiView.bridge.player.setMuted(false);
    } else {
      panel.playButton.setSelected(true);
      panel.playing = true;
      uiView.bridge.player.setMuted(true);
    }
  }
}
