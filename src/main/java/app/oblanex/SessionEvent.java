package app.oblanex;

/**
 * An event of one asset-pack session, named by the session id and a name.
 */
public abstract class SessionEvent {
    public final int sessionId;
    public final String name;

    public SessionEvent(int sessionId, String name) {
        this.sessionId = sessionId;
        this.name = name;
    }
}
