/*
 * Click handler for a dialog button. It saves a preference if the box is ticked, marks the
 * screen-awake task as running, refreshes the main tab content and schedules a pending delayed
 * action. It then dismisses the dialog held by the UsbConnectionReceiver. The preference write,
 * the static flag and the tab update all happen before the dismissal.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.ScreenAwakeActivity;

import app.main.MainTabsFragment;
import app.motiv.callbacks.ActivityHolder;
import app.motiv.callbacks.DispatchRunnable;

public class HeadphoneCheckListener implements View.OnClickListener
{
    public HeadphoneCheckListener(UsbConnectionReceiver holder, CheckBox check, SharedPreferences prefs, Context context)
    {
        this.dialogHolder = holder;
        this.checkBox = check;
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public void onClick(View view)
    {
        // A ticked box stores connectHeadphone as false; an unticked box leaves the stored value
        // unchanged.
        if (checkBox.isChecked()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connectHeadphone", false);
            editor.apply();
        }
        // The context must be a ScreenAwakeActivity, or this cast throws ClassCastException.
        ScreenAwakeActivity activity = (ScreenAwakeActivity)context;
        // Static flag shared by all instances; it is set before any follow-up work is posted.
        ScreenAwakeActivity.taskRunning = true;
        ScreenAwakeActivity.TaskListener listener = activity.taskListener;
        if (listener != null) {
            // The task listener must be an ActivityHolder, which gives access to the activity
            // whose tab state and pending flag are read.
            MotivActivity motivActivity = ((ActivityHolder)listener).activity;
            MainTabsFragment tabs = motivActivity.mainTabsFragment;
            tabs.tabContent.updateState(motivActivity.delayedActionPending, false);
            if (motivActivity.delayedActionPending) {
                // Only runs when an action is pending; it runs on the activity's handler 1050 ms
                // later.
                motivActivity.handler.postDelayed(new DispatchRunnable(motivActivity, 1), 1050L);
            }
        }
        // Reached whether or not a task listener exists, so the dialog always closes after a
        // click.
        dialogHolder.dialog.dismiss();
    }

    public final UsbConnectionReceiver dialogHolder;
    public final CheckBox checkBox;
    public final SharedPreferences prefs;
    public final Context context;
}
