package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver a BroadcastRegistrar registers while it is on: every broadcast goes to the
 * registrar's onEvent.
 */
public class EventReceiver extends BroadcastReceiver {
    public final BroadcastRegistrar registrar;

    public EventReceiver(BroadcastRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        registrar.onEvent(context, intent);
    }
}
