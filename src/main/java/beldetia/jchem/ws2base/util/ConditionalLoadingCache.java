package beldetia.jchem.ws2base.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Cache whose loader takes a parameter besides the key, and which keeps a loaded value only when
 * the eviction predicate does not match it. Kept values expire the given time after loading.
 *
 * @param <K> key type
 * @param <P> loader parameter type
 * @param <V> value type
 */
public final class ConditionalLoadingCache<K, P, V> {

    /**
     * Decides whether a loaded value must not stay in the cache.
     */
    public interface EvictionPredicate<K, V> {

        boolean apply(K key, V value);
    }

    /**
     * Loads the value of a key using the parameter given to {@link ConditionalLoadingCache#get}.
     */
    public interface ParameterizedCacheLoader<K, P, V> {

        V load(K key, P params) throws Exception;
    }

    private final Cache<K, V> cache;
    private final EvictionPredicate<K, V> evictionPredicate;
    private final ParameterizedCacheLoader<K, P, V> loader;

    public ConditionalLoadingCache(long expireAfterWrite, TimeUnit unit, EvictionPredicate<K, V> evictionPredicate,
            ParameterizedCacheLoader<K, P, V> loader) {
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(expireAfterWrite, unit).build();
        this.evictionPredicate = evictionPredicate;
        this.loader = loader;
    }

    /**
     * Returns the cached value of the key, or loads it with the parameter. A value that the
     * predicate matches is returned but not kept.
     *
     * @throws ExecutionException when the loader throws a checked exception
     * @throws com.google.common.util.concurrent.UncheckedExecutionException when the loader throws
     *         an unchecked exception
     */
    public V get(final K key, final P params) throws ExecutionException {
        V value = cache.get(key, () -> loader.load(key, params));
        if (evictionPredicate.apply(key, value)) {
            cache.asMap().remove(key, value);
        }
        return value;
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
