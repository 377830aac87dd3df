/*
 * Handles two clicks chosen by kind. Kind 0 expects a MotivActivity as target and disables its
 * video prompt. Any other kind expects an AnalyticsConsentSheet and resets its consent prompt. A
 * target of the wrong type for its kind throws ClassCastException.
 */
package app.motiv.callbacks;

import android.view.View;

import analytics.consent.AnalyticsConsentSheet;
import app.core.MediaStoreUtils;
import com.galrera.motiv.MotivActivity;

public final class OwnerClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MotivActivity motivActivity = (MotivActivity) this.target;
                motivActivity.disableVideoPrompt();
                return;
            default:
                AnalyticsConsentSheet analyticsConsentSheet = (AnalyticsConsentSheet) this.target;
                // Clearing the flag lets the analytics prompt show again. Settings are refreshed
                // before the sheet is dismissed.
                MediaStoreUtils.putBoolean(analyticsConsentSheet.getContext(), "hasShownAnalyticsPrompt", false);
                analyticsConsentSheet.tabFragment.libraryFragment.notifyAboutChanged();
                analyticsConsentSheet.dismiss();
                return;
        }
    }

    /**
     * kind is fixed at construction and selects which cast onClick makes.
     */
    public OwnerClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
