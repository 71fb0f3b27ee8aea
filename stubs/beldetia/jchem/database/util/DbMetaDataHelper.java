/* Stand-in for the database engine's JDBC metadata helpers. */
package beldetia.jchem.database.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists database objects through the JDBC metadata of a connection.
 */
public final class DbMetaDataHelper {

    private DbMetaDataHelper() {
    }

    /**
     * Names of the views in the schema (on MySQL: in the database of that name).
     */
    public static List<String> listViews(Connection connection, String schema) throws SQLException {
        return listTables(connection, schema, "VIEW");
    }

    /**
     * Names of the synonyms in the schema; empty where the database or driver has none.
     */
    public static List<String> listSynonyms(Connection connection, String schema) throws SQLException {
        return listTables(connection, schema, "SYNONYM");
    }

    private static List<String> listTables(Connection connection, String schema, String tableType) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String pattern = schema == null ? null : escape(schema, meta.getSearchStringEscape());
        // databases without schemata in table names (MySQL) hold tables in catalogs
        boolean schemata = meta.supportsSchemasInTableDefinitions();
        List<String> result = new ArrayList<>();
        try (ResultSet rs = schemata
                ? meta.getTables(null, pattern, null, new String[]{tableType})
                : meta.getTables(schema, null, null, new String[]{tableType})) {
            while (rs.next()) {
                result.add(rs.getString("TABLE_NAME"));
            }
        }
        return result;
    }

    private static String escape(String name, String escape) {
        if (escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }
}
