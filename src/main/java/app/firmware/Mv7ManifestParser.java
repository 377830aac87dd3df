/*
 * Parses the manifest file MV7.manifest.xml in the given directory.
 */
package app.firmware;

import java.io.IOException;

public class Mv7ManifestParser extends ManifestParser
{
    @Override
    public void loadManifest(final String path) throws IOException
    {
        parseManifest(path, "MV7.manifest.xml");
    }
}
