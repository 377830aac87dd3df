/*
 * Static helpers that write every message to the Android log under the tag "UsbAudio", plus a
 * stored Context. nativeCrashed, showMessage and stopJava only log. The stored Context is read by
 * ToastRunnable.
 */
package com.galrera.motiv.usbaudiolib;

import android.content.Context;
import android.util.Log;

public class Progress {
    private static final String TAG = "UsbAudio";

    /**
     * Null until setContext is called. Package-visible so ToastRunnable can read it.
     */
    static Context mContext;

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void nativeCrashed() {
        logMessage("Native usb audio crashed");
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void showMessage(String message) {
        logMessage(message);
    }

    public static void stopJava(String message) {
        Log.i(TAG, message);
    }

}
