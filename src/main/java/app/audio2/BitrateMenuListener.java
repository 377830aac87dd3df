/*
 * Handles a choice in the AAC bit-rate popup. Each of the three known items logs its label, stores
 * the matching bit rate in the fragment and starts conversion of the tracks given at construction.
 * The conversion type is set by FileMenuListener before this listener is attached, and any other
 * item id does nothing.
 */
package app.audio2;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import analytics.consent.AnalyticsManager;
import app.audio.FileConversionBase;
import com.galrera.motiv.R;

import java.util.ArrayList;

public class BitrateMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final RecordingFragment fragment;
    public final ArrayList tracks;

    public BitrateMenuListener(RecordingFragment fragment, ArrayList tracks) {
        this.fragment = fragment;
        this.tracks = tracks;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_format_96:
                AnalyticsManager.tracker.logConversion("AAC(96 KBPS)");
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_96;
                fragment.startConversion(tracks);
                break;
            case R.id.action_format_128:
                AnalyticsManager.tracker.logConversion("AAC(128 KBPS)");
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_128;
                fragment.startConversion(tracks);
                break;
            case R.id.action_format_256:
                AnalyticsManager.tracker.logConversion("AAC(256 KBPS)");
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_256;
                fragment.startConversion(tracks);
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }
}
