package beldetia.jchem.webservice2.util;

import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This cache implementation can be useful if we want to perform a time
 * consuming load. If the long running load takes longer than the defined timeout then the cache delivers
 * old result. If the load has never been part of the cache or
 * the cache timed out we pay for the long running call.
 * {@link #invalidateAll()}
 * {@link #invalidate(java.lang.Object)}
 * should be used in harmony with these above mentioned methods.
 */
public class AsyncCache<K, V> {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncCache.class);
    private final ListeningExecutorService executor;
    private final Cache<K, V> cache;
    /**
     * Size-bounded and never expiring, so it keeps the last successful load for each key after the
     * main cache entry has expired.
     */
    private final Cache<K, V> backupCache;
    /**
     * This cache contains the currently running LoadingFutures in order to be able to serialize requests
     */
    private final Cache<K, Future<V>> futureCache = CacheBuilder.newBuilder().build();

    public void invalidateAll() {
        cache.invalidateAll();
        backupCache.invalidateAll();
        futureCache.invalidateAll();
    }

    /**
     * A load that is already running is not cancelled; when it succeeds, its callback still writes
     * the value into backupCache.
     */
    public void invalidate(Object key) {
        cache.invalidate(key);
        backupCache.invalidate(key);
        futureCache.invalidate(key);
    }

    public AsyncCache(ExecutorService executor, long duration, TimeUnit unit, int backupMaxSize) {
        // The executor is wrapped when needed, because registering the callback below requires
        // ListenableFuture results.
        this.executor = executor instanceof ListeningExecutorService ?
                (ListeningExecutorService) executor : MoreExecutors.listeningDecorator(executor);
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, unit)
                .build();
        this.backupCache = CacheBuilder.newBuilder()
                .maximumSize(backupMaxSize)
                .build();
    }

    private Callable<Future<V>> getAsyncCacheLoader(K key, Callable<V> loader, long timeout, TimeUnit unit) {
        // futureCache calls this only when it holds no future for the key, so concurrent callers
        // share one submitted load.
        return () -> {
            ListenableFuture<V> future = executor.submit(() -> {
                Stopwatch timer = Stopwatch.createStarted();
                V value = loader.call();
                // Only loads that outlasted the caller's timeout are logged, measured in the same
                // unit.
                if (timer.stop().elapsed(unit) > timeout)
                    LOG.debug("Long running asnych cache loader finished: {}", timer);
                return value;
            });
            Futures.addCallback(future, new FutureCallback<V>() {
                @Override
                public void onSuccess(V v) {
                    // The value is stored before the future is dropped, so a caller that times out
                    // afterwards can fall back to it.
                    backupCache.put(key, v);
                    futureCache.invalidate(key);
                }

                @Override
                public void onFailure(    Throwable throwable) {
                    futureCache.invalidate(key);
                }
            });
            return future;
        };
    }

    public final V get(K key, Callable<V> loader, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException {
        return get(key, loader, timeout, unit, null);
    }

    public final V get(K key, Callable<V> loader, long timeout, TimeUnit unit, V defaultValue) throws ExecutionException,
            InterruptedException {
        // Whatever is returned here stays in the main cache until the write expiry passes,
        // including a backup or default value after a timeout. A fresher load is not seen before
        // then.
        return cache.get(key, () -> {
            final Future<V> future = futureCache.get(key, getAsyncCacheLoader(key, loader, timeout, unit));
            try {
                return future.get(timeout, unit);
            } catch (TimeoutException e) {
                if (!backupCache.asMap().containsKey(key)) {
                    // With no backup and no default, this blocks until the load finishes and
                    // ignores the timeout.
                    return defaultValue == null ? future.get() : defaultValue;
                }
                return backupCache.asMap().get(key);
            } finally {
                // A load that ended before its callback was registered ran the callback while
                // futureCache was still computing this entry, so its invalidate missed.
                if (future.isDone()) {
                    futureCache.asMap().remove(key, future);
                }
            }
        });
    }
}
