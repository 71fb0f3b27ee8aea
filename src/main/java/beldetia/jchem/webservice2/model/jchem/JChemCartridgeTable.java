/*
 * Presents a database table, or a view over tables, that carries a JChem cartridge index as a
 * searchable but read-only table. At construction it reads the data dictionary once to find the
 * columns under cartridge indexes and reports them as the structure columns. Searches parse the
 * filter through JChemContext, run the resulting query and turn each returned row's _ROWID into a
 * result item tagged with the database configuration and table name. Every write, import,
 * clustering, regeneration, drop, metadata and copy operation throws
 * UnsupportedOperationException.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.JChemSearchOptionsConverter;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.ResultQuery;

class JChemCartridgeTable extends AbstractJChemTable {
    /**
     * Field initializers run after super(...) returns, so getDataSource() and getTableInfo() are
     * usable here; the dictionary query runs once per instance and a failure aborts construction
     * with IllegalStateException. Lists.transform returns a lazy view, so names are extracted from
     * the already fetched Result on each access rather than copied.
     */
    private final List<String> indexedStructureColumns = Lists.transform(
        fetchStructureIndexes(),
        r -> r.getValue("COLUMN_NAME", String.class)
    );

    JChemCartridgeTable(JChemContext context, String tableName, ClusterUtils clusterUtils) {
        super(context, tableName, clusterUtils);
    }

    // Columns of the table (or of the tables behind the view) carrying a JChem cartridge index
    private Result<Record> fetchStructureIndexes() {
        try {
            ConnectionHandler connHandler = getDataSource().getConnectionHandler();
            try {
                Connection conn = connHandler.getConnection();
                // The jOOQ fetch reads the whole result into memory, so the returned Result stays
                // valid after the connection is released in the finally block.
                DSLContext ctx = AutoDSL.using(conn);
                return ctx.fetch("SELECT *\r\nFROM USER_INDEXES I\r\nJOIN USER_IND_COLUMNS C\r\nON I.INDEX_NAME     = C.INDEX_NAME\r\nWHERE (I.TABLE_NAME = ?\r\nOR I.TABLE_NAME    IN\r\n  (SELECT REFERENCED_NAME\r\n  FROM USER_DEPENDENCIES\r\n  WHERE name          = ?\r\n  AND type            = 'VIEW'\r\n  AND REFERENCED_TYPE = 'TABLE'\r\n  ))\r\nAND I.ITYP_NAME = 'JC_IDXTYPE'",
                    getTableInfo().getDbTable().getDbTableName(),
                    getTableInfo().getDbTable().getDbTableName());
            } finally {
                // Runs whether or not the query succeeds, so a failing fetch still releases the
                // connection before the exception is wrapped.
                connHandler.close();
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    protected List<String> databaseStructureColumns() {
        // Supplies the cartridge-indexed columns found at construction instead of reading column
        // metadata on each call.
        return indexedStructureColumns;
    }

    @Override
    protected JChemContext.JChemDbFilter parseFilter(MolSearchOptions searchOptions, ConnectionHandler connHandler,
            TableInfo table, Map<String, ColumnInfo> columnMapping, DbFilter filter)
            throws Exception {
        // Delegates to the shared JChemContext parser, using the primary structure column chosen
        // by the base class.
        return JChemContext.parseFilter(connHandler, searchOptions, primaryStructureColumn(),
            table, columnMapping, true, filter);
    }

    @Override
    protected ChSearchResult structureSearch(ConnectionHandler connHandler, TableInfo table,
            Map<String, ColumnInfo> columnMapping, JChemContext.JChemDbFilter jchemDbFilter,
            StatefulProgressCallback callback) throws Exception {
        // Builds the executable query from the parsed filter; a null argument is passed in the
        // third position and false as the last flag.
        Optional<ResultQuery<Record>> query = jchemDbFilter.getQuery(connHandler, table, null,
            columnMapping, false);
        // Guava's Optional.get throws IllegalStateException when no query was produced, so a
        // filter that yields no query fails here instead of returning an empty result.
        Result<Record> queryResult = query.get().fetch();
        ChSearchResult result = new ChSearchResult();
        // Records the search options as a single string from their basic JChem form, so callers
        // can see which options were applied.
        result.setSearchOptions(
            JChemSearchOptionsConverter
                .getBasicJChemSearchOptions(jchemDbFilter.getSearchOptions())
                .getAllOptionsAsString()
        );
        // The mapping is lazy: each ChProcessResultItem is built when the list element is read,
        // from the in-memory query result. For example, three matching rows give three items, each
        // with its own _ROWID and the same database and table name.
        result.setSearchResults(Lists.transform(queryResult, record -> {
            ChProcessResultItem processResultItem = new ChProcessResultItem();
            // The row id is taken from the _ROWID column of the query result, read as a
            // Comparable.
            processResultItem.setRowId(record.getValue("_ROWID", Comparable.class));
            processResultItem.setDb(getContext().getDbConfigName());
            processResultItem.setTable(tableName);
            return processResultItem;
        }));
        return result;
    }

    @Override
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in,
            Long contentLength, ImportParameters importParameters,
            TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception {
        throw new UnsupportedOperationException("JChem Cartridge table does not support import!");
    }

    @Override
    public boolean supportsImportWithBlobExtract() {
        // Reports false so callers can learn that importing is not possible before calling
        // importData, which throws.
        return false;
    }

    @Override
    public void deleteMolecule(int id) throws Exception {
        // Deleting a single row is rejected, just as deleting by filter is.
        throw new UnsupportedOperationException("JChem Cartridge table does not support delete!");
    }

    @Override
    public void deleteMolecules(DbFilter filter) throws Exception {
        throw new UnsupportedOperationException("JChem Cartridge table does not support delete!");
    }

    @Override
    public Integer setMolecule(Integer id, String structure, Map<String, Object> additionalData)
            throws Exception {
        // Inserts and updates share this one entry point, and both are rejected.
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support insert/update!");
    }

    @Override
    public ChClusteringResult clusterMolecules(MolClusteringOptions options, DbFilter filter,
            StatefulProgressCallback callback) throws Exception {
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support cluster!");
    }

    @Override
    public ColumnOperationResult modifiyColumn(ColumnOperation request, String monitorId)
            throws Exception {
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support modify column!");
    }

    @Override
    public List<String> regenerate(String monitorId) throws Exception {
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support regenerate!");
    }

    @Override
    public TableInfo dropTable() throws Exception {
        // The index, the table and its data are left untouched because dropping is rejected.
        throw new UnsupportedOperationException("JChem Cartridge table does not support drop!");
    }

    @Override
    public TableInfo update(TableOperation operation) throws Exception {
        // Both metadata paths, this one and updateMetaData, reject changes with the same message.
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support metadata update!");
    }

    @Override
    public void updateMetaData(DBMetaDataProvider.ObjectUpdater<TableMeta> updater) throws Exception {
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support metadata update!");
    }

    @Override
    public TableInfo copyTo(ChImportable target, MolSearchOptions searchOptions, DbFilter filter,
            String monitorId) throws Exception {
        // Copying to another importable target is rejected even though this table can be searched.
        throw new UnsupportedOperationException(
            "JChem Cartridge table does not support metadata copy!");
    }
}
