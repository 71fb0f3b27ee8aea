/* Stand-in for the task monitor's unit of background work. */
package beldetia.jchem.monitor.api;

/**
 * Work run by the {@link TaskManager}: it reads its input, reports into the given progress and
 * returns a result. The callable is expected to call {@link TaskProgress#finish} when done.
 *
 * @param <I> input type
 * @param <R> return value type
 * @param <P> progress data type
 */
@FunctionalInterface
public interface MonitoredCallable<I, R, P> {

    TaskResult<R, P> call(I input, TaskProgress<? extends P> callback) throws Exception;
}
