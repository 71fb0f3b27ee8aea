/* Stand-in for the importer's callback to a molecule provider. */
package beldetia.jchem.importer.util;

/**
 * Given to a molecule provider while it writes: it reports how far it is and learns whether the
 * import was canceled.
 */
public interface ImportCallback {

    boolean isCancelled();

    /**
     * Percent of the molecules written so far, 0 to 100.
     */
    void setProgress(double percent);
}
