/*
 * Runnable that shows its message as a long toast, using the Context stored in Progress.
 */
package com.galrera.motiv.usbaudiolib;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    public final String message;

    public ToastRunnable(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        // Progress.setContext must have run first, and Toast needs a thread with a Looper, such as
        // the main thread.
        Toast.makeText(Progress.mContext, this.message, Toast.LENGTH_LONG).show();
    }
}
