/*
 * Provides the shared base for table implementations. Each public operation opens a connection
 * handler, loads the table info and column map, and turns the DbFilter into a JChemDbFilter
 * through the subclass's parseFilter. If that filter needs no structure search, the code runs a
 * plain SQL query. Otherwise the subclass's structureSearch returns the full hit list in memory,
 * which is then cut into pages or resolved to rows. Iterators from the query path keep a lazy
 * cursor and the connection open until close(). The hit resolver is built lazily once, registers
 * this table on the event bus, and is dropped again when an invalidation event arrives.
 */
package beldetia.jchem.webservice2.model.jchem;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.webservice2.model.CachingChHitResolver;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.util.SingleInstanceCache;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChPagedListResponse;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2chapi.util.AbstractCloseableIterator;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jooq.Cursor;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.jooq.Result;
import org.jooq.ResultQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common ancestor for JCHEM table implementations, including dispatching the cache implementation
 * {@link #getHitResolver()}.
 */
abstract class AbstractJChemTable extends JChemContextAware
    implements ChTable
{

    private static final Logger LOG = LoggerFactory.getLogger(AbstractJChemTable.class);

    protected final String tableName;

    protected final ClusterUtils clusterUtils;

    AbstractJChemTable(JChemContext context, String tableName, ClusterUtils clusterUtils) {
        super(context);
        // A null name fails here at construction, so every method may use tableName without
        // checking.
        this.tableName = checkNotNull(tableName, "TableName must be provided for JChemTable!");
        this.clusterUtils = clusterUtils;
    }

    @Override
    public final TableInfo getTableInfo() throws Exception {
        // Opens and closes its own connection, so callers that already hold one (rowCount,
        // getSqlHitResolverInstance) use a second handler briefly.
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            return getStructureTable(connHandler, tableName);
        } finally {
            connHandler.close();
        }
    }

    /**
     * request may be null: the row-count and query paths pass null. The returned filter's
     * isRealSearch() decides between plain SQL and structure search.
     */
    protected abstract JChemContext.JChemDbFilter parseFilter(
            MolSearchOptions request, ConnectionHandler connHandler,
            TableInfo table, Map<String,ColumnInfo> columnMapping,
            DbFilter filter) throws Exception;

    /**
     * request must be non-null here, because it is dereferenced to choose the path. The two paths
     * differ in who closes the connection: the query path hands it to the returned iterator, while
     * the search path closes it before returning.
     */
    @Override
    public final CloseableIterator<List<ChProcessResultItem>> searchAllMolecules(
            MolSearchOptions request, DbFilter filter, final Integer globalOffset, final Integer globalLimit,
            final int pageSize, StatefulProgressCallback callback)
            throws Exception
    {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        final ChSearchResult structureSearchResults;
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            Map<String,ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
            JChemContext.JChemDbFilter jchemDbFilter = parseFilter(request, connHandler, table, columnMapping, filter);

            // This branch returns without closing connHandler, because the lazy cursor still needs
            // it. The iterator's close() closes it instead.
            if (!request.isRealSearch()) {
                return queryAllMolecules(connHandler, table, columnMapping, jchemDbFilter, globalOffset, globalLimit, pageSize,
                        new RecordMapperProvider<ChProcessResultItem>(){
                            @Override
                            public RecordMapper<Record, ChProcessResultItem> getRecordMapper(TableInfo table, Map<String, ColumnInfo> columnMapping) {
                                return DBRecordMapper.getProcessResultMapper(getContext().getDbConfigName(), table, columnMapping);
                            }
                        }, callback);
            }
            // The whole structure search runs before the iterator is returned, and its full hit
            // list stays in memory, so the connection is closed right after it.
            structureSearchResults = structureSearch(connHandler, table, columnMapping, jchemDbFilter, callback);
        } catch (Exception e) {
            // There is no finally block, so that a successful query-path return leaves the
            // connection open. Every failure closes it here before rethrowing.
            connHandler.close();
            throw e;
        }
        connHandler.close();
        return new AbstractCloseableIterator<List<ChProcessResultItem>>() {
            // Built when the iterator is created, so the offset is skipped at once rather than on
            // the first next().
            private Iterator<List<ChProcessResultItem>> delegate =
                    offsetLimitPage(structureSearchResults.getSearchResults().iterator(),
                            globalOffset, globalLimit, pageSize);

            @Override
            public void close() throws IOException {
            }

            @Override
            protected List<ChProcessResultItem> computeNext() {
                if (delegate.hasNext()) {
                    return delegate.next();
                } else {
                    return endOfData();
                }
            }

            // Hits left after offset, capped by limit, as offsetLimitPage pages them. Example: 100
            // hits, offset 30, limit 50 gives min(70, 50) = 50; with no limit it gives 70.
            @Override
            public int countAll() {
                int size = structureSearchResults.getSearchResults().size();
                int remaining = Math.max(0, size - (globalOffset == null || globalOffset < 0 ? 0 : globalOffset));
                int limit = globalLimit == null || globalLimit <= 0 ? Integer.MAX_VALUE : globalLimit;
                if (limit > remaining) {
                    return remaining;
                } else {
                    return limit;
                }
            }

        };
    }

    protected abstract ChSearchResult structureSearch(
            ConnectionHandler connHandler, TableInfo table,
            Map<String,ColumnInfo> columnMapping, JChemContext.JChemDbFilter jchemDbFilter,
            StatefulProgressCallback callback) throws Exception;

    /**
     * Skips up to offset elements eagerly. A null or non-positive limit means no cap, and a
     * non-positive offset means no skip. The output comes in lists of pageSize, the last possibly
     * shorter, and Iterators.partition rejects a pageSize below 1. Example: 7 items, offset 2,
     * limit 4, pageSize 3 gives [i2,i3,i4] and then [i5].
     */
    private static <T> Iterator<List<T>> offsetLimitPage(Iterator<T> iterator, Integer offset, Integer limit, int pageSize) {
        Iterator<T> resultIterator = iterator;
        if (offset != null && offset > 0) {
            Iterators.advance(resultIterator, offset);
        }
        if (limit != null && limit > 0) {
            resultIterator = Iterators.limit(resultIterator, limit);
        }
        return Iterators.partition(resultIterator, pageSize);
    }

    /**
     * Streams rows page by page from one open cursor. The caller's connHandler becomes owned by
     * the returned iterator and is closed by its close().
     */
    private <T> CloseableIterator<List<T>> queryAllMolecules(final ConnectionHandler connHandler,
            TableInfo table, Map<String,ColumnInfo> columnMapping, JChemContext.JChemDbFilter jchemDbFilter,
            Integer globalOffset, Integer globalLimit, final int pageSize,
            RecordMapperProvider<T> mapperProvider, StatefulProgressCallback callback) throws Exception {
        PagingRequest paging = new PagingRequest();
        // Example: a null or negative offset becomes 0, and a null or zero limit becomes
        // Integer.MAX_VALUE, so everything from the offset onward is read.
        paging.setOffset(globalOffset == null || globalOffset < 0 ? 0 : globalOffset);
        paging.setLimit(globalLimit == null || globalLimit <= 0 ? Integer.MAX_VALUE : globalLimit);
        // Throws IllegalStateException when the filter requires a structure search, which this
        // SQL-only path cannot run.
        checkState(!jchemDbFilter.isRealSearch(), "Structure search options are illegal for simple query!");

        // get() fails if the filter yields no query. fetchLazy keeps a database cursor open on
        // connHandler, so the connection must outlive this method.
        final Cursor<Record> cursor = jchemDbFilter
                .getQuery(connHandler, table, paging, columnMapping, true)
                .get()
                .fetchLazy();
        // Counted once, before any page is read, from the filter's conditions only, so countAll()
        // reports all matching rows whatever the offset or limit.
        final int rowCount = rowCount(connHandler, table, columnMapping, jchemDbFilter);
        final RecordMapper<Record, T> recordMapper = mapperProvider.getRecordMapper(table, columnMapping);
        CloseableIterator<List<T>> result = new AbstractCloseableIterator<List<T>>() {
            @Override
            protected List<T> computeNext() {
                if (cursor.hasNext()) {
                    // Reads at most pageSize records per call, so the last page may be shorter.
                    return cursor.fetch(pageSize).map(recordMapper);
                } else {
                    return endOfData();
                }
            }

            @Override
            public void close() throws IOException {
                // The cursor is closed before its connection. A failure closing the connection is
                // rethrown as an IOException.
                cursor.close();
                try {
                    connHandler.close();
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            @Override
            public int countAll() {
                return rowCount;
            }

        };

        return result;
    }

    /**
     * Defers building the mapper until the table info and column map are known inside the generic
     * method.
     */
    private interface RecordMapperProvider<T> {
        RecordMapper<Record, T> getRecordMapper(TableInfo table, Map<String,ColumnInfo> columnMapping);
    }

    protected final CloseableIterator<List<ChMolecule>> queryAllMolecules(
            final ConnectionHandler connHandler, TableInfo table,
            Map<String,ColumnInfo> columnMapping, JChemContext.JChemDbFilter jchemDbFilter,
            StatefulProgressCallback callback) throws Exception {
        // No offset or limit, and pages of 500, each mapped to ChMolecule using the primary
        // structure column. The caller must close the iterator to release connHandler.
        return queryAllMolecules(connHandler, table, columnMapping, jchemDbFilter, null, null, 500,
                new RecordMapperProvider<ChMolecule>(){
                    @Override
                    public RecordMapper<Record, ChMolecule> getRecordMapper(TableInfo table, Map<String, ColumnInfo> columnMapping) {
                        return DBRecordMapper.getMoleculeRecordMapper(getContext().getDbConfigName(),
                                table, columnMapping, primaryStructureColumn(columnMapping));
                    }
                }, callback);
    }

    @Override
    public final Integer rowCount(DbFilter filter) throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            // Loads the table info through a second connection handler while this one is held.
            TableInfo table = getTableInfo();
            Map<String,ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
            // No search request is passed, so only the DbFilter shapes the count.
            JChemContext.JChemDbFilter jchemDbFilter = parseFilter(null, connHandler, table, columnMapping, filter);
            return rowCount(connHandler, table, columnMapping, jchemDbFilter);
        } finally {
            connHandler.close();
        }
    }

    private Integer rowCount(ConnectionHandler connHandler, TableInfo table,
            Map<String, ColumnInfo> columnMapping,
            JChemContext.JChemDbFilter jchemDbFilter) throws ExecutionException, InterruptedException {
        // Only SQL conditions can be counted, so a filter needing structure search is rejected
        // with IllegalStateException.
        checkState(!jchemDbFilter.isRealSearch(), "Structure filter cannot be defined for row count!");
        return getContext().countAll(getDataSource(), table, jchemDbFilter.getConditions(), columnMapping);
    }

    @Override
    public final ChSearchResult searchMolecules(MolSearchOptions request, DbFilter filter, StatefulProgressCallback callback)
            throws Exception
    {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            Map<String,ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
            JChemContext.JChemDbFilter jchemDbFilter = parseFilter(request, connHandler, table, columnMapping, filter);

            Stopwatch timer = Stopwatch.createStarted();
            ChSearchResult result = new ChSearchResult();
            // Unlike searchAllMolecules, the choice here follows the parsed filter, not the
            // request.
            if (!jchemDbFilter.isRealSearch()) {
                if (callback != null) {
                    callback.onProgressChanged(StatefulProgressCallback.MolRequestState.RESULT_QUERY,
                            "Simple query from db");
                }
                LOG.info("no query structure found, falling back to simple query without paging");
                // Null paging asks for the whole result with no page metadata. The helper
                // re-parses the filter without the request on this same connection.
                PagedListResponse<ChProcessResultItem> pagedResponse = queryMolecules(connHandler, filter, null);
                result.setSearchResults(pagedResponse.getPage());
            } else {
                result = structureSearch(connHandler, table, columnMapping, jchemDbFilter, callback);
                LOG.info("search completed in: {}, result size: {}", timer, result.getSearchResults().size());
            }
            return result;
        } finally {
            connHandler.close();
        }
    }

    @Override
    public final ChPagedListResponse<ChMolecule> queryMolecules(DbFilter filter, PagingRequest paging) throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            Map<String,ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
            return queryMolecules(connHandler, table, columnMapping,
                    parseFilter(null, connHandler, table, columnMapping, filter),
                    paging,
                    DBRecordMapper.getMoleculeRecordMapper(getDataSource().getDbConfigName(), table, columnMapping,
                            primaryStructureColumn(columnMapping)), true);
        } finally {
            connHandler.close();
        }
    }

    /**
     * fetches one page of molecules, running a structure search when the filter requires one
     */
    private ChPagedListResponse<ChProcessResultItem> queryMolecules(ConnectionHandler connHandler,
            DbFilter filter, PagingRequest paging) throws Exception {
        TableInfo table = getStructureTable(connHandler, tableName);
        Map<String,ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
        JChemContext.JChemDbFilter jchemDbFilter = parseFilter(null, connHandler, table, columnMapping, filter);

        if (jchemDbFilter.isRealSearch()) {
            ChSearchResult results = structureSearch(connHandler, table, columnMapping, jchemDbFilter, null);
            ChPagedListResponse<ChProcessResultItem> result = new ChPagedListResponse<ChProcessResultItem>(jchemDbFilter.getSearchOptions());
            int total = results.getSearchResults().size();
            // Offset is clamped to 0..total, so an offset past the end yields an empty page.
            // currentOffset still reports the unclamped request value. A negative limit means
            // unlimited.
            int minIdx = paging == null ? 0 : Math.min(total, Math.max(0, paging.getOffset()));
            // Example: 10 hits, offset 8, limit 5 gives minIdx 8 and maxIdx min(10, 13) = 10, so a
            // page of 2 hits.
            int maxIdx = paging == null || paging.getLimit() < 0 ? total : Math.min(total, minIdx + paging.getLimit());
            // subList is a view over the search result list, not a copy.
            result.setPage(results.getSearchResults().subList(minIdx, maxIdx));
            if (paging != null) {
                result.setCurrentOffset(paging.getOffset());
                result.setCurrentSize(result.getPage().size());
                result.setTotal(total);
                // With the example above, 10 > 8 + 2 is false, so hasMore is false.
                result.setHasMore(total > (paging.getOffset() + result.getPage().size()));
            }
            return result;
        } else {
            // Without structure search, rows are read by SQL and mapped to process-result items,
            // selecting only the mapped fields.
            return queryMolecules(connHandler, table, columnMapping, jchemDbFilter, paging,
                    DBRecordMapper.getProcessResultMapper(getContext().getDbConfigName(), table, columnMapping), false);
        }
    }

    /**
     * Resolves query with paging.
     */
    private <T> ChPagedListResponse<T> queryMolecules(ConnectionHandler connHandler,
            TableInfo table, Map<String,ColumnInfo> columnMapping,
            JChemContext.JChemDbFilter jchemDbFilter,
            PagingRequest paging, RecordMapper<Record,T> recordMapper, boolean selectAllfields)
            throws Exception
    {
        final Stopwatch queryTimer = Stopwatch.createStarted();
        final Result<Record> queryResult;
        final Integer total;
        // Paging must be non-null on this path. A negative limit means unlimited. total is the
        // number of hits, not the number of rows fetched for this page.
        if (jchemDbFilter.isRealSearch()) {
            ChSearchResult results = structureSearch(connHandler, table, columnMapping, jchemDbFilter, null);
            final List<ChProcessResultItem> resultList = Lists.newArrayList(Iterables.limit(
                    Iterables.skip(results.getSearchResults(), Math.max(paging.getOffset(), 0)),
                    paging.getLimit() < 0 ? Integer.MAX_VALUE : paging.getLimit()));
            queryResult = JChemHitResolverSQL.fetchAll(connHandler, table, columnMapping, resultList);
            total = results.getSearchResults().size();
        } else {
            // The filter's query already applies the paging. get() fails if no query is produced.
            Optional<ResultQuery<Record>> query = jchemDbFilter.getQuery(connHandler, table, paging, columnMapping, selectAllfields);
            queryResult = query.get().fetch();
            // A separate count query supplies the total, independent of the page fetched above.
            total = getContext().countAll(getDataSource(), table, jchemDbFilter.getConditions(), columnMapping);
        }
        LOG.info("query: {}", queryTimer);

        return assemble(queryResult, total, jchemDbFilter, paging, recordMapper);
    }

    /**
     * Maps the SQL result into a paged response.
     */
    protected <T> ChPagedListResponse<T> assemble(Result<Record> queryResult, Integer total,
            JChemContext.JChemDbFilter jchemDbFilter, PagingRequest paging,
            RecordMapper<Record, T> recordmapper) throws Exception {
        List<T> page = queryResult.map(recordmapper);
        final ChPagedListResponse<T> result = new ChPagedListResponse<T>(jchemDbFilter.getSearchOptions());
        result.setPage(page);
        if (paging != null) {
            final Stopwatch countTimer = Stopwatch.createStarted();
            LOG.info("count: {}", countTimer);
            result.setCurrentOffset(paging.getOffset());
            result.setCurrentSize(page.size());
            result.setTotal(total);
            result.setHasMore(total > paging.getOffset() + page.size());
        }
        return result;
    }

    /**
     * fetches one page of molecules, running a structure search when the filter requires one
     */
    @Override
    public final ChPagedListResponse<ChProcessResultItem> findMolecules(DbFilter filter, PagingRequest paging) throws Exception {
        // The page is fully built before the finally block closes the connection, so the response
        // holds no database resources.
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            return queryMolecules(connHandler, filter, paging);
        } finally {
            connHandler.close();
        }
    }

    /**
     * Reached only after getHitResolver has registered this table on the event bus. Clearing the
     * single instance makes the next getHitResolver call build a fresh resolver.
     */
    @Subscribe
    public void invalidateCache(InvalidateTableCacheEvent event) {
        hitResolver.invalidate();
    }

    /**
     * Reads fresh table info through its own connection each time a resolver is built.
     */
    private ChHitResolver<MolRequest> getSqlHitResolverInstance()
            throws Exception
    {
        return new JChemHitResolverSQL(getContext(), getTableInfo(), databaseStructureColumns());
    }

    /**
     * The first entry is taken as the primary structure column. A null or empty list means the
     * table has none.
     */
    protected abstract List<String> databaseStructureColumns();

    /**
     * Returns null for a null or empty list rather than failing.
     */
    protected final String primaryStructureColumn() {
        List<String> databaseStructureColumns = databaseStructureColumns();
        return databaseStructureColumns != null && !databaseStructureColumns.isEmpty() ?
                databaseStructureColumns.get(0) : null;
    }

    /**
     * Matches the database column name exactly and returns the first match. Returns null when
     * there is no primary column or no column matches.
     */
    protected final DbColumnInfo primaryStructureColumn(Map<String,ColumnInfo> columnMapping) {
        String primaryStructureColumnName = primaryStructureColumn();
        if (primaryStructureColumnName == null) {
            return null;
        }
        for (ColumnInfo col : columnMapping.values()) {
            if (col.getDbColumn().getDbColumnName().equals(primaryStructureColumnName)) {
                return col.getDbColumn();
            }
        }
        return null;
    }

    /**
     * Holds at most one resolver at a time. invalidateCache clears it, and getHitResolver fills it
     * on demand.
     */
    private SingleInstanceCache<ChHitResolver<MolRequest>> hitResolver = SingleInstanceCache.create();

    /**
     * provides cached hitResolver implementation for JChemTable
     * {@inheritdoc}
     */
    @Override
    public final ChHitResolver<MolRequest> getHitResolver(){
        try {
            return hitResolver.get(new Callable<ChHitResolver<MolRequest>>() {
                @Override
                public ChHitResolver<MolRequest> call() throws Exception {
                    getContext().getEventBus().register(AbstractJChemTable.this);
                    ChHitResolver<MolRequest> cachedPaintedResolver =
                            new CachingChHitResolver<MolRequest>(
                                    getSqlHitResolverInstance(),
                                    getContext().getGlobalCache(),
                                    getContext().getEventBus(),
                                    new JChemSearchMoleculePainter(getContext()));
                    return cachedPaintedResolver;
                }
            });
        } catch (UncheckedExecutionException e) {
            throw (RuntimeException)e.getCause();
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e.getCause());
        }
    }

    @Override
    public final Collection<ColumnInfo> listColumns() throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            // Reads the column map with a null final argument and returns that map's values.
            return getDbUtils().getStructureTableColumnMap(connHandler.getConnection(),
                    getContext().getDbConfigName(),
                    table, null).values();
        } finally {
            connHandler.close();
        }
    }

}
