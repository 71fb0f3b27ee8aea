package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property statistics whose record updates run on an executor, so the importing thread does not
 * wait for type detection. Updates are applied one at a time in the order they were made; every
 * read first waits for the updates made before it.
 */
public class AsyncPropertiesStatistics extends PropertiesStatistics {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncPropertiesStatistics.class);

    private final Executor executor;
    private final Object lock = new Object();
    private CompletableFuture<Void> lastUpdate = CompletableFuture.completedFuture(null);

    /**
     * @param executor runs the updates; it is not managed here
     */
    public AsyncPropertiesStatistics(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void updateAll(Map<String, Object> properties, final TypeResolver typeResolver) {
        final Map<String, Object> copy = Maps.newLinkedHashMap(properties);
        synchronized (lock) {
            lastUpdate = lastUpdate.thenRunAsync(() -> {
                try {
                    AsyncPropertiesStatistics.super.updateAll(copy, typeResolver);
                } catch (RuntimeException e) {
                    LOG.warn("property statistics update failed", e);
                }
            }, executor);
        }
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
    public String toString() {
        awaitUpdates();
        return super.toString();
    }

    /**
     * Waits for the updates made so far. A thread that holds this object's lock (the parent's
     * synchronized methods calling the overridden reads) does not wait, since the updates need
     * that lock; it has waited before taking it.
     */
    private void awaitUpdates() {
        if (!Thread.holdsLock(this)) {
            CompletableFuture<Void> last;
            synchronized (lock) {
                last = lastUpdate;
            }
            last.join();
        }
    }
}
