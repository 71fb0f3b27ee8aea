/*
 * Provides the shared base for database implementations: wrapping tables in a per-name caching
 * wrapper and listing the structure tables of the configured database. cached() and listTables()
 * both draw on the context inherited from JChemContextAware: its config name, event bus, data
 * source and DB utilities. The only state of its own is the chTables cache, so each table name
 * maps to at most one wrapper for the life of this object. listTables() opens a connection,
 * filters the structure-table map, optionally counts rows per table on that same connection, and
 * closes the connection in every case.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.webservice2.model.CachingChTable;
import beldetia.jchem.ws2base.CacheStatsHandler;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common ancestor for more or less DB implementation classes.
 */
abstract class AbstractJChemDatabase extends JChemContextAware implements ChDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractJChemDatabase.class);

    /**
     * Keyed by logical table name. Once a wrapper is stored for a name, later calls with a
     * different ChTable object of the same name get the earlier wrapper back.
     */
    private Cache<String,ChTable> chTables = CacheStatsHandler.buildCache(CacheBuilder.newBuilder());

    protected final ClusterUtils clusterUtils;

    AbstractJChemDatabase(JChemContext context, ClusterUtils clusterUtils) {
        super(context);
        this.clusterUtils = clusterUtils;
    }

    /**
     * Reads the table info first (a database access), then builds the wrapper only on a cache
     * miss. A RuntimeException thrown while building is rethrown as is. Any other failure,
     * including from getTableInfo(), is turned into an IllegalStateException.
     */
    protected final ChTable cached(final ChTable table) {
        try {
            TableInfo tableInfo = table.getTableInfo();
            return chTables.get(tableInfo.getTableName(), new Callable<ChTable>(){
                @Override
                public ChTable call() throws Exception {
                    return new CachingChTable(getContext().getDbConfigName(), table, getContext().getEventBus(), 10);
                }
            });
        } catch (UncheckedExecutionException e) {
            // Guava reports unchecked loader failures through this wrapper, so its cause is the
            // original runtime exception.
            throw (RuntimeException)e.getCause();
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e.getCause());
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    /**
     * Returns the structure tables whose logical name does not start with "_" and whose physical
     * database table name passes dbNameFilter. Any failure, including from closing the connection,
     * becomes an IllegalStateException.
     */
    protected final Map<String,TableInfo> listTables(final Predicate<String> dbNameFilter,
            final boolean includeRowCount, boolean skipTablesWithoutPrimaryKey)
    {
        try {
            final ConnectionHandler connHandler = getContext().getDataSource().getConnectionHandler();
            try {
                // filterValues gives a live filtered view, so the predicates run each time the map
                // is iterated, not once here.
                Map<String, TableInfo> result = Maps.filterValues(
                        getDbUtils().getStructureTableMap(connHandler,
                                getContext().getDbConfigName(),
                                skipTablesWithoutPrimaryKey),
                        Predicates.and(new Predicate<TableInfo>() {
                            @Override
                            public boolean apply(TableInfo input) {
                                return !input.getTableName().startsWith("_");
                            }
                        }, Predicates.compose(dbNameFilter, new Function<TableInfo,String>(){
                            @Override
                            public String apply(TableInfo input) {
                                return input.getDbTable().getDbTableName();
                            }
                        })));
                if (includeRowCount) {
                    // A linked map keeps the iteration order of the filtered view.
                    Map<String, TableInfo> newResult = Maps.newLinkedHashMap();
                    DSLContext context = AutoDSL.using(connHandler.getConnection());
                    for (Map.Entry<String, TableInfo> entry : result.entrySet()) {
                        try {
                            // The count is written into a clone, so the TableInfo in the source
                            // map is left without a row count.
                            TableInfo table = entry.getValue().clone();
                            table.setRowCount(context.select(DSL.count())
                                    .from(JChemDSL.table(table.getDbTable()))
                                    .fetchOne().value1());
                            newResult.put(entry.getKey(), table);
                        } catch (Exception e) {
                            LOG.warn("rowCount() failed: " + e.getMessage());
                            // The table is still listed, without a row count.
                            newResult.put(entry.getKey(), entry.getValue());
                        }
                    }
                    result = newResult;
                }
                return result;
            } finally {
                // The row counts above reuse this connection, so it is closed only after the loop
                // has finished, on success or failure.
                connHandler.close();
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
}
