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

import app.firmware.ManifestParser;
import app.firmware.Mv7ManifestParser;
import version.FirmwareVersion;

/**
 * Unpacking a firmware package, and reading the versions of its manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackageExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packageUnpacksAndItsManifestGivesTheVersions() throws Exception {
        String pack = new File(getClass().getResource("/fw/MV7.1.5.0.pack").toURI()).getPath();
        File dest = folder.newFolder("fw");
        new PackageExtractor(RuntimeEnvironment.getApplication(), 3).extract(pack, dest.getPath());
        assertTrue(new File(dest, "DSP-MV7.dat").isFile());
        assertTrue(new File(dest, "MonoIn_StereoOut_24b_96KHz_1.cyacd").isFile());

        ManifestParser parser = new Mv7ManifestParser();
        parser.loadManifest(dest.getPath());
        assertEquals("1.5.0.12", FirmwareVersion.normalize(parser.fullVersion));
        assertEquals("2.1.0.0", FirmwareVersion.normalize(parser.typeAVersion));
        assertEquals("1.0.3.0", FirmwareVersion.normalize(parser.typeDVersion));
    }

    @Test
    public void incompletePackageIsRejected() throws Exception {
        File pack = folder.newFile("MV7.1.6.0.pack");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("MV7.manifest.xml"));
            zip.write("<Package/>".getBytes());
            zip.putNextEntry(new ZipEntry("DSP-MV7.dat"));
        }
        try {
            new PackageExtractor(RuntimeEnvironment.getApplication(), 3).extract(pack.getPath(), folder.newFolder("fw").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
