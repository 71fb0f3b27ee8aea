/* Stand-in for the task monitor's task result. */
package beldetia.jchem.monitor.api;

/**
 * The outcome of a {@link MonitoredCallable}: its return value and the progress it reported into.
 *
 * @param <R> return value type
 * @param <P> progress data type
 */
public final class TaskResult<R, P> {
    private final R returnValue;
    private final TaskProgress<? extends P> progress;

    private TaskResult(R returnValue, TaskProgress<? extends P> progress) {
        this.returnValue = returnValue;
        this.progress = progress;
    }

    public static <R, P> TaskResult<R, P> success(R returnValue, TaskProgress<? extends P> progress) {
        return new TaskResult<>(returnValue, progress);
    }

    public R getReturnValue() {
        return returnValue;
    }

    public TaskProgress<? extends P> getProgress() {
        return progress;
    }
}
