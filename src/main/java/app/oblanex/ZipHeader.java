package app.oblanex;

/**
 * One ZIP local file header as LocalHeaderParser returns it.
 */
public abstract class ZipHeader {
}
