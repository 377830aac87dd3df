/*
 * Marker interface with no methods.
 */
package analytics2;

public interface Reportable {
}
