/* Stand-in for the importer's progress monitor interface. */
package beldetia.jchem.importer;

/**
 * What the importer reports while it runs: the percent done, each imported row and each failed
 * record.
 */
public interface ImportProgressMonitor {

    /**
     * States of a monitored task, from waiting to one of the three end states.
     */
    enum ProgressState {
        WAITING,
        RUNNING,
        FINISHED,
        FAILED,
        CANCELED
    }

    void setProgress(double percent);

    void recordImported(int rowId);

    void recordFailed(int recordIndex, Exception error);
}
