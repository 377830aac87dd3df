package dsp;

/**
 * Boots the DSP off the caller's thread, since a subclass's bootDsp may wait for replies.
 */
public class StartupTask implements Runnable {
    public final AdvancedParamsBase owner;

    public StartupTask(AdvancedParamsBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.bootDsp();
    }
}
