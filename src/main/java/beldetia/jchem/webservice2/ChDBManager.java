/*
 * Creates, caches and closes the JChem databases, data sources and database utilities for named
 * database configs. Each public lookup resolves a name through DBConfigManager and then asks a
 * Guava cache keyed by config name, building the entry on first use. Building a database pulls its
 * data source and utilities through the other two caches, so all three objects for a name share
 * one data source. Data sources stay cached until destroy closes them, while databases and
 * utilities are dropped after an hour without access and rebuilt on the next request.
 */
package beldetia.jchem.webservice2;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.webservice2.datasource.JChemDataSourceC3P0;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.webservice2.model.jchem.JChemCartridgeDatabase;
import beldetia.jchem.webservice2.model.jchem.JChemContext;
import beldetia.jchem.webservice2.model.jchem.JChemDBUtils;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.DBConfigManager;
import beldetia.jchem.ws2chapi.DBManager;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.jchem.ws2common.generated.DbType;

import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public final class ChDBManager implements DBManager, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(ChDBManager.class);

    /**
     * Has no expiry, so a pooled data source lives from its first use or addDataSource until
     * destroy.
     */
    private final Cache<String, JChemDataSource> chDataSourcesCache;
    private final Cache<String, ChDatabase> chDatabasesCache;
    private final Cache<String, DBUtils> dbUtilsCache;

    private final DBConfigManager configManager;
    private final TaskManager taskManager;
    private final EventBus eventBus;
    private final GlobalCache globalCache;
    private final ClusterUtils clusterUtils;
    private final ConfigStoreFactory configStoreForStandardizers;

    @Autowired
    public ChDBManager(DBConfigManager configManager,
                       TaskManager taskManager,
                       EventBus eventBus,
                       GlobalCache globalCache,
                       ClusterUtils clusterUtils,
                       @Qualifier("configStore") ConfigStoreFactory configStoreForStandardizers
    ) {
        this.chDataSourcesCache = CacheBuilder.newBuilder().build();
        // Entries expire one hour after their last access; a rebuilt database reuses the data
        // source still cached under the same name.
        this.chDatabasesCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
        this.dbUtilsCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
        logJDBCDrivers();
        this.configManager = configManager;
        this.taskManager = taskManager;
        this.eventBus = eventBus;
        this.globalCache = globalCache;
        this.clusterUtils = clusterUtils;
        this.configStoreForStandardizers = configStoreForStandardizers;
    }

    /**
     * Lists each driver as its class name, a colon and major.minor, so a driver reporting 4 and 2
     * ends in ":4.2".
     */
    private static void logJDBCDrivers() {
        ImmutableList<Driver> drivers = ImmutableList.copyOf(Iterators.forEnumeration(DriverManager.getDrivers()));
        LOG.info(
                "JDBC drivers: {}",
                Lists.transform(
                        drivers,
                        driver -> driver.getClass().getName() + ":" + driver.getMajorVersion() + "." + driver.getMinorVersion()
                )
        );
    }

    /**
     * Rejects a null config, then loads at most once per config name: Cache.get runs the loader
     * only when the name is absent and reports a loader failure wrapped in Guava's execution
     * exceptions.
     */
    private JChemDataSource getDataSource(DBConfig dbConfig) throws Exception {
        if (dbConfig == null) {
            throw new IllegalArgumentException("Config cannot be null!");
        }
        String dataSourceCacheKey = dbConfig.getName();
        return chDataSourcesCache.get(dataSourceCacheKey, () -> setupDataSource(dbConfig));
    }

    private JChemDataSource setupDataSource(DBConfig dbConfig) throws Exception {
        return new JChemDataSourceC3P0(dbConfig, eventBus, null);
    }

    /**
     * A failure while closing one data source is logged and the loop moves on, so the remaining
     * pools still get closed.
     */
    @Override
    public void destroy() {
        for (JChemDataSource ds : chDataSourcesCache.asMap().values()) {
            try {
                ds.close();
                LOG.info("dataSource for [{}] successfully closed.", ds.getDbConfigName());
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * If getConfig yields null for the name, the private overload turns it into an
     * IllegalArgumentException.
     */
    @Override
    public ChDatabase getDatabase(String dbConfigName) throws Exception {
        return getDatabase(configManager.getConfig(dbConfigName));
    }

    private ChDatabase getDatabase(DBConfig dbConfig) throws Exception {
        if (dbConfig == null) {
            throw new IllegalArgumentException("DBConfig cannot be null");
        }
        return chDatabasesCache.get(dbConfig.getName(), () -> {
            // A config without a type is built as a plain JChem database.
            DbType type = DbType.JCHEM;
            if (dbConfig.getType() != null) {
                type = dbConfig.getType();
            }
            LOG.info("creating JChem database: {}", dbConfig.getName());
            // The stopwatch is reset before each phase, so each debug line shows only that phase's
            // time: connection, context, then database construction.
            Stopwatch timer = Stopwatch.createStarted();
            JChemDataSource dataSource = getDataSource(dbConfig);
            LOG.debug("{} database connection: {}", dbConfig.getName(), timer);
            timer.reset().start();
            // The utilities come from their own cache, so while both entries live, this database
            // and later getDbUtilsForDatasource callers share one instance for the name.
            JChemContext jchemContext = new JChemContext(dataSource, taskManager, getDbUtilsForDatasource(dbConfig.getName()), eventBus, globalCache);
            LOG.debug("{} context construction: {}", dbConfig.getName(), timer);
            switch (type) {
                case JCHEM_CARTRIDGE: {
                    timer.reset().start();
                    JChemCartridgeDatabase jchemCartridgeDb = new JChemCartridgeDatabase(jchemContext, clusterUtils);
                    LOG.debug("{} cartridge database construction: {}", dbConfig.getName(), timer);
                    return jchemCartridgeDb;
                }
                // Every type other than JCHEM_CARTRIDGE, including the JCHEM default, gets a base
                // database.
                default: {
                    timer.reset().start();
                    JChemBaseDatabase jchemDb = new JChemBaseDatabase(jchemContext, clusterUtils);
                    LOG.debug("{} database construction: {}", dbConfig.getName(), timer);
                    return jchemDb;
                }
            }
        });
    }

    @Override
    public DBUtils getDbUtilsForDatasource(String dbConfigName) throws Exception {
        // On the first request for a name, builds the utilities from the cached data source's
        // schema and embedded metadata provider.
        return dbUtilsCache.get(dbConfigName, () -> {
            Stopwatch timer = Stopwatch.createStarted();
            JChemDataSource dataSource = getDataSource(dbConfigName);
            DBUtils dbUtils = new JChemDBUtils(dataSource.getSchema(), eventBus, taskManager, dataSource.getEmbeddedMetaDataProvider(), configStoreForStandardizers);
            LOG.debug("{} dbUtils construction: {}", dbConfigName, timer);
            return dbUtils;
        });
    }

    /**
     * Replaces any data source cached under the config's name, so later lookups and database
     * builds for that name use this instance instead of creating a pool from the config; a
     * database already cached keeps the data source it was built with.
     */
    @Override
    public void addDataSource(DBConfig dbConfig, JChemDataSource ds) {
        chDataSourcesCache.put(dbConfig.getName(), ds);
    }

    public JChemDataSource getDataSource(String dbConfigName) throws Exception {
        return getDataSource(configManager.getConfig(dbConfigName));
    }

    /**
     * Names come from the config manager rather than the caches, so configs that were never opened
     * are listed too.
     */
    @Override
    public List<String> listDatabases() {
        return configManager.getConfigNames(true);
    }
}
