/* Stand-in for the task monitor's progress holder: a small working replacement. */
package beldetia.jchem.monitor.api;

import beldetia.jchem.importer.ImportProgressMonitor.ProgressState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the progress data of a task and its state. Every change of the data or the state is
 * passed on to the listeners registered for the task and for the monitor the progress belongs
 * to.
 *
 * @param <T> type of the progress data, an {@link UpdatingProgress} (the task manager creates
 *            every instance from such a class)
 */
public class TaskProgress<T> {
    private static final Logger LOG = LoggerFactory.getLogger(TaskProgress.class);

    private final T data;
    private volatile ProgressState progressState = ProgressState.WAITING;
    private final List<ProgressListener<?>> listeners = new CopyOnWriteArrayList<>();
    private volatile PollableTaskMonitor<?> monitor;

    TaskProgress(T data) {
        this.data = data;
        progressData().setChangeListener(this::fireChanged);
    }

    public T getData() {
        return data;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    /**
     * Marks the work as finished. When the task that this one was chained after is given, its end
     * is awaited first (its own outcome is its own), so the finished state is never reported
     * before the earlier task is done.
     */
    public void finish(BackgroundTask<?, ?> waitFor) throws InterruptedException {
        if (waitFor != null) {
            try {
                waitFor.get();
            } catch (ExecutionException e) {
                LOG.debug("task {} waited for has failed", waitFor.getTaskId(), e);
            }
        }
        setProgressState(ProgressState.FINISHED);
    }

    UpdatingProgress progressData() {
        return (UpdatingProgress) data;
    }

    boolean isTerminated() {
        ProgressState state = progressState;
        return state == ProgressState.FINISHED || state == ProgressState.FAILED;
    }

    void setProgressState(ProgressState progressState) {
        this.progressState = progressState;
        fireChanged();
    }

    void setMonitor(PollableTaskMonitor<?> monitor) {
        this.monitor = monitor;
    }

    PollableTaskMonitor<?> getMonitor() {
        return monitor;
    }

    /**
     * Adds a listener; one added after the work has ended is told the final state at once.
     */
    void addListener(ProgressListener<?> listener) {
        listeners.add(listener);
        if (isTerminated()) {
            notifyListener(listener, this);
        }
    }

    private void fireChanged() {
        for (ProgressListener<?> listener : listeners) {
            notifyListener(listener, this);
        }
        PollableTaskMonitor<?> currentMonitor = monitor;
        if (currentMonitor != null) {
            currentMonitor.progressChanged(this);
        }
    }

    /**
     * Listener failures are logged, never passed to the task that reported the progress.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void notifyListener(ProgressListener<?> listener, TaskProgress<?> progress) {
        try {
            ((ProgressListener) listener).onProgress(progress);
        } catch (RuntimeException e) {
            LOG.warn("progress listener failed", e);
        }
    }
}
