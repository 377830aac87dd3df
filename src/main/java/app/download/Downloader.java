/*
 * Declares the download error codes and an empty progress callback type.
 */
package app.download;

public interface Downloader
{
    enum DownloadError
    {
        eBAD_URL,
        eUNKNOWN_FAILURE
    }

    interface ProgressCallback
    {
    }
}
