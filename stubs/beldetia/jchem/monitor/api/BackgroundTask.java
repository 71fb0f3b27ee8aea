/* Stand-in for the task monitor's handle of a submitted task. */
package beldetia.jchem.monitor.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A task submitted to the {@link TaskManager}, known by its id.
 *
 * @param <R> return value type
 * @param <P> progress data type
 */
public class BackgroundTask<R, P> {
    private final String taskId;
    private final Future<TaskResult<R, P>> future;

    BackgroundTask(String taskId, Future<TaskResult<R, P>> future) {
        this.taskId = taskId;
        this.future = future;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Blocks until the task has ended.
     *
     * @throws ExecutionException if the task threw
     */
    public TaskResult<R, P> get() throws InterruptedException, ExecutionException {
        return future.get();
    }
}
