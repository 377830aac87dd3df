package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-process broadcasts. Receivers are kept by receiver and by action; a sent broadcast is queued
 * in pendingBroadcasts and delivered on the main thread when handler gets message 1.
 */
public final class BroadcastHub {
    public static final Object lock = new Object();
    public static BroadcastHub instance;

    public final Context appContext;
    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
    public final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<>();
    public final Handler handler;

    public BroadcastHub(Context context) {
        this.appContext = context;
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    executePendingBroadcasts();
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    //deliver the queued broadcasts to their receivers that are still registered
    public void executePendingBroadcasts() {
        while (true) {
            BroadcastRecord[] records;
            synchronized (receivers) {
                if (pendingBroadcasts.isEmpty()) {
                    return;
                }
                records = pendingBroadcasts.toArray(new BroadcastRecord[0]);
                pendingBroadcasts.clear();
            }
            for (BroadcastRecord record : records) {
                for (ReceiverRecord receiver : record.receivers) {
                    if (!receiver.dead) {
                        receiver.receiver.onReceive(appContext, record.intent);
                    }
                }
            }
        }
    }

    public static final class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;
        // Set while a broadcast is being matched, so the record is matched once
        public boolean broadcasting;
        // Set when unregistered; a queued broadcast then skips it
        public boolean dead;

        public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    public static final class BroadcastRecord {
        public final Intent intent;
        public final ArrayList<ReceiverRecord> receivers;

        public BroadcastRecord(Intent intent, ArrayList<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }
}
