/*
 * Posted from MicGainFragment.onResume. When run, it fetches the fragment's activity and prints
 * the stack trace of any exception thrown.
 */
package app.recording;

public class ReloadTask implements Runnable {
    public final MicGainFragment fragment;

    public ReloadTask(MicGainFragment micGainFragment) {
        this.fragment = micGainFragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.fragment.getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
