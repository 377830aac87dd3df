package app.oblanex;

/**
 * The fields LocalHeaderParser read from a ZIP local file header, with the header's bytes. While
 * incomplete is set, the bytes are only those buffered so far.
 */
public final class ParsedZipHeader extends ZipHeader {
    public final String name;
    public final long compressedSize;
    public final int compressionMethod;
    public final boolean incomplete;
    public final boolean malformed;
    public final byte[] bytes;

    public ParsedZipHeader(String name, long compressedSize, int compressionMethod, boolean incomplete, boolean malformed, byte[] bytes) {
        this.name = name;
        this.compressedSize = compressedSize;
        this.compressionMethod = compressionMethod;
        this.incomplete = incomplete;
        this.malformed = malformed;
        this.bytes = bytes;
    }
}
