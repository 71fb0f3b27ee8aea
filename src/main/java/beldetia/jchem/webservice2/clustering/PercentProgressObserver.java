/*
 * Logs a named task's percentage at debug level as ticks accumulate, at most about once per
 * second, and always once more when the task finishes. It never requests cancellation.
 */
package beldetia.jchem.webservice2.clustering;

import com.beldetia.calculations.common.SubProgressObserver;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PercentProgressObserver implements SubProgressObserver {

    private static final Logger LOG = LoggerFactory.getLogger(PercentProgressObserver.class);

    private final long max;

    private final String taskName;

    public PercentProgressObserver(String taskName, long max) {
        this.taskName = taskName;
        this.max = max;
    }

    @Override
    public SubProgressObserver subTask(String name, long max) {
        return null;
    }

    private long current = 0;

    /**
     * Ticks accumulate into the total; a log line appears only when more than 1000 ms have passed
     * since the last one.
     */
    @Override
    public void worked(long ticks) {
        current += ticks;
        refreshState(false);
    }

    /**
     * Sets the total to max and forces a log line, so the final 100%, or 0 when max is 0, always
     * shows whatever the timing.
     */
    @Override
    public void done() {
        current = max;
        refreshState(true);
    }

    /**
     * Starts at 0, so the first worked call always logs.
     */
    private long lastrefresh = 0L;

    private void refreshState(boolean force) {
        long now = System.currentTimeMillis();
        if (force || (now - lastrefresh) > 1000) {
            LOG.debug("{}: {}%", taskName, getPercentProgress());
            lastrefresh = now;
        }
    }

    private double getPercentProgress() {
        // For example, 250 of 1000 ticks gives 25.0. With max 0 (indeterminate work), the NaN or
        // infinite result becomes 0.
        double percent = 100.0 * current / max;
        percent = Double.isNaN(percent) || Double.isInfinite(percent) ? 0 : percent;
        percent = new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue();
        return percent;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void switchToDeterminate(long totalWork) {

    }
}
