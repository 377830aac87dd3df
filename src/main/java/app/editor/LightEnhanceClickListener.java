/*
 * Click handler that switches the edit view to the LIGHT enhancer mode, refreshes the mode buttons
 * and shows the low-enhance description.
 */
package app.editor;

import android.view.View;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;

public class LightEnhanceClickListener implements View.OnClickListener {
    public final EditUiView view;

    public LightEnhanceClickListener(EditUiView view) {
        this.view = view;
    }

    /**
     * The clicked View parameter hides the field, so the field is reached as this.view.
     */
    @Override
    public void onClick(View view) {
        // Set the current enhance mode to LIGHT.
        this.view.enhanceMode = AudioEnhancerPlugin.AudioEnhancerMode.LIGHT;
        this.view.updateEnhanceModeButtons();
        // Display enhance description
        this.view.enhanceButtonDescriptionView
                .setText(this.view.context.getString(R.string.txt_enhance_low_description));
    }
}
