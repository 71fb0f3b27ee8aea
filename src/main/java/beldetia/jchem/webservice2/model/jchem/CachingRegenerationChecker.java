/*
 * Answers whether a JChem table needs regeneration, and caches each answer in a static
 * ConditionalLoadingCache under a configuration-and-table key that every caller shares.
 * isRegenerationNeeded builds the key and a RegenCheckParams holder. On a miss the cache calls
 * CACHE_LOADER, which runs the timed database check in needRegeneration. invalidate drops every
 * cached answer at once.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.ws2base.util.ConditionalLoadingCache;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingRegenerationChecker {
    private static final Logger LOG = LoggerFactory.getLogger(CachingRegenerationChecker.class);
    /**
     * Returns true for a null or true value and false only for a cached false, and is handed to
     * the cache as its eviction predicate.
     */
    private static final ConditionalLoadingCache.EvictionPredicate<String, Boolean> EVICTION_PREDICATE = new ConditionalLoadingCache.EvictionPredicate<String, Boolean>() {
        @Override
        public boolean apply(String cacheKey, Boolean value) {
            return value == null || value;
        }
    };
    private static final ConditionalLoadingCache.ParameterizedCacheLoader<String, RegenCheckParams, Boolean> CACHE_LOADER = (cacheKey, params) -> loadRegenerationNeeded(cacheKey, params);
    /**
     * Built with a 10-minute duration together with the predicate and loader above; being static,
     * one cache serves all callers.
     */
    private static final ConditionalLoadingCache<String, RegenCheckParams, Boolean> REGEN_CHECKER_CACHE = new ConditionalLoadingCache<>(10L, TimeUnit.MINUTES, EVICTION_PREDICATE, CACHE_LOADER);

    public static boolean isRegenerationNeeded(String dbConfigName, String dbTable, DatabaseProperties dbProps) {
        try {
            // Key example: config "main" and table "compounds" give "main.compounds". The params
            // object rides along so the loader can reach DatabaseProperties, which the key string
            // does not carry.
            return REGEN_CHECKER_CACHE.get(cacheKey(dbConfigName, dbTable), new RegenCheckParams(dbTable, dbProps));
        } catch (UncheckedExecutionException e) {
            throw ((RuntimeException) e.getCause());
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e.getCause());
        }
    }

    private static String cacheKey(String dbConfigName, String dbTable) {
        return dbConfigName + "." + dbTable;
    }

    private static boolean needRegeneration(String dbTable, DatabaseProperties dbProps) throws SQLException {
        Stopwatch rt = Stopwatch.createStarted();
        // Any positive count means regeneration is needed; zero or a negative count means it is
        // not.
        boolean result = 0 < RegenerationChecker.isRegenerationNeeded(dbTable, dbProps);
        // The Stopwatch prints its elapsed time, so this debug line records how long the database
        // check took.
        LOG.debug("isRegenerationNeeded: {}", rt);
        return result;
    }

    public static void invalidate() {
        REGEN_CHECKER_CACHE.invalidateAll();
    }

    /**
     * The key is ignored; the table and properties come from the params object.
     */
    private static Boolean loadRegenerationNeeded(String key, RegenCheckParams param) throws Exception {
        return needRegeneration(param.dbTable, param.dbProps);
    }


    private static class RegenCheckParams {
        private String dbTable;
        private DatabaseProperties dbProps;

        RegenCheckParams(String dbTable, DatabaseProperties dbProps) {
            this.dbTable = dbTable;
            this.dbProps = dbProps;
        }
    }
}
