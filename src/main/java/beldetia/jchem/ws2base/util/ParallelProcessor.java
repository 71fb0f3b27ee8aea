package beldetia.jchem.ws2base.util;

import com.beldetia.connect.common.dto.BatchResult;

import java.util.List;

/**
 * The two shapes of work that are run over batches of items, possibly in parallel: one item at a
 * time ({@link Processor}) or a whole list at once ({@link ListProcessor}). Both get a context
 * shared by every item of the run.
 */
public final class ParallelProcessor {

    private ParallelProcessor() {
        //holder of the processor types
    }

    /**
     * Processes one item. Implementations must be thread safe, since items of one run may be
     * processed at the same time.
     *
     * @param <R> result type
     * @param <T> input type
     * @param <C> context type
     */
    public interface Processor<R, T, C> {

        R process(T input, C context) throws Exception;
    }

    /**
     * Processes a list of items at once and gives one result or error per item, in input order.
     * An exception thrown by the call fails the whole list.
     *
     * @param <R> result type
     * @param <T> input type
     * @param <C> context type
     */
    public interface ListProcessor<R, T, C> {

        List<BatchResult<R>> process(List<? extends T> items, C context) throws Exception;
    }
}
