package beldetia.jchem.ws2base.util.orderedprocessor;

import beldetia.jchem.ws2base.util.ParallelProcessor;

import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Makes {@link OrderedProcessor}s that run a processor on an executor.
 */
public interface OrderedProcessorFactory {

    <R, T, C> OrderedProcessor<R, T, C> newProcesor(ListeningExecutorService executor, ParallelProcessor.Processor<R, T, C> processor);
}
