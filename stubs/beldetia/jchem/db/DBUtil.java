/* Stand-in for the database engine's column DDL helpers. */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Adds, drops and indexes columns of a table. Table names may be schema qualified
 * ("SCHEMA.TABLE"); names are written as given, unquoted.
 */
public final class DBUtil {

    /**
     * Longest index name that every supported database accepts.
     */
    private static final int MAX_INDEX_NAME_LENGTH = 30;

    private DBUtil() {
    }

    /**
     * @param sqlType the column type as the database writes it, e.g. "VARCHAR(200)"
     */
    public static void addColumn(Connection connection, String tableName, String columnName, String sqlType) throws SQLException {
        execute(connection, "ALTER TABLE " + tableName + " ADD " + columnName + " " + sqlType);
    }

    public static void dropColumn(Connection connection, String tableName, String columnName) throws SQLException {
        execute(connection, "ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
    }

    /**
     * Creates an index on the column, named after the column and a hash of the table and column.
     */
    public static void addIndex(Connection connection, String tableName, String columnName) throws SQLException {
        execute(connection, "CREATE INDEX " + indexName(tableName, columnName) + " ON " + tableName + " (" + columnName + ")");
    }

    private static String indexName(String tableName, String columnName) {
        String hash = Integer.toHexString((tableName + "." + columnName).toUpperCase().hashCode());
        String column = columnName.replaceAll("[^A-Za-z0-9_]", "_");
        int maxColumnLength = MAX_INDEX_NAME_LENGTH - "IX__".length() - hash.length();
        if (column.length() > maxColumnLength) {
            column = column.substring(0, maxColumnLength);
        }
        return "IX_" + column + "_" + hash;
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
