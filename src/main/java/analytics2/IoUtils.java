package analytics2;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    /**
     * Closes c if it is not null, ignoring an IOException.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
