package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

/**
 * A step of an import that is submitted when its caller is ready for it.
 *
 * @param <R> return value type of the step
 * @param <P> progress data type
 */
@FunctionalInterface
public interface ImportTask<R, P> {

    /**
     * Submits the step to run in the background.
     *
     * @param waitFor the task this step is chained after, or null
     */
    BackgroundTask<R, P> submitParallel(BackgroundTask<?, P> waitFor);
}
