/*
 * Runs one download on the thread that executes it. It first gives that thread a message loop, so
 * work queued to the thread during the download can run before the thread ends.
 */
package app.download;

import android.os.Looper;
import android.util.Log;

import java.io.File;

public class DownloadTask implements Runnable
{
    public final FileDownloaderImpl        downloader;
    public final String                    url;
    public final String                    username;
    public final String                    password;
    public final File                      file;

    public DownloadTask(FileDownloaderImpl downloader,
                 String url,
                 String username,
                 String password,
                 File file)
    {
        this.downloader = downloader;
        this.url = url;
        this.username = username;
        this.password = password;
        this.file = file;
    }

    @Override
    public void run() {
        try
        {
            // Looper.prepare throws if this thread already has a Looper, so the task needs a
            // thread without one; that failure only reaches the log below.
            Looper.prepare();
            downloader.download(url, username, password, file);
            // loop handles the messages queued during the download, such as the listener's
            // onDone, and then quits, so the thread ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
        catch (Throwable th)
        {
            // Every failure is only logged here, and the boolean result of download is not used.
            Log.e("FileDownloaderImpl", "Caught Exception Starting Async Task. Msg: " + th.getMessage());
        }
    }
}
