/*
 * Runs a structure import into a JChem table and can schedule a follow-up task that moves
 * compressed blob data into real columns. The caller first gets or creates the table, then runs
 * doImport, then asks for the post-processing task. That order matters: createOrGetTable stores
 * the table in a field, doImport in blob mode fills blobColumns, and getPostProcessTask copies
 * both into its request. Each public step opens its own connection handler from the data source
 * and closes it in a finally block.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.importer.DelegatingImportMonitor;
import beldetia.jchem.importer.ImportOptions;
import beldetia.jchem.importer.ImportPropertyHelper;
import beldetia.jchem.importer.Importer;
import beldetia.jchem.importer.SimpleImportPropertyHelper;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.model.jchem.JChemContext;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMetaUpdater;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.importer.DbTableType;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

public class JChemImportApi implements GenericImportApi<DbAndTableInfo, UpdatingImportProgress, JChemImportParameters> {
    /**
     * When true, a new table gets compressed blob columns, the import goes through the blob
     * helper, and a post-processing task is produced. When false, additional data columns come
     * from the format information and no post-processing happens.
     */
    private final boolean withBlobExtract;
    private final TaskManager taskManager;
    private final DBUtils dbUtils;
    private final JChemDataSource dataSource;
    /**
     * Taken at construction and used for tags, duplicate filtering and column mappings. It is
     * separate from the JChemImportParameters passed to each call.
     */
    private final ImportParameters importParameters;
    /**
     * Stays null until doImport runs with blob extraction, which stores the synchronized
     * compressed blob column map here for the extraction task.
     */
    private Map<String,String> blobColumns = null;
    /**
     * Set only by the private createOrGetTable and later read by getPostProcessTask, so it is null
     * if no table was created or fetched first.
     */
    private TableInfo table = null;

    /**
     * Creates the import API.
     *
     * @param withBlobExtract true if we need to do further blob extraction.
     * @param taskManager task manager.
     * @param dbUtils DbUtil instance.
     * @param dataSource JChemDataSource instance.
     * @param parameters Parameters for import.
     */
    public JChemImportApi(
        boolean withBlobExtract,
        TaskManager taskManager,
        DBUtils dbUtils,
        JChemDataSource dataSource,
        ImportParameters parameters
    ) {
        this.withBlobExtract = withBlobExtract;
        this.taskManager = taskManager;
        this.dbUtils = dbUtils;
        this.dataSource = dataSource;
        this.importParameters = parameters;
    }

    @Override
    public DbAndTableInfo createOrGetTable(
        ImportFormatInformation impConf, JChemImportParameters parameters, boolean createNew
    ) throws Exception {
        ConnectionHandler ch = dataSource.getConnectionHandler();
        try {
            // The call parameters' ImportParameters is passed both as the source of name and type
            // and as the TableMetaUpdater for description, tags and additional data.
            TableInfo tableInfo = createOrGetTable(
                impConf,
                withBlobExtract,
                dbUtils,
                ch,
                dataSource,
                dataSource.getDbConfigName(),
                parameters.getImportParameters().getTableName(),
                parameters.getImportParameters().getTableType(),
                parameters.getImportParameters(),
                createNew
            );
            return new DbAndTableInfo(dataSource.getDbConfigName(), tableInfo);
        } finally {
            // The handler is closed even when table creation or lookup throws.
            ch.close();
        }
    }

    private TableInfo createOrGetTable(
            ImportFormatInformation impConf,
            boolean withBlobExtract,
            DBUtils dbUtils,
            ConnectionHandler ch,
            JChemDataSource ds,
            String dbConfigName,
            String tableName,
            DbTableType tableType,
            TableMetaUpdater tableMetaUpdater,
            boolean createNew
    ) throws Exception {
        if (createNew) {
            CreateTableOperation op = new CreateTableOperation();
            // The tags set here are replaced at the later setTags call, so the constructor
            // parameters' tags are the ones sent to createTable.
            op.setTags(tableMetaUpdater.getTags());
            op.setDescription(tableMetaUpdater.getDescription());
            op.setAdditionalData(tableMetaUpdater.getAdditionalData());
            op.setTableName(tableName);
            op.setTags(importParameters.getTags());
            // A null table type falls back to ANY_STRUCTURES.
            op.setTableType(Optional.fromNullable(tableType).or(DbTableType.ANY_STRUCTURES));
            op.getStructureTableOptions().setDuplicateFiltering(importParameters.isDuplicateFiltering());
            op.setCreateCompressedBlobColumns(withBlobExtract);
            // Without blob extraction the additional data columns are defined now from the format
            // information. With blob extraction they are added later by the extraction task.
            if (!withBlobExtract) {
                op.setColumns(impConf.getAdditionalDataColumnOptions());
            }
            table = dbUtils.createTable(ch, ds, dbConfigName, op);
        } else {
            // An existing table is only updated when tags were supplied; with null tags it is
            // returned as fetched.
            table = dbUtils.getStructureTable(ch, dbConfigName, tableName);
            if (importParameters.getTags() != null) {
                TableOperation op = new TableOperation();
                op.setTags(importParameters.getTags());
                dbUtils.updateTable(ch, dbConfigName, table, op);
            }
        }
        return table;
    }

    @Override
    public ImportTask<Void, UpdatingImportProgress> getPostProcessTask(
        PropertiesStatistics propertiesStatistics,
        BackgroundTask<?, UpdatingImportProgress> waitFor,
        TaskProgress<? extends UpdatingImportProgress> callback,
        JChemImportParameters parameters
    ) {
        // A null task tells the caller there is nothing to run after the import.
        if (!withBlobExtract) {
            return null;
        }
        // The request captures the current table and blobColumns references, so this must run
        // after createOrGetTable and a blob-mode doImport.
        BlobExtractRequest blobExtractRequest = new BlobExtractRequest();
        blobExtractRequest.setDs(dataSource);
        blobExtractRequest.setDbUtils(dbUtils);
        blobExtractRequest.setTable(table);
        blobExtractRequest.setStat(propertiesStatistics);
        blobExtractRequest.setColumnMappings(importParameters.getColumnMappings());
        blobExtractRequest.setWaitFor(waitFor);
        blobExtractRequest.setBlobColumns(blobColumns);

        // The returned task replaces the waitFor set above with the one given when it is started,
        // then submits BLOB_EXTRACT_TASK under the call parameters' monitor id.
        return nextWaitFor -> {
            blobExtractRequest.setWaitFor(nextWaitFor);
            return taskManager.submit(BLOB_EXTRACT_TASK, blobExtractRequest, callback, parameters.getMonitorId());
        };
    }

    /**
     * Share of overall progress reserved for post-processing: 20 with blob extraction, 0 without.
     */
    public double getPostProcessPercent() {
        return withBlobExtract ? 20.0 : 0;
    }

    private BlobWithGlobalImportPropertyHelper createBlobImportPropertyHelper(
            TableInfo table,
            ImportFormatInformation impConf,
            Map<String, Object> additionalBatchData,
            List<PropertyMapping> columnMappings
    ) throws Exception {
        ConnectionHandler ch = dataSource.getConnectionHandler();
        try {
            // The returned map is kept in the field so getPostProcessTask can hand it to the
            // BlobExtractor.
            blobColumns = dbUtils.synchronizeCompressedBlobColumns(dataSource, ch, dataSource.getDbConfigName(), table);
        } finally {
            ch.close();
        }
        return new BlobWithGlobalImportPropertyHelper(
            "CW_TEMP", "CW_IS_EXTRACTED",
            new DefaultTypeResolver(columnMappings),
            taskManager.getExecutor3(), additionalBatchData
        );
    }

    @Override
    public PropertiesStatistics doImport(
        DbAndTableInfo table,
        ImportSource importSource,
        TaskProgress<? extends UpdatingImportProgress> callback,
        ImportFormatInformation impConf,
        JChemImportParameters parameters
    ) throws Exception {
        ConnectionHandler ch = dataSource.getConnectionHandler();
        try {
            ImportOptions importOptions = new ImportOptions();

            final BlobWithGlobalImportPropertyHelper blobImportHelper;
            final ImportPropertyHelper importPropertyHelper;

            // Blob mode builds the blob helper, which also yields the statistics returned below.
            // Otherwise a plain helper maps properties straight to columns from the format
            // information.
            if (withBlobExtract) {
                blobImportHelper = createBlobImportPropertyHelper(
                    table.getTableInfo(), impConf,
                    parameters.getImportParameters().getAdditionalBatchData(),
                    parameters.getImportParameters().getColumnMappings()
                );

                importPropertyHelper = blobImportHelper;
            } else {
                blobImportHelper = null;
                importPropertyHelper = new SimpleImportPropertyHelper(impConf.getPropertiesToColumnsMap());
            }

            String jchemTableName = JChemContext.getTableName(ch, table.getTableInfo().getDbTable());
            Importer importer =
                    new Importer(importSource, ch, jchemTableName, importOptions, taskManager.getExecutor2(), importPropertyHelper);

            // Importer progress is forwarded into the callback's progress data. It is also
            // registered under the monitor id when one is given, so listeners for that monitor see
            // it.
            DelegatingImportMonitor delegatingMonitor = new DelegatingImportMonitor(callback.getData());
            importer.setProgressMonitor(delegatingMonitor);
            if (parameters != null && parameters.getMonitorId() != null) {
                taskManager.registerProgressListenerForMonitor(parameters.getMonitorId(), delegatingMonitor);
            }

            importer.run();
            // Statistics exist only in blob mode; the plain import returns null.
            return blobImportHelper != null ? blobImportHelper.getPropertiesStatistics() : null;
        } finally {
            ch.close();
        }
    }

    /**
     * Task for extracting blobs to proper columns.
     */
    private static final MonitoredCallable<BlobExtractRequest, Void, UpdatingImportProgress> BLOB_EXTRACT_TASK =
        JChemImportApi::extractBlobs;

    /**
     * Runs inside the task manager. It requires a primary key, builds a BlobExtractor keyed on
     * that column and the synchronized blob columns, and lets modifyColumns create or adjust
     * target columns. Errors and column results from that step go into the progress data.
     * extractTempColumn then fills the columns while progress is rescaled.
     */
    private static TaskResult<Void, UpdatingImportProgress> extractBlobs(BlobExtractRequest input, TaskProgress<? extends UpdatingImportProgress> callback) throws Exception {
        ConnectionHandler ch = input.getDs().getConnectionHandler();
        try {
            // Progress already reached by the import; extraction only fills the remaining range
            // from here to 100.
            final double blobExtractStartingProgress = callback.getData().getProgress();

            // Fails with a NullPointerException carrying this message if the table has no primary
            // key.
            Preconditions.checkNotNull(input.getTable().getPrimaryKey(), "Primary key is missing from table");
            BlobExtractor extractor = new BlobExtractor(
                input.getDbUtils(),
                input.getTable().getPrimaryKey().getDbColumn().getDbColumnName(),
                input.getBlobColumns());

            Map<String, DbColumnInfo> propToDbColumnMap = extractor.modifyColumns(input.getStat(), input.getDs(), ch,
                    input.getTable(), result -> {
                        if (result.getError() != null) {
                            callback.getData().addErrorMessage(result.getError().getMessage());
                        }
                        if (result.getColumnResult() != null) {
                            callback.getData().addColumnInfo(result.getColumnResult());
                        }
                    }, input.getColumnMappings());

            extractor.extractTempColumn(ch, input.getDs().getDbConfigName(), input.getTable(),
                propToDbColumnMap, input.getStat(), new BlobExtractor.ProgressCallback() {
                    @Override
                    public void onProgress(String taskName, double percent) {
                        // Maps extraction percent onto the remaining range. For example, a start
                        // of 80 and percent 50 gives 80 + 0.5 × 20 = 90, and percent 100 gives
                        // 100.
                        double realPercent = blobExtractStartingProgress + percent / 100.0 * (100.0 - blobExtractStartingProgress);
                        callback.getData().setProgress(realPercent);
                    }

                    @Override
                    public void onFailed(int index, Exception error) {
                        // Each failed row raises the failed count by one and is recorded by index
                        // and by message.
                        callback.getData().incFailed(1);
                        callback.getData().addException(index, error);
                        callback.getData().addErrorMessage(error.getMessage());
                    }
                });
            // Completion is tied to the waitFor task supplied when the task was started.
            callback.finish(input.getWaitFor());
            return TaskResult.success(null, callback);
        } finally {
            ch.close();
        }
    }
}
