package app.postprocess;

/**
 * What PlaybackEngine plays for; app.host.AudioHost is the one the editor gives it.
 */
public interface PlaybackHost {
}
