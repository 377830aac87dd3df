/*
 * Polls the player's progress every 100 ms on the thread that runs it and posts each value to the
 * UI handler. That handler updates the progress bar and, at exactly 100, marks enhancement ready,
 * sets enhanceBypassed and refreshes the panel. Setting that flag is what ends this loop, so a few
 * extra posts can go out before the loop sees it.
 */
package app.editor;

import com.galrera.motiv.edit.view.EditUiView;

public class ProgressPollTask implements Runnable {
    public final EditUiView editView;

    public ProgressPollTask(EditUiView editUiView) {
        this.editView = editUiView;
    }

    @Override
    public void run() {
        while (true) {
            EditUiView editUiView = this.editView;
            // Exits once progress passes 100 or the UI side sets enhanceBypassed.
            if (editUiView.analysisProgress > 100 || editUiView.enhanceBypassed) {
                return;
            }
            // analysisProgress is written here and read later by the posted runnable, so the bar
            // may show a newer value than the one current when the post was made.
            editUiView.analysisProgress = editUiView.bridge.player.getProgress();
            this.editView.handler.post(new Runnable() {
                @Override
                public void run() {
                    EditUiView editUiView = ProgressPollTask.this.editView;
                    editUiView.analyzeProgressBar.setProgress(editUiView.analysisProgress);
                    if (ProgressPollTask.this.editView.analysisProgress == 100) {
                        ProgressPollTask.this.editView.enhanceReady = true;
                        ProgressPollTask.this.editView.enhanceBypassed = true;
                        ProgressPollTask.this.editView.updateEnhancePanelVisibility();
                    }
                }
            });
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
