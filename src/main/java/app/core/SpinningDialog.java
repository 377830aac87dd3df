/*
 * Borderless loading spinner dialog with no title and a transparent window. showSpinner builds
 * one, posts its display to the main thread and returns at once. Given a positive delay, it also
 * posts a second task that dismisses the spinner after that many milliseconds. Exceptions in
 * either task are printed and swallowed.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

public class SpinningDialog extends AlertDialog
{
    public SpinningDialog(Context context)
    {
        super(context, 0);

        @SuppressLint("InflateParams")
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_spinning, null);
        setView(v);

        // Removing the title, clearing the background and setting the content view directly leave
        // only the spinner layout, without the alert frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.color_transparent);
        setContentView(v);

    }

    /**
     * Returns before the dialog is shown, since show runs in a posted task; the caller can still
     * keep the reference and dismiss it.
     */
    public static AlertDialog showSpinner(final Context context, final long delayTime)
    {
        final AlertDialog spinner = new SpinningDialog(context);
        // Posting to the main looper lets callers on any thread use this, because the dialog must
        // be shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Back and outside touches can't cancel it, so it stays up until the delay
                    // task or the caller dismisses it.
                    spinner.setCancelable(false);
                    spinner.setCanceledOnTouchOutside(false);
                    spinner.show();

                    // A delay of zero or less means no automatic dismissal; the caller must
                    // dismiss it.
                    if (delayTime > 0) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The context must be an Activity, or this cast throws inside the
                                // posted task.
                                Activity a = (Activity)context;
                                if (a != null) {
                                    if (!a.isFinishing() || !a.isDestroyed()) {
                                        // Only dismisses a spinner that is still showing, so an
                                        // earlier dismissal by the caller does no harm.
                                        if (spinner != null && spinner.isShowing())
                                            try {
                                                spinner.dismiss();
                                            } catch (Exception e) { e.printStackTrace(); }
                                    }
                                }

                            }
                        }, delayTime);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        return spinner;
    }

}
