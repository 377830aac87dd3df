/*
 * Progress dialog built from a custom layout. Its title, message, bar, count and percent views are
 * looked up once in the constructor and kept in fields. Callers update it with setMessageText,
 * setPercentProgress and setCountText. CancelClickListener calls cancelCallback, so the callback
 * must be assigned before such a listener can fire.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

import java.text.NumberFormat;

public class ProgressDialog2 extends AlertDialog
{
    public interface CancelCallback {
        void onCancel();
    }

    public ProgressDialog2(Context context, boolean showCompletedText) {
        // Theme id 0 makes the dialog resolve its theme from the context's alert dialog theme.
        super(context, 0);

        this.context = context;
        this.showCompletedText = showCompletedText;

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null);
        setView(view);
        titleView = view.findViewById(R.id.textDialogTitle);
        messageView = view.findViewById(R.id.textDialogMsg);
        progressBar = view.findViewById(R.id.progressBar);
        cancelButton = view.findViewById(R.id.buttonCancel);
        countView = view.findViewById(R.id.textCount);
        percentView = view.findViewById(R.id.textProgress);
        // Positional format for the current and total counts: 3 and 10 become "3/10".
        progressFormat = "%1$d/%2$d";
        percentFormat = NumberFormat.getPercentInstance();
        // No decimals, so a fraction of 0.456 is shown as 46%.
        percentFormat.setMaximumFractionDigits(0);
    }

    public void setMessageText(String text)
    {
        messageView.setText(text);
        // Made visible on every call, so the message stays shown once any text is set.
        messageView.setVisibility(View.VISIBLE);
    }

    public void setPercentProgress(int progress)
    {
        progressBar.setProgress(progress);
        // Progress is taken as 0 to 100 and scaled to a fraction: 45 becomes 0.45, which the
        // percent format shows as 45%.
        String percentStr = percentFormat.format((double)progress / 100.0);
        if (showCompletedText) {
            // Appends the completed label after a space, giving the percent followed by that
            // label.
            percentStr = percentStr + " " + context.getResources().getString(R.string.txt_completed_text);
        }
        percentView.setText(percentStr);
    }

    public void setCountText(int pos, int dataSize)
    {
        String posStr = String.format(progressFormat, pos, dataSize);
        countView.setText(posStr);
    }

    /**
     * Kept in order to read the completed label from resources.
     */
    public Context context;
    /**
     * Called by CancelClickListener without a null check.
     */
    public CancelCallback cancelCallback;
    public boolean showCompletedText;
    public TextView titleView;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button cancelButton;
    public TextView countView;
    public TextView percentView;
    public String progressFormat;
    public NumberFormat percentFormat;
}
