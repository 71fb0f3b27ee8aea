package beldetia.jchem.webservice2.model;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2base.CacheStatsHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.dto.ChPagedListResponse;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.dto.InvalidateColumnCacheEvent;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A table that keeps the description (TableInfo) and the column list of the wrapped table, so that
 * they are not read again on every call; every other call goes straight to the wrapped table.
 * <p>
 * The kept values are dropped on every table or column cache invalidation event of the same
 * database configuration (or of all of them), after every change made through this object, and,
 * like the database utilities' own caches, two minutes after they were read, so that changes made
 * elsewhere show up too.
 */
public class CachingChTable implements ChTable {

    /**
     * What is kept.
     */
    private enum Entry {
        TABLE_INFO,
        COLUMNS
    }

    private final String dbConfigName;
    private final ChTable table;
    private final Cache<Entry, Object> cache;

    /**
     * Registers the new object on the event bus; size bounds the number of kept values.
     */
    public CachingChTable(String dbConfigName, ChTable table, EventBus eventBus, int size) {
        this.dbConfigName = dbConfigName;
        this.table = table;
        this.cache = CacheStatsHandler.buildCache(CacheBuilder.newBuilder()
                .maximumSize(size)
                .expireAfterWrite(2, TimeUnit.MINUTES));
        eventBus.register(this);
    }

    @Subscribe
    public void invalidateTableCache(InvalidateTableCacheEvent event) {
        if (concerns(event.getDbConfig())) {
            cache.invalidateAll();
        }
    }

    /**
     * A column change of any table of the configuration drops the values: the column list and the
     * primary key column held by the TableInfo may both have changed.
     */
    @Subscribe
    public void invalidateColumnCache(InvalidateColumnCacheEvent event) {
        if (concerns(event.getDbConfig())) {
            cache.invalidateAll();
        }
    }

    /**
     * A null configuration name stands for every configuration.
     */
    private boolean concerns(String eventDbConfig) {
        return eventDbConfig == null || eventDbConfig.equals(dbConfigName);
    }

    /**
     * The kept value, loaded first if missing.
     */
    @SuppressWarnings("unchecked")
    private <T> T get(Entry entry, Callable<T> loader) throws Exception {
        Object value = cache.getIfPresent(entry);
        if (value == null) {
            value = loader.call();
            cache.put(entry, value);
        }
        return (T) value;
    }

    /**
     * Runs a change of the wrapped table and then drops the kept values.
     */
    private <T> T changing(Callable<T> change) throws Exception {
        try {
            return change.call();
        } finally {
            cache.invalidateAll();
        }
    }

    /**
     * Returns a copy, so that callers changing it do not change the kept one.
     */
    @Override
    public TableInfo getTableInfo() throws Exception {
        TableInfo tableInfo = get(Entry.TABLE_INFO, table::getTableInfo);
        return tableInfo.clone();
    }

    @Override
    public Collection<ColumnInfo> listColumns() throws Exception {
        return get(Entry.COLUMNS, () -> ImmutableList.copyOf(table.listColumns()));
    }

    @Override
    public CloseableIterator<List<ChProcessResultItem>> searchAllMolecules(MolSearchOptions request, DbFilter filter,
            Integer globalOffset, Integer globalLimit, int pageSize, StatefulProgressCallback callback) throws Exception {
        return table.searchAllMolecules(request, filter, globalOffset, globalLimit, pageSize, callback);
    }

    @Override
    public Integer rowCount(DbFilter filter) throws Exception {
        return table.rowCount(filter);
    }

    @Override
    public ChSearchResult searchMolecules(MolSearchOptions request, DbFilter filter, StatefulProgressCallback callback)
            throws Exception {
        return table.searchMolecules(request, filter, callback);
    }

    @Override
    public ChPagedListResponse<ChMolecule> queryMolecules(DbFilter filter, PagingRequest paging) throws Exception {
        return table.queryMolecules(filter, paging);
    }

    @Override
    public ChPagedListResponse<ChProcessResultItem> findMolecules(DbFilter filter, PagingRequest paging) throws Exception {
        return table.findMolecules(filter, paging);
    }

    @Override
    public ChHitResolver<MolRequest> getHitResolver() {
        return table.getHitResolver();
    }

    @Override
    public void deleteMolecule(int id) throws Exception {
        table.deleteMolecule(id);
    }

    @Override
    public void deleteMolecules(DbFilter filter) throws Exception {
        table.deleteMolecules(filter);
    }

    /**
     * New keys in additionalData add columns, so the kept values are dropped.
     */
    @Override
    public Integer setMolecule(Integer id, String structure, Map<String, Object> additionalData) throws Exception {
        return changing(() -> table.setMolecule(id, structure, additionalData));
    }

    @Override
    public ChClusteringResult clusterMolecules(MolClusteringOptions options, DbFilter filter,
            StatefulProgressCallback callback) throws Exception {
        return table.clusterMolecules(options, filter, callback);
    }

    @Override
    public ColumnOperationResult modifiyColumn(ColumnOperation request, String monitorId) throws Exception {
        return changing(() -> table.modifiyColumn(request, monitorId));
    }

    @Override
    public void updateMetaData(DBMetaDataProvider.ObjectUpdater<TableMeta> updater) throws Exception {
        try {
            table.updateMetaData(updater);
        } finally {
            cache.invalidateAll();
        }
    }

    @Override
    public List<String> regenerate(String monitorId) throws Exception {
        return changing(() -> table.regenerate(monitorId));
    }

    @Override
    public TableInfo dropTable() throws Exception {
        return changing(table::dropTable);
    }

    @Override
    public TableInfo update(TableOperation operation) throws Exception {
        return changing(() -> table.update(operation));
    }

    @Override
    public TableInfo copyTo(ChImportable target, MolSearchOptions searchOptions, DbFilter filter, String monitorId)
            throws Exception {
        return table.copyTo(target, searchOptions, filter, monitorId);
    }

    /**
     * An import may add columns, so the kept values are dropped.
     */
    @Override
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in, Long contentLength,
            ImportParameters importParameters, TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception {
        return changing(() -> table.importData(in, contentLength, importParameters, currentProgress, withBlobExtract));
    }

    @Override
    public boolean supportsImportWithBlobExtract() {
        return table.supportsImportWithBlobExtract();
    }
}
