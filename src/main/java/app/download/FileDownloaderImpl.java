/*
 * Downloads one URL with an HTTP GET and Basic authentication into a temporary file next to the
 * target, then renames it onto the target. Progress and errors go to the listener field, which is
 * cast to DownloadHandler.ProgressListener at each call. The open connection and the temp file are
 * also kept in fields. download returns true only when the final rename succeeds.
 */
package app.download;

import android.util.Base64;
import android.util.Log;

import analytics2.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import transfer.DownloadHandler;

public class FileDownloaderImpl implements Downloader
{
    public FileDownloaderImpl()
    {
    }

    public boolean download(String StrURLPath,
                            String username,
                            String password,
                            File saveToFile)
    {
        boolean success = false;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        HttpURLConnection opened = null;
        try
        {
            URL url = new URL(StrURLPath);

            connection = opened = (HttpURLConnection) url.openConnection();

            // set up some things on the connection
            connection.setRequestMethod("GET");
            // user:password is Base64-encoded without line breaks, as the Basic scheme needs;
            // getBytes uses the platform default charset.
            byte[] rawBytes = (username + ":" + password).getBytes();
            byte[] encoded = Base64.encode(rawBytes, Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + new String(encoded));

            // The 3000 ms limits apply to connecting and to each blocking read, so a stalled
            // transfer ends in an IOException.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(true);

            // and connect!
            inStream = connection.getInputStream();

            tempFile = new File(saveToFile.getPath() + "_");
            outStream = new FileOutputStream(tempFile);
            // getContentLength gives -1 when the server sends no length, and that -1 is then
            // passed to onProgress as the total.
            int lengthOfFile = connection.getContentLength();
            int bufferLen = 2048;
            byte[] packet = new byte[bufferLen];
            int bytesRead = 0;
            int totalBytes = 0;
            // read returns -1 at end of stream, which ends the loop; totalBytes grows by each
            // chunk of at most 2048 bytes.
            while ((bytesRead = inStream.read(packet)) > 0)
            {
                outStream.write(packet, 0, bytesRead);
                totalBytes += bytesRead;

                if (listener != null)
                {
                    ((DownloadHandler.ProgressListener) listener).onProgress(totalBytes, lengthOfFile);
                }

            }
            // Closing here flushes all bytes before the rename; the second close in finally does
            // nothing more.
            outStream.close();
            if (tempFile.exists())
            {
                // delete the current file, if it exists
                if (saveToFile.exists())
                {
                    // The old target is deleted before the rename, and a failed rename leaves
                    // success false.
                    saveToFile.delete();
                }

                // rename the temp file.
                success = tempFile.renameTo(saveToFile);

            }

        }
        catch (MalformedURLException e)
        {
            // An HTTP error status also makes getInputStream throw an IOException, so it is
            // reported as eUNKNOWN_FAILURE below, not here.
            Log.e("FileDownloaderImpl", "Bad Url For Download: " + StrURLPath);
            if (listener != null)
                ((DownloadHandler.ProgressListener) listener).onError(DownloadError.eBAD_URL);
        }
        catch (IOException e)
        {
            Log.e("FileDownloaderImpl", "IO Exception During Download");
            if (listener != null)
                ((DownloadHandler.ProgressListener) listener).onError(DownloadError.eUNKNOWN_FAILURE);
        }
        finally
        {
            IoUtils.closeQuietly(inStream);
            IoUtils.closeQuietly(outStream);
            if (opened != null)
                opened.disconnect();
        }
        return success;
    }

    public ProgressCallback listener;
    public HttpURLConnection connection;
    public File tempFile;

}
