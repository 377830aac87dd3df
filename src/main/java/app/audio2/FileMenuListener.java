/*
 * Routes choices from the per-file popup menu to the fragment. Artwork change and removal run
 * ArtworkUpdateTask on a new thread. WAV and FLAC conversion set convertFormat and bitRateMode
 * before calling startConversion. AAC conversion instead opens a second popup: BitrateMenuListener
 * supplies the bit rate, and MenuDismissListener clears formatMenuShowing. Edit and AAC act on the
 * track passed in, while the other cases use the fragment's currentRecording() or
 * currentSelection().
 */
package app.audio2;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import analytics.consent.AnalyticsManager;
import app.audio.FileConversionBase;
import app.core.MediaStoreUtils;
import com.galrera.motiv.R;
import com.galrera.motiv.edit.EditActivity;
import prefs.PreferenceHelper;

import java.util.ArrayList;

public class FileMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final RecordingFragment fragment;
    public final RecordingItem track;
    public final int anchorId;

    public FileMenuListener(RecordingFragment fragment, int anchorId, RecordingItem track) {
        this.fragment = fragment;
        this.anchorId = anchorId;
        this.track = track;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_file_change_artwork:
                AnalyticsManager.tracker.logChangeArtwork();
                // notify true reports success through the fragment's handler instead of posting
                // MediaTask mode 1, and ArtworkSetTask passes pickerPending to logArtworkAdded.
                fragment.pickerPending = true;
                new Thread(new ArtworkUpdateTask(fragment, true)).start();
                break;
            case R.id.action_file_add_artwork:
                // Cleared here, so an artwork set after this picker is logged with pickerPending
                // false.
                fragment.pickerPending = false;
                RecordingFragment.openImagePicker(fragment);
                break;
            case R.id.action_file_remove_artwork:
                AnalyticsManager.tracker.logRemoveArtwork();
                // Removal starts only when ensureSelection() returns true. With notify false, the
                // task posts MediaTask mode 1 on the UI thread when it ends.
                if (fragment.ensureSelection()) {
                    new Thread(new ArtworkUpdateTask(fragment, false)).start();
                }
                break;
            case R.id.action_file_rename:
                RecordingFragment.renameRecording(fragment);
                break;
            case R.id.action_file_edit:
                PreferenceHelper.getPreferences(fragment.context).edit().putBoolean("prefsLaunchedByMyRecording", true).apply();
                fragment.startActivity(new Intent(fragment.context, EditActivity.class)
                        .putExtra("uri", track.uri.toString()).putExtra("filename", track.name));
                break;
            case R.id.action_file_share:
                fragment.shareRecordings(fragment.currentSelection());
                break;
            case R.id.action_file_convert_to_wav:
                ArrayList<RecordingItem> wavItems = new ArrayList<>();
                wavItems.add(fragment.currentRecording());
                // WAV takes no bit rate, so BIT_RATE_NOT_APPLICABLE replaces any value an earlier
                // AAC choice left in bitRateMode; FLAC below does the same.
                fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_WAV;
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                AnalyticsManager.tracker.logConversion("WAV");
                fragment.startConversion(wavItems);
                break;
            case R.id.action_file_convert_to_flac:
                ArrayList<RecordingItem> flacItems = new ArrayList<>();
                flacItems.add(fragment.currentRecording());
                fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_FLAC;
                fragment.bitRateMode = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
                AnalyticsManager.tracker.logConversion("FLAC");
                fragment.startConversion(flacItems);
                break;
            case R.id.action_file_convert_to_aac:
                // Playback is paused even when no activity is attached and no menu follows.
                fragment.pauseActivityPlayback();
                // When fragment.getActivity() returns null, no bit-rate menu is shown.
                if (fragment.getActivity() != null) {
                    ArrayList<RecordingItem> aacItems = new ArrayList<>();
                    aacItems.add(track);
                    // Show the AAC bit rate menu anchored at the item's view
                    fragment.formatMenu = new PopupMenu(fragment.context, fragment.getActivity().findViewById(anchorId));
                    fragment.formatMenu.inflate(R.menu.menu_player_file_format);
                    String[] labels = MediaStoreUtils.getBitRateLabels(fragment.getContext());
                    // Titles are looked up by each BitRate's ordinal, so the label array must
                    // follow the enum's order.
                    fragment.formatMenu.getMenu().findItem(R.id.action_format_96).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_96.ordinal()]);
                    fragment.formatMenu.getMenu().findItem(R.id.action_format_128).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_128.ordinal()]);
                    fragment.formatMenu.getMenu().findItem(R.id.action_format_256).setTitle(labels[FileConversionBase.BitRate.BIT_RATE_256.ordinal()]);
                    fragment.formatMenu.show();
                    // Stays true until MenuDismissListener resets it when the popup closes.
                    fragment.formatMenuShowing = true;
                    fragment.convertFormat = FileConversionBase.ConversionType.CONVERT_TO_AAC;
                    PopupMenu menu = fragment.formatMenu;
                    menu.setOnMenuItemClickListener(new BitrateMenuListener(fragment, aacItems));  // When menu item is selected
                    menu.setOnDismissListener(new MenuDismissListener(fragment));  // When menu is dismissed
                }
                // These two calls change the clicked item whether or not the popup was shown.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                item.setActionView(new View(fragment.context));
                break;
            case R.id.action_file_delete:
                // Deletion from the menu passes position -1, while a swipe passes the row's
                // adapter position.
                fragment.confirmDelete(fragment.currentSelection(), -1);
                break;
        }
        return false;
    }
}
