/*
 * Makes the cookie policy title in the consent message a link. A tap opens the URL from a string
 * resource with an ACTION_VIEW intent, and drawing uses the branded color.
 */
package analytics.consent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Opens cookie policy in web browser.
 */
class CookiePolicySpan constructor(
    private val fragment: AnalyticsConsentSheet
) : ClickableSpan() {

    override fun onClick(view: View) {
        val to = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(fragment.resources.getString(com.galrera.motiv.R.string.cookie_policy_url))
        )
        try {
            fragment.context!!.startActivity(
                to,
                null
            )
        } catch (e: ActivityNotFoundException) {
            // If no app can open the URL, the tap only logs the exception.
            e.printStackTrace()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = fragment.context!!.getColor(com.galrera.motiv.R.color.color_app_branded)
    }
}
