package beldetia.jchem.ws2base.util;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Function;

/**
 * Unwraps batch results: a successful item gives its result, a failed one gives what
 * {@link #handleError(Exception)} returns for its error.
 */
public abstract class BatchErrorHandler<T> implements Function<BatchResult<T>, T> {

    @Override
    public T apply(BatchResult<T> input) {
        if (input.getError() != null) {
            return handleError(input.getError());
        }
        return input.getResult();
    }

    /**
     * Gives the value that stands for a failed item (for example null), or throws.
     */
    protected abstract T handleError(Exception e);
}
