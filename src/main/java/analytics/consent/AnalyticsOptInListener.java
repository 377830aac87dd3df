/*
 * Handles a change on the consent sheet's radio group. The checked option gets textColors[1] for
 * its text and button tint, the other option gets textColors[0], and the choice is saved under
 * prefsCheckboxSendAnalytics. Choosing radioShare then initializes analytics and starts a session.
 * Any other id clears tracking data and swaps AnalyticsManager.tracker for a no-op. Either way the
 * Done button becomes enabled and fully opaque.
 */
package analytics.consent;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import prefs.PreferenceHelper;

import java.util.Objects;

/**
 * A {@link RadioGroup.OnCheckedChangeListener} that stores the user's analytics choice made with
 * {@code radioShare} or {@code radioDontShare}.
 */
public final class AnalyticsOptInListener implements RadioGroup.OnCheckedChangeListener {
  /**
   * Supplies the view binding, the two colors and the context; each access to binding throws
   * NullPointerException if it is null.
   */
  public final AnalyticsConsentSheet consentSheet;

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    AnalyticsConsentSheet sheet = consentSheet;
    // Any id other than radioShare's is treated as opting out, including the -1 that RadioGroup
    // passes when the check is cleared.
    if (checkedId
        == ((RadioButton) Objects.requireNonNull(sheet.binding).radioShare).getId()) {
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioShare)
          .setTextColor(sheet.textColors[1]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioShare)
          .setButtonTintList(sheet.textColors[1]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioDontShare)
          .setTextColor(sheet.textColors[0]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioDontShare)
          .setButtonTintList(sheet.textColors[0]);
      // Opted in: store the choice and start analytics
      SharedPreferences.Editor editor = PreferenceHelper.getPreferences(sheet.getContext()).edit();
      editor.putBoolean("prefsCheckboxSendAnalytics", true);
      // apply updates the in-memory preferences at once and writes to disk in the background.
      editor.apply();
      AnalyticsManager.initialize(sheet.getContext(), true);
    } else {
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioShare)
          .setTextColor(sheet.textColors[0]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioShare)
          .setButtonTintList(sheet.textColors[0]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioDontShare)
          .setTextColor(sheet.textColors[1]);
      ((RadioButton) Objects.requireNonNull(sheet.binding).radioDontShare)
          .setButtonTintList(sheet.textColors[1]);
      // Opted out: store the choice, clear the tracker and switch to a no-op one
      SharedPreferences.Editor editor = PreferenceHelper.getPreferences(sheet.getContext()).edit();
      editor.putBoolean("prefsCheckboxSendAnalytics", false);
      editor.apply();
      // Called on whatever tracker is current; after an earlier opt-out that is already the no-op,
      // so nothing happens.
      AnalyticsManager.tracker.clearTrackingData();
      // Only this reference changes. analytics.consent.AnalyticsTracker.instance is kept, and
      // AnalyticsManager.initialize puts it back.
      AnalyticsManager.tracker = new NoOpAnalyticsTracker();
    }
    ((Button) Objects.requireNonNull(sheet.binding).doneButton).setEnabled(true);
    ((Button) Objects.requireNonNull(sheet.binding).doneButton).setAlpha(1.0F);
  }

  public AnalyticsOptInListener(AnalyticsConsentSheet analyticsConsentSheet) {
    this.consentSheet = analyticsConsentSheet;
  }
}
