/*
 * Click listener that ignores the owner it is given and keeps no state, so it holds no reference
 * to the fragment.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(AdvancedSettingsFragment owner) {
    }

    @Override
    public void onClick(View v) {
        // consumes the click without doing anything
    }
}
