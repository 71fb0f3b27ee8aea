package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property statistics whose updates run on an executor, so the importing thread does not wait
 * for type detection. Updates are applied one at a time in the order they were made; every read
 * first waits for the updates made before it.
 */
public class AsyncPropertiesStatistics extends PropertiesStatistics {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncPropertiesStatistics.class);

    private final Executor executor;
    private final Object queueLock = new Object();
    private final Queue<Runnable> queue = new ArrayDeque<>();
    private boolean draining = false;
    private long submitted = 0;
    private long completed = 0;

    /**
     * @param executor runs the updates; it is not managed here
     */
    public AsyncPropertiesStatistics(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void update(final String key, final Object value, final TypeResolver typeResolver) {
        enqueue(() -> AsyncPropertiesStatistics.super.update(key, value, typeResolver));
    }

    @Override
    public void updateAll(Map<String, Object> properties, final TypeResolver typeResolver) {
        final Map<String, Object> copy = Maps.newLinkedHashMap(properties);
        enqueue(() -> {
            for (Map.Entry<String, Object> entry : copy.entrySet()) {
                AsyncPropertiesStatistics.super.update(entry.getKey(), entry.getValue(), typeResolver);
            }
        });
    }

    @Override
    public void merge(PropertiesStatistics other) {
        awaitUpdates();
        if (other instanceof AsyncPropertiesStatistics) {
            ((AsyncPropertiesStatistics) other).awaitUpdates();
        }
        super.merge(other);
    }

    @Override
    public List<String> getPropertyList() {
        awaitUpdates();
        return super.getPropertyList();
    }

    @Override
    public PropertyType getPropertyType(String propertyName) {
        awaitUpdates();
        return super.getPropertyType(propertyName);
    }

    @Override
    public int getValueCount(String propertyName) {
        awaitUpdates();
        return super.getValueCount(propertyName);
    }

    @Override
    public String toString() {
        awaitUpdates();
        return super.toString();
    }

    private void enqueue(Runnable update) {
        synchronized (queueLock) {
            submitted++;
            queue.add(update);
            if (draining) {
                return;
            }
            draining = true;
        }
        try {
            executor.execute(this::drain);
        } catch (RejectedExecutionException e) {
            drain();
        }
    }

    private void drain() {
        while (true) {
            Runnable update;
            synchronized (queueLock) {
                update = queue.poll();
                if (update == null) {
                    draining = false;
                    return;
                }
            }
            try {
                update.run();
            } catch (RuntimeException e) {
                LOG.warn("property statistics update failed", e);
            }
            synchronized (queueLock) {
                completed++;
                queueLock.notifyAll();
            }
        }
    }

    /**
     * Waits for the updates made so far. A thread that holds this object's lock (the parent's
     * synchronized methods calling the overridden reads) does not wait, since the updates need
     * that lock; it has waited before taking it.
     */
    private void awaitUpdates() {
        if (Thread.holdsLock(this)) {
            return;
        }
        synchronized (queueLock) {
            long target = submitted;
            while (completed < target) {
                try {
                    queueLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for property statistics", e);
                }
            }
        }
    }
}
