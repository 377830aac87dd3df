/*
 * Puts the given description on the monitor mix slider and then resets it to an empty string
 * within the same run.
 */
package h3;

import com.galrera.motiv.advsettings.MonitorMixFragment;

public class SetContentDescriptionRunnable implements Runnable {

    public final MonitorMixFragment owner;
    public final String description;

    public SetContentDescriptionRunnable(MonitorMixFragment owner, String description) {
        this.owner = owner;
        this.description = description;
    }

    @Override
    public void run() {
        owner.slider.setContentDescription(description);
        // Clear the slider content description again so that it doesn't stick
        owner.slider.setContentDescription("");
    }
}
