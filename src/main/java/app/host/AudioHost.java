package app.host;

import app.postprocess.PlaybackHost;
import dsp.AppServices;

//the editor's playback host: sets the microphone's volume around playback
public class AudioHost implements PlaybackHost {
    // Null while no microphone service is there
    public final AppServices services;

    public AudioHost(AppServices services) {
        this.services = services;
    }

    //set the microphone's monitor mix (0..100, 100 = all playback); false without services or for a negative level (none saved)
    public boolean setVolumePercent(int percent) {
        if (services == null || percent < 0) {
            return false;
        }
        services.setMonitorMix(percent);
        return true;
    }
}
