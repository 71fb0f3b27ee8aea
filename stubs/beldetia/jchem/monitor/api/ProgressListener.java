/* Stand-in for the task monitor's progress listener. */
package beldetia.jchem.monitor.api;

/**
 * Receives the progress of a task (or of every task of a monitor) each time it changes.
 *
 * @param <P> type of the progress data
 */
@FunctionalInterface
public interface ProgressListener<P extends UpdatingProgress> {

    void onProgress(TaskProgress<? extends P> taskProgress);
}
