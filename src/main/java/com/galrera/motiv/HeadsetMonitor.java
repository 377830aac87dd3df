/*
 * Keeps one shared listener for headset plug broadcasts and passes them on to registered
 * MicChangeListener objects. After register stores a context and binds a handler, the receiver
 * handles only HEADSET_PLUG intents whose microphone extra is 1. Unplugging calls onBuiltInMic on
 * each listener after a 300 ms delay, and plugging in calls onExternalMic at once, and each case
 * sends a tracking event. The listener set is shared state that DeviceFragment fills in onResume
 * and empties in onPause.
 */
package com.galrera.motiv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import analytics.consent.AnalyticsManager;
import app.core.MediaStoreUtils;

import java.util.HashSet;
import java.util.Iterator;

public class HeadsetMonitor {
    public static final HeadsetMonitor instance = new HeadsetMonitor();
    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing microphone extra reads as -1, so headsets without a mic and intents
            // without the extra are ignored.
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG") && intent.getIntExtra("microphone", -1) == 1) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // The unplug path is delayed by 300 ms on the handler from register, and
                        // it reads builtInMicActive from MediaStoreUtils with the broadcast's
                        // context.
                        HeadsetMonitor.this.handler.postDelayed(new Runnable() {
                            public void run() {
                                HeadsetMonitor.this.builtInMicActive = MediaStoreUtils.isExternalMicConnected(context);
                                Iterator it = HeadsetMonitor.this.listeners.iterator();
                                while (it.hasNext()) {
                                    ((MicChangeListener) it.next()).onBuiltInMic();
                                }
                                AnalyticsManager.tracker.trackAddToCart("Built-in Mic", "NA", "NA", "NA");
                            }
                        }, 300);
                        return;
                    case 1:
                        // A plug event sets the flag to true and notifies each listener
                        // synchronously in the receiver call.
                        HeadsetMonitor.this.builtInMicActive = true;
                        Iterator it = HeadsetMonitor.this.listeners.iterator();
                        while (it.hasNext()) {
                            ((MicChangeListener) it.next()).onExternalMic();
                        }
                        AnalyticsManager.tracker.trackAddToCart("External Mic", "NA", "NA", "NA");
                        return;
                    // State values other than 0 or 1, including the -1 default, change nothing.
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Listeners are held in a HashSet, so each one is notified once per event, in no fixed order.
     */
    public final HashSet<MicChangeListener> listeners = new HashSet<>();
    public Handler handler;
    public boolean builtInMicActive;
    public Context context;

    public void register(Context context) {
        // Only the first context is kept, so later calls from other fragments do not register a
        // second receiver.
        if (this.context == null) {
            this.context = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            // The handler uses the looper of whichever thread first calls register, and delayed
            // unplug work runs there.
            this.handler = new Handler(Looper.myLooper());
            this.context.registerReceiver(this.headsetReceiver, filter);
        }
    }

    public interface MicChangeListener {
        void onBuiltInMic();

        void onExternalMic();
    }
}
