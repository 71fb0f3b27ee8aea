package beldetia.jchem.ws2base.util.orderedprocessor;

import com.beldetia.connect.common.dto.BatchResult;

import java.util.Iterator;

/**
 * Runs a processor over a stream of items in parallel and gives the results in input order.
 *
 * @param <R> result type
 * @param <T> input type
 * @param <C> context type
 */
public interface OrderedProcessor<R, T, C> {

    /**
     * Returns a lazy iterator of one result or error per input item, in input order. Input items
     * are read ahead and processed in parallel, a bounded number at a time, as the results are
     * consumed. The input is read by the thread consuming the results.
     */
    Iterator<BatchResult<R>> createBufferedProcessorBatch(Iterator<? extends T> input, C context);
}
