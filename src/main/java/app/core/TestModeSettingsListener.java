/*
 * Confirm handler for test-mode settings. It reads bit rate, period and server URL from three
 * fields and checks them. Any error text goes to onResult; otherwise it calls onAction with the
 * parsed numbers and the URL as typed. The dialog is dismissed in both cases.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.R;

public class TestModeSettingsListener implements View.OnClickListener {

    public final EditText bitrateField;
    public final EditText periodField;
    public final EditText urlField;
    public final Context context;
    public final AlertDialog dialog;
    public final DialogFactory.ActionCallback callback;
    public final DialogFactory.FileAction item;

    public TestModeSettingsListener(EditText bitrateText, EditText periodText, EditText serverUrlText,
                             Context context, AlertDialog dialog, DialogFactory.ActionCallback callback, DialogFactory.FileAction item) {
        this.bitrateField = bitrateText;
        this.periodField = periodText;
        this.urlField = serverUrlText;
        this.context = context;
        this.dialog = dialog;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        String bitrate = bitrateField.getText().toString().trim();
        String period = periodField.getText().toString().trim();
        String url = urlField.getText().toString().trim();
        String errorText = null;
        int parsedBitrate = 0;
        int parsedPeriod = 0;
        Resources res = context.getResources();
        // If either field is empty or not an int, both values stay 0 and the periods error is set.
        try {
            parsedBitrate = Integer.parseInt(bitrate);
            parsedPeriod  = Integer.parseInt(period);
        } catch(NumberFormatException e) {
            errorText = res.getString(R.string.txt_test_mode_periods_error);
        }
        //check url
        int i = url.indexOf('<');
        if(i > 0) {
            String local = url.substring(i + 1);
            int j = local.indexOf('<');
            if(j > 0) {
                String full = url.substring(0, i);
                if(!URLUtil.isValidUrl(full)) {
                    errorText = res.getString(R.string.txt_test_mode_server_url_error);
                }
            } else {
                errorText = res.getString(R.string.txt_test_mode_server_url_missing_credential_error);
            }
        } else {
            errorText = res.getString(R.string.txt_test_mode_server_url_missing_credential_error);
        }

        if( errorText != null ) {
            dialog.dismiss();
            callback.onResult(errorText, item);
        } else {
            dialog.dismiss();
            // The URL is passed whole, credential segments included.
            callback.onAction(view, parsedBitrate, parsedPeriod, url, item);
        }
    }

}
