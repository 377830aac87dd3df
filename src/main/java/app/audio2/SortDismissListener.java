/*
 * When the sort dialog closes, saves the owner's sort type to the default shared preferences,
 * falling back to the index of the sort-by-date label when none was chosen.
 */
package app.audio2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.galrera.motiv.R;

public class SortDismissListener implements DialogInterface.OnDismissListener {
    public final RecordingFragment owner;

    public SortDismissListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (owner.sortType == -1) {
            // If that label is not in sortLabels, indexOf gives -1 and -1 is what gets saved.
            owner.sortType = owner.sortLabels.indexOf(owner.getString(R.string.sort_by_date));
        }
        Context context = owner.context;
        int sortType = owner.sortType;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("prefLibrarySortType", sortType);
        // apply writes to disk asynchronously and does not report failure.
        editor.apply();
    }
}
