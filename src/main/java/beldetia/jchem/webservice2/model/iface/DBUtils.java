/*
 * Declares the database operations the service runs against one named configuration: reading
 * structure tables and their columns, changing columns, creating, updating and dropping tables,
 * and starting recalculation. Table-level calls take a ConnectionHandler and the configuration
 * name. The column lookups take a plain JDBC Connection together with a TableInfo, which is got
 * first from getStructureTable or getStructureTableMap. Calls that change data or structure also
 * take a JChemDataSource, and those that may recalculate also take a monitor id.
 */
package beldetia.jchem.webservice2.model.iface;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.ws2chapi.dto.ColumnModificationResult;
import beldetia.jchem.ws2chapi.dto.UpdatingRecalculationProgress;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Database utilities of one configured database: listing, creating, updating and dropping
 * structure tables, their columns and metadata, and recalculation.
 */
public interface DBUtils {

    /**
     * Structure tables by name.
     */
    Map<String, TableInfo> getStructureTableMap(ConnectionHandler connHandler, String dbConfig,
            boolean skipTablesWithoutPrimaryKey) throws Exception;

    /**
     * Single-table counterpart of getStructureTableMap, looked up by name.
     */
    TableInfo getStructureTable(ConnectionHandler connHandler, String dbConfig, String tableName) throws Exception;

    /**
     * Columns by name.
     */
    Map<String, ColumnInfo> getStructureTableColumnMap(Connection connection, String dbConfigName, TableInfo table)
            throws Exception;

    /**
     * Columns by name, only those named in includeColumnNames unless it is null.
     */
    Map<String, ColumnInfo> getStructureTableColumnMap(Connection connection, String dbConfigName, TableInfo table,
            List<String> includeColumnNames) throws Exception;

    /**
     * Single-column counterpart of the column map methods; the column is looked up by name in the
     * given table.
     */
    ColumnInfo getStructureTableColumn(Connection connection, String dbConfig, TableInfo table, String columnName)
            throws Exception;

    ColumnModificationResult modifyColumn(JChemDataSource ds, ConnectionHandler connHandler, String dbConfig,
            TableInfo table, ColumnOperation request, boolean recalculate, String monitorId) throws Exception;

    /**
     * Batch form of modifyColumn: the operations come as a list, and one ColumnModificationResult
     * comes back for all of them.
     */
    ColumnModificationResult modifyColumns(JChemDataSource ds, ConnectionHandler connHandler, String dbConfig,
            TableInfo table, List<ColumnOperation> requests, boolean recalculate, String monitorId) throws Exception;

    Map<String, HeaderInfo> getStructureTableColumnHeaders(ConnectionHandler connHandler, String dbConfig,
            TableInfo table, List<String> databaseStructureColumns) throws Exception;

    /**
     * Returns a background task instead of a finished result, so the caller can follow progress as
     * UpdatingRecalculationProgress and read the Boolean outcome later.
     */
    BackgroundTask<Boolean, UpdatingRecalculationProgress> recalculate(JChemDataSource ds,
            DBRecalculationRequest req, String monitorId) throws Exception;

    void dropTable(ConnectionHandler connHandler, String dbConfig, TableInfo table) throws SQLException;

    /**
     * Returns a TableInfo for the table after the operation, so callers can use it in place of the
     * one they passed in.
     */
    TableInfo updateTable(ConnectionHandler connHandler, String dbConfig, TableInfo table, TableOperation operation)
            throws Exception;

    TableInfo createTable(ConnectionHandler connHandler, JChemDataSource ds, String dbConfig,
            CreateTableOperation operation) throws Exception;

    DBMetaDataProvider getMetaDataProvider();

    /**
     * Makes sure the compressed blob columns exist and returns their physical names by logical
     * name.
     */
    Map<String, String> synchronizeCompressedBlobColumns(JChemDataSource ds, ConnectionHandler connHandler,
            String dbConfig, TableInfo table) throws Exception;
}
