/*
 * Returns the editor's playback UI to the selection start, reading and writing fields of the
 * shared EditUiView. On tab 1 it only marks the loop panel as not playing. On other tabs it moves
 * the loop panel position and playhead to the selection's left timestamp, enables or disables the
 * add buttons for that spot, and repositions and redraws the play-duration window. Unless repeat
 * is on, it also stops the loop panel.
 */
package app.editor;

import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.PlayDurationView;
import com.galrera.motiv.edit.view.SelectedAreaView;

public class PlayheadUpdateTask implements Runnable {
    public final EditUiView editView;

    public PlayheadUpdateTask(EditUiView editUiView) {
        this.editView = editUiView;
    }

    @Override
    public void run() {
        float windowX = 0.0f;
        // On tab 1 the play position, playhead and add buttons stay as they are, but the delayed
        // hide below is still posted.
        if (this.editView.tabLayout.getSelectedTabPosition() == 1) {
            PlaybackControls playbackControls = this.editView.loopPanel;
            playbackControls.playButton.setSelected(false);
            playbackControls.playing = false;
        } else {
            EditUiView editUiView = this.editView;
            long leftTimeStamp = (long) editUiView.selectedArea.getLeftTimeStamp();
            // The add buttons stay enabled only when no marker lies within 1000 ms of the
            // selection's left edge.
            if (editUiView.isPositionAvailable(leftTimeStamp)) {
                editUiView.enableAddButtons();
            } else {
                editUiView.disableAddButtons();
            }
            editUiView.loopPanel.playPosition = leftTimeStamp;
            editUiView.playHead.setPlayHeadPosition(leftTimeStamp);
            SelectedAreaView selectedAreaView = editUiView.selectedArea;
            // Tab 0 anchors the duration window at the selection's left x, other tabs at minSpacing.
            if (editUiView.tabLayout.getSelectedTabPosition() == 0) {
                windowX = selectedAreaView.mLeftX;
            } else {
                windowX = selectedAreaView.minSpacing;
            }
            PlayDurationView playDurationView = editUiView.playDuration;
            playDurationView.setWindowPosition(windowX, leftTimeStamp);
            playDurationView.invalidate();
            PlaybackControls playbackControls2 = editUiView.loopPanel;
            // With repeat enabled, the play button stays selected and playing stays true.
            if (!playbackControls2.repeatEnabled) {
                playbackControls2.playButton.setSelected(false);
                editUiView.loopPanel.playing = false;
            }
        }
        // Runs on every path and schedules editView.hidePlayDuration one second later.
        this.editView.handler.postDelayed(this.editView.hidePlayDuration, 1000);
    }
}
