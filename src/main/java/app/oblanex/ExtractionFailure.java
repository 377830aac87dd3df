/*
 * Records a failed extraction as a session event. The session id and event name go to
 * SessionEvent, and this class keeps the pack name, error code and total byte count as public
 * final fields.
 */
package app.oblanex;

public final class ExtractionFailure extends SessionEvent {
    public final String packName;
    public final int errorCode;
    public final long bytesTotal;

    public ExtractionFailure(int sessionId, String name, int errorCode, long bytesTotal, String packName) {
        super(sessionId, name);
        this.errorCode = errorCode;
        this.bytesTotal = bytesTotal;
        this.packName = packName;
    }
}
