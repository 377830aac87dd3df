package app.motiv.callbacks;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.ScreenAwakeActivity;

/**
 * Implements the KeepAwakeCallbacks interface for a MotivActivity.
 */
public final class ActivityHolder implements ScreenAwakeActivity.KeepAwakeCallbacks {
    /** The associated MotivActivity. */
    public final MotivActivity activity;

    /** Construct the object using the associated MotivActivity. */
    public ActivityHolder(MotivActivity activity) {
        // Only holds the activity; this class overrides no callback method.
        this.activity = activity;
    }
}
