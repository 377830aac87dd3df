/*
 * Click handler that passes option 1 to the owner's selectOption; the Option0 and Option2
 * listeners pass 0 and 2 the same way.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class Option1ClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public Option1ClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectOption(1);
    }
}
