/*
 * Click handler that forwards a button press to the progress dialog's cancel callback.
 */
package app.core;

import android.view.View;

public class CancelClickListener implements View.OnClickListener
{
    public final ProgressDialog2 dialog;

    public CancelClickListener(ProgressDialog2 view)
    {
        this.dialog = view;
    }

    @Override
    public void onClick(View view)
    {
        // The callback is called without a null check, so it must be set first.
        dialog.cancelCallback.onCancel();
    }

}
