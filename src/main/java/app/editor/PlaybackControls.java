/*
 * Routes clicks on the reset, play and repeat buttons and the controls layout of an EditUiView to
 * one handler. Reset moves every scrolling layer back by the same delta, resets the player and
 * seeks it to the start for the active tab. Play delegates to bridge.togglePlayback, gated by
 * audio focus. Repeat flips the button's selected state and forwards it to the view.
 * EditController.togglePlayback also reads and writes playing. The three click counters are
 * reported by SaveCompleteTask and SplitProgressTask.
 */
package app.editor;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.MarkerView;
import com.galrera.motiv.edit.view.TimeStampView;

/** Handles the playback control buttons of the edit view. */
public class PlaybackControls implements View.OnClickListener {
  public Context context;
  public EditUiView editView;
  public RelativeLayout controlsLayout;
  public ImageButton playButton;
  public ImageButton resetButton;
  public ImageButton repeatButton;
  public TextView durationText;
  /**
   * Holds the repeat button's selected state as of the last repeat click.
   */
  public boolean repeatEnabled;
  public boolean playing = false;
  /**
   * Assigned on reset. EditController passes it to isPositionAvailable after a marker is deleted.
   */
  public long playPosition;

  // Click counters reported to analytics
  public int resetCount;
  /**
   * Counts only play clicks that pass the audio focus checks.
   */
  public int playCount;
  public int repeatCount;

  public PlaybackControls(EditUiView editView) {
    this.editView = editView;
    context = editView.getContext();

    controlsLayout = editView.findViewById(R.id.playBackControls);
    durationText = editView.findViewById(R.id.textSelectedAreaDuration);
    resetButton = editView.findViewById(R.id.imageButtonReset);
    playButton = editView.findViewById(R.id.imageButtonPlay);
    repeatButton = editView.findViewById(R.id.imageButtonRepeat);

    LinearLayout playerLayout = editView.findViewById(R.id.playerLayout);
    RelativeLayout.LayoutParams playerParams =
            (RelativeLayout.LayoutParams) playerLayout.getLayoutParams();

    // set listeners for the play back buttons
    resetButton.setOnClickListener(this);
    playButton.setOnClickListener(this);
    repeatButton.setOnClickListener(this);
    // The layout's own id matches no case in onClick, so a click on it only hides the context
    // menu.
    controlsLayout.setOnClickListener(this);
  }

  /**
   * Enabled shows ic_loop_select with a transparent filter, disabled shows ic_loop tinted with the
   * branded color, and then the view is told the new state.
   */
  public void setRepeatState(boolean enabled) {
    repeatButton.setSelected(enabled);

    if (enabled) {
      repeatButton.setImageDrawable(context.getDrawable(R.drawable.ic_loop_select));
      repeatButton.setColorFilter(context.getColor(R.color.color_transparent));
    } else {
      repeatButton.setImageDrawable(context.getDrawable(R.drawable.ic_loop));
      repeatButton.setColorFilter(context.getColor(R.color.color_app_branded));
    }

    editView.setRepeat(enabled);
  }

  /**
   * Updates only the button and the flag; the player is not touched here.
   */
  public void stopPlayback() {
    playButton.setSelected(false);
    playing = false;
  }

  @Override
  public void onClick(View v) {
    // Each click first closes the context menu.
    editView.hideContextMenu();

    switch (v.getId()) {
      case R.id.imageButtonReset:
          resetCount++;

          stopPlayback();
          playing = false;

          // reset to leftMost position and set the tab position according to active tab
          long position;
          // Tab 1 resets to time 0. Other tabs use the selection's left timestamp, truncated, so
          // 2500.9 becomes 2500.
          if (editView.tabLayout.getSelectedTabPosition() == 1) {
            position = 0L;
          } else {
            position = (long) editView.selectedArea.getLeftTimeStamp();
          }

          // Reset all pannable sections to the top of the wavefile
          int delta = editView.selectedArea.getResetScrollX();
          // Tab 0 anchors the play-duration window at the selection's left x. Other tabs anchor it
          // at minSpacing.
          float tabPosition = editView.tabLayout.getSelectedTabPosition() == 0
                  ? editView.selectedArea.mLeftX
                  : editView.selectedArea.minSpacing;

          // The head is positioned before it is scrolled by the shared delta.
          editView.playHead.setPlayHeadPosition(position);
          // The play head scrolls only when its timeline width differs from its measured width.
          if (editView.playHead.timelineWidth != editView.playHead.getMeasuredWidth()) {
            editView.playHead.scrollBy(delta, 0);
          }

          editView.playDuration.setWindowPosition(tabPosition, position);
          editView.playDuration.scrollBy(delta, 0);
          editView.playDuration.invalidate();

          // The fade and selection layers always scroll, unlike the play head and waveform, which
          // are guarded.
          editView.fadeInOut.scrollBy(delta, 0);
          editView.selectedArea.scrollBy(delta, 0);

          TimeStampView stamp = editView.timeStamp;
          // The time stamp box is rebuilt at x 0: its left edge is at minSpacing and its text is
          // centred in its width.
          stamp.currentX = 0.0f;
          RectF bounds = stamp.bounds;
          bounds.left = stamp.minSpacing;
          bounds.right = stamp.minSpacing + stamp.width;
          stamp.textX = stamp.width / 2.0f + (stamp.minSpacing + 0.0f);
          stamp.durationLabel = "00:00.00";
          stamp.scrollBy(delta, 0);
          stamp.invalidate();

          editView.fadeTimeStamp.scrollBy(delta, 0);
          editView.fadeTimeStamp.invalidate();

          for (MarkerView marker : editView.markerViews) {
            marker.realignScroll();
          }

          // The player is reset before the seek below.
          editView.bridge.player.reset();

          // Reset overlapping scroll views
          if (editView.waveform.timelineWidth != editView.waveform.getMeasuredWidth()) {
            editView.waveform.scrollBy(delta, 0);
          }

          // Add buttons follow whether time 0 is available.
          if (editView.isPositionAvailable(0L)) {
            editView.enableAddButtons();
          } else {
            editView.disableAddButtons();
          }

          editView.loopPanel.playPosition = position;
          // The pending hide is cancelled and then reposted 1000 ms after the seek, so the
          // duration stays visible for about a second.
          editView.handler.removeCallbacks(editView.hidePlayDuration);

          editView.bridge.player.seekToIndex((int) position);
          editView.handler.postDelayed(editView.hidePlayDuration, 1000);
          break;

          case R.id.imageButtonPlay:
              // With focus granted, a click during a transient loss is ignored. Without focus,
              // getActivityState requests it, and only a result of 1 proceeds. Both arms call
              // togglePlayback, so playing does not change the outcome here.
              if (editView.getAudioFocusGranted()) {
                  // ignore the click while audio focus is transiently lost
                  if (editView.getAudioTransientLossOnClick()) {
                      return;
                  }
                  playCount++;
                  if (!playing) {
                      // The playing field is not changed here, only through bridge.togglePlayback.
                      editView.bridge.togglePlayback();
                  } else {
                      editView.bridge.togglePlayback();
                  }
              } else if (editView.bridge.getActivityState() == 1) {
                  playCount++;
                  if (!playing) {
                      editView.bridge.togglePlayback();
                  } else {
                      editView.bridge.togglePlayback();
                  }
              }
              break;

    case R.id.imageButtonRepeat:
      repeatCount++;
      // The new state is the inverse of the button's current selection, so an unselected button
      // becomes enabled.
      repeatEnabled = !repeatButton.isSelected();
      setRepeatState(repeatEnabled);
      break;
    }
  }
}
