/*
 * Feeds zip local file headers to LocalHeaderParser in chunks. readChunk returns -1 while the
 * header is unfinished, and otherwise the number of bytes of that chunk it used. build() returns a
 * ParsedZipHeader marked incomplete, malformed or full, and resets the parser for the next header.
 */
package app.oblanex;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LocalHeaderParserTest {
    /** A local file header for name with a 4-byte extra field, followed by 3 bytes of data. */
    private static byte[] entry(int signature, String name) {
        // The 30 fixed bytes are the signature, version 20, flags 0, method 8, time and date 0,
        // CRC, compressed size 1234, uncompressed size 5678, and the name and extra lengths. They
        // are followed by the name, 4 extra bytes and 3 data bytes that the parser must leave
        // alone.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(30 + nameBytes.length + 4 + 3).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(signature).putShort((short) 20).putShort((short) 0).putShort((short) 8)
                .putInt(0).putInt(0x12345678).putInt(1234).putInt(5678)
                .putShort((short) nameBytes.length).putShort((short) 4)
                .put(nameBytes).put(new byte[] {1, 2, 3, 4}).put(new byte[] {9, 9, 9});
        return b.array();
    }

    @Test
    public void headerSplitOverChunksIsParsedOnceComplete() {
        // 0x04034b50 is the zip local file header signature.
        byte[] data = entry(0x04034b50, "pack/a.apk");
        LocalHeaderParser parser = new LocalHeaderParser();
        // 20 bytes don't finish even the fixed part, so the parser waits, and a build() at that
        // point keeps those 20 bytes.
        assertEquals(-1, parser.readChunk(data, 0, 20));
        ParsedZipHeader partial = (ParsedZipHeader) parser.build();
        assertTrue(partial.incomplete);
        assertEquals(20, partial.bytes.length);
        // The rest of the header is taken from the second chunk, the entry's data is left.
        assertEquals(30 + 10 + 4 - 20, parser.readChunk(data, 20, data.length - 20));
        ParsedZipHeader header = (ParsedZipHeader) parser.build();
        assertFalse(header.incomplete);
        assertFalse(header.malformed);
        assertEquals("pack/a.apk", header.name);
        assertEquals(1234, header.compressedSize);
        assertEquals(8, header.compressionMethod);
        assertEquals(44, header.bytes.length);
        // build() reset the parser for the next header.
        assertEquals(-1, parser.readChunk(data, 0, 10));
    }

    @Test
    public void wrongSignatureIsMalformedAfterTheFixedBytes() {
        // 0x02014b50 is the central directory signature, not a local header's.
        byte[] data = entry(0x02014b50, "x");
        LocalHeaderParser parser = new LocalHeaderParser();
        // Only the 30 fixed bytes are consumed before the header is marked malformed; the name is
        // never read.
        assertEquals(30, parser.readChunk(data, 0, data.length));
        ParsedZipHeader header = (ParsedZipHeader) parser.build();
        assertTrue(header.malformed);
        assertNull(header.name);
        assertEquals(30, header.bytes.length);
    }
}
