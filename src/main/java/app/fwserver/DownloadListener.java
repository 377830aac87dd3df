package app.fwserver;

/**
 * Told when a package download from the update server fails or is done.
 */
public interface DownloadListener {

    enum ErrorCode {
        eBAD_URL,
        eUNKNOWN_FAILURE
    }

    /**
     * httpStatusCode is the server's answer, or -1 when none came.
     */
    void onError(ErrorCode errorCode, int httpStatusCode, String message);

    /**
     * The package is saved at the request's file path.
     */
    void onDone();
}
