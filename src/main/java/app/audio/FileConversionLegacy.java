/*
 * Runs conversions between content URIs. The source, and for copies also the output, is opened as
 * an AudioFile and handed to the base class copy or AAC encode loop, which calls back into
 * createMuxer and finish. An error while opening ends the run as cancelled through sendCompletion.
 * On success, finish saves a JPEG thumbnail of the source into app storage before it reports
 * completion.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;

public class FileConversionLegacy extends FileConversionBase
{
  public FileConversionLegacy(Context context)
  {
    super(context);
  }

  @Override
  public void startConversion(Uri inputUri, String inputFilename, Uri outputUri, String outputFilename)
  {
    // These fields are set before any work starts, because finish and createMuxer read them later.
    this.sourceName = inputFilename;
    this.outputUri = outputUri;
    this.outputName = outputFilename;

    try
    {
      // On IOException a log entry is written, and the run ends as cancelled, as copyAudio's own
      // IOException does: sendCompletion releases the wake lock, removes the output and tells the
      // listener.
      AudioFile inputFile = AudioFile.fromUri(inputUri);
      AudioFile outputFile = AudioFile.fromUri(outputUri);
      copyAudio(inputFile, outputFile);
    } catch (IOException ioException)
    {
      Log.e("FileConversionLegacy", "IO exception!", ioException);
      cancelled = true;
      sendCompletion(outputUri, outputName, durationSeconds);
    }
  }

  @Override
  public void startAacConversion(Uri inputUri, String inputFilename, Uri outputUri, String outputFilename, BitRate bitRate)
  {
    this.sourceName = inputFilename;
    this.outputUri = outputUri;
    this.outputName = outputFilename;

    try
    {
      AudioFile inputFile = AudioFile.fromUri(inputUri);
      // The AAC path writes through createMuxer, which opens outputUri, so that field has to be
      // set first.
      encodeAac(inputFile, bitRate);
    } catch (IOException ioException)
    {
      Log.e("FileConversionLegacy", "IO exception!", ioException);
      cancelled = true;
      sendCompletion(outputUri, outputName, durationSeconds);
    }
  }

  @Override
  public MediaMuxer createMuxer() throws IOException {
    MediaMuxer muxer = null;
    final ContentResolver contentResolver = context.getContentResolver();
    FileDescriptor aacOutFileDescriptor;
    // Opens the output for writing. A null descriptor becomes an IOException, which
    // startAacConversion reports as a cancelled run.
    ParcelFileDescriptor aacFileUriParcel = contentResolver.openFileDescriptor(outputUri, "w");
    if (aacFileUriParcel == null) {
      throw new IOException("aacFileUri can not be openned for writing: " + outputUri.toString());
    }
    try {
      aacOutFileDescriptor = aacFileUriParcel.getFileDescriptor();
      muxer = new MediaMuxer(aacOutFileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    } finally {
      aacFileUriParcel.close();
    }

    return muxer;
  }

  @Override
  public void finish() {
    // A cancelled run skips the thumbnail and goes straight to sendCompletion, which removes the
    // output and calls onCancelled.
    if (!cancelled) {
      // Look up the media path of the source
      String path = MediaStoreUtils.getMediaPath(context, sourceName);
      if (path == null) {
        // No source path, so no thumbnail is saved
        sendCompletion(outputUri, outputName, durationSeconds);
      }
      else {
        // Get the name parts
        String name;
        String ext;
        name = outputName;
        // Takes the text after the last dot, so "track.m4a" gives "m4a"; a name with no dot yields
        // the whole name.
        ext = name.substring(name.lastIndexOf(".")+1,name.length());
        name = MediaFileUtils.getFileNameWithoutExtension(name);
        // The extension stays in the file name. For base name track and extension m4a the path is
        // <files dir>/track_m4a.jpeg, so outputs that differ only by extension get separate
        // images.
        String destFile = context.getFilesDir().getAbsolutePath() + File.separator + name + "_" + ext + ".jpeg";
        File f = new File(destFile);
        // Any earlier thumbnail at that path is deleted before the new one is saved.
        if (f.exists()) {
          f.delete();
        }
        MediaFileUtils.saveThumbnail(path, destFile);
        sendCompletion(outputUri, outputName, durationSeconds);
      }
    }
    else {
      sendCompletion(outputUri, outputName, durationSeconds);
    }

  }

}
