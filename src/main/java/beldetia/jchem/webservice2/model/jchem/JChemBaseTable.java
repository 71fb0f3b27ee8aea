/*
 * Implements the table operations for a JChem structure table: deleting rows, writing a structure
 * with extra column values, clustering, column and metadata changes, regeneration, dropping,
 * copying into another importable target, importing, and structure search. Each public operation
 * opens its own ConnectionHandler and closes it in a finally block. Writes clear the count-all
 * cache, and row writes and deletes also post an InvalidateCalculatorCacheEvent. structureSearch
 * waits first for the ECFP/FCFP descriptor table and then for the structure cache, using the
 * futures held in cacheLoaderTask and descriptorCreatorTasks. regenerate unloads the cache and
 * invalidates cacheLoaderTask, so the next search loads the cache again.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.database.liquibase.LiquibaseHelper;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.DebouncedProgressListener;
import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.util.blobimporter.DbColumnDiffApplier;
import beldetia.jchem.webservice2.util.blobimporter.DbColumnSynchronizer;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportMol;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportParameters;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.ImportMol;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.mapping.dto.InvalidateCalculatorCacheEvent;
import beldetia.jchem.ws2base.util.BatchErrorHandler;
import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2base.util.SingleInstanceCache;
import beldetia.jchem.ws2base.util.database.SqlTypeHelper;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.dto.ColumnModificationResult;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;
import beldetia.jchem.ws2common.model.dto.RecalculationType;
import beldetia.license.LicenseHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import liquibase.database.Database;

import org.jooq.Field;
import org.jooq.InsertResultStep;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.UpdateConditionStep;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;
import org.slf4j.LoggerFactory;

/**
 * Middle layer class between DTOs and low level JChemService methods.
 * Contains the JChem Core related implementations.
 */
class JChemBaseTable extends AbstractJChemTable {
    /**
     * Key under which copyTo stores each source row id in the molecule's additional data.
     * getColumnHeaders declares it as an ID header with source DATABASE_JCHEM, so it survives the
     * header filter.
     */
    private static final String ORIG_ID_PROP = "origId";

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(JChemBaseTable.class);

    /**
     * Holds the cache-load future built by getCacheLoaderTask. regenerate calls invalidate on it
     * after unloading the cache, so a later search builds a fresh loader task.
     */
    private SingleInstanceCache<Future<Void>> cacheLoaderTask = SingleInstanceCache.create();

    /**
     * Each cache load gets a new dedicated thread named from this format (CacheLoaderThread-0,
     * CacheLoaderThread-1, and so on) instead of a pooled executor.
     */
    private static final ThreadFactory CACHELOADER_THREADFACTORY = new ThreadFactoryBuilder().setNameFormat("CacheLoaderThread-%s").build();

    /**
     * Guava cache keyed by descriptor, so concurrent searches asking for the same descriptor share
     * one creation future. The builder sets no size or expiry, so an entry, including a failed
     * future, stays for the life of this instance.
     */
    private Cache<MolSearchOptions.Similarity.Descriptor, Future<Void>> descriptorCreatorTasks = CacheBuilder.newBuilder().build();

    /**
     * Descriptors that need the "ECFP/FCFP" license in checkDescriptorTable and that are the only
     * ones getDescriptorCreatorTask builds a task for.
     */
    private static final EnumSet<MolSearchOptions.Similarity.Descriptor> ECFP_FCFP = EnumSet.of(
            MolSearchOptions.Similarity.Descriptor.ECFP,MolSearchOptions.Similarity.Descriptor.FCFP);
    
    JChemBaseTable(JChemContext context, String tableName,ClusterUtils clusterUtils) {
        super(context, tableName,clusterUtils);
    }

    /**
     * Only cd_structure is reported as a structure column. setMolecule strips the same key from
     * the extra data when a structure is given.
     */
    @Override
    protected List<String> databaseStructureColumns() {
        return ImmutableList.of("cd_structure");
    }

    /**
     * Returns the shared cache-load future, building it only when the holder has none. The builder
     * does not load anything itself: it wraps the work in a FutureTask, starts it on a new thread
     * and returns at once, so each caller decides whether to block on get(). Only the callback of
     * the caller that built the task receives the CACHE_LOAD state from inside the task. A failure
     * inside the task surfaces as an ExecutionException from get().
     */
    private Future<Void> getCacheLoaderTask(final JChemDataSource ds, final TableInfo table, final StatefulProgressCallback callback) throws SQLException, ExecutionException {
        return cacheLoaderTask.get(() -> {
            LOG.info("Creating cache loader task for table: {}", table);
            Callable<Void> task = () -> {
                // The task runs on its own thread, so it takes a connection of its own rather than
                // sharing the caller's. It closes that connection in the finally block whether the
                // load succeeds, is skipped or throws.
                ConnectionHandler ch = ds.getConnectionHandler();
                String cacheCheckTableName = JChemContext.getTableName(ch, table.getDbTable());
                try {
                    // A load that is already started also counts as done, so a second path never
                    // starts a parallel load. Returning null completes the future normally, and
                    // waiters continue to the search.
                    if (CacheManager.INSTANCE.isCacheLoaded(ch, cacheCheckTableName) || CacheManager.INSTANCE.isCacheLoadStarted(ch, cacheCheckTableName)) {
                        LOG.info("Cache is already loaded or loading for table: {}", table);
                        return null;
                    }
                    LOG.info("Loading cache for table: {}", table);
                    if(callback != null) {
                        callback.onProgressChanged(StatefulProgressCallback.MolRequestState.CACHE_LOAD, "Loading cache");
                    }
                    Stopwatch timer = Stopwatch.createStarted();
                    CacheManager.INSTANCE.loadCache(ch,cacheCheckTableName,true);
                    LOG.info("Cache loading finished for table: {}, time: {}", table, timer);
                    return null;
                }
                finally {
                    ch.close();
                }
            };
            FutureTask<Void> futureTask = new FutureTask<>(task);
            // The thread starts before the future is returned. Callers may therefore find it
            // already finished, which is why checkCacheForTable tests isDone() before reporting a
            // wait.
            CACHELOADER_THREADFACTORY.newThread(futureTask).start();
            return futureTask;
        });
    }

    /**
     * Only ECFP and FCFP get a task; any other descriptor returns null, which checkDescriptorTable
     * treats as nothing to wait for. The task runs on the task manager's executor1 with its own
     * connection. If a descriptor table with the label already exists and is valid, the task
     * returns without work. If it exists but is invalid, the task throws IllegalStateException,
     * which fails the cached future for every later search. Otherwise the task creates the table
     * from a classpath XML config and computes its values.
     */
    private Future<Void> getDescriptorCreatorTask(final JChemDataSource ds, final MolSearchOptions.Similarity.Descriptor descriptor, StatefulProgressCallback callback) throws SQLException, Exception {
        switch(descriptor) {
        case ECFP:
        case FCFP:
            return descriptorCreatorTasks.get(descriptor, () -> getContext().getTaskManager().getExecutor1().submit(() -> {
                ConnectionHandler ch = ds.getConnectionHandler();
                try {
                    // The label is the lower-cased descriptor.toString(). For a descriptor whose
                    // string is FCFP, the label is fcfp and the config is read from
                    // descriptors/fcfp.xml.
                    String label = descriptor.toString().toLowerCase();
                    MDTableHandler mdTableHandler = getMDTableHandler(ch);
                    String[] fps = mdTableHandler.getMolecularDescriptors();
                    // Existing descriptor tables are matched by label against the names
                    // MDTableHandler reports. A match skips creation entirely.
                    if (Arrays.asList(fps).contains(label)) {
                        LOG.info("Descriptor table for {} already exists", descriptor);
                        if (!mdTableHandler.isMDTableValid(label)) {
                            // An invalid table is not rebuilt here; the exception is the only
                            // outcome, and the message points to recalculation.
                            throw new IllegalStateException("Descriptor table is invalid for " + label + ", may need recalculation!");
                        }
                        return null;
                    }
                    // Guava's Resources.getResource throws IllegalArgumentException when the
                    // classpath has no file for the label, which fails the future.
                    String config = Resources.toString(Resources.getResource("descriptors/" + label.toLowerCase() + ".xml"), StandardCharsets.UTF_8);

                    if(callback != null) {
                        callback.onProgressChanged(StatefulProgressCallback.MolRequestState.DESCRIPTOR_CALC, "Creating " + descriptor + " descriptor table");
                    }
                    LOG.info("Creating {} descriptor table...", descriptor);
                    final String comment = "JChem Web Services created descriptor";
                    final boolean updateOnInsert = true;
                    // The same type string "ECFP" is passed for both descriptors; only the label
                    // and the XML config differ between them.
                    mdTableHandler.createMDTable(label, "ECFP", config, comment, updateOnInsert);
                    LOG.info("Calculating {} values...", descriptor);
                    // Values are calculated only after the table exists, and the task completes,
                    // releasing waiting searches, only when this call returns.
                    mdTableHandler.incRegenerateDescriptorTable(label);
                    LOG.info("{} calculation is done.", descriptor);
                    return  null;
                }
                finally {
                    ch.close();
                }
            }));
        default:
            return null;
        }
    }

    /**
     * Deletes one row by id in the JChem table, then posts an event whose ChMolecule carries the
     * db config, table name and row id, and then clears the count-all cache. If deleteRow throws,
     * neither the event nor the cache clearing happens.
     */
    @Override
    public void deleteMolecule(int id) throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            String jchemTableName  = JChemContext.getTableName(connHandler, table.getDbTable());
            UpdateHandler.deleteRow(connHandler, jchemTableName, id);

            //send event
            ChProcessResultItem processResultItem = new ChProcessResultItem();
            processResultItem.setDb(getDataSource().getDbConfigName());
            processResultItem.setTable(getTableInfo().getTableName());
            processResultItem.setRowId(id);
            ChMolecule chMol = new ChMolecule(processResultItem);
            getContext().getEventBus().post(new InvalidateCalculatorCacheEvent(chMol));

            getContext().getCountAllCache().invalidateAll();

        } finally {
            connHandler.close();
        }
    }

    /**
     * Delegates to JChemContext, passing this table's primary structure column so that structure
     * criteria in the filter target it.
     */
    @Override
    protected JChemContext.JChemDbFilter parseFilter(MolSearchOptions searchOptions, ConnectionHandler connHandler, TableInfo table, Map<String, ColumnInfo> columnMapping, DbFilter filter) throws Exception {
        return JChemContext.parseFilter(connHandler, searchOptions, primaryStructureColumn(), table,
                columnMapping, false, filter);
    }
    /**
     * Deletes every row matching the filter's WHERE clause. Because many rows may go, the event is
     * posted without a molecule, unlike the per-row event in deleteMolecule.
     */
    @Override
    public void deleteMolecules(final DbFilter filter) throws  Exception{
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            Map<String, ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);

            String whereStatement = getContext().getWhereStatement(connHandler.getConnection(), null,
                    null, filter, columnMapping, false);
            LOG.debug("delete all: {}", whereStatement);

            String jchemTableName = JChemContext.getTableName(connHandler, table.getDbTable());
            UpdateHandler.deleteRows(connHandler, jchemTableName, whereStatement);
            getContext().getEventBus().post(new InvalidateCalculatorCacheEvent());

            getContext().getCountAllCache().invalidateAll();
        } finally {
            connHandler.close();
        }
    }

    /**
     * With null extra data, returns the current column map and changes no schema. Otherwise each
     * value's type is resolved into PropertiesStatistics, the statistics are diffed against the
     * table's current columns using the Liquibase Database chosen for this connection, and the
     * diff is applied. The method returns the column map the applier produces. Column changes are
     * made before setMolecule writes the row.
     */
    private Map<String, ColumnInfo> synchronizeDatabaseColumns(ConnectionHandler connHandler, TableInfo table, Map<String, Object> additionalData) throws Exception {
        if (additionalData == null) {
            return getStructureTableColumnMap(connHandler, table);
        }

        TypeResolver typeResolver = new DefaultTypeResolver();

        PropertiesStatistics propertiesStatistics = new PropertiesStatistics();
        for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
            propertiesStatistics.update(entry.getKey(), entry.getValue(), typeResolver);
        }

        Map<String, ColumnInfo> currentColumns = getDbUtils().getStructureTableColumnMap(
                connHandler.getConnection(), getContext().getDbConfigName(), table, null
        );

        Database db = LiquibaseHelper.findCorrectDatabaseImplementation(connHandler.getConnection());
        DbColumnSynchronizer synchronizer = new DbColumnSynchronizer(currentColumns, db);

        List<ColumnOperation> diff = synchronizer.diff(propertiesStatistics, null);

        DbColumnDiffApplier diffApplier = new DbColumnDiffApplier(getDbUtils(), getDataSource());
        return diffApplier.applyDiff(connHandler, table, diff, null, false);
    }

    /**
     * Has two paths. With a null structure, only extra column values are written, through jOOQ.
     * With a structure, UpdateHandler writes the structure and the extra values together. Returns
     * the written row id. With a null structure and null or empty extra data, nothing is written
     * and the id is returned as passed, which may be null.
     */
    @Override
    public Integer setMolecule(final Integer id, final String structure, Map<String, Object> additionalData)
            throws Exception {

        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);

            //remove potential primary structure mapping
            if(null != structure && additionalData != null)
                additionalData.remove("cd_structure");

            // Columns are synchronized before values are built, so that columns created for new
            // keys are present in columnMapping.
            Map<String, ColumnInfo> columnMapping = synchronizeDatabaseColumns(connHandler, table, additionalData);

            if(null==structure){
                if (additionalData != null && !additionalData.isEmpty()) {
                    Table<Record> jooqTable = JChemDSL.table(table.getDbTable());
                    Field<Integer> idField = DSL.fieldByName(Integer.class, table.getPrimaryKey().getDbColumn().getDbColumnName());

                    Map<Field<Object>,Object> values = Maps.newHashMap();
                    for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                        // In this path, a key with no mapped column is skipped silently. The
                        // structure path instead throws for an unmapped key whose value is
                        // non-null.
                        ColumnInfo column = columnMapping.get(entry.getKey());
                        if(column==null){
                            continue;
                        }

                        Field<Object> field = DSL.fieldByName(column.getDbColumn().getDbColumnName());
                        Object value = null;
                        // A null value is put in the map as is and written as SQL NULL.
                        if(entry.getValue() != null) {
                            int sqlType = column.getDbColumn().getSqlDataTypeId();
                            // Numeric columns keep Number values unchanged. Other values are
                            // converted through DataTypeUtils with the Double class, so a string
                            // "42" for an INTEGER column is bound as a Double.
                            switch(sqlType) {
                            case Types.BIT:
                            case Types.TINYINT:
                            case Types.SMALLINT:
                            case Types.INTEGER:
                            case Types.BIGINT:
                            case Types.FLOAT:
                            case Types.REAL:
                            case Types.DOUBLE:
                            case Types.NUMERIC:
                            case Types.DECIMAL:
                                if(entry.getValue() instanceof Number) {
                                    value = entry.getValue();
                                } else {
                                    value = DataTypeUtils.getValue(entry.getValue().toString(), Double.class);
                                }
                                break;
                            // Date, time and timestamp columns accept only strings, parsed to a
                            // Date and wrapped as a Timestamp. A Date object or a number here
                            // raises IllegalArgumentException.
                            case Types.DATE:
                            case Types.TIME:
                            case Types.TIMESTAMP:
                                if(entry.getValue() instanceof String) {
                                    value = new Timestamp(((Date)DataTypeUtils.getValue((String)entry.getValue(), Date.class)).getTime());
                                } else {
                                    throw new IllegalArgumentException("Illegal value type for column: " + column);
                                }
                                break;
                            // Any other column type stores toString() of the value, so a Boolean
                            // true becomes "true".
                            default:
                                value = entry.getValue().toString();
                            }
                        }
                        values.put(field, value);
                    }

                    // A null id inserts a new row, and the count-all cache is cleared because the
                    // row count changed.
                    if (id == null) {
                        InsertResultStep<Record> insert = AutoDSL.using(connHandler.getConnection())
                                .insertInto(jooqTable)
                                .set(values)
                                .returning(idField);
                        LOG.debug("insert: {}",insert.getSQL(ParamType.INLINED));

                        insert.execute();
                        getContext().getCountAllCache().invalidateAll();
                        // jOOQ 3.1 returns no record for a table known only by its name, so the
                        // generated key is read as the session's last identity.
                        return AutoDSL.using(connHandler.getConnection()).lastID().intValue();
                    } else {
                        // Updates the row whose primary key equals id. The id passed in is
                        // returned as is.
                        UpdateConditionStep<Record> update = AutoDSL.using(connHandler.getConnection())
                                .update(jooqTable)
                                .set(values)
                                .where(idField.equal(id));
                        LOG.debug("update: {}",update.getSQL(ParamType.INLINED));

                        update.execute();
                        return id;
                    }
                }
                // Reached when the structure is null and there is no extra data, so no statement
                // runs.
                return id;
            }

            // Builds a comma-joined list of database column names for the extra keys that have a
            // mapping. For keys [mw, note] with only mw mapped to MW, the list is "MW". It stays
            // null when there is no extra data. additionalColumnsList keeps every key in keySet
            // order for the binding loop below.
            String additionalColumns = null;
            List<String> additionalColumnsList = Lists.newArrayList();
            if (additionalData != null) {
                additionalColumnsList.addAll(additionalData.keySet());
                additionalColumns = Joiner.on(",").join(Iterables.filter(
                        Lists.transform(additionalColumnsList,columnName-> {
                            if (columnMapping.containsKey(columnName)) {
                                return columnMapping.get(columnName).getDbColumn().getDbColumnName();
                            }
                            return null;
                        }), Predicates.notNull()));
            }

            // 1: insert a new row, 0: update the row with the given id
            int mode = id == null ? UpdateHandler.INSERT : 0;
            String jchemTableName  = JChemContext.getTableName(connHandler, table.getDbTable());
            // The handler receives the column list here. Values bound later by index must follow
            // the same order as the names in additionalColumns.
            UpdateHandler uh = new UpdateHandler(connHandler, mode, jchemTableName, additionalColumns);

            uh.setIgnoreChemicalTermsExceptions(true);
            try {
                // An id is set only in update mode; in insert mode the handler supplies the new
                // row's id.
                if (id != null) {
                    uh.setID(id);
                }

                uh.setStructure(structure);

                // The index starts at 1 and advances only for mapped columns. Unmapped keys either
                // continue when their value is null or throw, so index n always pairs with the nth
                // name in additionalColumns.
                int index = 1;
                for (String additionalColumn : additionalColumnsList) {
                    ColumnInfo column = columnMapping.get(additionalColumn);
                    Object value = additionalData.get(additionalColumn);

                    if (column == null) {
                        if (value == null) {
                            continue;
                        }

                        throw new IllegalArgumentException("Column not found in db: " + additionalColumn);
                    }

                    // A string bound to a date-typed column is parsed and converted to a Timestamp
                    // before binding.
                    if (value instanceof String && SqlTypeHelper.isDateType(column.getDbColumn().getSqlDataTypeId())) {
                        value = new Timestamp(((Date)DataTypeUtils.getValue((String)value, Date.class)).getTime());
                    }

                    // Non-null values for text columns are turned into strings, so 7 is bound as
                    // "7".
                    if (value != null && SqlTypeHelper.isTextType(column.getDbColumn().getSqlDataTypeId())) {
                        value = String.valueOf(value);
                    }

                    uh.setValueForAdditionalColumn(index++, value,column.getDbColumn().getSqlDataTypeId());
                }

                // The returned value is used both as the event's row id and as the method result,
                // so in insert mode it is the new row's id.
                int result = uh.execute(true);
                //send event
                ChProcessResultItem processResultItem = new ChProcessResultItem();
                processResultItem.setDb(getDataSource().getDbConfigName());
                processResultItem.setTable(getTableInfo().getTableName());
                processResultItem.setRowId(result);
                ChMolecule chMol = new ChMolecule(processResultItem);
                // Unlike the delete events, this event also carries the written structure.
                chMol.setStructure(structure,null);
                getContext().getEventBus().post(new InvalidateCalculatorCacheEvent(chMol));
                getContext().getCountAllCache().invalidateAll();
                return result;
            } finally {
                // The handler is closed here, before the outer finally closes the connection it
                // was built on.
                uh.close();
            }
        } finally {
            connHandler.close();
        }
    }


    /**
     * Fails with IllegalStateException from checkState when no ClusterUtils was supplied.
     * Otherwise it parses the filter without search options, streams matching molecules in batches
     * and hands the stream to ClusterUtils. connHandler is given to queryAllMolecules and is
     * closed only after clusterStructures returns.
     */
    @Override
    public ChClusteringResult clusterMolecules(MolClusteringOptions options, DbFilter filter, StatefulProgressCallback callback) throws Exception {
        Preconditions.checkState(clusterUtils != null, "Clustering is not available on this server!");

        ConnectionHandler connHandler =  getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler,tableName);
            Map<String, ColumnInfo> columnMapping = getStructureTableColumnMap(connHandler, table);
            JChemContext.JChemDbFilter jchemDbFilter = parseFilter(null,connHandler,table,columnMapping,filter);
         
            CloseableIterator<List<ChMolecule>> molStream = queryAllMolecules(connHandler,table,columnMapping,jchemDbFilter,callback);
            return clusterUtils.clusterStructures(options,molStream, callback);
        } finally {
            connHandler.close();
        }
    }

    /**
     * Delegates to the shared DB utilities with the single request and returns only the first
     * entry of the operation results. get(0) throws if that list is empty.
     */
    @Override
    public ColumnOperationResult modifiyColumn(ColumnOperation request,String monitorId) throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getStructureTable(connHandler, tableName);
            ColumnModificationResult result = getDbUtils().modifyColumn(getDataSource(), connHandler, getContext().getDbConfigName(), table, request, true,monitorId);
            return result.getOperationResults().get(0);
        } finally {
            connHandler.close();
        }

    }

    /**
     * Needs no connection: the updater is applied to the table's stored metadata, keyed by db
     * config name and db table.
     */
    @Override
    public void updateMetaData(DBMetaDataProvider.ObjectUpdater<TableMeta> updater) throws Exception {
        getDbUtils().getMetaDataProvider().updateTableMeta(getContext().getDbConfigName(), getTableInfo().getDbTable(), updater);
    }
   

    /**
     * Runs the JChem update steps when RegenerationChecker reports a positive value. Each step's
     * message is collected, and a table recalculation is then started under monitorId. Afterwards
     * the structure cache is unloaded and the cache-loader future invalidated, so the next search
     * reloads the cache. The returned list is empty when no regeneration was needed.
     */
    @Override
    public List<String> regenerate(String monitorId) throws Exception {
    	List<String> messages = new LinkedList<>();
        TableInfo table = getTableInfo();
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
		  			  	// Auto-commit is turned on for POSTGRES and SQLSERVER only. On other
		  			  	// dialects the work runs in one transaction that is committed explicitly
		  			  	// at the end.
		  			  	boolean autoCommit = false;
		  	SQLDialect dialect = AutoDSL.chooseDialectForConnection(connHandler.getConnection());
		  	switch (dialect) {
		  			case POSTGRES:
		  			case SQLSERVER:
		  				autoCommit = true;
		  				break;
		  			default:
		  				autoCommit = false;
		  				break;
		  		}
		  	connHandler.getConnection().setAutoCommit(autoCommit);

	        Updater updater;
	        Updater.UpdateInfo ui;
	
	        DatabaseProperties dbProps = new DatabaseProperties(connHandler, false);
	
	        String jchemTableName = JChemContext.getTableName(connHandler, getTableInfo().getDbTable());
	        // Only a result above zero triggers the update loop; zero or less skips straight to
	        // the cache unload.
	        int isRegenerationNeeded = RegenerationChecker.isRegenerationNeeded(jchemTableName, dbProps);
	
	        if (isRegenerationNeeded > 0){
	        	updater = new Updater(connHandler, Lists.newArrayList(jchemTableName));
	            ui = null;
	            // getNextUpdateInfo returns null once no steps remain, which ends the loop.
	            while ((ui = updater.getNextUpdateInfo()) != null) {
	            	LOG.info("update process: {}", ui.processingMessage);
	            	// Both overrides log maximum and progress before delegating, so the logged
	            	// value is the one before the change. With maximum 100 and progress 4,
	            	// incProgress logs "100/4" and then moves progress to 5.
	            	ProgressWriter pw = new ProgressWriter() {
	            		@Override
	            		public void incProgress() {
	            			LOG.info("{}/{}", getMaximum(), getProgress());
	            			super.incProgress();
	            		}
	            		@Override
	            		public void setProgress(long nv) {
	            			LOG.info("{}/{}", getMaximum(), getProgress());
	            			super.setProgress(nv);
	            		}
	            	};
	            	
	            	String message = null;
	            	// The progress-writer overload is used only when the step says it supports
	            	// progress monitoring.
	            	if(ui.isProgressMonitoringSupported)
	            		message = updater.performCurrentUpdate(pw);
	            	else
	            		message = updater.performCurrentUpdate();
	            	messages.add(message);
	            }
	            DBRecalculationRequest req = new DBRecalculationRequest();
	            req.setDbConfig(getContext().getDbConfigName());
	            req.setTable(table);
	            req.setRecalculationType(RecalculationType.Table);
	            // The recalculation runs under monitorId; the message only records that it was
	            // started.
	            getDbUtils().recalculate(getDataSource(), req, monitorId );
	            messages.add("Table recalculation started. (Fingerprints and ChemicalTerms)");
	        }
	        // A loaded cache is unloaded so that searches do not run against data from before
	        // regeneration.
	        if(CacheManager.INSTANCE.isCacheLoaded(connHandler, table.getDbTable().getDbTableName())){
	        	CacheManager.INSTANCE.unloadCache(connHandler, table.getDbTable().getDbTableName());
	        }
	        //invalidate cache
	        cacheLoaderTask.invalidate();
	        
	        // Needed only when auto-commit was turned off above. If an exception occurs earlier,
	        // this commit is skipped.
	        if(!autoCommit)
	        	connHandler.getConnection().commit();
        }
        finally {
            connHandler.close();
        }
        
        return messages;
    }

    /**
     * Returns the TableInfo as it was held before the drop.
     */
    @Override
    public TableInfo dropTable() throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getTableInfo();
            getDbUtils().dropTable(connHandler,getContext().getDbConfigName(),table);
            return table;
        } finally {
            connHandler.close();
        }
    }

    /**
     * Builds a new handler on each call, bound to the given connection and the table's JChem name.
     */
    private MDTableHandler getMDTableHandler(ConnectionHandler ch) throws SQLException, Exception {
        String jchemTableName  = JChemContext.getTableName(ch, getTableInfo().getDbTable());
        return new MDTableHandler(ch, jchemTableName);
    }

    /**
     * Rejects tables flagged as needing regeneration; a null flag counts as false. It then gets or
     * creates the shared loader future, reports a wait if the future is not done yet, and blocks
     * until the load finishes. A load failure is rethrown as ExecutionException.
     */
    private void checkCacheForTable(final JChemDataSource ds, final TableInfo table, final StatefulProgressCallback callback) throws InterruptedException, ExecutionException, SQLException {
        if(table.getNeedRegeneration() != null && table.getNeedRegeneration()) {
            throw new IllegalStateException("This table needs to be regenerated for the current JChem version. Contact your administrator!");
        }
        Future<Void> cacheLoaderTask = getCacheLoaderTask(ds, table, callback);
        if(!cacheLoaderTask.isDone() && callback != null) {
            callback.onProgressChanged(StatefulProgressCallback.MolRequestState.CACHE_LOAD, "Loading cache on other thread");
        }
        cacheLoaderTask.get();
    }

    /**
     * The ECFP/FCFP license is checked before any task is created. A null task, returned for every
     * other descriptor, means there is nothing to wait for. Otherwise the method blocks until the
     * descriptor table exists.
     */
    private void checkDescriptorTable(final JChemDataSource ds, final MolSearchOptions.Similarity.Descriptor descriptor, StatefulProgressCallback callback) throws SQLException, Exception {
        if(ECFP_FCFP.contains(descriptor)) {
            LicenseHandler.getInstance().checkLicense("ECFP/FCFP");
        }
        Future<Void> descriptorCreatorTask = getDescriptorCreatorTask(ds, descriptor, callback);

        if(descriptorCreatorTask == null)
            return;
        if(!descriptorCreatorTask.isDone() && callback != null) {
            callback.onProgressChanged(StatefulProgressCallback.MolRequestState.DESCRIPTOR_CALC, "Creating descriptors on other thread");
        }
        descriptorCreatorTask.get();
    }

    /**
     * Delegates the table operation to the shared DB utilities and returns the TableInfo they
     * produce.
     */
    @Override
    public TableInfo update(TableOperation operation) throws Exception{
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getTableInfo();
            return getDbUtils().updateTable(connHandler,getContext().getDbConfigName(),table,operation);
        } finally {
            connHandler.close();
        }
    }

    /**
     * Streams this table's molecules that match searchOptions and filter into target. A provider
     * writes each molecule with only its user columns plus origId, getImportTask turns that output
     * into an input stream, and target.importData consumes the stream. A supplied monitorId
     * selects an existing pollable monitor, and a new one is created when the id is null or
     * unknown.
     */
    @Override
    public TableInfo copyTo(final ChImportable target, final MolSearchOptions searchOptions,
                            final DbFilter filter,String monitorId) throws Exception {
        boolean withBlobExtract = target.supportsImportWithBlobExtract();

        TaskProgress<? extends UpdatingImportProgress> progress = getContext().getTaskManager().createOrResetProgress(
                ImportMonitorWrapper.class,monitorId);

        ImportMoleculeProvider moleculeProvider = new ImportMoleculeProvider() {
            // One hit resolver is created per provider and shared by all batches and by
            // getColumnHeaders.
            private final ChHitResolver<MolRequest> hitResolver = getHitResolver();
            @Override
            public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
                // Null search options or filter are replaced by empty defaults, so every row is
                // copied. countAll is taken once, before the loop, as the progress denominator.
                try(CloseableIterator<List<ChProcessResultItem>> searchMoleculeFeed = searchAllMolecules(
                        searchOptions != null?searchOptions:new MolSearchOptions(),
                        filter != null?filter:new DbFilter(), null,null,500,null)) {
                    int rowCount = searchMoleculeFeed.countAll();
                    int count = 0;
                    // Cancellation is checked between batches and again before each molecule.
                    while (searchMoleculeFeed.hasNext() && !callback.isCancelled()) {
                        List<ChProcessResultItem> batch = searchMoleculeFeed.next();
                        List<BatchResult<ChMolecule>> resolved = hitResolver.getProcessor().process(batch, new MolRequest());
                        // Lists.transform is lazy, so a failed batch result is logged and mapped
                        // to null only when the loop reaches it.
                        List<ChMolecule> molecules = Lists.transform(resolved, new BatchErrorHandler<ChMolecule>() {
                            @Override
                            protected ChMolecule handleError(Exception e) {
                                LOG.error(e.getMessage());
                                return null;
                            }
                        });
                        Map<String, HeaderInfo> headers = getColumnHeaders();
                        for(ChMolecule molecule:molecules) {
                           if(callback.isCancelled()) break;
                           // A row that failed to resolve was logged and mapped to null above.
                           if(molecule == null) continue;
                           // origId is added before the header filter; because getColumnHeaders
                           // always includes it, it is kept.
                           molecule.getAdditionalData().put(ORIG_ID_PROP,molecule.getProcessResult().getRowId());
                           // Keeps only entries whose keys are headers, in their original order,
                           // which drops non-user columns.
                           molecule.setAdditionalData(Maps.newLinkedHashMap(Maps.filterEntries(molecule.getAdditionalData(),input -> headers.containsKey(input.getKey()))));
                            out.write(molecule, null);
                            out.flush();
                            // The percentage uses the count before increment. With rowCount 200,
                            // the third written molecule reports 2/200*100 = 1.0. Skipped null
                            // molecules do not advance the count.
                            double value = (double) count++ / rowCount * 100.0;
                            callback.setProgress(value);
                        }
                    }
                }
                //null means all properties, but we don't need that.
                return null;
            }

            @Override
            public Map<String, HeaderInfo> getColumnHeaders() {
                try {
                    Map<String, HeaderInfo> headers = Maps.newLinkedHashMap(Maps.filterValues(hitResolver.getColumnHeaders(),input -> input.getSource().equals(FieldSource.DATABASE_USER)));
                    HeaderInfo origId = new HeaderInfo(ORIG_ID_PROP,FieldType.ID,FieldSource.DATABASE_JCHEM);
                    headers.put(ORIG_ID_PROP,origId);
                    return headers;
                } catch (Exception e) {
                    throw ExceptionHandler.asIllegalState(e);
                }
            }
        };
        // submit() starts writing molecules. The target later reads the stream obtained from this
        // ImportStream.
        ImportUtil.ImportStream copyImportStream = ImportUtil.getImportTask(getContext().getTaskManager(),moleculeProvider,progress,withBlobExtract?80.0d:100.0d).submit();

        PollableTaskMonitor<UpdatingProgress> monitor = monitorId != null?getContext().getTaskManager().getPollableMonitorById(monitorId):getContext().getTaskManager().createPollableMonitor();
        if(monitor == null) {
            monitor = getContext().getTaskManager().createPollableMonitor();
        }
        // Progress for the monitor is logged through a listener debounced with 500, giving state,
        // percent and errors.
        getContext().getTaskManager().registerProgressListenerForMonitor(monitor.getMonitorId(),
                DebouncedProgressListener.wrap(taskProgress -> LOG.info("{} - {}% - {}",
                        taskProgress.getProgressState(),taskProgress.getData().getProgress(),
                        taskProgress.getData().getErrors()),500));

        ImportParameters importParams = new ImportParameters();
        importParams.setTableName(this.tableName);
        importParams.setMonitorId(monitor.getMonitorId());
        // Column mappings come from the same headers the provider filters by, so the target
        // receives the user columns plus origId.
        importParams.setColumnMappings(PropertyStatistics2HeaderInfo.extractPropertyMapping(moleculeProvider.getColumnHeaders()));

        ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult = target.importData(copyImportStream.getInputStream(), null,importParams, progress,withBlobExtract);

        // The monitor id passed here is the one chosen above; the response's table is returned as
        // the copy result.
        ImportResultResponse response  = ImportUtil.getImportResponse(getContext().getTaskManager(),importTableResult,false,monitor.getMonitorId());
        return response.getTable();
    }

    /**
     * Sets this table's name on the caller's ImportParameters before the import, overriding any
     * name already set there, then starts the JChem import with the given progress and
     * blob-extract flag.
     */
    @Override
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in, Long contentLength, ImportParameters importParameters, TaskProgress<? extends UpdatingImportProgress> currentProgress,boolean withBlobExtract) throws Exception {
        importParameters.setTableName(this.tableName);
        ImportMol<DbAndTableInfo, UpdatingImportProgress, JChemImportParameters> imp = new JChemImportMol(getContext().getTaskManager(),withBlobExtract, getDbUtils(), getDataSource(), importParameters);
        return imp.importDataAsync(in, contentLength, new JChemImportParameters(importParameters), currentProgress, false);
    }

    @Override
    public boolean supportsImportWithBlobExtract() {
        return true;
    }

    /**
     * The order matters: the descriptor table is ensured first, then the structure cache, and only
     * then is the search run. Both checks may block the calling thread. The result list is a lazy
     * view over the searcher's arrays. It is sorted in memory only when the filter supplies an
     * ordering.
     */
    @Override
    protected ChSearchResult structureSearch(ConnectionHandler connHandler, TableInfo table, Map<String, ColumnInfo> columnMapping, JChemContext.JChemDbFilter jchemDbFilter, StatefulProgressCallback callback) throws Exception {
        ChSearchResult result = new ChSearchResult();

        checkDescriptorTable(getDataSource(), jchemDbFilter.getSearchOptions().getSimilarity().getDescriptor(), callback);

        checkCacheForTable(getDataSource(), table, callback);

        if(callback != null) {
            callback.onProgressChanged(StatefulProgressCallback.MolRequestState.JCHEM_SEARCH, "Doing JChem search");
        }

        // do search
        LOG.info("query structure found, doing JChem search");

        JChemSearch searcher = getContext().newJChemSearch(connHandler, table, jchemDbFilter.getSearchOptions(),
                                              jchemDbFilter.getQuery(connHandler, table, null, columnMapping, false), columnMapping);
        searcher.setRunning(true);

        // Collections.sort writes back through the list's set method, which is why the view
        // returned by getResultsAsList implements set.
        List<ChProcessResultItem> searchResult = getResultsAsList(searcher, jchemDbFilter.getSearchOptions().isSimilaritySearch());

        if(jchemDbFilter.getInMemoryOrdering()!=null){
            Collections.sort(searchResult,jchemDbFilter.getInMemoryOrdering());
        }

        result.setSearchResults(searchResult);
        result.setSearchOptions(searcher.getSearchOptions().getAllOptionsAsString());
        return result;
    }

    /**
     * Wraps the searcher's row ids and dissimilarities as a list without building items up front.
     * get creates a fresh item on each call, so items are not identical across calls. set copies
     * an item's row id and dissimilarity into the backing lists, storing a null dissimilarity as
     * 0f. Dissimilarity is exposed only for similarity searches. With results [12, 7] and
     * dissimilarities [0.1, 0.4], get(1) gives row 7 and, for a similarity search, 0.4.
     */
    private List<ChProcessResultItem> getResultsAsList(final JChemSearch completedSearcher,final boolean isSimilarity) {
        // Ints.asList is backed by the result array, so writes through set change that array in
        // place.
        final List<Integer> rowIds = Ints.asList(completedSearcher.getResults());
        // Dissimilarities are copied into an ArrayList, so reordering does not touch the
        // searcher's array. When the searcher has no dissimilarities the list stays null and set
        // skips it.
        final List<Float> dissimilarities = completedSearcher.getDissimilarity() == null ? null : Lists.newArrayList(Floats.asList(completedSearcher.getDissimilarity()));
        return new AbstractList<ChProcessResultItem>() {
            @Override
            public ChProcessResultItem set(int index, ChProcessResultItem element) {
                rowIds.set(index, (Integer) element.getRowId());
                if (dissimilarities != null) {
                    dissimilarities.set(index, element.getDissimilarity() == null ? 0f : element.getDissimilarity());
                }
                return get(index);
            }

            @Override
            public ChProcessResultItem get(int index) {
                ChProcessResultItem result = new ChProcessResultItem();
                result.setRowId(rowIds.get(index));
                result.setDb(getContext().getDbConfigName());
                result.setTable(tableName);

                if (dissimilarities != null&&isSimilarity) {
                    result.setDissimilarity(dissimilarities.get(index));
                }
                return result;
            }

            @Override
            public int size() {
                return rowIds.size();
            }
        };
    }


}
