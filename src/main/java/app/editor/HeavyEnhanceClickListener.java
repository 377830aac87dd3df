/*
 * Click handler that switches the edit view to HEAVY enhancement, refreshes the mode buttons and
 * shows the high-strength description text.
 */
package app.editor;

import android.view.View;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;

public class HeavyEnhanceClickListener implements View.OnClickListener {
    public final EditUiView editView;

    public HeavyEnhanceClickListener(EditUiView editUiView) {
        this.editView = editUiView;
    }

    @Override
    public void onClick(View v) {
        // Assigned before the refresh so that updateEnhanceModeButtons already reads HEAVY.
        this.editView.enhanceMode = AudioEnhancerPlugin.AudioEnhancerMode.HEAVY;
        this.editView.updateEnhanceModeButtons();
        this.editView.enhanceButtonDescriptionView.setText(this.editView.context.getString(R.string.txt_enhance_high_description));
    }
}
