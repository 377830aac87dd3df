package analytics2;

import android.os.Environment;

/**
 * Free space on the shared storage, where recordings and firmware packages are written.
 */
public final class StorageInfo {
    private StorageInfo() {
    }

    public static long availableBytes() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Whole megabytes, truncated.
     */
    public static long getAvailableMb() {
        return availableBytes() / 1024 / 1024;
    }
}
