/*
 * Writes a zip that holds only a manifest and an empty DSP entry, and checks that
 * PackageExtractor.extract rejects it with an IOException. The 3 given to the constructor is
 * passed as is.
 */
package app.fwpackage;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Unpacking a firmware package that lacks files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackageExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void incompletePackageIsRejected() throws Exception {
        File pack = folder.newFile("MV7.1.6.0.pack");
        // Closing the stream in try-with-resources ends the last entry and writes the zip's
        // central directory, so the archive itself is well formed and only its content is short.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("MV7.manifest.xml"));
            zip.write("<Package/>".getBytes());
            zip.putNextEntry(new ZipEntry("DSP-MV7.dat"));
        }
        try {
            // fail() is reached only if extract returns. An IOException is the expected outcome,
            // and any other exception fails the test.
            new PackageExtractor(RuntimeEnvironment.getApplication(), 3).extract(pack.getPath(), folder.newFolder("fw").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
