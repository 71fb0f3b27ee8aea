/*
 * Caches the table and column metadata read through a delegate provider, keyed by config name,
 * table SQL name and column name. Values are stored as JSON text, so every read deserializes a
 * fresh object. Reads go through cached(), which fetches all misses in one delegate call. Writes
 * go to the delegate first and then drop the affected entries. Table and column invalidation
 * events from the event bus also drop entries. Reads, writes and invalidations all lock this
 * object, so a read never falls between a delegate write and its invalidation.
 */
package beldetia.jchem.webservice2.dbmeta;

import beldetia.jchem.ws2base.CacheStatsHandler;
import beldetia.jchem.ws2chapi.dto.InvalidateColumnCacheEvent;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Metadata provider in front of the stored metadata of one data source. Read metadata is kept
 * (as JSON, so every caller gets its own copy) until a write through this object, or a table or
 * column cache invalidation event of the event bus, drops it.
 */
public class CachingDBMetaDataProvider extends ForwardingDBMetaDataProvider {

    /**
     * Receives every write and every cache miss.
     */
    private final DBMetaDataProvider delegate;
    /**
     * Keyed by [config name, table, column name]; the column name is null for table metadata.
     */
    private final Cache<List<String>, String> cache = CacheStatsHandler.buildCache(CacheBuilder.newBuilder().maximumSize(10000));

    public CachingDBMetaDataProvider(DBMetaDataProvider delegate, EventBus eventBus) {
        this.delegate = delegate;
        eventBus.register(this);
    }

    @Override
    protected DBMetaDataProvider delegate() {
        return delegate;
    }

    /**
     * For config "db1", table SQL "S.T" and column "C", the key is [db1, S.T, C]; table metadata
     * gets [db1, S.T, null]. Arrays.asList allows the null, and list equality compares element by
     * element.
     */
    private static List<String> key(String dbConfigName, DbTableInfo table, DbColumnInfo column) {
        return Arrays.asList(dbConfigName, table.getSql(), column == null ? null : column.getDbColumnName());
    }

    /**
     * The metadata of the keys in their order: kept ones from the cache, the others loaded from
     * the delegate (which gives every key a value) in one call and kept.
     */
    private synchronized <K, M> Map<K, M> cached(Collection<K> keys, Function<K, List<String>> cacheKey, Class<M> type,
                                                 Function<Collection<K>, Map<K, M>> load) {
        // A LinkedHashMap keeps the callers' key order. Misses get a null placeholder at their
        // position, and the later put of a loaded value keeps that position.
        Map<K, M> result = Maps.newLinkedHashMap();
        List<K> missing = Lists.newArrayList();
        for (K key : keys) {
            String json = cache.getIfPresent(cacheKey.apply(key));
            result.put(key, json == null ? null : WsGsonBuilder.getGson().fromJson(json, type));
            if (json == null) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            // Loaded values are cached as JSON and replace the placeholders. A key the delegate
            // leaves out stays null in the result and is not cached.
            for (Map.Entry<K, M> entry : load.apply(missing).entrySet()) {
                cache.put(cacheKey.apply(entry.getKey()), WsGsonBuilder.getGson().toJson(entry.getValue()));
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * A null config matches every config, and a null table matches every table. With columns true,
     * only column entries (third element non-null) go. With columns false, both table and column
     * entries go. Example: ("db1", T, true) removes [db1, T, C] but keeps [db1, T, null]. Removing
     * from asMap().keySet() removes from the cache.
     */
    private synchronized void invalidate(String dbConfigName, DbTableInfo table, boolean columns) {
        cache.asMap().keySet().removeIf(key -> (dbConfigName == null || dbConfigName.equals(key.get(0)))
                && (table == null || table.getSql().equals(key.get(1)))
                && (!columns || key.get(2) != null));
    }

    @Subscribe
    public void invalidateTableCache(InvalidateTableCacheEvent event) {
        // Drops every entry of the config, whatever the table; a null config drops everything.
        invalidate(event.getDbConfig(), null, false);
    }

    @Subscribe
    public void invalidateColumnCache(InvalidateColumnCacheEvent event) {
        // Drops only column entries, those of the event's table, or of all tables when it is null.
        invalidate(event.getDbConfig(), event.getDbTable(), true);
    }

    @Override
    public TableMeta getTableMeta(String dbConfigName, DbTableInfo table) {
        // Single lookups take the batch path, so they share its cache and placeholder handling.
        return getTableMetas(dbConfigName, Collections.singletonList(table)).get(table);
    }

    @Override
    public Map<DbTableInfo, TableMeta> getTableMetas(String dbConfigName, Collection<DbTableInfo> tables) {
        return cached(tables, table -> key(dbConfigName, table, null), TableMeta.class, missing -> delegate.getTableMetas(dbConfigName, missing));
    }

    @Override
    public ColumnMeta getColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column) {
        return getColumnMetas(dbConfigName, table, Collections.singletonList(column)).get(column);
    }

    @Override
    public Map<DbColumnInfo, ColumnMeta> getColumnMetas(String dbConfigName, DbTableInfo table, Collection<DbColumnInfo> columns) {
        return cached(columns, column -> key(dbConfigName, table, column), ColumnMeta.class, missing -> delegate.getColumnMetas(dbConfigName, table, missing));
    }

    @Override
    public Map<DbColumnInfoQualified, ColumnMeta> getColumnMetas(String dbConfigName, Collection<DbColumnInfoQualified> columns) {
        // Each qualified column carries its own table, so its key is built from that table.
        return cached(columns, column -> key(dbConfigName, column.getTable(), column.getColumn()), ColumnMeta.class,
                missing -> delegate.getColumnMetas(dbConfigName, missing));
    }

    @Override
    public synchronized void updateTableMeta(String dbConfigName, DbTableInfo table, DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        delegate.updateTableMeta(dbConfigName, table, updater);
        // Writes first, then invalidates. The reverse order would let a read re-cache the old
        // value. Invalidating with columns false also drops this table's column entries.
        invalidate(dbConfigName, table, false);
    }

    @Override
    public synchronized void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta) {
        delegate.updateTableMeta(dbConfigName, table, meta);
        invalidate(dbConfigName, table, false);
    }

    @Override
    public synchronized void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas) {
        delegate.updateTableMetas(dbConfigName, metas);
        // Drops every entry of the config, not only those of the written tables.
        invalidate(dbConfigName, null, false);
    }

    @Override
    public synchronized void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta) {
        delegate.updateColumnMeta(dbConfigName, table, column, meta);
        invalidate(dbConfigName, table, true);
    }

    @Override
    public synchronized void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, DBMetaDataProvider.ObjectUpdater<ColumnMeta> updater) {
        delegate.updateColumnMeta(dbConfigName, table, column, updater);
        invalidate(dbConfigName, table, true);
    }

    @Override
    public synchronized void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas) {
        delegate.updateColumnMetas(dbConfigName, table, metas);
        invalidate(dbConfigName, table, true);
    }

    @Override
    public synchronized int cleanup(String dbConfigName, Iterable<DbTableInfo> currentTables) {
        int removed = delegate.cleanup(dbConfigName, currentTables);
        // Invalidates after the delegate's cleanup and returns the delegate's count unchanged.
        invalidate(dbConfigName, null, false);
        return removed;
    }
}
