/* Stand-in for the task monitor's client-side monitor: a small working replacement. */
package beldetia.jchem.monitor.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A monitor that a client follows by its id. It groups the progress of the tasks submitted
 * under its id and passes their changes to the listeners registered for it.
 *
 * @param <P> type of the progress data
 */
public class PollableTaskMonitor<P extends UpdatingProgress> {
    private final String monitorId;
    private final List<ProgressListener<?>> listeners = new CopyOnWriteArrayList<>();
    /**
     * The progress last bound to this monitor; createOrResetProgress replaces it.
     */
    private volatile TaskProgress<?> currentProgress;

    PollableTaskMonitor(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorId() {
        return monitorId;
    }

    void addListener(ProgressListener<?> listener) {
        listeners.add(listener);
    }

    /**
     * Binds the progress to this monitor; a progress bound before is released.
     */
    void bind(TaskProgress<?> progress) {
        TaskProgress<?> previous = currentProgress;
        if (previous != null && previous != progress && previous.getMonitor() == this) {
            previous.setMonitor(null);
        }
        currentProgress = progress;
        progress.setMonitor(this);
    }

    void progressChanged(TaskProgress<?> progress) {
        for (ProgressListener<?> listener : listeners) {
            TaskProgress.notifyListener(listener, progress);
        }
    }
}
