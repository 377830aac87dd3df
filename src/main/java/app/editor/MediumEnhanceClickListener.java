package app.editor;

import android.view.View;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;

public class MediumEnhanceClickListener implements View.OnClickListener {
    public final EditUiView editView;

    public MediumEnhanceClickListener(EditUiView editUiView) {
        this.editView = editUiView;
    }

    @Override
    public void onClick(View v) {
        // Set the mode before refreshing so updateEnhanceModeButtons shows MEDIUM as selected; the
        // description text is replaced afterwards.
        this.editView.enhanceMode = AudioEnhancerPlugin.AudioEnhancerMode.MEDIUM;
        this.editView.updateEnhanceModeButtons();
        this.editView.enhanceButtonDescriptionView.setText(this.editView.context.getString(R.string.txt_enhance_medium_description));
    }
}
