package app.oblanex;

/**
 * Where asset packs come from: the Play asset-pack service, or the local testing folder that the
 * manifest's local_testing_dir names.
 */
public interface PackSource {
}
