/*
 * Parses the manifest file MV88plus.manifest.xml found in the given directory.
 */
package app.firmware;

import java.io.IOException;

public class Mv88ManifestParser extends ManifestParser
{
    @Override
    public void loadManifest(final String path) throws IOException
    {
        parseManifest(path, "MV88plus.manifest.xml");
    }
}
