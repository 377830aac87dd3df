/*
 * Reads a series of files, taken from an enumeration, as one continuous byte stream. The
 * constructor opens the first file. Each read drains the current file, and when that file is
 * exhausted openNextStream closes it and opens the next one. Once the enumeration runs out,
 * current becomes null, and every read then reports -1.
 */
package app.oblanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

public final class FileSequenceInputStream extends InputStream {
    public final Enumeration files;
    public InputStream current;

    public FileSequenceInputStream(Enumeration files) throws IOException {
        this.files = files;
        this.openNextStream();
    }

    public final void openNextStream() throws IOException {
        if (this.current != null)
            this.current.close();
        // Each element must be a File, or the cast throws ClassCastException; once the enumeration
        // is empty, current stays null for good.
        this.current = this.files.hasMoreElements() ? new FileInputStream((File)this.files.nextElement()) : null;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (this.current != null) {
            this.current.close();
            this.current = null;
        }
    }

    @Override
    public int read() throws IOException {
        while (true) {
            if (this.current != null) {
                int result = this.current.read();
                if (result == -1) {
                    // An empty file makes the loop move straight on to the next file instead of
                    // ending the whole stream.
                    this.openNextStream();
                    continue;
                }
                return result;
            }
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (current == null) {
            return -1;
        } else {
            Objects.requireNonNull(b);
            // The bounds check follows the InputStream contract: off and len must describe a range
            // inside b.
            if (off >= 0 && len >= 0 && len <= b.length - off) {
                if (len != 0) {
                    do {
                        int result = current.read(b, off, len);
                        // Both 0 and -1 from the current file move on to the next file, so only a
                        // positive count is returned.
                        if (result > 0) {
                            return result;
                        }
                        openNextStream();
                    } while (current != null);
                    return -1;
                }
                // A zero-length request returns 0 without touching any file.
                return 0;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}
