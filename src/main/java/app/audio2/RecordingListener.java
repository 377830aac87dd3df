package app.audio2;

/**
 * Receiver of the list's row clicks. FileListAdapter casts it to the RecordingFragment that
 * implements it.
 */
public interface RecordingListener {
}
