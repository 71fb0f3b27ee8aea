package beldetia.jchem.ws2base.util;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds batch results from plain results.
 */
public final class SimpleBatchMaker {

    private SimpleBatchMaker() {
        //utility class
    }

    /**
     * Wraps each result as a successful batch item, keeping the order. The returned list is a new
     * list that callers may change.
     */
    public static <T> List<BatchResult<T>> makeBatchResult(List<? extends T> results) {
        List<BatchResult<T>> batch = Lists.newArrayListWithCapacity(results.size());
        for (T result : results) {
            batch.add(BatchResult.<T>success(result));
        }
        return batch;
    }
}
