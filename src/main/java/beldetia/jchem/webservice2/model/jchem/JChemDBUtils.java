/*
 * Implements the DBUtils operations over structure tables: listing tables and columns, creating,
 * renaming and dropping tables, adding, changing and removing columns, and starting background
 * recalculations. Reads combine live jOOQ schema metadata, the DatabaseProperties kept for
 * structure tables, and the names, labels and states held by the wrapped DBMetaDataProvider. Table
 * listings and column sets sit in two Guava caches. Changes report to a ModificationListener,
 * which posts invalidation events on the EventBus, and this object's @Subscribe handlers then
 * evict the matching entries. Work runs inside dbLock sections per database config or per table,
 * and chemical-terms changes can submit recalcTask to the TaskManager.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.formats.MolImporter;
import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JooqMetaHelper;
import beldetia.jchem.database.liquibase.LiquibaseHelper;
import beldetia.jchem.database.util.DbMetaDataHelper;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.importer.ImportProgressMonitor;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.DebouncedProgressListener;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2base.CacheStatsHandler;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2base.mapping.dto.InvalidateCalculatorCacheEvent;
import beldetia.jchem.ws2base.standardizer.StandardizerConfigStore;
import beldetia.jchem.ws2base.util.database.SqlTypes;
import beldetia.jchem.ws2chapi.dto.ColumnModificationResult;
import beldetia.jchem.ws2chapi.dto.InvalidateColumnCacheEvent;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2chapi.dto.UpdatingRecalculationProgress;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DBColumnOptions;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.Standardizer;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.importer.DbTableType;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;
import beldetia.jchem.ws2common.model.dto.RecalculationType;
import beldetia.jchem.ws2common.standardizer.StandardizerStore;
import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jooq.SQLDialect;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.Database;
import org.jooq.util.ForeignKeyDefinition;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;
import org.jooq.util.UniqueKeyDefinition;
import org.slf4j.LoggerFactory;

/**
 * Common database utilities for JChem WebServices 2.0
 */
public class JChemDBUtils implements DBUtils {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(JChemDBUtils.class);

    /**
     * Configured schema name, resolved through JooqMetaHelper.getSchema. The resolved schema's own
     * name is what goes into each DbTableInfo, and it is null when the lookup finds no schema.
     */
    private final String schema;
    private final TaskManager taskManager;
    private final DBMetaDataProvider metaProvider;
    /**
     * Built in the constructor from the given ConfigStoreFactory; getDefaultStandardizerConfig
     * reads from it and getStandardizerStore hands it out.
     */
    private final StandardizerConfigStore standardizerStore;
    /**
     * Turns schema-level and table-level changes into InvalidateTableCacheEvent,
     * InvalidateColumnCacheEvent and InvalidateCalculatorCacheEvent posts. Methods here call it
     * directly, and the wrapped metaProvider calls it when metadata is written.
     */
    private final ModificationListener modificationListener;

    /**
     * Gives read, write and readWrite sections per config (onDatabase) or per config and table
     * (onTable). Sections on the same key nest here: getStructureTableColumns runs inside
     * getStructureTableColumnsCached, dropColumn inside modifyColumns, and modifyColumns inside
     * synchronizeCompressedBlobColumns. Any change to the locking must keep that nesting working.
     */
    private final DBLockProvider dbLock = new DBLockProvider();

    /**
     * Table listings keyed by dbCacheKey(dbConfig, full, skipTablesWithoutPrimaryKey), so one
     * config can hold four entries. Each value is the name-to-TableInfo map built by
     * listStructureTablesCached. An entry expires two minutes after it is written, or earlier on
     * an InvalidateTableCacheEvent.
     */
    private final Cache<String, Map<String, TableInfo>> tableCache =
            CacheStatsHandler.buildCache(CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES));
    /**
     * Column sets keyed by tableCacheKey(dbConfig, table). getStructureTableColumnsCached fills
     * them, and they are evicted after two minutes or by an InvalidateColumnCacheEvent for that
     * table.
     */
    private final Cache<String, Set<DbColumnInfo>> columnCache =
            CacheStatsHandler.buildCache(CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES));

    /**
     * Task body that recalculate submits. It gathers header info for the requested columns and
     * wires an UpdatingProgressWriter to the task's progress data. It then runs the UpdateHandler
     * recalculation chosen by the request's RecalculationType and returns its boolean outcome. The
     * connection handler it takes from the data source belongs to this run and is closed in the
     * finally block, on success and on any exception.
     */
    private final MonitoredCallable<DBRecalculation, Boolean, UpdatingRecalculationProgress> recalcTask =
            new MonitoredCallable<DBRecalculation, Boolean, UpdatingRecalculationProgress>() {
                @Override
                public TaskResult<Boolean, UpdatingRecalculationProgress> call(DBRecalculation input,
                                                                               final TaskProgress<? extends UpdatingRecalculationProgress> callback) throws Exception {
                    final ConnectionHandler connHandler = input.getDs().getConnectionHandler();
                    try {
                        LOG.info("recalculating for table(s): {}", input.getReq().getTable());

                        // Progress data names each phase through setCurrentProcess; this first
                        // phase reads the properties needed to resolve chemical-terms columns.
                        callback.getData().setCurrentProcess("collecting metadata for recalculation");
                        DatabaseProperties dbProps = JChemDBUtilsHelper.getDatabaseProperties(connHandler);

                        // Internal table name used by UpdateHandler, resolved from the request
                        // table's DbTableInfo for this connection.
                        final String jchemTableName = JChemContext.getTableName(connHandler, input.getReq().getTable().getDbTable());
                        // Header info is gathered only when the request names columns. For a null
                        // or empty set, the progress data gets no table and no processed columns.
                        if (input.getReq().getColumns() != null && !input.getReq().getColumns().isEmpty()) {
                            // Chemical-terms columns are read fresh from the properties and the
                            // schema, then paired with their stored metas so getHeaderInfo can
                            // mark them.
                            Set<DbColumnInfo> chemicalTermsColumns = getChemicalTermColumns(connHandler.getConnection(), dbProps, input.getReq().getDbConfig(), input.getReq().getTable());
                            Map<DbColumnInfo, ColumnMeta> columnMetas =
                                    metaProvider.getColumnMetas(input.getReq().getDbConfig(), input.getReq().getTable().getDbTable(), chemicalTermsColumns);
                            callback.getData().setTable(input.getReq().getTable());
                            // One HeaderInfo per requested column goes into processedColumns, in
                            // the iteration order of the request's collection. A column with no
                            // stored meta is passed on with a null meta.
                            for (DbColumnInfo dbColumn : input.getReq().getColumns()) {
                                HeaderInfo header = JChemDBUtilsHelper.getHeaderInfo(input.getReq().getTable(), dbColumn, columnMetas.get(dbColumn), chemicalTermsColumns, null);
                                callback.getData().getProcessedColumns().add(header);
                            }
                        }
                        // Each setProgress on the writer calls this updater, which turns
                        // progress/maximum into a percentage rounded half-up to two places. For
                        // example, progress 1 of maximum 3 gives 33.333… and is stored as 33.33.
                        ProgressWriter pw = new UpdatingProgressWriter(instance -> {
                            double percent = ((double) instance.getProgress() / instance.getMaximum() * 100);
                            // A 0/0 ratio, as when maximum is still zero and nothing is counted,
                            // yields NaN, which is stored as 0.
                            percent = Double.isNaN(percent) ? 0D : percent;
                            callback.getData().setProgress(new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue());

                        });
                        // collects per-molecule errors (by cd_id) and other messages into the progress data
                        pw.addLogger(new ProgressWriter.Logger() {
                            // Compiled once per logger. Because matches() needs the whole message
                            // in this form, "Error at molecule with cd_id: 42" records error id
                            // "42". Any other text, including a longer message that contains the
                            // phrase, goes to setMessage instead.
                            private final Pattern errorPattern = Pattern.compile("Error at molecule with cd_id: (\\d+)");

                            @Override
                            public void addMessage(int severity, String message, Throwable t) {
                                Matcher m = errorPattern.matcher(message);
                                if (m.matches()) {
                                    final String cdIdString = m.group(1);
                                    callback.getData().addError(cdIdString);
                                } else {
                                    callback.getData().setMessage(message);
                                }
                            }
                        });

                        // Stays false when the CTColumns branch skips for lack of columns, and
                        // that false is still returned inside a successful TaskResult.
                        boolean result = false;

                        // RecalculationType selects the UpdateHandler call. CTColumns, MDTables
                        // and WithoutCTColumns have their own branches, and any other value runs
                        // recalculateTable.
                        switch (input.getReq().getRecalculationType()) {
                            case CTColumns:
                                callback.getData().setCurrentProcess("recalculating chemicalTerms columns: " + input.getReq().getColumns());
                                LOG.info("recalculateCTColumns: {}", input.getReq().getColumns());

                                // user can delete the chemterm column itself so it's possible that
                                // chemTermColumns are empty but we do not recalculate "all" chemTermColumns
                                // which would be no good.
                                String[] recalcColumns = null;
                                if (input.getReq().getColumns() != null) {
                                    // Copies the database names of the requested columns into an
                                    // array in iteration order, using the collection size for both
                                    // the array length and the loop bound. For example, columns
                                    // {MASS, LOGP} become ["MASS", "LOGP"].
                                    recalcColumns = new String[input.getReq().getColumns().size()];
                                    Iterator<DbColumnInfo> iterator = input.getReq().getColumns().iterator();
                                    for (int i = 0; i < input.getReq().getColumns().size(); i++) {
                                        recalcColumns[i] = iterator.next().getDbColumnName();
                                    }
                                }

                                // An empty array means the request listed no columns. It is not
                                // passed on, so that, as the note above explains, nothing
                                // unrequested is recalculated.
                                if (recalcColumns != null && recalcColumns.length != 0) {
                                    result = UpdateHandler.recalculateCTColumns(connHandler, jchemTableName, recalcColumns, pw);
                                } else {
                                    callback.getData().setMessage("no ChemicalTerm columns found in request, skipping recalculation");
                                    LOG.warn("no ChemicalTerm columns found in request, skipping recalculation");
                                }
                                break;
                            case MDTables:
                                callback.getData().setCurrentProcess("recalculateMDTables");
                                result = UpdateHandler.recalculateMDTables(connHandler, jchemTableName, pw);
                                break;
                            case WithoutCTColumns:
                                callback.getData().setCurrentProcess("recalculateWithoutCTColumns");
                                result = UpdateHandler.recalculateWithoutCTColumns(connHandler, jchemTableName, false, null, null, pw);
                                break;
                            default:
                                callback.getData().setCurrentProcess("recalculateTable");
                                // Fallback for every RecalculationType without its own case.
                                result = UpdateHandler.recalculateTable(connHandler, jchemTableName, false, null, null, false, pw);
                        }
                        pw.setProgress(pw.getMaximum()); // make sure the reported progress reaches the maximum
                        // Marks the progress finished with no error just before returning. An
                        // exception thrown earlier skips this call and propagates out of call,
                        // after the finally block closes the handler.
                        callback.finish(null);
                        LOG.info("recalculation finished for table(s): {}: {}", input.getReq().getTable(), result);
                        // Wraps the UpdateHandler outcome together with the same progress
                        // callback.
                        return TaskResult.success(result, callback);
                    } finally {
                        connHandler.close();
                    }
                }
            };

    public JChemDBUtils(String schema, EventBus eventBus, TaskManager taskManager, DBMetaDataProvider metaProvider, ConfigStoreFactory configStoreForStandardizers) throws Exception {
        this.schema = schema;
        this.taskManager = taskManager;

        this.standardizerStore = new StandardizerConfigStore(configStoreForStandardizers);

        // Schema-level changes post InvalidateTableCacheEvent, which evicts every table listing of
        // that config. Table-level changes post InvalidateColumnCacheEvent for that one table,
        // plus a calculator event only when the caller asks for it.
        this.modificationListener = new ModificationListener() {
            @Override
            public void onSchemaModification(String dbConfigName) {
                eventBus.post(new InvalidateTableCacheEvent(dbConfigName));
            }

            @Override
            public void onTableModification(String dbConfigName, DbTableInfo table, boolean invalidateCalculators) {
                eventBus.post(new InvalidateColumnCacheEvent(dbConfigName, table));
                if (invalidateCalculators) {
                    eventBus.post(new InvalidateCalculatorCacheEvent());
                }
            }
        };
        // getMetaDataProvider returns this wrapped provider, not the constructor argument, so
        // metadata writes made by callers also trigger invalidation.
        this.metaProvider = ModificationReporterDBMetaDataProvider.wrap(metaProvider, modificationListener);

        // Subscribes invalidateTableCache and invalidateColumnCache. They receive this listener's
        // own posts and any matching events from other posters on the same bus.
        eventBus.register(this);
    }

    @Override
    public Map<String, TableInfo> getStructureTableMap(ConnectionHandler connHandler, String dbConfig, boolean skipTablesWithoutPrimaryKey) throws Exception {
        // Always asks for the full listing, with foreign-key references resolved. It is served
        // from tableCache when an entry exists for this config and flag pair.
        return listStructureTablesCached(connHandler, dbConfig, true, skipTablesWithoutPrimaryKey);
    }

    @Override
    public TableInfo getStructureTable(ConnectionHandler connHandler, String dbConfig, String tableName) throws Exception {
        // Searches the listing that keeps tables without a primary key, keyed by metadata table
        // name rather than database name. An unknown name raises IllegalArgumentException naming
        // the config and the table.
        Map<String, TableInfo> tableMap = getStructureTableMap(connHandler, dbConfig, false);
        TableInfo table = tableMap.get(tableName);
        Preconditions.checkArgument(table != null, "Structure table does not exist: " + dbConfig + "." + tableName);
        return table;
    }

    /**
     * Reads the chemical-terms column names stored in the database properties for the table and
     * maps each to a DbColumnInfo from the live jOOQ schema. Names with no matching database
     * column are logged and left out, as are columns whose conversion fails. The result therefore
     * holds only columns that exist now, and it is empty when none are configured or none remain.
     */
    private Set<DbColumnInfo> getChemicalTermColumns(Connection conn, DatabaseProperties dbProps,
                                                     String dbConfig, TableInfo table) throws Exception {
        return dbLock.onTable(dbConfig, table.getDbTable()).read(() -> {
            String jchemTableName = JChemContext.getTableName(conn, table.getDbTable());
            final String[] chemTermDbColumns = dbProps.getChemTermColumns(jchemTableName);

            Set<DbColumnInfo> result = Sets.newHashSet();

            Database db = AutoDSL.getDatabaseForConnection(conn);
            TableDefinition tableDef = JooqMetaHelper.getTable(db, table.getDbTable().getDbSchemaName(), table.getDbTable().getDbTableName());
            for (String chemTermColumnName : chemTermDbColumns) {
                ColumnDefinition colDef = JooqMetaHelper.getColumn(tableDef, chemTermColumnName);
                if (colDef == null) {
                    LOG.warn("inconsistent dbProps, chemterm column missing from db: " + chemTermColumnName);
                } else {
                    try {
                        result.add(JChemDBUtilsHelper.convert(colDef));
                    } catch (Exception e) {
                        LOG.warn("Cannot determine chemical terms column: " + colDef.getName(), e);
                    }
                }
            }
            return result;
        });
    }

    /**
     * Returns the table's columns from columnCache, loading them with getStructureTableColumns on
     * a miss. The loader runs inside the cache call, so its read section nests within this one.
     */
    private Set<DbColumnInfo> getStructureTableColumnsCached(Connection connection, String dbConfig, TableInfo table) throws Exception {
        return dbLock.onTable(dbConfig, table.getDbTable()).read(() -> {
            String cacheKey = JChemDBUtilsHelper.tableCacheKey(dbConfig, table.getDbTable());
            return columnCache.get(cacheKey, () -> getStructureTableColumns(connection, dbConfig, table));
        });
    }

    /**
     * Lists every column of the table from jOOQ metadata, in schema order, converted to
     * DbColumnInfo. The column whose database name equals the table's primary key column name gets
     * isPrimaryKey set; with no primary key on the TableInfo, no column is marked. A column that
     * fails conversion is logged and omitted rather than failing the listing.
     */
    private Set<DbColumnInfo> getStructureTableColumns(Connection connection, String dbConfig, TableInfo table) throws Exception {
        return dbLock.onTable(dbConfig, table.getDbTable()).read(() -> {
            Database db = AutoDSL.getDatabaseForConnection(connection);
            Map<String, ColumnDefinition> dbColumns = JooqMetaHelper.getColumns(db, table.getDbTable().getDbSchemaName(), table.getDbTable().getDbTableName());
            Set<DbColumnInfo> result = Sets.newLinkedHashSet();
            for (final ColumnDefinition column : dbColumns.values()) {
                try {
                    DbColumnInfo columnInfo = JChemDBUtilsHelper.convert(column);
                    if (table.getPrimaryKey() != null && columnInfo.getDbColumnName().equals(table.getPrimaryKey().getDbColumn().getDbColumnName())) {
                        columnInfo.setIsPrimaryKey(true);
                    }
                    result.add(columnInfo);
                } catch (Exception e) {
                    LOG.warn("Cannot list column: " + column.getName(), e);
                }
            }
            return result;
        });
    }

    @Override
    public Map<String, ColumnInfo> getStructureTableColumnMap(Connection connection, String dbConfigName, TableInfo table) throws Exception {
        return getStructureTableColumnMap(connection, dbConfigName, table, null);
    }

    @Override
    public Map<String, ColumnInfo> getStructureTableColumnMap(Connection connection, String dbConfigName, TableInfo table, List<String> includeColumnNames) throws Exception {
        // Columns come from the cache, and the metadata provider pairs each one with its
        // ColumnMeta before the name filter runs.
        Set<DbColumnInfo> columns = getStructureTableColumnsCached(connection, dbConfigName, table);
        Map<DbColumnInfo, ColumnMeta> metas = metaProvider.getColumnMetas(dbConfigName, table.getDbTable(), columns);
        return getStructureTableColumnMap(metas, includeColumnNames);
    }

    /**
     * Builds a map keyed by metadata name, in the iteration order of the metas. An entry is kept
     * only when its meta has a name and, if includeColumnNames is given, that name is in the list.
     * For example, ["logp"] returns at most the column whose meta name is "logp". A null list
     * keeps every named entry, while an empty list keeps none.
     */
    private Map<String, ColumnInfo> getStructureTableColumnMap(Map<DbColumnInfo, ColumnMeta> metas, List<String> includeColumnNames) throws Exception {
        Map<String, ColumnInfo> result = Maps.newLinkedHashMap();
        for (Map.Entry<DbColumnInfo, ColumnMeta> entry : metas.entrySet()) {
            ColumnMeta meta = entry.getValue();

            if (includeColumnNames != null && !includeColumnNames.contains(meta.getName())) {
                // if the metadata is not default, we will have ghost entries without DbColumnInfo
                // (and even it that wouldn't cause NPE somewhere else, getHeaderInfo would filter out anyway)
                continue;
            }

            if (meta.getName() == null) {
                // illegal entry found in the db.
                LOG.debug("illegal table meta found in db for column: {} ({})", entry.getKey(), meta);
                continue;
            }

            // If two metas share a name, the later one replaces the earlier one under that key.
            result.put(meta.getName(), new ColumnInfo(meta.getName(), entry.getKey(), meta));
        }
        return result;
    }

    @Override
    public ColumnInfo getStructureTableColumn(Connection connection, String dbConfig,
                                              TableInfo table, String columnName) throws Exception {
        // Narrows the map to the single requested name; the result is null when no column carries
        // that metadata name.
        return getStructureTableColumnMap(connection, dbConfig, table, Lists.newArrayList(columnName)).get(columnName);
    }

    /**
     * Drops one column inside the table's write section. If the column has a chemical-terms
     * property, that property is deleted first. The column is then dropped and the table's column
     * cache is invalidated, with calculator caches left alone.
     */
    private void dropColumn(ConnectionHandler connHandler, String dbConfig, TableInfo table, ColumnInfo dbColumn) throws Exception {
        dbLock.onTable(dbConfig, table.getDbTable()).write(() -> {
            final String jchemTableName = JChemContext.getTableName(connHandler, table.getDbTable());
            DatabaseProperties dbProps = JChemDBUtilsHelper.getDatabaseProperties(connHandler);
            Set<DbColumnInfo> chemTermColumns = getChemicalTermColumns(connHandler.getConnection(), dbProps, dbConfig, table);
            if (chemTermColumns.contains(dbColumn.getDbColumn())) {
                dbProps.deleteChemTermForColumn(jchemTableName, dbColumn.getDbColumn().getDbColumnName());
                LOG.info("chemTerm column removed from properties: {}", dbColumn.getColumnName());
            }

            DBUtil.dropColumn(connHandler.getConnection(), jchemTableName, dbColumn.getDbColumn().getDbColumnName());
            LOG.info("column dropped: {}", dbColumn.getColumnName());
            modificationListener.onTableModification(dbConfig, table.getDbTable(), false);
        });
    }

    /**
     * Single-operation form of modifyColumns. The one result is checked, and its error, if any, is
     * thrown instead of returned. On success, the table change is reported again, this time with
     * calculator invalidation.
     */
    @Override
    public ColumnModificationResult modifyColumn(JChemDataSource ds, ConnectionHandler connHandler, String dbConfig,
                                                 TableInfo table, ColumnOperation request, boolean recalculate, String monitorId) throws Exception {
        List<ColumnOperation> operations = Lists.newArrayList(request);
        ColumnModificationResult result = modifyColumns(ds, connHandler, dbConfig, table, operations, recalculate, monitorId);
        // With a one-element request, the only result is at index 0, whichever group the operation
        // was sorted into.
        if (result.getOperationResults().get(0).getError() != null) {
            throw result.getOperationResults().get(0).getError();
        } else {
            modificationListener.onTableModification(dbConfig, table.getDbTable(), true);
            return result;
        }
    }

    @Override
    public ColumnModificationResult modifyColumns(final JChemDataSource ds, final ConnectionHandler connHandler, final String dbConfig,
                                                  final TableInfo table, final List<ColumnOperation> requests, final boolean recalculate, String monitorId) throws Exception {
        // Applies a batch of column operations inside one readWrite section on the table.
        // Operations run grouped as creates, updates, deletes, and each yields one
        // ColumnOperationResult holding either the column or the exception it raised, so one
        // failure does not stop the others. The result list follows that grouping, not the request
        // order. Chemical-terms expressions collected along the way are stored, and optionally
        // recalculated, at the end.
        return dbLock.onTable(dbConfig, table.getDbTable()).readWrite(() -> {

            // Liquibase database implementation for this connection, used to adjust chemical-terms
            // column types and to change data types during updates.
            liquibase.database.Database database = LiquibaseHelper.findCorrectDatabaseImplementation(connHandler.getConnection());

            // list the requested operations by type to perform them in optimal order:
            // 1. add columns
            // 2. update columns
            // 3. remove columns
            List<ColumnOperation> createOperations = Lists.newArrayList();
            List<ColumnOperation> updateOperations = Lists.newArrayList();
            List<ColumnOperation> deleteOperations = Lists.newArrayList();
            for (ColumnOperation operation : requests) {

                // we ignore the .type property for chemterms,
                // as included columns from the database may not have the ".type"
                // property and the client always sends it.
                switch (operation.getOperation()) {
                    case CREATE:
                        // it's recommended (for the client) to omit the size from the 'type'.
                        // so we override it, even if user forgets to omit it now.
                        JChemDBUtilsHelper.overrideChemicalTermsColumnType(database, operation);
                        createOperations.add(operation);
                        break;
                    case DELETE:
                        deleteOperations.add(operation);
                        break;
                    case UPDATE:
                        // it's recommended (for the client) to omit the size from the 'type'.
                        // so we override it, even if user forgets to omit it now.
                        JChemDBUtilsHelper.overrideChemicalTermsColumnType(database, operation);

                        // if we add a new chemTerm to a column, we have some limitations for changing the type
                        // (or other properties) on the same request. so we convert the operation to CREATE and
                        // handle it as a new chemterm column if chemTermsExpression is set.
                        // (note: as we override the type, currently it implies that sql data type will also change,
                        // so chemTerms WILL be always recreated if exists)
                        if (operation.getChemicalTermsExpression() != null) {
                            operation.setOperation(ColumnOperation.OperationType.CREATE);
                            createOperations.add(operation);
                        } else {
                            updateOperations.add(operation);
                        }
                        break;
                    default:
                        // An unknown operation type fails the whole batch before any database
                        // change, because this sorting loop runs before the first change.
                        throw new IllegalStateException("Unhandled enum value: " + operation.getOperation());
                }
            }

            // Maps each created or updated column that has an expression to that expression;
            // setChemTermForColumns writes them once all operations have run.
            Map<DbColumnInfo, String> chemicalTermsModifications = Maps.newHashMap();
            List<ColumnOperationResult> columnOperationResults = Lists.newArrayList();

            // Snapshot taken before any change, so lookups by name later in the batch see the
            // columns as they were at its start, not ones created earlier in it.
            Map<String, ColumnInfo> existingColumns = getStructureTableColumnMap(connHandler.getConnection(), dbConfig, table);

            // Seeded with every existing label, name and SQL name, so generated properties can be
            // made distinct from them.
            UniqueNamingUtil uniqueNamingUtil = new UniqueNamingUtil();
            for (ColumnInfo column : existingColumns.values()) {
                uniqueNamingUtil.getExistingLabels().add(column.getMeta().getLabel());
                uniqueNamingUtil.getExistingNames().add(column.getColumnName());
                uniqueNamingUtil.getExistingSqlNames().add(column.getDbColumn().getDbColumnName());
            }

            // iterates on all operations and sets the properties (sqlName, sqlLabel)
            // properly. newly generated properties depend on the already existing properties.
            // all property should exist in original form in the request.

            // create operations are handled first, so the unique names/labels are available
            // earlier in the list to rename the ones that have the same name in both creation
            // and update.

            // the result of applying the new unique properties on the operations is discarded,
            // the original is necessary.

            if (!createOperations.isEmpty()) {

                // create tuple list
                Collection<UniqueNameTuple> newProperties = Lists.newArrayList();
                // Each create contributes its label, or its name when the label is missing, as the
                // original label. The mapping is later looked up by that same key.
                for (ColumnOperation create : createOperations) {
                    UniqueNameTuple prop = new UniqueNameTuple();
                    prop.setOriginalLabel(create.getColumnLabel() == null ? create.getColumnName() : create.getColumnLabel());
                    prop.setOriginalName(create.getColumnName());
                    newProperties.add(prop);
                }
                // calculate unique properties
                Map<String, UniqueNameTuple> uniqueMapping = uniqueNamingUtil.getUniquePropertiesMap(newProperties);

                // add to updatableMeta map if successful
                Map<DbColumnInfo, ColumnMeta> updatableMeta = Maps.newLinkedHashMap();

                for (ColumnOperation create : createOperations) {
                    String newColumnName = null;
                    String newColumnLabel = null;
                    String newDBColumnName = null;

                    String jchemTableName = JChemContext.getTableName(connHandler, table.getDbTable());

                    // unique properties and column are necessary only to override an exiting column,
                    // in normal case we look up the unique properties from the result of the column
                    // operations.
                    // we need to override the column properties if we want to modify or delete the column,
                    // as we recreated only the changed columns.
                    ColumnInfo column = create.getColumnName() == null ? null : existingColumns.get(create.getColumnName());
                    if (column != null) {
                        LOG.info("column already exists: {}, dropping", column);
                        // This drop sits outside the try below. A failure here therefore
                        // propagates out of modifyColumns and ends the remaining operations
                        // instead of being recorded as a result.
                        DBUtil.dropColumn(connHandler.getConnection(), jchemTableName, column.getDbColumn().getDbColumnName());
                        newDBColumnName = column.getDbColumn().getDbColumnName();
                        newColumnLabel = column.getMeta().getLabel();
                        newColumnName = column.getColumnName();
                    } else {
                        // A new column needs a name or a label. With neither, checkState throws
                        // outside the try and ends the whole batch.
                        Preconditions.checkState(create.getColumnLabel() != null || create.getColumnName() != null,
                                "ColumnName or columnLabel must be set for creating a new column!");
                        // Uses the same label-or-name key built above. An explicit
                        // dbColumnExactName takes precedence over the generated SQL name.
                        UniqueNameTuple newColumnProps = uniqueMapping.get(create.getColumnLabel() == null ? create.getColumnName() : create.getColumnLabel());
                        newColumnName = newColumnProps.getName();
                        newColumnLabel = newColumnProps.getLabel();
                        newDBColumnName = create.getDbColumnExactName() == null ? newColumnProps.getSqlName() : create.getDbColumnExactName();
                    }
                    try {

                        // create the new column in the database per request
                        Preconditions.checkArgument(create.getColumnType() != null, "Cannot determine column type for new column!");
                        DBUtil.addColumn(connHandler.getConnection(), jchemTableName, newDBColumnName, create.getColumnType());
                        LOG.info("new column added successfully: {} ({})", newDBColumnName, newColumnLabel);
                        if (create.isIndex()) {
                            DBUtil.addIndex(connHandler.getConnection(), jchemTableName, newDBColumnName);
                            LOG.info("index created for column: {}", newDBColumnName);
                        }

                        // The added column is read back from the database, so its DbColumnInfo
                        // carries the type and size the database actually assigned.
                        Database db = AutoDSL.getDatabaseForConnection(connHandler.getConnection());
                        ColumnDefinition colDef = JooqMetaHelper.getColumn(db, table.getDbTable().getDbSchemaName(), table.getDbTable().getDbTableName(), newDBColumnName);
                        DbColumnInfo dbColumn = JChemDBUtilsHelper.convert(colDef);
                        // New columns are stored as READY, with the resolved name and label and
                        // the requested display type.
                        ColumnMeta meta = new ColumnMeta(newColumnName, ColumnMeta.ColumnState.READY);
                        meta.setLabel(newColumnLabel);
                        meta.setDisplayType(create.getDisplayType());
                        updatableMeta.put(dbColumn, meta);

                        if (create.getChemicalTermsExpression() != null) {
                            chemicalTermsModifications.put(dbColumn, create.getChemicalTermsExpression());
                        }

                        ColumnInfo newColumn = new ColumnInfo(newColumnName, dbColumn, meta);
                        newColumn.setChemicalTermsExpression(create.getChemicalTermsExpression());
                        columnOperationResults.add(new ColumnOperationResult(newColumn));
                    } catch (Exception e) {
                        columnOperationResults.add(new ColumnOperationResult(e));
                    }
                }
                // One metadata write covers all successful creates; if every create failed, the
                // map is empty.
                metaProvider.updateColumnMetas(dbConfig, table.getDbTable(), updatableMeta);
            }
            if (!updateOperations.isEmpty()) {

                // create tuple list
                Collection<UniqueNameTuple> newProperties = Lists.newArrayList();
                for (ColumnOperation update : updateOperations) {
                    UniqueNameTuple prop = new UniqueNameTuple();
                    prop.setOriginalName(update.getColumnName());
                    prop.setOriginalLabel(update.getColumnLabel());
                    newProperties.add(prop);
                }
                // calculate unique properties
                Map<String, UniqueNameTuple> uniqueMapping = uniqueNamingUtil.getUniquePropertiesMap(newProperties);

                for (ColumnOperation update : updateOperations) {
                    try {
                        // Updates address columns by metadata name in the starting snapshot. A
                        // null or unknown name fails only this operation.
                        ColumnInfo columnToUpdate = update.getColumnName() == null ? null : existingColumns.get(update.getColumnName());
                        Preconditions.checkArgument(columnToUpdate != null, "Column '%s' does not exist in table: %s", update.getColumnName(), table);
                        // The data type changes only when a type is given. The column cache is
                        // then invalidated at once, because the column's DbColumnInfo changes.
                        if (update.getColumnType() != null) { //only modify, if there is a change
                            LiquibaseHelper.modifyDataType(database, table.getDbTable().getDbSchemaName(), table.getDbTable().getDbTableName(),
                                    columnToUpdate.getDbColumn().getDbColumnName(), update.getColumnType());
                            LOG.info("dataType changed successfully for column {}: {}({}) -> {}",
                                    columnToUpdate.getColumnName(),
                                    columnToUpdate.getDbColumn().getTypeName(),
                                    columnToUpdate.getDbColumn().getSize(),
                                    update.getColumnType());
                            modificationListener.onTableModification(dbConfig, table.getDbTable(), false);
                        }

                        if (update.getChemicalTermsExpression() != null) {
                            chemicalTermsModifications.put(columnToUpdate.getDbColumn(), update.getChemicalTermsExpression());
                        }
                        // Label and display type are written through the provider's
                        // read-modify-write callback. A label equal to the stored one is left
                        // unchanged. The display type is always set from the request, even when
                        // the request's value is null.
                        if (update.getColumnLabel() != null) {
                            // Looked up by the given label, which is the key the update tuples
                            // were built with.
                            UniqueNameTuple newColumnProps = uniqueMapping.get(update.getColumnLabel());

                            metaProvider.updateColumnMeta(dbConfig, table.getDbTable(), columnToUpdate.getDbColumn(), current -> {
                                ColumnMeta old = current;

                                // we do not update the column label if it is the same as the already set value.
                                if (!update.getColumnLabel().equals(old.getLabel())) {
                                    old.setLabel(newColumnProps.getLabel());
                                }
                                old.setDisplayType(update.getDisplayType());
                                return old;
                            });
                        }

                        // Reports the column as it was in the snapshot, before the new label or
                        // type.
                        columnOperationResults.add(new ColumnOperationResult(columnToUpdate));
                    } catch (Exception e) {
                        columnOperationResults.add(new ColumnOperationResult(e));
                    }
                }
            }

            if (!deleteOperations.isEmpty()) {
                for (ColumnOperation delete : deleteOperations) {
                    try {
                        ColumnInfo columnToDelete = existingColumns.get(delete.getColumnName());
                        Preconditions.checkArgument(columnToDelete != null, "Column '%s' does not exist in table: %s", delete.getColumnName(), table);

                        // Primary key columns cannot be removed; isPrimaryKey is null-checked
                        // because the Boolean may be unset.
                        if (columnToDelete.getDbColumn().getIsPrimaryKey() != null &&
                                columnToDelete.getDbColumn().getIsPrimaryKey()) {
                            throw new IllegalArgumentException("Cannot delete primary key column!");
                        }

                        // Header info is built with an empty chemical-terms set and no structure
                        // columns. It is used only to detect a DATABASE_JCHEM source, and such
                        // columns are refused.
                        HeaderInfo header = JChemDBUtilsHelper.getHeaderInfo(table, columnToDelete.getDbColumn(), columnToDelete.getMeta(), Sets.newHashSet(), null);
                        if (FieldSource.DATABASE_JCHEM.equals(header.getSource())) {
                            throw new IllegalArgumentException("Cannot delete a JChem column!");
                        }

                        // dropColumn opens a write section on the same table while this readWrite
                        // section is held.
                        dropColumn(connHandler, dbConfig, table, columnToDelete);
                        columnOperationResults.add(new ColumnOperationResult(columnToDelete));
                    } catch (Exception e) {
                        columnOperationResults.add(new ColumnOperationResult(e));
                    }

                }
            }

            // Runs whatever the outcome of the operations. With recalculate set, a task is
            // submitted even when no expression was collected.
            BackgroundTask<Boolean, UpdatingRecalculationProgress> recalculationTask = setChemTermForColumns(ds, connHandler,
                    dbConfig, table, chemicalTermsModifications, recalculate, monitorId);

            ColumnModificationResult result = new ColumnModificationResult();
            result.setOperationResults(columnOperationResults);
            result.setRecalculationTask(recalculationTask);

            return result;
        });
    }

    /**
     * Stores each collected expression in the database properties for its column. With recalculate
     * set, it submits a CTColumns recalculation of exactly those columns and returns the task;
     * otherwise it returns null, so callers must allow a null recalculation task. An empty map
     * with recalculate still submits a task, which recalcTask ends without recalculating and with
     * a false result.
     */
    private BackgroundTask<Boolean, UpdatingRecalculationProgress> setChemTermForColumns(JChemDataSource ds,
                                                                                         ConnectionHandler connHandler, String dbConfig, TableInfo table,
                                                                                         Map<DbColumnInfo, String> chemicalTerms, boolean recalculate, String monitorId) throws Exception {

        final String jchemTableName = JChemContext.getTableName(connHandler, table.getDbTable());

        for (Map.Entry<DbColumnInfo, String> entry : chemicalTerms.entrySet()) {

            LOG.info("chemicalTerms property set for column: {} [{}]", entry.getKey(), entry.getValue());
            JChemDBUtilsHelper.getDatabaseProperties(connHandler).setChemTermForColumn(jchemTableName, entry.getKey().getDbColumnName(), entry.getValue());
        }

        if (recalculate) {
            final DBRecalculationRequest req = new DBRecalculationRequest();
            req.setDbConfig(dbConfig);
            req.setTable(table);
            req.setColumns(chemicalTerms.keySet());
            req.setRecalculationType(RecalculationType.CTColumns);

            BackgroundTask<Boolean, UpdatingRecalculationProgress> result = recalculate(ds, req, monitorId);
            LOG.info("ChemTerms recalculation task started for {}: {}", table, result.getTaskId());
            return result;
        }

        return null;
    }

    /**
     * Wraps listStructureTables with tableCache inside the config's read section. The list is
     * indexed by metadata table name using Guava uniqueIndex, which throws if two tables share a
     * name. Loader failures reach the caller wrapped by the Guava cache.
     */
    private Map<String, TableInfo> listStructureTablesCached(final ConnectionHandler connHandler, String dbConfigName, final boolean full, final boolean skipTablesWithoutPrimaryKey) throws Exception {
        return dbLock.onDatabase(dbConfigName).read(() ->
                tableCache.get(JChemDBUtilsHelper.dbCacheKey(dbConfigName, full, skipTablesWithoutPrimaryKey),
                        () -> Maps.uniqueIndex(listStructureTables(connHandler, dbConfigName, full, skipTablesWithoutPrimaryKey), TableInfo::getTableName)));
    }


    /**
     * Invoked by the event bus. A null config clears every listing. Otherwise the four entries for
     * the config are evicted, one for each combination of the full and skipTablesWithoutPrimaryKey
     * flags.
     */
    @Subscribe
    public synchronized void invalidateTableCache(InvalidateTableCacheEvent event) {
        if (event.getDbConfig() == null) {
            tableCache.invalidateAll();
        } else {
            tableCache.invalidate(JChemDBUtilsHelper.dbCacheKey(event.getDbConfig(), true, true));
            tableCache.invalidate(JChemDBUtilsHelper.dbCacheKey(event.getDbConfig(), false, true));
            tableCache.invalidate(JChemDBUtilsHelper.dbCacheKey(event.getDbConfig(), true, false));
            tableCache.invalidate(JChemDBUtilsHelper.dbCacheKey(event.getDbConfig(), false, false));
        }
    }

    /**
     * Evicts the cached column set of the one table named in the event.
     */
    @Subscribe
    public synchronized void invalidateColumnCache(InvalidateColumnCacheEvent event) {
        columnCache.invalidate(JChemDBUtilsHelper.tableCacheKey(event.getDbConfig(), event.getDbTable()));
    }

    /**
     * Builds TableInfo objects for the tables, views and synonyms of the configured schema. jOOQ
     * tables are filtered by name and, optionally, by primary key, then typed as view or synonym
     * through name lookups. Structure tables named in the database properties get their type,
     * properties and regeneration flag. Primary keys, and foreign-key links for a full listing,
     * are attached afterwards through a map keyed by database table name.
     */
    private List<TableInfo> listStructureTables(final ConnectionHandler connHandler, String dbConfigName, boolean full, boolean skipTablesWithoutPrimaryKey) throws Exception {
        return dbLock.onDatabase(dbConfigName).read(() -> {

            Stopwatch timer = Stopwatch.createStarted();
            DatabaseProperties dbProps = JChemDBUtilsHelper.getDatabaseProperties(connHandler);

            Database db = AutoDSL.getDatabaseForConnection(connHandler.getConnection());
            Collection<DbTableInfo> allDisplayableDbTables = Sets.newLinkedHashSet();

            Map<DbTableInfo, DbColumnInfo> primaryKeys = Maps.newHashMap();

            Stopwatch tablesTimer = Stopwatch.createStarted();
            // A null currentSchema leaves schemaName null, both in every DbTableInfo and in the
            // view and synonym lookups.
            SchemaDefinition currentSchema = JooqMetaHelper.getSchema(db, schema);
            String schemaName = currentSchema == null ? null : currentSchema.getName();
            Map<String, TableDefinition> tables = JooqMetaHelper.getTables(db, currentSchema);
            LOG.debug("allTables: {}", tablesTimer);

            // building displayable tables (tables + optional views and synonyms)

            List<String> viewNames = Lists.newArrayList(DbMetaDataHelper.listViews(connHandler.getConnection(), schemaName));
            List<String> synonymNames = Lists.newArrayList(DbMetaDataHelper.listSynonyms(connHandler.getConnection(), schemaName));

            for (TableDefinition table : tables.values()) {

                // filtering out some of the database tables (jchem schema tables)
                if (JChemDBUtilsHelper.skipTableByName(table, dbProps)) {
                    continue;
                }
                UniqueKeyDefinition primaryKey = table.getPrimaryKey();
                // Only jOOQ tables are filtered here. Leftover views and synonyms added after the
                // loop are kept, with no primary key, whatever this flag is.
                if (skipTablesWithoutPrimaryKey && primaryKey == null) {
                    // skipping to return table if no primary key in table
                    continue;
                }
                DbTableInfo dbTableInfo = new DbTableInfo(schemaName, table.getName());
                // A name found in both lists is typed as a view, because the view check comes
                // first. A name in neither keeps the default type of DbTableInfo.
                if (viewNames.contains(table.getName())) {
                    dbTableInfo.setType(DbTableInfo.DbObjectType.VIEW);
                    viewNames.remove(table.getName());
                } else if (synonymNames.contains(table.getName())) {
                    dbTableInfo.setType(DbTableInfo.DbObjectType.SYNONYM);
                    synonymNames.remove(table.getName());
                }

                if (primaryKey != null) {
                    // Only the first key column is used, so a composite key is represented by its
                    // first column.
                    ColumnDefinition primaryKeyColumn = primaryKey.getKeyColumns().get(0);
                    if (primaryKeyColumn != null) {
                        try {
                            DbColumnInfo primaryKeyColumnInfo = JChemDBUtilsHelper.convert(primaryKeyColumn);
                            primaryKeys.put(dbTableInfo, primaryKeyColumnInfo);
                        } catch (Exception e) {
                            LOG.warn("Error finding primary key type: {}", primaryKeyColumn.getName(), e);
                        }
                    }
                } else if (SQLDialect.ORACLE.equals(db.getDialect())) {
                    final String typeName = "rowId";
                    final int sqlTypeId = SqlTypes.getSqlType(typeName);
                    final String sqlTypeName = SqlTypes.getTypeName(sqlTypeId);
                    DbColumnInfo rowId = new DbColumnInfo("oracleRowId", typeName, sqlTypeId, sqlTypeName, null, null);
                    primaryKeys.put(dbTableInfo, rowId);
                }
                allDisplayableDbTables.add(dbTableInfo);
            }

            // Views and synonyms that jOOQ did not return as tables become entries of their own
            // here.
            for (String viewName : viewNames) {
                DbTableInfo dbTableInfo = new DbTableInfo(schemaName, viewName);
                dbTableInfo.setType(DbTableInfo.DbObjectType.VIEW);
                allDisplayableDbTables.add(dbTableInfo);
            }
            for (String synonymName : synonymNames) {
                DbTableInfo dbTableInfo = new DbTableInfo(schemaName, synonymName);
                dbTableInfo.setType(DbTableInfo.DbObjectType.SYNONYM);
                allDisplayableDbTables.add(dbTableInfo);
                allDisplayableDbTables.add(dbTableInfo);
            }


            // Structure tables are matched against the names in the database properties, qualified
            // with the same schema name.
            Set<DbTableInfo> structureTables = Sets.newHashSet();
            for (String structureTable : dbProps.getStructureTableNames()) {
                structureTables.add(new DbTableInfo(schemaName, structureTable));
            }


            Map<String, TableInfo> indexByDbTableName = Maps.newLinkedHashMap();

            // table names ready

            Map<DbTableInfo, TableMeta> tableMetas = metaProvider.getTableMetas(dbConfigName, allDisplayableDbTables);
            List<DbColumnInfoQualified> primaryKeyList = Lists.newArrayList();

            for (Map.Entry<DbTableInfo, TableMeta> entry : tableMetas.entrySet()) {

                DbTableInfo dbTable = entry.getKey();
                TableMeta meta = entry.getValue();
                // The TableInfo name comes from the metadata, while indexByDbTableName is keyed by
                // the database table name.
                final TableInfo table = new TableInfo(meta.getName(), dbTable, meta);


                if (structureTables.contains(dbTable)) {

                    // For a structure table, the type, properties and regeneration flag are read
                    // from the database properties under its internal table name.
                    String jchemTableName = JChemContext.getTableName(db.getDialect(), dbTable);

                    table.setType(JChemDBUtilsHelper.getTableType(dbProps.getTableType(jchemTableName)));

                    table.setProperties(dbProps.getTableProperties(jchemTableName));

                    boolean isRegenerationNeeded = CachingRegenerationChecker.isRegenerationNeeded(dbConfigName, jchemTableName, dbProps);
                    if (isRegenerationNeeded) {
                        table.setNeedRegeneration(true);
                    }
                } else if (dbTable.getType() != null) {
                    switch (dbTable.getType()) {
                        case SYNONYM:
                            table.setType(DbTableType.SYNONYM);
                            break;
                        case TABLE:
                            table.setType(DbTableType.STANDARD);
                            break;
                        case VIEW:
                            table.setType(DbTableType.VIEW);
                            break;
                        default:
                            throw new IllegalStateException("Unhandled database object type: " + dbTable.getType());
                    }
                }

                if (primaryKeys.containsKey(dbTable)) {
                    primaryKeyList.add(new DbColumnInfoQualified(dbTable, primaryKeys.get(dbTable)));
                }

                indexByDbTableName.put(dbTable.getDbTableName(), table);
            }

            // Primary key metas are fetched in one call, then attached to their tables by database
            // table name.
            Map<DbColumnInfoQualified, ColumnMeta> primaryKeyMetas = metaProvider.getColumnMetas(dbConfigName, primaryKeyList);
            for (Map.Entry<DbColumnInfoQualified, ColumnMeta> primaryKeyMeta : primaryKeyMetas.entrySet()) {
                final ColumnInfo primaryKeyColumnInfo = new ColumnInfo(primaryKeyMeta.getValue().getName(), primaryKeyMeta.getKey().getColumn(), primaryKeyMeta.getValue());
                indexByDbTableName.get(primaryKeyMeta.getKey().getTable().getDbTableName()).setPrimaryKey(primaryKeyColumnInfo);
            }

            // Foreign keys are resolved only for full listings. Each key adds one ColumnReference
            // on the declaring table and one ColumnBackReference on the referenced table, using
            // the first column of each side. A key whose table or referenced table is missing from
            // the listing is logged and skipped, and an error on one key does not stop the rest.
            if (full) {
                Stopwatch fkTimer = Stopwatch.createStarted();

                // references and referenced by columns
                for (final TableDefinition table : tables.values()) {

                    List<ForeignKeyDefinition> foreignKeys = table.getForeignKeys();
                    for (ForeignKeyDefinition key : foreignKeys) {
                        try {
                            // foreignKeyTable and foreignKeyColumn are the side declaring the
                            // key (getKeyTable and getKeyColumns). primaryKeyTable and
                            // primaryKeyColumn are the referenced side (getReferencedTable and
                            // getReferencedColumns).
                            final TableInfo foreignKeyTable = indexByDbTableName.get(key.getKeyTable().getName());
                            if (foreignKeyTable == null) {
                                LOG.warn("Foreign key table was not found for: {}", key.getName());
                                continue;
                            }
                            final DbColumnInfo foreignKeyColumn = JChemDBUtilsHelper.convert(key.getKeyColumns().get(0));
                            final TableInfo primaryKeyTable = indexByDbTableName.get(key.getReferencedTable().getName());
                            if (primaryKeyTable == null) {
                                LOG.warn("Primary key table was not found for: {}", key.getName());
                                continue;
                            }
                            final DbColumnInfo primaryKeyColumn = JChemDBUtilsHelper.convert(key.getReferencedColumns().get(0));

                            final ColumnMeta foreignKeyMeta = metaProvider.getColumnMeta(dbConfigName, foreignKeyTable.getDbTable(), foreignKeyColumn);
                            final ColumnMeta primaryKeyMeta = metaProvider.getColumnMeta(dbConfigName, primaryKeyTable.getDbTable(), primaryKeyColumn);

                            final ColumnInfo foreignKey = new ColumnInfo(foreignKeyMeta.getName(), foreignKeyColumn, foreignKeyMeta);
                            final ColumnInfo primaryKey = new ColumnInfo(primaryKeyMeta.getName(), primaryKeyColumn, primaryKeyMeta);

                            if (primaryKeyTable.getReferencedBy() == null) {
                                primaryKeyTable.setReferencedBy(Lists.<TableInfo.ColumnBackReference>newArrayList());
                            }
                            primaryKeyTable.getReferencedBy().add(new TableInfo.ColumnBackReference(primaryKey, foreignKeyTable.getTableName(), foreignKey));

                            if (foreignKeyTable.getReferences() == null) {
                                foreignKeyTable.setReferences(Lists.<TableInfo.ColumnReference>newArrayList());
                            }
                            foreignKeyTable.getReferences().add(new TableInfo.ColumnReference(foreignKey, primaryKeyTable.getTableName(), primaryKey));
                        } catch (Exception e) {
                            LOG.warn("Error finding references for key: {}", key.getName(), e);
                        }
                    }
                }
                LOG.debug("foreign keys collect: {}", fkTimer);
            }

            LOG.debug("listStructureTables: {}", timer);

            // Returns the tables in the order the metadata provider listed them.
            return Lists.newArrayList(indexByDbTableName.values());
        });
    }

    /**
     * Builds the TableInfo for a table that was just created. Metadata is fetched when not given
     * and must carry a name, and the properties, when given, supply the type and table properties.
     * The first primary key column, with its own ColumnMeta, becomes the table's primary key. If
     * there is none, or its conversion fails, checkState throws, so only tables with a primary key
     * are accepted.
     */
    private TableInfo createTableInfo(String dbConfigName, DbTableInfo dbTable, TableDefinition jooqTable, TableMeta tableMeta, DatabaseProperties prop) throws Exception {

        if (tableMeta == null) {
            tableMeta = metaProvider.getTableMeta(dbConfigName, dbTable);
        }
        Preconditions.checkState(tableMeta.getName() != null, "No metadata name provided for table: " + dbTable);
        TableInfo table = new TableInfo(tableMeta.getName(), dbTable, tableMeta);

        if (prop != null) {
            String jchemTableName = JChemContext.getTableName(jooqTable.getDatabase().getDialect(), dbTable);
            table.setType(JChemDBUtilsHelper.getTableType(prop.getTableType(jchemTableName)));
            table.setProperties(prop.getTableProperties(jchemTableName));
        }

        if (jooqTable.getPrimaryKey() != null && !jooqTable.getPrimaryKey().getKeyColumns().isEmpty()) {
            ColumnDefinition primaryKeyColumn = jooqTable.getPrimaryKey().getKeyColumns().get(0);
            try {
                DbColumnInfo dbcolumnInfo = JChemDBUtilsHelper.convert(primaryKeyColumn);
                dbcolumnInfo.setIsPrimaryKey(true);

                ColumnMeta columnMeta = metaProvider.getColumnMeta(dbConfigName, table.getDbTable(), dbcolumnInfo);
                ColumnInfo column = new ColumnInfo(columnMeta.getName(), dbcolumnInfo, columnMeta);
                table.setPrimaryKey(column);
            } catch (Exception e) {
                LOG.warn("Cannot determine primary key by column: " + primaryKeyColumn.getName(), e);
            }
        }
        Preconditions.checkState(table.getPrimaryKey() != null, "No single primary key found for table: " + table.getTableName());
        return table;
    }

    /**
     * Builds headers keyed by column metadata name, in column map order. Chemical-terms columns
     * are looked up first so getHeaderInfo can tell them apart, and columns for which it returns
     * null are left out. A null or empty column map is logged and yields an empty result.
     */
    @Override
    public Map<String, HeaderInfo> getStructureTableColumnHeaders(ConnectionHandler connHandler, String dbConfig,
                                                                  TableInfo table, List<String> databaseStructureColumns) throws Exception {
        Stopwatch timer = Stopwatch.createStarted();
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();
        DatabaseProperties dbProps = JChemDBUtilsHelper.getDatabaseProperties(connHandler);

        Set<DbColumnInfo> chemicalTermsColumns = getChemicalTermColumns(connHandler.getConnection(), dbProps, dbConfig, table);
        Map<String, ColumnInfo> columnMap = getStructureTableColumnMap(connHandler.getConnection(), dbConfig, table);
        if (columnMap != null && !columnMap.isEmpty()) {
            for (Map.Entry<String, ColumnInfo> columMapEntry : columnMap.entrySet()) {
                String columnName = columMapEntry.getKey();
                ColumnInfo column = columMapEntry.getValue();

                final HeaderInfo header = JChemDBUtilsHelper.getHeaderInfo(table, column.getDbColumn(), column.getMeta(), chemicalTermsColumns, databaseStructureColumns);
                if (header != null) {
                    result.put(columnName, header);
                }
            }
        } else {
            LOG.warn("no columns in table: " + table);
        }
        LOG.info("getColumnHeaders: {}", timer);
        return result;
    }

    private ProgressListener<UpdatingRecalculationProgress> recalculationLogger(final String dbConfig, final DbTableInfo dbTable) {
        // Progress is logged through a debounced wrapper with 500 passed as its interval. Table
        // list, column and calculator caches are invalidated when the task finishes or is
        // cancelled, as a regeneration changes the table's regeneration flag.
        return DebouncedProgressListener.wrap(taskProgress -> {
            // Logs the current phase and percentage on each update that passes the debounce.
            LOG.info("{}: {}%", taskProgress.getData().getCurrentProcess(), taskProgress.getData().getProgress());

            // Finished and cancelled runs both invalidate the table's columns, the calculators and
            // the config's table listings; other states only log.
            if (ImportProgressMonitor.ProgressState.FINISHED.equals(taskProgress.getProgressState())
                    || ImportProgressMonitor.ProgressState.CANCELED.equals(taskProgress.getProgressState())) {
                modificationListener.onTableModification(dbConfig, dbTable, true);
                modificationListener.onSchemaModification(dbConfig);
            }
        }, 500);
    }

    /**
     * Wraps the data source and request in a DBRecalculation and creates a progress object of type
     * UpdatingRecalculationProgress. It then submits recalcTask to the task manager under
     * monitorId and, after submission, registers the recalculation logger by task id.
     */
    @Override
    public BackgroundTask<Boolean, UpdatingRecalculationProgress> recalculate(JChemDataSource ds,
                                                                              DBRecalculationRequest req, String monitorId) throws Exception {

        DBRecalculation recalculation = new DBRecalculation();
        recalculation.setDs(ds);
        recalculation.setReq(req);

        TaskProgress<? extends UpdatingRecalculationProgress> progress = taskManager.createNewProgress(UpdatingRecalculationProgress.class);
        BackgroundTask<Boolean, UpdatingRecalculationProgress> recalcBgTask = taskManager.submit(recalcTask, recalculation, progress, monitorId);
        taskManager.registerProgressListenerForTask(recalcBgTask.getTaskId(), recalculationLogger(req.getDbConfig(), req.getTable().getDbTable()));
        LOG.info("recalculation task submitted succesfully for table: {}", req.getTable());
        return recalcBgTask;
    }

    /**
     * Drops a structure table inside the config's write section, then removes metadata for tables
     * that no longer exist. An SQLException passes through unchanged; any other exception is
     * rethrown as an IllegalStateException with the same message, matching the declared throws
     * clause.
     */
    @Override
    public void dropTable(final ConnectionHandler connHandler, final String dbConfig, final TableInfo table) throws SQLException {
        try {
            dbLock.onDatabase(dbConfig).write(() -> {
                String jchemTableName = JChemContext.getTableName(connHandler, table.getDbTable());

                UpdateHandler.dropStructureTable(connHandler, jchemTableName);

                // The schema notification comes before cleanupMetadata, which reads the table list
                // through tableCache. When the bus delivers the event during post, the old listing
                // is evicted before cleanup reads it.
                modificationListener.onSchemaModification(dbConfig);
                cleanupMetadata(connHandler, dbConfig);
            });
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Updates a table's metadata and returns the same TableInfo, now holding the new meta and,
     * after a rename, the new name. With neither a label nor a name in the operation, only
     * meta.update runs. Otherwise the name and label are first made unique against every table of
     * the config.
     */
    @Override
    public TableInfo updateTable(final ConnectionHandler connHandler, final String dbConfig, final TableInfo table,
                                 final TableOperation operation) throws Exception {
        if (operation.getTableLabel() == null && operation.getTableName() == null) {
            metaProvider.updateTableMeta(dbConfig, table.getDbTable(), current -> {
                TableMeta meta = current;
                // With no stored meta, a new one named after the current table is started.
                if (meta == null) {
                    meta = new TableMeta(table.getTableName());
                }
                meta.update(operation);
                table.setMeta(meta);
                return meta;
            });
        } else {
            // Null means the field is unchanged, but an empty string is rejected for either field.
            Preconditions.checkArgument(operation.getTableLabel() == null || !"".equals(operation.getTableLabel()),
                    "Label cannot be empty string!");
            Preconditions.checkArgument(operation.getTableName() == null || !"".equals(operation.getTableName()),
                    "Name cannot be empty string!");

            UniqueNameTuple provided = new UniqueNameTuple();
            // When only a name is given, it also serves as the original label.
            provided.setOriginalLabel(operation.getTableLabel() == null ? operation.getTableName() : operation.getTableLabel());
            provided.setOriginalName(operation.getTableName());
            Collection<TableInfo> tables = getStructureTableMap(connHandler, dbConfig, false).values();
            UniqueNameTuple newProperties = JChemDBUtilsHelper.getUniqueTableProperties(tables, provided);

            metaProvider.updateTableMeta(dbConfig, table.getDbTable(), current -> {
                TableMeta meta = current;
                if (meta == null) {
                    meta = new TableMeta(newProperties.getName());
                }
                if (newProperties != null) {
                    // The name is always set to the unique result, and the label only when the
                    // operation supplied one.
                    meta.setName(newProperties.getName());
                    table.setTableName(newProperties.getName());
                }
                if (newProperties != null && operation.getTableLabel() != null) {
                    meta.setLabel(newProperties.getLabel());
                }
                meta.update(operation);
                table.setMeta(meta);
                return meta;
            });
        }
        return table;
    }

    /**
     * Store key of the standardizer configuration that createTable applies when the request asks
     * for the default.
     */
    private static final String DEFAULT_STANDARDIZER = "default-standardizer-config";

    /**
     * Returns the default standardizer only when the store lists it, it loads with a definition,
     * and a standardizer built from that definition can process a fixed sample molecule. Each
     * failed check is logged and gives null. Only a LicenseException from the trial run is caught;
     * other errors propagate to the caller.
     */
    private Standardizer getDefaultStandardizerConfig() throws IOException, URISyntaxException {
        if (!standardizerStore.list().contains(DEFAULT_STANDARDIZER)) {
            LOG.warn(DEFAULT_STANDARDIZER + " not found in store");
            return null;
        }
        Standardizer standardizer = standardizerStore.load(DEFAULT_STANDARDIZER);
        if (null == standardizer || null == standardizer.getDefinition()) {
            LOG.warn("default standardizer definition is missing");
            return null;
        }
        try {
            // A LicenseException during this trial run makes createTable continue without a
            // standardizer.
            beldetia.standardizer.Standardizer s = new beldetia.standardizer.Standardizer(standardizer.getDefinition());
            s.standardize(MolImporter.importMol("CN"));
        } catch (LicenseException e) {
            LOG.warn("cannot load default standardizer definition: " + e.getMessage());
            return null;
        }
        return standardizer;
    }


    /**
     * Creates a structure table inside the config's readWrite section and returns its TableInfo.
     * The requested name is the original label for unique naming, and the options are built and
     * then overridden by request values. The table is created through UpdateHandler, after which
     * table and column metadata are stored. createTableInfo assembles the result and requires a
     * primary key.
     */
    @Override
    public TableInfo createTable(final ConnectionHandler connHandler, JChemDataSource ds,
                                 final String dbConfig, final CreateTableOperation operation) throws Exception {

        return dbLock.onDatabase(dbConfig).readWrite(() -> {
            Preconditions.checkArgument(operation.getTableName() != null, "TableName must be set for the new table!");

            UniqueNameTuple provided = new UniqueNameTuple();
            provided.setOriginalLabel(operation.getTableName());
            Collection<TableInfo> tables = getStructureTableMap(connHandler, dbConfig, false).values();
            UniqueNameTuple newTable = JChemDBUtilsHelper.getUniqueTableProperties(tables, provided);

            // Default options use the generated SQL name. When a data source is given, they are
            // replaced by the options it creates for the resolved internal table name.
            StructureTableOptions opts = new StructureTableOptions(newTable.getSqlName(), JChemDBUtilsHelper.getTableType(operation.getTableType()));
            if (ds != null) {
                Database db = AutoDSL.getDatabaseForConnection(connHandler.getConnection());
                String schemaName = JooqMetaHelper.getSchema(db, schema).getName();
                String jchemTableName = JChemContext.getTableName(connHandler, new DbTableInfo(schemaName, newTable.getSqlName()));
                opts = ds.createNewTableOptions(jchemTableName, JChemDBUtilsHelper.getTableType(operation.getTableType()));
            }

            // Each fingerprint, stereo and duplicate-filtering setting overrides the option only
            // when the request supplies a value.
            if (operation.getStructureTableOptions().getFpNumberOfOnes() != null) {
                opts.setFpNumberOfOnes(operation.getStructureTableOptions().getFpNumberOfOnes());
            }
            if (operation.getStructureTableOptions().getFpNumberOfBonds() != null) {
                opts.setFpNumberOfBonds(operation.getStructureTableOptions().getFpNumberOfBonds());
            }
            if (operation.getStructureTableOptions().getFpNumberOfInts() != null) {
                opts.setFpNumberOfInts(operation.getStructureTableOptions().getFpNumberOfInts());
            }
            if (operation.getStructureTableOptions().getAbsoluteStereo() != null) {
                opts.setAbsoluteStereo(operation.getStructureTableOptions().getAbsoluteStereo());
            }
            if (operation.getStructureTableOptions().getDuplicateFiltering() != null) {
                opts.setDuplicateFiltering(operation.getStructureTableOptions().getDuplicateFiltering());
            }

            String standardizerName = null;

            // Without a usable default standardizer, the table is created without one, and
            // standardizerName stays null in the metadata.
            if (operation.getStructureTableOptions().isUseDefaultStandardizer()) {
                final Standardizer defaultConfig = getDefaultStandardizerConfig();
                if (null != defaultConfig) {
                    standardizerName = defaultConfig.getName();
                    opts.setStandardizerConfig(defaultConfig.getDefinition());
                }
            }


            if (operation.isCreateCompressedBlobColumns()) {
                // The blob column definitions are inserted at the front of the request's own
                // column list, so they also receive metadata below.
                operation.getColumns().addAll(0, JChemDBUtilsHelper.getCompressedBlobColumnDefs());
            }

            liquibase.database.Database database = LiquibaseHelper.findCorrectDatabaseImplementation(connHandler.getConnection());
            opts.setExtraColumnDefinitions(JChemDBUtilsHelper.createColumnDefs(database, operation.getColumns()));
            // ImmutableMap.Builder.build throws IllegalArgumentException if two columns with
            // expressions share a name.
            ImmutableMap.Builder<String, String> chemTermColsConfig = ImmutableMap.builder();
            for (DBColumnOptions additionalcol : operation.getColumns()) {
                if (additionalcol.getChemicalTerms() != null) {
                    chemTermColsConfig.put(additionalcol.getName(), additionalcol.getChemicalTerms());
                }
            }
            opts.setChemTermColsConfig(chemTermColsConfig.build());

            LOG.debug("createStructureTable {}, extra columns: {}", opts.getName(), opts.getExtraColumnDefinitions());
            UpdateHandler.createStructureTable(connHandler, opts);

            // creating TableMeta/TableInfo

            Database db = AutoDSL.getDatabaseForConnection(connHandler.getConnection());
            TableDefinition jooqTable = JooqMetaHelper.getTable(db, schema, newTable.getSqlName());
            Preconditions.checkState(jooqTable != null, "Database table not fond for name: " + newTable.getSqlName());

            // The table meta is READY and carries the unique name and label, the standardizer name
            // and the creation time; request values are then applied through update.
            TableMeta meta = new TableMeta(newTable.getName(), TableMeta.TableState.READY);
            meta.setLabel(newTable.getLabel());
            meta.setStandardizerName(standardizerName);
            meta.setCreated(new Date());
            meta.update(operation);
            String schemaName = JooqMetaHelper.getSchema(db, schema).getName();
            DbTableInfo dbTableInfo = new DbTableInfo(schemaName, jooqTable.getName());

            metaProvider.updateTableMeta(dbConfig, dbTableInfo, meta);

            // metadata for the additional columns
            Map<DbColumnInfo, ColumnMeta> columnMetas = Maps.newHashMap();
            // Column metadata uses the request's column names, with the name as the label when
            // none is given. A column that cannot be found or converted is logged and gets no
            // metadata, without failing the creation.
            for (DBColumnOptions additionalcol : operation.getColumns()) {
                try {
                    DbColumnInfo dbColumn = JChemDBUtilsHelper.convert(JooqMetaHelper.getColumn(jooqTable, additionalcol.getName()));

                    String label = additionalcol.getLabel() != null ? additionalcol.getLabel() : additionalcol.getName();

                    final ColumnMeta colMeta = new ColumnMeta(additionalcol.getName(), ColumnMeta.ColumnState.READY);
                    colMeta.setLabel(label);
                    if (additionalcol.getDisplayType() != null) {
                        colMeta.setDisplayType(additionalcol.getDisplayType());
                    }

                    columnMetas.put(dbColumn, colMeta);
                } catch (Exception e) {
                    LOG.warn("Cannot create metadata for column: " + additionalcol.getName(), e);
                }
            }
            metaProvider.updateColumnMetas(dbConfig, dbTableInfo, columnMetas);

            // The properties are read again after creation, so the new table's type and properties
            // are present.
            return createTableInfo(dbConfig, dbTableInfo, jooqTable, meta, JChemDBUtilsHelper.getDatabaseProperties(connHandler));
        });
    }

    @Override
    public DBMetaDataProvider getMetaDataProvider() {
        return metaProvider;
    }

    /**
     * Ensures the table has the two compressed blob columns, CW_TEMP and CW_IS_EXTRACTED, and
     * returns a map from those names to the names the database holds. If neither is present, both
     * are created through modifyColumns without recalculation. Exactly one present raises
     * IllegalStateException, and with both present the found names are returned.
     */
    @Override
    public Map<String, String> synchronizeCompressedBlobColumns(JChemDataSource ds, ConnectionHandler connHandler, String dbConfig, TableInfo table) throws Exception {

        return dbLock.onTable(dbConfig, table.getDbTable()).readWrite(() -> {
            LOG.info("synchronizing compressed blob columns...");
            Database jooqDb = AutoDSL.getDatabaseForConnection(connHandler.getConnection());
            TableDefinition jooqTable = JooqMetaHelper.getTable(jooqDb, table.getDbTable().getDbSchemaName(), table.getDbTable().getDbTableName());

            Map<String, String> result = Maps.newHashMap();
            ColumnDefinition temp = JooqMetaHelper.getColumn(jooqTable, "CW_TEMP");
            if (temp != null) {
                result.put("CW_TEMP", temp.getName());
            }
            ColumnDefinition tempStatus = JooqMetaHelper.getColumn(jooqTable, "CW_IS_EXTRACTED");
            if (tempStatus != null) {
                result.put("CW_IS_EXTRACTED", tempStatus.getName());
            }
            LOG.info("blob columns found: {}", result);

            // The column cache is invalidated before the branch is chosen, so the next column
            // listing rereads the table whichever branch runs.
            modificationListener.onTableModification(dbConfig, table.getDbTable(), false);

            liquibase.database.Database db = LiquibaseHelper.findCorrectDatabaseImplementation(connHandler.getConnection());
            if (result.size() == 0) {
                return createCompressedBlobColumns(db, ds, connHandler, dbConfig, table);
            } else if (result.size() < 2) {
                throw new IllegalStateException("Inconsistent blob columns: " + result);
            } else {
                return result;
            }
        });
    }

    /**
     * Creates both blob columns as one modifyColumns batch inside the caller's readWrite section.
     * The first operation error found is thrown; otherwise each created column's metadata name
     * maps to its database column name.
     */
    private Map<String, String> createCompressedBlobColumns(liquibase.database.Database db, final JChemDataSource ds,
                                                            final ConnectionHandler connHandler, final String dbConfig, final TableInfo table) throws Exception {


        ColumnModificationResult result = modifyColumns(ds, connHandler, dbConfig, table,
                JChemDBUtilsHelper.convertColumnDefs(db, JChemDBUtilsHelper.getCompressedBlobColumnDefs()), false, null);

        Map<String, String> columnMap = Maps.newHashMap();
        for (ColumnOperationResult opResult : result.getOperationResults()) {
            Preconditions.checkNotNull(opResult, "OpResult is null");
            if (opResult.getError() != null) {
                throw opResult.getError();
            }
            Preconditions.checkNotNull(opResult.getColumnResult(), "ColumnResult is null");
            columnMap.put(opResult.getColumnResult().getColumnName(), opResult.getColumnResult().getDbColumn().getDbColumnName());
        }

        return columnMap;
    }


    /**
     * Passes the current tables, from the non-full listing that keeps tables without a primary
     * key, to metaProvider.cleanup and returns its count. The listing comes through tableCache, so
     * an entry cached before a change is used until it is evicted.
     */
    public int cleanupMetadata(ConnectionHandler connHandler, String dbConfigName) throws Exception {
        Iterable<DbTableInfo> currentTables = Iterables.transform(listStructureTablesCached(connHandler, dbConfigName, false, false).values(), TableInfo::getDbTable);
        return metaProvider.cleanup(dbConfigName, currentTables);
    }

    public StandardizerStore getStandardizerStore() {
        return standardizerStore;
    }

    /**
     * receives updates on progress.
     */
    private interface Updater {
        /**
         * Callback that UpdatingProgressWriter calls after each progress change.
         */
        void update(UpdatingProgressWriter progressWriter);
    }

    /**
     * updates the recalculation progress for the task.
     */
    private static class UpdatingProgressWriter extends ProgressWriter {
        private Updater updater = null;

        UpdatingProgressWriter(Updater updater) {
            this.updater = updater;
        }

        @Override
        public void setProgress(long nv) {
            super.setProgress(nv);
            updater.update(this);
        }
    }
}
