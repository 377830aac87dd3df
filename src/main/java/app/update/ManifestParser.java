package app.update;

/**
 * Reads the update server's manifest into its package entries; ManifestXmlParser is the one in
 * use.
 */
public interface ManifestParser {
}
