package session;

/**
 * The app's link to the firmware update server; provider.ServiceFactory is the one in use.
 */
public interface DeviceSession {
}
