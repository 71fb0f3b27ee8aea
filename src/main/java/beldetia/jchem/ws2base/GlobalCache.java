package beldetia.jchem.ws2base;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Cache shared by the whole service (one bean, provided by the host), for values that are costly
 * to fetch again, such as resolved molecules. Users make their keys distinct from each other's,
 * for example with key classes of their own. Entries are dropped when unused for
 * {@value #EXPIRE_AFTER_ACCESS_MINUTES} minutes or, beyond {@value #MAXIMUM_SIZE} entries, least
 * recently used first.
 */
public class GlobalCache {

    private static final long MAXIMUM_SIZE = 10000;
    private static final long EXPIRE_AFTER_ACCESS_MINUTES = 30;

    private final Cache<Object, Object> cache = CacheStatsHandler.buildCache(CacheBuilder.newBuilder()
            .maximumSize(MAXIMUM_SIZE)
            .expireAfterAccess(EXPIRE_AFTER_ACCESS_MINUTES, TimeUnit.MINUTES));

    /**
     * Returns the cached value of the key, or null when there is none.
     */
    public Object getIfPresent(Object key) {
        return cache.getIfPresent(key);
    }

    public void put(Object key, Object value) {
        cache.put(key, value);
    }

    public void invalidate(Object key) {
        cache.invalidate(key);
    }

    /**
     * Drops every entry whose key matches.
     */
    public void invalidateAll(Predicate<Object> keyPredicate) {
        cache.asMap().keySet().removeIf(keyPredicate);
    }
}
