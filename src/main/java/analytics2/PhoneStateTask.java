/*
 * Turns the calling thread into a looper thread and registers the receiver's signal-strength
 * listener with the telephony service, so that its callbacks run on this thread.
 */
package analytics2;

import android.os.Looper;
import android.telephony.TelephonyManager;

public final class PhoneStateTask extends SafeRunnable {
    public PhoneStateTask(UsbConnectionReceiver receiver) {
        this.owner = receiver;
    }

    @Override
    public final void run() {
        // Looper.prepare must run before the listener is created, because PhoneStateListener binds
        // to the creating thread's Looper; loop then blocks to deliver the callbacks.
        Looper.prepare();
        TelephonyManager telephonyManager = (TelephonyManager)AppUtils.appContext.getSystemService("phone");
        // Reuses a listener the receiver already has, creating one only the first time.
        if (this.owner.signalStrengthListener == null) {
            this.owner.signalStrengthListener = new SignalStrengthListener(this.owner);
        }

        // 256 = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
        telephonyManager.listen(this.owner.signalStrengthListener, 256);
        Looper.loop();
    }

    public final UsbConnectionReceiver owner;
}
