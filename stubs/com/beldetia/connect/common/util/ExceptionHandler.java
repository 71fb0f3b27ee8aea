/* Stand-in for the connector library's exception helper: turns any throwable into an unchecked exception. */
package com.beldetia.connect.common.util;

/**
 * Converts exceptions for callers that may only throw unchecked ones.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
        //utility class
    }

    /**
     * Returns an unchecked exception to throw for the given one: an unchecked exception is returned
     * as it is, an error is rethrown, and a checked exception (or null) is wrapped into an
     * IllegalStateException that keeps its message and cause.
     */
    public static RuntimeException asIllegalState(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException(e == null ? null : e.getMessage(), e);
    }
}
