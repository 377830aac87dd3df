/*
 * Sends text commands to a device over an HID connection one at a time, pacing them on the
 * device's replies. A CommandSender thread writes each command and then waits until the
 * acknowledgement count catches up. onReport raises that count for each incoming report and wakes
 * the sender. A reply with an error word stops the run with eCOMMAND_FAILED, and no reply within 5
 * s stops it with eTIMEOUT.
 */
package app.dsp;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.dspupdate.DspUpdateCallbacks;
import app.hid.HidConnection;

public class DspUpdater implements DspUpdateCallbacks, HidConnection.ReportListener {

    public UsbManager usbManager;
    public HidConnection transport;

    public DspUpdateCallbacks.Listener listener;
    /**
     * The current sender, or null when idle. It is read into a local before use because the sender
     * clears it in its finally block.
     */
    public CommandSender updateThread;

    public DspUpdater(Context ctx) {
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        transport = new HidConnection();
    }

    @Override
    public void onReport(byte[] data, int length) {
        String response = new String(data);
        boolean error = response.contains("Failed")
            || response.contains("Invalid")
            || response.contains("No such command:");
        
        if (error) {
            Log.w("DspUpdaterImpl", "DSP update cmd failed: " + response);
            // stop updating immediately on the first error
            stopUpdate();
            if (listener != null) {
                listener.onError(DspUpdateCallbacks.Listener.Code.eCOMMAND_FAILED, response);
            }
        }
        
        // The count is raised even for error replies, so a sender that was just cancelled wakes
        // and leaves its wait at once.
        CommandSender sender = updateThread;
        if (sender != null) {
            // count the acknowledgement and wake the sender
            synchronized (sender) {
                sender.acknowledged++;
                sender.notifyAll();
            }
        }
    }

    // Sends the commands one by one to the device
    public class CommandSender extends Thread {
        public String[] commands;
        /**
         * Counts the lines handled so far, skipped ones included, so it can be compared directly
         * with nextCommand. For {"# note", "A"}, skipping gives 1; sending A makes nextCommand 2,
         * and the wait ends when the reply raises the count to 2.
         */
        public int acknowledged;
        public boolean cancelled;
        public static final int DEFAULT_INDEX = 0;

        public CommandSender(String[] commands) {
            this.commands = commands;
            this.acknowledged = 0;
        }

        @Override
        public void run() {
            cancelled = false;
            try {
                int nextCommand = DEFAULT_INDEX;

                this.acknowledged = 0;
                while (!cancelled && (nextCommand < commands.length)) {
                    String cmd = commands[nextCommand++].trim();
                    if (cmd.isEmpty() || cmd.startsWith("#")) {
                        // update progress without sending
                        int percentage =
                            100 * nextCommand / commands.length;

                        DspUpdateCallbacks.Listener current = listener;
                        if (current != null) {
                            current.onProgress(percentage);
                        }
                        // count as acknowledged so that the wait below is not needed
                        acknowledged++;
                        continue;
                    }

                    byte[] send = cmd.getBytes();

                    // Send the next command
                    transport.write(send);

                    // calculate progress in %
                    int percentage =
                        100 * nextCommand / commands.length;
                    // Multiplying before dividing keeps the integer result from collapsing to 0:
                    // after the first of 4 lines, 100 * 1 / 4 = 25.
                    DspUpdateCallbacks.Listener current = listener;
                    if (current != null) {
                        current.onProgress(percentage);
                    }

                    // The timeout is measured from just after the write, and wait(100) returns
                    // within about 100 ms so the clock is re-checked even without a notify.
                    long t0 = System.currentTimeMillis();
                    synchronized (this) {
                        // wait for the acknowledgement; give up with an error after 5 s
                        while (!cancelled) {
                            // exit from successful acknowledgement
                            if (acknowledged >= nextCommand) {
                                break;
                            }

                            if (System.currentTimeMillis() - t0 >= 5000) {
                                DspUpdateCallbacks.Listener failed = listener;
                                if (failed != null) {
                                    failed.onError(DspUpdateCallbacks.Listener.Code.eTIMEOUT, "No answer to: " + cmd);
                                }
                                // Setting cancelled also ends the outer loop and suppresses onDone
                                // in the finally block.
                                cancelled = true;
                                break;
                            }
                            // An interrupt from stopUpdate is swallowed here; the loop sees
                            // cancelled instead.
                            try {
                                wait(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            } finally {
                DspUpdateCallbacks.Listener current = listener;
                // Skipped after a stop, a timeout or a command error, since each of these sets
                // cancelled.
                if (!cancelled && current != null) {
                    current.onDone();
                }
                updateThread = null;
            }
        }
    }

    /**
     * The sender exits at its next check of cancelled, without calling onDone.
     */
    public void stopUpdate() {
        CommandSender sender = updateThread;
        if (sender != null) {
            // request thread to cancel itself
            sender.cancelled = true;
            // interrupt any wait/ sleep
            sender.interrupt();
            // notifyAll needs the sender's monitor, and it ends a wait() in progress.
            synchronized (sender) {
                // terminate wait()
                sender.notifyAll();
            }
        }
    }

    /**
     * Stops the sender before calling close2 on the transport.
     */
    public void cancel() {
        stopUpdate();
        transport.close2();
    }
}
