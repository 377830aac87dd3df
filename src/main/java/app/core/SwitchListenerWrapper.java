/*
 * Switch that forwards listener calls to a wrapped SwitchCompat and remembers the last non-null
 * listener. setCheckedSilently detaches that listener, changes the target's state and attaches it
 * again, so the change does not trigger it. The wrapper's own checked state is not used.
 */
package app.core;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchListenerWrapper extends SwitchCompat {
    public OnCheckedChangeListener pending_listener = null;
    public SwitchCompat target;

    public SwitchListenerWrapper(Context context, SwitchCompat source)
    {
        super(context, null);
        target = source;
    }

    public void setCheckedSilently(boolean to)
    {
        target.setOnCheckedChangeListener(null);
        target.setChecked(to);
        target.setOnCheckedChangeListener(pending_listener);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Passing null clears the target's listener but keeps pending_listener, so a later
        // setCheckedSilently attaches the earlier listener again.
        if(listener != null) {
            pending_listener = listener;
        }
        target.setOnCheckedChangeListener(listener);
    }

}
