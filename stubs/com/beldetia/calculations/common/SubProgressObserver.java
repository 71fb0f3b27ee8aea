/* Stand-in for the calculations library's progress observer of a sub-task. */
package com.beldetia.calculations.common;

/**
 * Progress observer of a sub-task, told when the sub-task is done.
 */
public interface SubProgressObserver extends ProgressObserver {

    void done();
}
