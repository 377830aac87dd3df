package app.motiv.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galrera.motiv.MotivActivity;

public final class MarketLinkClickListener implements View.OnClickListener {
    public final MotivActivity activity;
    public final Context context;

    @Override
    public final void onClick(View view) {
        MotivActivity motivActivity = this.activity;
        Context context = this.context;
        // The video prompt is turned off once the store page has been launched. startActivity throws
        // ActivityNotFoundException when no app handles market links.
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.video")));
            motivActivity.disableVideoPrompt();
        } catch (ActivityNotFoundException e) {
        }
    }

    public MarketLinkClickListener(MotivActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }
}
