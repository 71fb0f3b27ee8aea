package beldetia.jchem.ws2base.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Holds at most one lazily created instance. Concurrent callers of {@link #get(Callable)} wait for
 * one creation and share its result; a failed creation is not kept, so the next call tries again.
 */
public final class SingleInstanceCache<T> {

    private static final Object KEY = new Object();

    private final Cache<Object, T> cache = CacheBuilder.newBuilder().maximumSize(1).build();

    private SingleInstanceCache() {
    }

    public static <T> SingleInstanceCache<T> create() {
        return new SingleInstanceCache<T>();
    }

    /**
     * Returns the held instance, creating it with the loader when there is none.
     *
     * @throws ExecutionException when the loader throws a checked exception
     * @throws com.google.common.util.concurrent.UncheckedExecutionException when the loader throws
     *         an unchecked exception
     */
    public T get(Callable<? extends T> loader) throws ExecutionException {
        return cache.get(KEY, loader);
    }

    /**
     * Drops the held instance, so the next get creates a new one.
     */
    public void invalidate() {
        cache.invalidate(KEY);
    }
}
