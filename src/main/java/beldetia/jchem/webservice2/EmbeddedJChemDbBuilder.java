/*
 * Builds an embedded JChem database at bean initialisation and can fill it with molecules.
 * afterPropertiesSet picks one of three modes. With a target config name, it borrows the database,
 * data source and utilities from DBManager. With a public name, it registers a new config and the
 * injected pooled data source with the managers. Otherwise it builds private, unregistered objects
 * named after the bean. It then recalculates tables flagged for regeneration when autoRecalculate
 * is on, imports each molecule resource into tableName, and lets subclasses skip all of it through
 * skipCreation.
 */
package beldetia.jchem.webservice2;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.DebouncedProgressListener;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.datasource.JChemDataSourceC3P0;
import beldetia.jchem.webservice2.datasource.JChemTableOptions;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.webservice2.model.jchem.JChemContext;
import beldetia.jchem.webservice2.model.jchem.JChemDBUtils;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportMol;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportParameters;
import beldetia.jchem.webservice2.util.importutil.ImportMol;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.DBConfigManager;
import beldetia.jchem.ws2chapi.DBManager;
import beldetia.jchem.ws2chapi.dto.UpdatingRecalculationProgress;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.jchem.ws2common.generated.DbType;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;
import beldetia.jchem.ws2common.model.dto.RecalculationType;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class EmbeddedJChemDbBuilder implements InitializingBean, BeanNameAware {
    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedJChemDbBuilder.class);

    /**
     * One class-path molecule file; repeat is how many copies of its content are joined into a
     * single import, and it must not be negative because it sizes an ArrayList.
     */
    static class MoleculeResource {
        private String path;
        private int repeat = 1;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getRepeat() {
            return repeat;
        }

        public void setRepeat(int repeat) {
            this.repeat = repeat;
        }
    }

    private String targetDbConfigName = null;
    private String publicDbConfigName = null;
    private ComboPooledDataSource dataSource = null;
    private JChemTableOptions defaultTableOptions = null;
    private String tableName;
    private boolean autoRecalculate = false;
    private List<MoleculeResource> resources = Lists.newArrayList();
    @Autowired private DBConfigManager dbConfigManager;
    @Autowired private DBManager dbManager;
    @Resource(name="configStore") private ConfigStoreFactory configStore;
    @Autowired private TaskManager taskManager;
    @Autowired private EventBus eventBus;
    @Autowired private GlobalCache globalCache;
    /**
     * Filled by afterPropertiesSet in every mode; when creation is skipped they stay null, and
     * getDatabase returns null.
     */
    private JChemDataSource jchemDataSource;
    private ChDatabase jchemDatabase;
    private DBUtils jchemDbUtils;
    private String beanName;

    protected EmbeddedJChemDbBuilder() {
    }

    /**
     * Checks the five required collaborators, then runs initialisation at once and rethrows any
     * failure as built by ExceptionHandler.asIllegalState.
     */
    public EmbeddedJChemDbBuilder(String name, ComboPooledDataSource dataSource, ConfigStoreFactory configStore, TaskManager taskManager, EventBus eventBus, GlobalCache globalCache) {
        setBeanName(name);
        this.dataSource = Preconditions.checkNotNull(dataSource, "EmbeddedJChemDbBuilder requires a ComboPooledDataSource instance!");
        this.configStore = Preconditions.checkNotNull(configStore, "EmbeddedJChemDbBuilder requires a ConfigStoreFactory instance!");
        this.taskManager = Preconditions.checkNotNull(taskManager, "EmbeddedJChemDbBuilder requires a TaskManager instance!");
        this.eventBus = Preconditions.checkNotNull(eventBus, "EmbeddedJChemDbBuilder requires a EventBus instance!");
        this.globalCache = Preconditions.checkNotNull(globalCache, "EmbeddedJChemDbBuilder requires a GlobalCache instance!");
        // No setter can run before this call, so both config names are still null and the private
        // branch runs, which needs none of the field-injected managers; autoRecalculate is false
        // and resources is empty, so nothing is recalculated or imported.
        try {
            afterPropertiesSet();
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    public void setBeanName(String name) {
        beanName = name;
    }

    public String getBeanName() {
        return beanName;
    }

    /**
     * Hook for subclasses; returning true leaves the database, data source and utilities null.
     */
    protected boolean skipCreation() { return false; }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (skipCreation()) {
            return;
        }
        if (targetDbConfigName != null) {
            jchemDatabase = dbManager.getDatabase(targetDbConfigName);
            // Recalculation and import below need the data source, utilities and name too.
            jchemDataSource = dbManager.getDataSource(targetDbConfigName);
            jchemDbUtils = dbManager.getDbUtilsForDatasource(targetDbConfigName);
            // From here on, the target name is used as the public name for recalculation and
            // import.
            publicDbConfigName = targetDbConfigName;
        } else {
            // Both remaining modes wrap the injected pooled data source, so it must be set.
            if (dataSource == null) {
                throw new IllegalStateException("No dataSource configured for " + beanName);
            }
            if (publicDbConfigName != null) {
                initializePublic();
            } else {
                // Private mode uses the bean name as the config name in recalculation and import
                // calls.
                publicDbConfigName = beanName;
                initializePrivate();
            }
        }
        // The handler is closed in finally whether recalculation runs, is skipped or fails.
        ConnectionHandler connHandler = jchemDataSource.getConnectionHandler();
        try {
            if (autoRecalculate) {
                for (TableInfo table : jchemDbUtils.getStructureTableMap(connHandler, publicDbConfigName, true).values()) {
                    // getNeedRegeneration is a Boolean, and null counts as no regeneration needed.
                    if (table.getNeedRegeneration() != null && table.getNeedRegeneration()) {
                        DBRecalculationRequest req = new DBRecalculationRequest();
                        req.setDbConfig(publicDbConfigName);
                        req.setTable(table);
                        req.setRecalculationType(RecalculationType.Table);
                        BackgroundTask<Boolean, UpdatingRecalculationProgress> task = jchemDbUtils.recalculate(jchemDataSource, req, null);
                        // task.get() blocks, so tables are recalculated one at a time and all
                        // before any import starts.
                        LOG.info("Recalculation result for {}: {}", table, task.get().getReturnValue());
                    }
                }
            }
        } finally {
            connHandler.close();
        }
        // Each import drops the table under tableName and then sets tableName to the imported
        // table's name. With two resources, the second therefore drops the first's table, and only
        // its own molecules remain.
        for (MoleculeResource molResource : resources) {
            importMolecules(jchemDataSource, jchemDbUtils, molResource);
        }
    }

    private void initializePublic() throws Exception {
        // Public mode persists the config through dbConfigManager, with JChem type and a fixed
        // metadata table name, before the data source is built on it.
        DBConfig cfg = new DBConfig();
        cfg.setType(DbType.JCHEM);
        cfg.setName(publicDbConfigName);
        String metaDataTableName = "JCHEMMETADATATABLE";
        cfg.setMetaDataTable(metaDataTableName);
        dbConfigManager.createOrUpdateConfig(cfg);
        jchemDataSource = new JChemDataSourceC3P0(cfg, dataSource, eventBus, defaultTableOptions);
        // Registered before getDatabase is called; with ChDBManager, the database build then
        // reuses this data source instead of creating a new pool from the config.
        dbManager.addDataSource(cfg, jchemDataSource);
        jchemDatabase = dbManager.getDatabase(publicDbConfigName);
        jchemDbUtils = dbManager.getDbUtilsForDatasource(publicDbConfigName);
        LOG.info("Public embedded database registered: {}",
                dataSource.getJdbcUrl());
    }

    private void initializePrivate() throws Exception {
        // Private mode builds the same kind of data source but never touches the managers, so the
        // database is reachable only through this bean's getters; this config has no type set.
        DBConfig cfg = new DBConfig();
        cfg.setName(publicDbConfigName);
        String metaDataTableName = "JCHEMMETADATATABLE";
        cfg.setMetaDataTable(metaDataTableName);
        jchemDataSource = new JChemDataSourceC3P0(cfg, dataSource, eventBus, defaultTableOptions);
        // The utilities get a null schema here, whereas ChDBManager passes the data source's
        // schema.
        jchemDbUtils = new JChemDBUtils(null, eventBus, taskManager, jchemDataSource.getEmbeddedMetaDataProvider(), configStore);
        JChemContext context = new JChemContext(jchemDataSource, taskManager, jchemDbUtils, eventBus, globalCache);
        jchemDatabase = new JChemBaseDatabase(context, null);
    }

    public ChDatabase getDatabase() {
        return jchemDatabase;
    }

    public JChemDataSource getJchemDataSource() {
        return jchemDataSource;
    }

    private void importMolecules(final JChemDataSource ds, final DBUtils dbUtils, final MoleculeResource resource)
            throws Exception
    {
        // A resource is skipped unless both a table name and a path are set.
        if (tableName == null || resource.getPath() == null)
            return;
        ConnectionHandler connHandler = ds.getConnectionHandler();
        try {
            // Any existing table under tableName is dropped first, so rows from earlier runs under
            // that name are discarded.
            TableInfo table = dbUtils.getStructureTableMap(connHandler, publicDbConfigName, true).get(tableName);
            if (table != null) {
                dbUtils.dropTable(connHandler, publicDbConfigName, table);
            }
            // the resource is concatenated "repeat" times into a single import stream
            long contentLength = 0;
            List<InputStream> streams = new ArrayList<>(resource.getRepeat());
            for (int i = 0; i < resource.getRepeat(); ++i) {
                // new File(URI) accepts only file URIs, so the resource must resolve to a plain
                // file, not an archive entry.
                File f = new File(this.getClass().getClassLoader().getResource(resource.getPath()).toURI());
                streams.add(new FileInputStream(f));
                // Sums the copies, so repeat 3 of a 1,000-byte file passes 3,000 to
                // importDataAsync as the content length.
                contentLength += f.length();
            }
            // SequenceInputStream reads the copies one after another and closes each when it
            // reaches its end.
            InputStream in = new SequenceInputStream(Collections.enumeration(streams));
            TaskProgress<? extends UpdatingImportProgress> progress = taskManager.createNewProgress(ImportMonitorWrapper.class);
            ImportParameters importParameters = new ImportParameters();
            importParameters.setTableName(tableName);
            ImportMol<DbAndTableInfo, UpdatingImportProgress, JChemImportParameters> imp = new JChemImportMol(taskManager, true, dbUtils, ds, importParameters);
            ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult = imp.importDataAsync(in, contentLength, new JChemImportParameters(importParameters), progress, true);
            // importDataAsync hands back the table result together with the loading task, which
            // submitParallel starts here.
            BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> importTask = importTableResult.getNextTask().submitParallel(null);
            // Progress is logged through a debounced listener with an interval of 200, tagged with
            // the resource path.
            taskManager.registerProgressListenerForTask(importTask.getTaskId(), DebouncedProgressListener.wrap((taskProgress) -> {
                LOG.info("{}: {} - {}% - {}", resource.getPath(), taskProgress.getProgressState(), taskProgress.getData().getProgress(), taskProgress.getData().getErrors());
            }, 200L));
            // Blocks until the import finishes; a follow-up task, if one is returned, is also run
            // and awaited, so all work is done before rows are counted.
            ImportResult<UpdatingImportProgress> importResult = importTask.get().getReturnValue();
            if (importResult.getNextTask() != null) {
                importResult.getNextTask().submitParallel(null).get();
            }

            // Counts the imported table's rows on the same connection for the log line.
            LOG.info("test data loaded successfully to data/{}/table/{}, size: {}", publicDbConfigName, tableName, AutoDSL.using(connHandler.getConnection()).select(DSL.count()).from(JChemDSL.table(importTableResult.getTable().getTableInfo().getDbTable())).fetchOne(DSL.count()));
            // Keeps the imported table's name, so later resources and getTableName refer to that
            // table.
            tableName = importTableResult.getTable().getTableInfo().getTableName();
        } finally {
            connHandler.close();
        }
    }

    public String getTargetDbConfigName() {
        return targetDbConfigName;
    }

    public void setTargetDbConfigName(String targetDbConfigName) {
        this.targetDbConfigName = targetDbConfigName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<MoleculeResource> getResources() {
        return resources;
    }

    public void setResources(List<MoleculeResource> resources) {
        this.resources = resources;
    }

    public void setDataSource(ComboPooledDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getPublicDbConfigName() {
        return publicDbConfigName;
    }

    public void setPublicDbConfigName(String publicDbConfigName) {
        this.publicDbConfigName = publicDbConfigName;
    }

    public JChemTableOptions getDefaultTableOptions() {
        return defaultTableOptions;
    }

    public void setDefaultTableOptions(JChemTableOptions defaultTableOptions) {
        this.defaultTableOptions = defaultTableOptions;
    }

    public boolean isAutoRecalculate() {
        return autoRecalculate;
    }

    public void setAutoRecalculate(boolean autoRecalculate) {
        this.autoRecalculate = autoRecalculate;
    }
}
