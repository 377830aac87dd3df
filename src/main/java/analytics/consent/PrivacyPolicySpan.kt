/*
 * Makes the privacy policy title a link. On tap it sends an ACTION_VIEW intent for the URL held in
 * a string resource. The link is drawn in the branded color in place of the default link color.
 */
package analytics.consent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Opens privacy policy in web browser.
 */
class PrivacyPolicySpan constructor(
    private val fragment: AnalyticsConsentSheet
) : ClickableSpan() {

    override fun onClick(view: View) {
        val to = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(fragment.resources.getString(com.galrera.motiv.R.string.privacy_policy_url_link))
        )
        try {
            fragment.context!!.startActivity(
                to,
                null
            )
        } catch (e: ActivityNotFoundException) {
            // A missing browser only logs the error and does not crash.
            e.printStackTrace()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = fragment.context!!.getColor(com.galrera.motiv.R.color.color_app_branded)
    }
}
