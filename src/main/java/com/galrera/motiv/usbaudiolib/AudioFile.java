/*
 * Abstract audio file whose concrete subclass is chosen by the file extension of a URI: fromPath
 * builds a file URI, fromUri finds the extension, fromExtension creates the matching subclass, and
 * the URI is then stored on it. For file URIs the extension comes from the path; for other URIs it
 * comes from the content resolver's MIME type, which needs AudioManager's context provider.
 * Subclasses implement opening, reading, seeking and writing, and can reach the data through
 * getPath for file URIs or getFd for any URI.
 */
package com.galrera.motiv.usbaudiolib;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AudioFile {
    private static final String EXT_OGX = "ogx";
    private static final String EXT_OGA = "oga";
    private static final String EXT_OGG = "ogg";
    private static final String EXT_FLAC = "flac";
    private static final String EXT_WAV = "wav";
    private static final String EXT_MP3 = "mp3";
    private static final String EXT_M4A = "m4a";
    private static final String EXT_MKA = "mka";
    private static final String EXT_MKV = "mkv";
    private static final String EXT_AAC = "aac";

    static {
        // A superclass is initialized before its subclasses, so the native library is loaded
        // before any subclass code runs.
        AudioManager.loadLibrary();
    }

    private Uri uri;

    // Used to create members from a file extension.
    private static AudioFile fromExtension(String extension) throws IOException {
        AudioFile ret;

        // Matching ignores case, so 'WAV' and 'wav' both give a WaveFile; the extension groups do
        // not overlap, so the order of the tests does not change the result.
        if(EXT_WAV.equalsIgnoreCase(extension)) {
            ret = new WaveFile();
        } else if(EXT_FLAC.equalsIgnoreCase(extension)) {
            ret = new FlacFile();
        } else if(isOggExtension(extension)) {
            ret = new OggFile();
        } else if(isSupportedGenericAudioFormat(extension)) {
            ret = new GenericAudioFile();
        } else {
            // Unknown extensions throw instead of returning null, so fromUri never assigns a URI
            // on a null object.
            throw new IOException("Not a supported file format: " + extension);
        }

        return ret;
    }

    public static AudioFile fromPath(String path) throws IOException {
        Uri.Builder builder = new Uri.Builder();
        // Only the text after the last dot of the resulting path decides the file type, so the
        // added prefix does not affect it.
        Uri u = builder.scheme(ContentResolver.SCHEME_FILE).path("//" + path).build();

        if(u == null) {
            throw new IOException("Can't create URI for: " + path);
        }

        return fromUri(u);
    }

    public static AudioFile fromUri(Uri uri) throws IOException {
        String extension = getExtension(uri);

        // A null or empty extension, such as from 'track.', is rejected before any object is
        // created.
        if((extension == null) || extension.isEmpty()) {
            throw new IOException("No extension found to determine file type: " + uri);
        }

        AudioFile ret = fromExtension(extension);

        // Assigned only after construction, so subclass constructors cannot see the URI yet.
        ret.uri = uri;

        return ret;
    }

    public static String getExtension(Uri uri) {
        String ret;

        if(uri == null) {
            ret = "";
        } else {
            final String scheme = uri.getScheme();

            if((scheme != null) && scheme.equals(ContentResolver.SCHEME_FILE)) {
                ret = getExtension(uri.getPath());
            } else {
                // URIs without the file scheme, including ones with no scheme at all, are resolved
                // through the content resolver from AudioManager's context provider.
                ContentResolver cr = AudioManager.getInstance().getContextProvider().getContext()
                        .getContentResolver();
                String mime = cr.getType(uri);

                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                ret = MimeTypeUtils.getExtensionFromMimeType(mimeTypeMap, mime);
            }
        }

        return ret;
    }

    public static String getExtension(String path) {
        String ret;

        if(path == null) {
            ret = "";
        } else {
            int lastDot = path.lastIndexOf(".");

            // Trace: '/music/Song.FLAC' has lastDot 11 and length 16, so 'FLAC' is returned;
            // 'track.' has lastDot 5, equal to length minus 1, so it returns ''.
            if((lastDot < 0) || (lastDot >= (path.length() - 1))) {
                // there's no extension.
                ret = "";
            } else {
                ret = path.substring(lastDot + 1);
            }
        }

        return ret;
    }

    public static ParcelFileDescriptor getParcelFileDescriptor(Uri uri, String mode) throws FileNotFoundException {
        ContentResolver cr = AudioManager.getInstance().getContextProvider().getContext()
                .getContentResolver();

        // openFileDescriptor throws FileNotFoundException when the URI cannot be opened; the
        // caller owns and must close the returned descriptor.
        return cr.openFileDescriptor(uri, mode);
    }

    public abstract void open() throws IOException;

    public abstract void close();

    //
    // input
    //

    public abstract int open(int nSamples, int channels, int bps) throws IOException;

    public abstract int read(byte[] buf, int nChannels, int nSamples);

    public abstract int read(float[] buf, int nChannels, int nSamples);

    public abstract int seekMs(int ms);

    // if uri is a file '//'
    public String getPath() throws IOException {
        // A null scheme counts as not a file, so only explicit file URIs give a path.
        if((uri.getScheme() == null) || !uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            throw new IOException("Uri is not a file");
        }

        return uri.getPath();
    }

    // gets the file descriptor and detaches it. The caller is responsible for closing the
    // file descriptor.
    public int getFd() throws IOException {
        ParcelFileDescriptor pfd = getParcelFileDescriptor(getUri(), "r");

        if(pfd == null) {
            throw new IOException("Cannot find file for " + getUri());
        }

        // return the ownership of the file descriptor so we don't have to worry about
        // the pfd going out of scope.
        return pfd.detachFd();
    }

    //
    // output
    //

    public abstract int getSampleRate();

    public abstract int getBitsPerSample();

    public abstract int getChannels();

    public abstract int getAudioLengthMs();

    public abstract int getPositionMs();

    public abstract int write(byte[] buf, int nChannels, int nSamples);

    public abstract int write(float[] buf, int nChannels, int nSamples);

    public Uri getUri() {
        return uri;
    }

    /**
     * Extensions without a subclass of their own, all handled by GenericAudioFile.
     */
    private static boolean isSupportedGenericAudioFormat(String extension) {
        return (EXT_MP3.equalsIgnoreCase(extension) ||
                EXT_M4A.equalsIgnoreCase(extension) ||
                EXT_MKA.equalsIgnoreCase(extension) ||
                EXT_MKV.equalsIgnoreCase(extension) ||
                EXT_AAC.equalsIgnoreCase(extension));
    }

    private static boolean isOggExtension(String extension) {
        return (EXT_OGG.equalsIgnoreCase(extension) ||
                EXT_OGA.equalsIgnoreCase(extension) ||
                EXT_OGX.equalsIgnoreCase(extension));
    }
}
