package meter;

/**
 * Where MeterPoller reads the live peak levels from: the recording session.
 */
public interface LevelSource {
}
