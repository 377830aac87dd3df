package app.download.setup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;

import app.download.Downloader;
import app.download.FileDownloaderImpl;
import app.fwserver.DownloadListener;
import app.fwserver.DownloadRequest;
import transfer.DownloadHandler;

/**
 * One package download from the update server: the request, the folder it is saved in, and the
 * listener that the downloader's failure or completion is passed on to.
 */
public class DownloadSetup {
    public Context context;
    public Downloader downloader;
    public DownloadRequest request;
    public String destinationDir;
    public String filePath;
    public DownloadListener listener;

    /**
     * Set as the downloader's listener; an error goes to listener with the server's status code.
     * The last bytes come before the file is renamed into place, so listener.onDone is posted to
     * the downloading thread's looper, which DownloadTask runs once the download has returned.
     */
    public DownloadHandler.ProgressListener downloadCallback = new DownloadHandler.ProgressListener() {
        @Override
        public void onProgress(int bytesReceived, int totalBytes) {
            if (bytesReceived == totalBytes && listener != null) {
                new Handler(Looper.myLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone();
                    }
                });
            }
        }

        @Override
        public void onError(Downloader.DownloadError error) {
            DownloadListener.ErrorCode code = error == Downloader.DownloadError.eBAD_URL
                    ? DownloadListener.ErrorCode.eBAD_URL : DownloadListener.ErrorCode.eUNKNOWN_FAILURE;
            int status = -1;
            HttpURLConnection connection = ((FileDownloaderImpl) downloader).connection;
            if (connection != null) {
                try {
                    status = connection.getResponseCode();
                } catch (Exception e) {
                    // no answer from the server
                }
            }
            if (listener != null) {
                listener.onError(code, status, "Download failed: " + (request != null ? request.url : null));
            }
        }
    };

    public DownloadSetup(Context context, Downloader downloader) {
        this.context = context;
        this.downloader = downloader;
    }

    /**
     * The file in destinationDir named as the last part of the request's URL:
     * "https://host/fw/MV7.1.2.pack" gives destinationDir + "/MV7.1.2.pack".
     */
    public String getFilePath(DownloadRequest request) {
        String url = request.url;
        return destinationDir + File.separator + url.substring(url.lastIndexOf('/') + 1);
    }
}
