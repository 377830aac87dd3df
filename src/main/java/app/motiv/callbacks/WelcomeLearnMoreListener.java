package app.motiv.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galrera.motiv.WelcomeCardsActivity;

/**
 * Opens the overview page of the microphones from the welcome cards, which stay open.
 */
public class WelcomeLearnMoreListener implements View.OnClickListener {
    public final WelcomeCardsActivity activity;

    public WelcomeLearnMoreListener(WelcomeCardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The same overview link that the mic previews fall back to.
        Intent microsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/americas/motiv/overview"));
        // Without an app for ACTION_VIEW the tap has no visible effect.
        try {
            activity.startActivity(microsite);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
