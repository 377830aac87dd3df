package firmware;

/**
 * The firmware transfer to the microphone's bootloader (MojoFwUpdater), and the callback that it
 * tells how many bytes it has written.
 */
public interface EditAction {

    interface Callback {
        void onProgress(int updatedBytes);
    }
}
