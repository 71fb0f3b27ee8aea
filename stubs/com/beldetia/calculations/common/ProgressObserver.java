/* Stand-in for the calculations library's progress observer. */
package com.beldetia.calculations.common;

/**
 * Receives the progress of a long calculation and tells it whether to stop.
 */
public interface ProgressObserver {

    boolean isCancelled();

    void worked(long ticks);

    void switchToDeterminate(long totalWork);

    /**
     * Starts a named sub-task of max ticks; may return null when sub-tasks are not tracked.
     */
    SubProgressObserver subTask(String taskName, long max);
}
