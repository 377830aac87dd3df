package app.motiv.callbacks;

import android.view.View;

import com.galrera.motiv.WelcomeCardsActivity;

/**
 * Clears the USB connection listener and closes the welcome cards.
 */
public class WelcomeCloseListener implements View.OnClickListener {
    public final WelcomeCardsActivity activity;

    public WelcomeCloseListener(WelcomeCardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Cleared before finishing so the controller no longer holds a listener tied to this
        // screen.
        activity.app.controller.connectionListener = null;
        activity.finish();
    }
}
