/* Stand-in for the database engine's lookups in the jooq-meta model. */
package beldetia.jchem.database.jooq;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jooq.SQLDialect;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.Database;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;

/**
 * Finds schemata, tables and columns in a jooq-meta {@link Database}. Names match exactly first,
 * then ignoring case, since unquoted names are stored upper or lower case by the database.
 */
public final class JooqMetaHelper {

    private JooqMetaHelper() {
    }

    /**
     * The schema of that name; a null name gives the database's (first) schema. A schema that the
     * model was not built for is read through a new model on the same connection. Returns null
     * when the database has no such schema.
     */
    public static SchemaDefinition getSchema(Database db, String schemaName) throws SQLException {
        if (schemaName == null) {
            return db.getSchemata().isEmpty() ? null : db.getSchemata().get(0);
        }
        SchemaDefinition found = findByName(db, schemaName);
        if (found != null) {
            return found;
        }
        String exactName = findSchemaName(db.getConnection(), db.getDialect(), schemaName);
        if (exactName == null) {
            return null;
        }
        return findByName(AutoDSL.getDatabaseForSchema(db.getConnection(), db.getDialect(), exactName), exactName);
    }

    /**
     * The tables of the schema keyed by name, in the order jooq-meta lists them.
     */
    public static Map<String, TableDefinition> getTables(Database db, SchemaDefinition schema) {
        Map<String, TableDefinition> result = new LinkedHashMap<>();
        for (TableDefinition table : schema.getDatabase().getTables(schema)) {
            result.put(table.getName(), table);
        }
        return result;
    }

    /**
     * Returns null when the schema or the table does not exist.
     */
    public static TableDefinition getTable(Database db, String schemaName, String tableName) throws SQLException {
        SchemaDefinition schema = getSchema(db, schemaName);
        if (schema == null) {
            return null;
        }
        Database schemaDb = schema.getDatabase();
        TableDefinition table = schemaDb.getTable(schema, tableName);
        return table != null ? table : schemaDb.getTable(schema, tableName, true);
    }

    /**
     * The columns of the table keyed by name, in column order.
     *
     * @throws IllegalArgumentException when the table does not exist
     */
    public static Map<String, ColumnDefinition> getColumns(Database db, String schemaName, String tableName) throws SQLException {
        TableDefinition table = getTable(db, schemaName, tableName);
        if (table == null) {
            throw new IllegalArgumentException("Table not found: " + (schemaName == null ? "" : schemaName + ".") + tableName);
        }
        Map<String, ColumnDefinition> result = new LinkedHashMap<>();
        for (ColumnDefinition column : table.getColumns()) {
            result.put(column.getName(), column);
        }
        return result;
    }

    /**
     * Returns null when the table is null or has no such column.
     */
    public static ColumnDefinition getColumn(TableDefinition table, String columnName) {
        if (table == null) {
            return null;
        }
        ColumnDefinition column = table.getColumn(columnName);
        return column != null ? column : table.getColumn(columnName, true);
    }

    /**
     * Returns null when the table or the column does not exist.
     */
    public static ColumnDefinition getColumn(Database db, String schemaName, String tableName, String columnName) throws SQLException {
        return getColumn(getTable(db, schemaName, tableName), columnName);
    }

    private static SchemaDefinition findByName(Database db, String schemaName) {
        for (SchemaDefinition schema : db.getSchemata()) {
            if (schema.getName().equals(schemaName)) {
                return schema;
            }
        }
        for (SchemaDefinition schema : db.getSchemata()) {
            if (schema.getName().equalsIgnoreCase(schemaName)) {
                return schema;
            }
        }
        return null;
    }

    /**
     * The schema name as the database stores it (MySQL: the database name), or null.
     */
    private static String findSchemaName(Connection connection, SQLDialect dialect, String schemaName) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        boolean catalogs = dialect == SQLDialect.MYSQL;
        String caseInsensitiveMatch = null;
        try (ResultSet rs = catalogs ? meta.getCatalogs() : meta.getSchemas()) {
            while (rs.next()) {
                String name = rs.getString(catalogs ? "TABLE_CAT" : "TABLE_SCHEM");
                if (schemaName.equals(name)) {
                    return name;
                }
                if (caseInsensitiveMatch == null && schemaName.equalsIgnoreCase(name)) {
                    caseInsensitiveMatch = name;
                }
            }
        }
        return caseInsensitiveMatch;
    }
}
