/*
 * Holds the views of the analytics consent sheet so that callers reach the share choices, the done
 * button and the three texts through fields instead of lookups. The constructor only stores
 * references; its scrollView argument is not kept.
 */
package app.oblanex;

import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Views of layout dialog_analytics_bottom_sheet, as the Android build's view binding would hold
 * them. The root is the layout's ScrollView.
 */
public final class AnalyticsSheetBinding {
    public final ScrollView rootView;
    public final RadioGroup radioGroup;
    public final Button doneButton;
    public final RadioButton radioDontShare;
    public final RadioButton radioShare;
    public final TextView txtModalHeader;
    public final TextView txtModalMessage;
    public final TextView txtModalTitle;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public AnalyticsSheetBinding(ScrollView rootView, RadioGroup radioGroup, ScrollView scrollView,
            Button doneButton, RadioButton radioDontShare, RadioButton radioShare,
            TextView txtModalHeader, TextView txtModalMessage, TextView txtModalTitle) {
        this.rootView = rootView;
        this.radioGroup = radioGroup;
        this.doneButton = doneButton;
        this.radioDontShare = radioDontShare;
        this.radioShare = radioShare;
        this.txtModalHeader = txtModalHeader;
        this.txtModalMessage = txtModalMessage;
        this.txtModalTitle = txtModalTitle;
    }

    /**
     * Always the rootView passed in, never looked up again.
     */
    public ScrollView getRoot() {
        return rootView;
    }
}
