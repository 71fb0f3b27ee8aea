/* Stand-in for the task monitor's debouncing listener wrapper: a small working replacement. */
package beldetia.jchem.monitor.api;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Passes progress on to a listener at most once per interval. An update that comes too early is
 * delivered when the interval is over (only the latest one), and the end of the work (finished or
 * failed) is always delivered at once.
 *
 * @param <P> type of the progress data
 */
public final class DebouncedProgressListener<P extends UpdatingProgress> implements ProgressListener<P> {
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("debounced-progress-%d").setDaemon(true).build());

    private final ProgressListener<P> delegate;
    private final long intervalNanos;
    private long lastDelivery;
    private boolean delivered = false;
    private TaskProgress<? extends P> pending;
    private boolean scheduled = false;

    private DebouncedProgressListener(ProgressListener<P> delegate, long intervalMillis) {
        this.delegate = delegate;
        this.intervalNanos = TimeUnit.MILLISECONDS.toNanos(intervalMillis);
    }

    /**
     * Wraps the listener so that it is called at most once per given number of milliseconds.
     */
    public static <P extends UpdatingProgress> ProgressListener<P> wrap(ProgressListener<P> listener, long intervalMillis) {
        return new DebouncedProgressListener<>(listener, intervalMillis);
    }

    @Override
    public void onProgress(TaskProgress<? extends P> taskProgress) {
        synchronized (this) {
            long now = System.nanoTime();
            if (delivered && !taskProgress.isTerminated() && now - lastDelivery < intervalNanos) {
                pending = taskProgress;
                if (!scheduled) {
                    scheduled = true;
                    SCHEDULER.schedule(this::deliverPending, lastDelivery + intervalNanos - now, TimeUnit.NANOSECONDS);
                }
                return;
            }
            pending = null;
            delivered = true;
            lastDelivery = now;
        }
        delegate.onProgress(taskProgress);
    }

    private void deliverPending() {
        TaskProgress<? extends P> toDeliver;
        synchronized (this) {
            scheduled = false;
            toDeliver = pending;
            pending = null;
            if (toDeliver == null) {
                return;
            }
            lastDelivery = System.nanoTime();
        }
        TaskProgress.notifyListener(delegate, toDeliver);
    }
}
