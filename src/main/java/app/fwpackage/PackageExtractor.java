package app.fwpackage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a firmware package, a ZIP archive, into one folder. A package path that starts with '/'
 * is a file (a package from the update server); any other path is an asset ("fw/MV7.1.2.pack").
 */
public class PackageExtractor {
    public final Context context;
    // the files a complete package holds: manifest, DSP commands and firmware image
    public final int fileCount;

    public PackageExtractor(Context context, int fileCount) {
        this.context = context;
        this.fileCount = fileCount;
    }

    /**
     * Writes every file of the package straight into destDir, without the folders of the archive.
     * Throws IOException when the package cannot be read or holds fewer than fileCount files.
     */
    public void extract(String packagePath, String destDir) throws IOException {
        InputStream in = packagePath.startsWith(File.separator)
                ? new FileInputStream(packagePath) : context.getAssets().open(packagePath);
        int files = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                File target = new File(destDir, new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                files++;
            }
        }
        if (files < fileCount) {
            throw new IOException("FW package incomplete: " + files + " of " + fileCount + " files in " + packagePath);
        }
    }
}
