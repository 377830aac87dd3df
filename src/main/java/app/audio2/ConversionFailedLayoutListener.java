/*
 * Shows a dialog about a failed conversion once the sliding layout has been laid out. It reads the
 * failed file name from the fragment's shared preferences and formats it into a message. It then
 * removes the key, so each recorded failure is reported once.
 */
package app.audio2;

import android.content.SharedPreferences;
import android.view.ViewTreeObserver;

import app.core.DialogFactory;
import app.main.MainTabsFragment;

import com.galrera.motiv.R;

public class ConversionFailedLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final RecordingFragment owner;

    public ConversionFailedLayoutListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // Once laid out, report a failed conversion remembered in the preferences.
        owner.slidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Nothing happens unless the host exists and is on the recordings tab. In that case the
        // preference key is left in place.
        if (owner.host != null && ((MainTabsFragment) owner.host).isMyRecordingsTab()) {

            SharedPreferences sharedPreferences = owner.prefs;
            String fileName = sharedPreferences.getString("failedConversionFileName", null);

            if (fileName != null) {
                String message = String.format(owner.appResources.getString(R.string.txt_conversion_failed_message),
                        fileName);

                // The dialog factory receives the title, the message and the button label in that
                // order.
                String[] buttonText = {owner.appResources.getString(R.string.txt_conversion_failed_title), message, owner.appResources.getString(R.string.txt_ok_button)};

                DialogFactory.showTwoButtonDialog(owner.context, buttonText, owner.dialogActionListener, DialogFactory.FileAction.CONVERSION_FAIL);

                // Forget about the failed conversion.
                sharedPreferences.edit().remove("failedConversionFileName").apply();
            }

        }
    }
}
