package app.update;

/**
 * Runs the manifest checks of a ManifestUpdater; UpdateMonitor is the one in use.
 */
public interface UpdateScheduler {
}
