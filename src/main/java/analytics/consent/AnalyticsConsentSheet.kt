/*
 * Shows a bottom sheet asking whether analytics data may be shared, with the privacy and cookie
 * policy titles in its message made into tappable links. onCreateDialog adds a listener that
 * expands the sheet when it is shown. onCreateView inflates the layout, finds each required view,
 * builds the binding, and sets up colors, spans and listeners. The binding is shared state: it is
 * set in onCreateView and cleared in onDestroy, and updateRadioButtons reads it in between.
 */
package analytics.consent

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import app.oblanex.AnalyticsSheetBinding
import app.oblanex.FirmwareParser
import app.main.MainTabsFragment
import app.motiv.callbacks.OwnerClickListener
import prefs.PreferenceHelper

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet modal dialog providing optional analytics data sharing. The defaults give the
 * no-argument constructor that the fragment manager uses to recreate a sheet from saved state;
 * MotivActivity then removes it.
 */
class AnalyticsConsentSheet constructor(
    mTabFragment: MainTabsFragment? = null,
    private val analyticsEnabled: Boolean = false
) : BottomSheetDialogFragment() {
    @JvmField val tabFragment: MainTabsFragment? = mTabFragment
    @JvmField var binding: AnalyticsSheetBinding? = null
    /**
     * Filled by initTextColors: slot 0 holds the primary text color for the unchecked option and
     * slot 1 the branded color for the checked one.
     */
    @JvmField val textColors = arrayOfNulls<ColorStateList?>(2)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The show listener gets this sheet as its owner and expands the dialog to full height
        // once it appears.
        return BottomSheetDialog(requireContext(), theme).apply {
            setOnShowListener(BottomSheetShowListener(owner = this@AnalyticsConsentSheet))
        }
    }

    /**
     * Shows the stored preference: the chosen button is checked and tinted with textColors[1], and
     * the other is tinted with textColors[0].
     */
    fun updateRadioButtons(context: Context) {
        // Requires onCreateView to have run; the binding is cleared again in onDestroy.
        val binding = this.binding!!
        val preferences = PreferenceHelper.getDefaultSharedPreferences(context)
        // A missing key counts as opted in, so with no stored value Share is checked.
        val optIn = preferences.getBoolean("prefsCheckboxSendAnalytics", true)

        if (optIn) {
            binding.radioShare.isChecked = true
            binding.radioShare.setTextColor(textColors[1])
            binding.radioShare.buttonTintList = textColors[1]
            binding.radioDontShare.setTextColor(textColors[0])
            binding.radioDontShare.buttonTintList = textColors[0]
        } else {
            binding.radioDontShare.isChecked = true
            binding.radioShare.setTextColor(textColors[0])
            binding.radioShare.buttonTintList = textColors[0]
            binding.radioDontShare.setTextColor(textColors[1])
            binding.radioDontShare.buttonTintList = textColors[1]
        }
    }

    /**
     * Needs the fragment to be attached, because requireContext throws otherwise.
     */
    fun initTextColors() {
        textColors[0] = ColorStateList.valueOf(
            requireContext().getColor(com.galrera.motiv.R.color.color_text_primary))
        textColors[1] = ColorStateList.valueOf(
            requireContext().getColor(com.galrera.motiv.R.color.color_app_branded))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            com.galrera.motiv.R.layout.dialog_analytics_bottom_sheet,
            container,
            false
        )

        // A required child view that is missing is reported by its resource name.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup either gives the typed view or ends onCreateView with a NullPointerException
        // naming the missing resource; a view of the wrong type fails the cast with
        // ClassCastException instead.
        val radioGroup = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.analytics_radio_group) as RadioGroup?
            ?: missingView(com.galrera.motiv.R.id.analytics_radio_group)
        // The inflated root must be a ScrollView, or this cast throws.
        val scrollView = view as ScrollView
        val doneButton = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.done_button) as Button?
            ?: missingView(com.galrera.motiv.R.id.done_button)
        val radioDontShare = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.radio_dont_share) as RadioButton?
            ?: missingView(com.galrera.motiv.R.id.radio_dont_share)
        val radioShare = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.radio_share) as RadioButton?
            ?: missingView(com.galrera.motiv.R.id.radio_share)
        val txtModalHeader = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.txt_modal_header) as TextView?
            ?: missingView(com.galrera.motiv.R.id.txt_modal_header)
        val txtModalMessage = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.txt_modal_message) as TextView?
            ?: missingView(com.galrera.motiv.R.id.txt_modal_message)
        val txtModalTitle = FirmwareParser.findChildViewById(view, com.galrera.motiv.R.id.txt_modal_title) as TextView?
            ?: missingView(com.galrera.motiv.R.id.txt_modal_title)

        val binding = AnalyticsSheetBinding(
            scrollView,
            radioGroup,
            scrollView,
            doneButton,
            radioDontShare,
            radioShare,
            txtModalHeader,
            txtModalMessage,
            txtModalTitle
        )
        this.binding = binding
        // Must come before updateRadioButtons below, or that method would apply the still-null
        // color slots.
        initTextColors()
        val privacyPolicySpan = PrivacyPolicySpan(fragment = this)
        val cookiePolicySpan = CookiePolicySpan(fragment = this)
        val privacyString = resources.getString(com.galrera.motiv.R.string.txt_privacy_policy_title)
        val cookiesString = resources.getString(com.galrera.motiv.R.string.txt_cookie_policy_title)
        val textString = resources.getString(com.galrera.motiv.R.string.txt_analytics_prompt)

        // The prompt resource is a format string whose two placeholders get the privacy title and
        // then the cookie title.
        val modalBodyText = String.format(textString, privacyString, cookiesString)

        // Each title is found by its first occurrence in the formatted text, and both must be
        // present, because an index of -1 makes setSpan throw.
        val privacySpanIndex = modalBodyText.indexOf(privacyString)
        val cookiesSpanIndex = modalBodyText.indexOf(cookiesString)

        val span = SpannableString(modalBodyText)
        // The span covers only the title's characters: a 14-character title found at offset 40
        // covers positions 40 to 53.
        span.setSpan(
            privacyPolicySpan,
            privacySpanIndex,
            privacySpanIndex + privacyString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            cookiePolicySpan,
            cookiesSpanIndex,
            cookiesSpanIndex + cookiesString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        binding.txtModalMessage.text = span
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
        // policy links would not open.
        binding.txtModalMessage.movementMethod = LinkMovementMethod.getInstance()
        // A radio button is preselected from preferences, and the Done button enabled and made
        // fully opaque, only when analytics is enabled; otherwise they keep the state the layout
        // gives them.
        if (analyticsEnabled) {
            binding.doneButton.isEnabled = true
            updateRadioButtons(context = requireActivity().applicationContext)
            binding.doneButton.isEnabled = true
            binding.doneButton.alpha = 1.0f
        }
        // Attached after the preselection above, so checking a button from preferences never
        // reaches this listener; only later changes do.
        binding.radioGroup.setOnCheckedChangeListener(AnalyticsOptInListener(this))
        binding.doneButton.setOnClickListener(OwnerClickListener(this, 1))
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, updateRadioButtons would fail on its !! read.
        binding = null
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
