/* Stand-in for the task monitor's task manager: a small working replacement. */
package beldetia.jchem.monitor.api;

import beldetia.jchem.importer.ImportProgressMonitor.ProgressState;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs background tasks and keeps their progress by task id and by monitor id. The host creates
 * one instance and shares it. Its three executors are for the callers' own parallel work; the
 * submitted tasks run on a separate pool, so a task may wait for another one. All threads are
 * daemon threads. Tasks and monitors are forgotten an hour after their last use.
 */
public class TaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(TaskManager.class);

    private final ExecutorService executor1;
    private final ExecutorService executor2;
    private final ExecutorService executor3;
    private final ExecutorService taskExecutor;

    private final Cache<String, TaskProgress<?>> tasks =
            CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
    private final Cache<String, PollableTaskMonitor<UpdatingProgress>> monitors =
            CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();

    public TaskManager() {
        int processors = Runtime.getRuntime().availableProcessors();
        executor1 = Executors.newFixedThreadPool(Math.max(2, processors / 2), threadFactory("task-executor1-%d"));
        executor2 = Executors.newFixedThreadPool(processors, threadFactory("task-executor2-%d"));
        executor3 = Executors.newFixedThreadPool(processors, threadFactory("task-executor3-%d"));
        taskExecutor = Executors.newCachedThreadPool(threadFactory("background-task-%d"));
    }

    private static ThreadFactory threadFactory(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }

    public ExecutorService getExecutor1() {
        return executor1;
    }

    public ExecutorService getExecutor2() {
        return executor2;
    }

    public ExecutorService getExecutor3() {
        return executor3;
    }

    /**
     * A new progress with a fresh instance of the data class, which needs a no-arg constructor.
     */
    public <T extends UpdatingProgress> TaskProgress<T> createNewProgress(Class<T> dataClass) {
        try {
            return new TaskProgress<>(dataClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create progress data of " + dataClass, e);
        }
    }

    /**
     * A new progress bound to the monitor of the given id (created if missing), replacing what the
     * monitor followed before. Without a monitor id it is the same as createNewProgress.
     */
    public <T extends UpdatingProgress> TaskProgress<T> createOrResetProgress(Class<T> dataClass, String monitorId) {
        TaskProgress<T> progress = createNewProgress(dataClass);
        if (monitorId != null) {
            getOrCreateMonitor(monitorId).bind(progress);
        }
        return progress;
    }

    /**
     * Runs the callable on the task pool. The progress turns RUNNING when it starts; the callable
     * finishes it. When the callable throws, its message is added to the errors and the progress
     * turns FAILED. With a monitor id the progress is bound to that monitor.
     */
    public <I, R, P> BackgroundTask<R, P> submit(final MonitoredCallable<I, R, P> callable, final I input,
                                                 final TaskProgress<? extends P> progress, String monitorId) {
        if (monitorId != null) {
            getOrCreateMonitor(monitorId).bind(progress);
        }
        final String taskId = UUID.randomUUID().toString();
        Callable<TaskResult<R, P>> work = () -> {
            progress.setProgressState(ProgressState.RUNNING);
            try {
                return callable.call(input, progress);
            } catch (Exception | Error e) {
                LOG.warn("background task {} failed", taskId, e);
                progress.progressData().addError(String.valueOf(e.getMessage()));
                progress.setProgressState(ProgressState.FAILED);
                throw e;
            }
        };
        FutureTask<TaskResult<R, P>> future = new FutureTask<>(work);
        tasks.put(taskId, progress);
        taskExecutor.execute(future);
        return new BackgroundTask<>(taskId, future);
    }

    /**
     * Adds a listener to the progress of a submitted task. A task that has already ended tells it
     * its final state at once.
     *
     * @throws IllegalArgumentException for an unknown task id
     */
    public void registerProgressListenerForTask(String taskId, ProgressListener<?> listener) {
        TaskProgress<?> progress = tasks.getIfPresent(taskId);
        if (progress == null) {
            throw new IllegalArgumentException("Unknown task: " + taskId);
        }
        progress.addListener(listener);
    }

    /**
     * Adds a listener to every progress bound to the monitor of the given id (created if missing).
     */
    public void registerProgressListenerForMonitor(String monitorId, ProgressListener<?> listener) {
        getOrCreateMonitor(monitorId).addListener(listener);
    }

    /**
     * The monitor of the given id, or null if there is none.
     */
    public PollableTaskMonitor<UpdatingProgress> getPollableMonitorById(String monitorId) {
        return monitors.getIfPresent(monitorId);
    }

    /**
     * A new monitor with a new unique id.
     */
    public PollableTaskMonitor<UpdatingProgress> createPollableMonitor() {
        return getOrCreateMonitor(UUID.randomUUID().toString());
    }

    private PollableTaskMonitor<UpdatingProgress> getOrCreateMonitor(String monitorId) {
        return monitors.asMap().computeIfAbsent(monitorId, PollableTaskMonitor::new);
    }
}
