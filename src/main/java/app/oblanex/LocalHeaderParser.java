/*
 * Parses ZIP local file headers that arrive in chunks of arbitrary size. readChunk uses fillUpTo
 * to copy bytes into buffer, first the fixed 30-byte part and then up to entryEnd, which also
 * covers the name and extra field. It decodes the header fields once the signature is in, and
 * returns -1 while more input is needed. build then wraps the collected bytes in a
 * ParsedZipHeader. If the header is complete, build also resets the parser for the next entry.
 */
package app.oblanex;

import java.util.Arrays;

import checks.CollectionChecks;

public final class LocalHeaderParser {
    /**
     * Starts at 4096 bytes; readChunk doubles it when the header plus name and extra field is
     * larger.
     */
    public byte[] buffer = new byte[4096];
    public int bufferedCount;
    public int nameLength;
    /**
     * Offset just past the name and extra field; it stays 30 until a valid signature sets it.
     */
    public int entryEnd;
    /**
     * -1 means the signature has not been read, so the header fields are decoded only once per
     * entry.
     */
    public long signature;
    public long compressedSize;
    public int compressionMethod;
    public String name;
    public boolean malformed;

    public LocalHeaderParser() {
        reset();
    }

    public ZipHeader build() {
        // The header is still incomplete here, so the fourth argument is true, only the bytes
        // gathered so far are copied, and the state is kept for later chunks.
        if (this.bufferedCount < this.entryEnd) {
            ZipHeader entry = new ParsedZipHeader(this.name, this.compressedSize, this.compressionMethod, true, this.malformed, Arrays.copyOf(this.buffer, this.bufferedCount));
            return entry;
        } else {
            // Copies exactly entryEnd bytes, then resets so the next chunk starts a new header.
            ZipHeader entry = new ParsedZipHeader(this.name, this.compressedSize, this.compressionMethod, false, this.malformed, Arrays.copyOf(this.buffer, this.entryEnd));
            reset();
            return entry;
        }
    }

    public int readChunk(byte[] read, int offset, int limit) {
        // A return of -1 means this chunk ended before 30 bytes; those bytes stay in buffer for
        // the next call.
        int headerRead = fillUpTo(30, read, offset, limit);
        if (headerRead == -1) {
            return -1;
        } else {
            if (this.signature == -1L) {
                this.signature = CollectionChecks.readUInt32(this.buffer, 0);
                // 67324752 is the ZIP local file header signature
                if (this.signature != 67324752L) {
                    this.malformed = true;
                } else {
                    this.malformed = false;
                    // In the ZIP local header layout, offsets 18, 8, 26 and 28 hold the compressed
                    // size, compression method, name length and extra-field length.
                    this.compressedSize = CollectionChecks.readUInt32(this.buffer, 18);
                    this.compressionMethod = CollectionChecks.readUInt16(this.buffer, 8);
                    this.nameLength = CollectionChecks.readUInt16(this.buffer, 26);
                    int extraLength = CollectionChecks.readUInt16(this.buffer, 28);
                    // For example, a 10-byte name and a 4-byte extra field give entryEnd 44.
                    this.entryEnd = 30 + this.nameLength + extraLength;
                    int capacity = this.buffer.length;
                    if (capacity < this.entryEnd) {

                        do {
                            // Doubling until it fits: entryEnd 9000 grows the capacity 4096 to
                            // 8192 to 16384.
                            capacity += capacity;
                        } while(capacity < this.entryEnd);

                        this.buffer = Arrays.copyOf(this.buffer, capacity);
                    }
                }
            }

            // Continues after the bytes the first fill took. For a malformed header, entryEnd is
            // still 30, so this returns 0.
            int nameRead = fillUpTo(this.entryEnd, read, offset + headerRead, limit - headerRead);
            if (nameRead == -1) {
                return -1;
            } else {
                int totalRead = headerRead + nameRead;
                if (!this.malformed && this.name == null) {
                    // Decoded only once, with the platform default charset, from the bytes just
                    // after the fixed header.
                    this.name = new String(this.buffer, 30, this.nameLength);
                }

                // Gives the number of bytes taken from this chunk, so the caller can advance its
                // offset by that much.
                return totalRead;
            }
        }
    }

    /**
     * Copies at most goal minus bufferedCount bytes. It returns -1 if still short, the count
     * copied if the goal is reached, or 0 if the goal was already met. Example: bufferedCount 20,
     * goal 30 and limit 4 copies 4 bytes and returns -1. A -1 therefore means the whole limit was
     * consumed.
     */
    public int fillUpTo(int goal, byte[] read, int offset, int limit) {
        if (this.bufferedCount < goal) {
            int toRead = Math.min(limit, goal - this.bufferedCount);
            System.arraycopy(read, offset, this.buffer, this.bufferedCount, toRead);
            this.bufferedCount += toRead;
            return this.bufferedCount < goal ? -1 : toRead;
        } else {
            return 0;
        }
    }

    public void reset() {
        // An entryEnd of 30 makes the first fill stop after the fixed header.
        this.entryEnd = 30;
        this.bufferedCount = 0;
        this.signature = -1L;
        this.compressedSize = -1L;
        this.nameLength = -1;
        this.compressionMethod = -1;
        this.name = null;
        this.malformed = false;
    }
}
