package transfer;

import app.download.Downloader;

/**
 * Reports of a running download.
 */
public interface DownloadHandler {

    /**
     * Told the bytes received so far and the total length (-1 when the server sends none), or the
     * error that ended the download.
     */
    interface ProgressListener extends Downloader.ProgressCallback {
        void onProgress(int bytesReceived, int totalBytes);

        void onError(Downloader.DownloadError error);
    }
}
