/*
 * Click handler that closes the fragment's sort sheet if it exists and is showing; otherwise the
 * click does nothing.
 */
package app.audio2;

import android.view.View;

public class DismissDialogListener implements View.OnClickListener {

    public final RecordingFragment owner;

    public DismissDialogListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.sortSheet != null && owner.sortSheet.isShowing()) {
            owner.sortSheet.dismiss();
        }
    }

}
