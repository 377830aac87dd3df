package app.dspupdate;

/**
 * The DSP part of a firmware update (DspUpdater): text commands sent to the microphone one at a
 * time, and the listener told how far they got.
 */
public interface DspUpdateCallbacks {

    interface Listener {

        enum Code {
            // the microphone rejected a command
            eCOMMAND_FAILED,
            // the microphone did not answer a command in time
            eTIMEOUT
        }

        void onDone();

        void onError(Code code, String message);

        /**
         * progress is the share of commands handled, 0 to 100.
         */
        void onProgress(int progress);
    }
}
