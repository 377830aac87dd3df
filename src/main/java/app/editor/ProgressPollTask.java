package app.editor;

import com.galrera.motiv.edit.view.EditUiView;

public class ProgressPollTask implements Runnable {
    public final EditUiView editView;

    public ProgressPollTask(EditUiView editUiView) {
        this.editView = editUiView;
    }

    @Override
    public void run() {
        // Background loop that reads enhancer progress every 100 ms and posts each value to the UI
        // thread.
        while (true) {
            EditUiView editUiView = this.editView;
            // Exits once progress passes 100 or the UI side sets progressPollStopped.
            if (editUiView.enhanceProgress > 100 || editUiView.progressPollStopped) {
                return;
            }
            editUiView.enhanceProgress = editUiView.bridge.enhancer.getProgress();
            this.editView.handler.post(new Runnable() {
                @Override
                public void run() {
                    EditUiView editUiView = ProgressPollTask.this.editView;
                    editUiView.progressBar.setProgress(editUiView.enhanceProgress);
                    // Only an exact 100 finishes. Setting the stop flag here ends the loop on its
                    // next pass.
                    if (ProgressPollTask.this.editView.enhanceProgress == 100) {
                        ProgressPollTask.this.editView.enhanceFinished = true;
                        ProgressPollTask.this.editView.progressPollStopped = true;
                        ProgressPollTask.this.editView.onEnhanceFinished();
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
