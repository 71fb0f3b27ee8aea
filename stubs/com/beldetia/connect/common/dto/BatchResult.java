/* Stand-in for the connector library's batch result: the result or the error of one item of a batch. */
package com.beldetia.connect.common.dto;

/**
 * Outcome of processing one item of a batch: either a result or the exception that stopped it.
 */
public final class BatchResult<T> {

    private final T result;
    private final Exception error;

    private BatchResult(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /**
     * A successful item.
     */
    public static <T> BatchResult<T> success(T result) {
        return new BatchResult<T>(result, null);
    }

    /**
     * A failed item; its result is null.
     */
    public static <T> BatchResult<T> failure(Exception error) {
        return new BatchResult<T>(null, error);
    }

    /**
     * Null for a failed item.
     */
    public T getResult() {
        return result;
    }

    /**
     * Null for a successful item.
     */
    public Exception getError() {
        return error;
    }
}
