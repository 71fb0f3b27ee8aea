package beldetia.jchem.ws2base;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Builds the caches of the service so that they all record hit and miss statistics.
 */
public final class CacheStatsHandler {

    private CacheStatsHandler() {
    }

    /**
     * Builds the configured cache with statistics recording turned on.
     */
    public static <K, V> Cache<K, V> buildCache(CacheBuilder<? super K, ? super V> builder) {
        return builder.recordStats().build();
    }
}
