/*
 * Handles a tap in the options popup of select mode by taking the marked rows from the owner's
 * recordings fragment and acting on them. Share and delete hand the rows straight to the fragment.
 * WAV and FLAC conversions store the target format on the fragment and then start the conversion.
 * AAC instead opens a second popup of bit rates; a pick there continues the conversion through
 * BitrateMenuListener, and a dismissal is cleared by FileOptionsDismissListener.
 */
package app.main;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import analytics.consent.AnalyticsManager;
import app.audio.FileConversionBase;
import app.audio2.BitrateMenuListener;
import app.audio2.RecordingFragment;
import app.audio2.RecordingItem;
import app.core.MediaStoreUtils;
import com.galrera.motiv.R;

import java.util.ArrayList;

/**
 * Handles the options popup of select mode. Each action applies to the marked recordings, as
 * FileMenuListener applies it to one file.
 */
public class FileOptionsItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MainTabsFragment owner;

    public FileOptionsItemClickListener(MainTabsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        RecordingFragment fragment = owner.myRecordingsFragment;
        // In select mode the player panel is hidden, so this is the list of marked rows.
        ArrayList<RecordingItem> marked = fragment.currentSelection();
        // An item id that matches no case does nothing.
        switch (item.getItemId()) {
            case R.id.action_file_share:
                fragment.shareRecordings(marked);
                break;
            case R.id.action_file_convert_to_wav:
                // The format and bit rate go on the fragment before startConversion is called; WAV
                // and FLAC take no bit rate.
                fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_WAV;
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                AnalyticsManager.tracker.logConversion("WAV");
                fragment.startConversion(marked);
                break;
            case R.id.action_file_convert_to_flac:
                fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_FLAC;
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                AnalyticsManager.tracker.logConversion("FLAC");
                fragment.startConversion(marked);
                break;
            case R.id.action_file_convert_to_aac:
                Activity activity = owner.getActivity();
                // With no activity, the AAC choice does nothing and no popup opens.
                if (activity != null) {
                    // The bit rate menu opens at the options button; BitrateMenuListener starts
                    // the conversion once a rate is picked.
                    owner.tempFileOptionsMenu = new PopupMenu(owner.context, activity.findViewById(R.id.imageViewMyRecOptions));
                    owner.tempFileOptionsMenu.inflate(R.menu.menu_player_file_format);
                    // Labels are picked by the BitRate ordinal, so the label array must follow the
                    // enum's order.
                    String[] labels = MediaStoreUtils.getBitRateLabels(owner.context);
                    owner.tempFileOptionsMenu.getMenu().findItem(R.id.action_format_96).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_96.ordinal()]);
                    owner.tempFileOptionsMenu.getMenu().findItem(R.id.action_format_128).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_128.ordinal()]);
                    owner.tempFileOptionsMenu.getMenu().findItem(R.id.action_format_256).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_256.ordinal()]);
                    fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_AAC;
                    // Keeps select mode aware of the new popup; the dismiss listener recomputes
                    // the flag from both menu fields when either popup closes.
                    owner.fileMenuShowing = true;
                    owner.tempFileOptionsMenu.show();
                    owner.tempFileOptionsMenu.setOnMenuItemClickListener(new BitrateMenuListener(fragment, marked));
                    owner.tempFileOptionsMenu.setOnDismissListener(new FileOptionsDismissListener(owner));
                }
                break;
            case R.id.action_file_delete:
                // The same -1 is always passed, whatever was marked.
                fragment.confirmDelete(marked, -1);
                break;
        }
        // False for every item, so the popup never reports the click as consumed.
        return false;
    }
}
