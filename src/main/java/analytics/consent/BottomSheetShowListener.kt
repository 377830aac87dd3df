package analytics.consent

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Expands the bottom sheet to full height once its dialog is shown.
 */
class BottomSheetShowListener constructor(val owner: AnalyticsConsentSheet) :
    DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // The cast fails unless this listener is attached to a BottomSheetDialog.
        val dialog: BottomSheetDialog = di as BottomSheetDialog
        // If the sheet view is absent, nothing is changed.
        val bottomSheet: View? = dialog.findViewById(com.galrera.motiv.R.id.design_bottom_sheet)
        // Expand the bottom sheet
        bottomSheet?.let {
            val sheetBehavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(it)
            // Set the height to MATCH_PARENT
            val params = bottomSheet.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            // The params are assigned back so the view picks up the changed height.
            bottomSheet.layoutParams = params
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheetBehavior.skipCollapsed = false
        }
    }
}
