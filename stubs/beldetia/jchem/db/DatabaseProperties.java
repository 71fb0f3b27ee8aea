/* Stand-in for the database engine's property table: the registry of structure tables and their settings. */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Map;

/**
 * Reads and writes the property table of a database (its name comes from the
 * {@link ConnectionHandler}): which tables are structure tables, their type and settings, and the
 * chemical terms expression of each calculated column.
 */
public class DatabaseProperties {

    private final ConnectionHandler connectionHandler;

    /**
     * @param createIfMissing whether to create the property table when the database has none
     */
    public DatabaseProperties(ConnectionHandler connectionHandler, boolean createIfMissing) throws SQLException {
        this.connectionHandler = connectionHandler;
        if (createIfMissing && !propertyTableExists(connectionHandler)) {
            createPropertyTable(connectionHandler);
        }
    }

    public static boolean propertyTableExists(ConnectionHandler connectionHandler) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    public static void createPropertyTable(ConnectionHandler connectionHandler) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    public String getPropertyTableName() {
        return connectionHandler.getPropertyTableName();
    }

    /**
     * Names of the registered structure tables, as given when they were created.
     */
    public String[] getStructureTableNames() throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    /**
     * The table type (0 molecules, 1 reactions, 2 any structures, 3 Markush libraries, 4 query
     * structures) of a structure table.
     */
    public int getTableType(String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    /**
     * The settings of a structure table by name (fingerprint layout, standardizer, ...).
     */
    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    /**
     * Names of the columns of the structure table that have a chemical terms expression.
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    public void setChemTermForColumn(String tableName, String columnName, String expression) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    public void deleteChemTermForColumn(String tableName, String columnName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }
}
