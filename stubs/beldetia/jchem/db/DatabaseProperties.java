/* Stand-in for the database engine's property table: the registry of structure tables and their settings. */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the property table of a database (its name comes from the
 * {@link ConnectionHandler}): which tables are structure tables, their type and settings, and the
 * chemical terms expression of each calculated column. It is a key/value table (prop_name,
 * prop_value); the keys of a structure table start with "table.TABLE." where TABLE is the bare
 * table name as the database stores it.
 */
public class DatabaseProperties {

    /**
     * Version of the engine's structure table layout, stored as "version" of each table it builds.
     */
    static final String ENGINE_VERSION = "1";
    static final String TYPE = "type";
    static final String FP_INTS = "fpInts";
    static final String FP_BONDS = "fpBonds";
    static final String FP_ONES = "fpOnes";
    static final String ABSOLUTE_STEREO = "absoluteStereo";
    static final String DUPLICATE_FILTERING = "duplicateFiltering";
    static final String VERSION = "version";
    static final String STANDARDIZER = "standardizer";
    static final String CHEMTERM = "chemterm.";
    private static final Pattern TYPE_KEY = Pattern.compile("table\\.([^.]+)\\.type");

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
        String name = connectionHandler.getPropertyTableName();
        int dot = name.lastIndexOf('.');
        String schema = dot < 0 ? null : name.substring(0, dot);
        String table = name.substring(dot + 1);
        try (ResultSet rs = connectionHandler.getConnection().getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
            while (rs.next()) {
                if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))
                        && (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void createPropertyTable(ConnectionHandler connectionHandler) throws SQLException {
        try (Statement statement = connectionHandler.getConnection().createStatement()) {
            statement.execute("CREATE TABLE " + connectionHandler.getPropertyTableName()
                    + " (prop_name VARCHAR(200) PRIMARY KEY, prop_value VARCHAR(4000))");
        }
    }

    public String getPropertyTableName() {
        return connectionHandler.getPropertyTableName();
    }

    /**
     * Names of the registered structure tables, as the database stores them, without schema.
     */
    public String[] getStructureTableNames() throws SQLException {
        List<String> names = new ArrayList<>();
        for (String key : read("table.%").keySet()) {
            Matcher matcher = TYPE_KEY.matcher(key);
            if (matcher.matches()) {
                names.add(matcher.group(1));
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * The table type (0 molecules, 1 reactions, 2 any structures, 3 Markush libraries, 4 query
     * structures) of a structure table.
     */
    public int getTableType(String tableName) throws SQLException {
        String type = getTableProperties(tableName).get(TYPE);
        if (type == null) {
            throw new SQLException("Not a structure table: " + tableName);
        }
        return Integer.parseInt(type);
    }

    /**
     * The settings of a structure table by name (fingerprint layout, standardizer, ...), keyed
     * without the "table.TABLE." prefix.
     */
    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        String prefix = prefix(tableName);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : read(escape(prefix) + "%").entrySet()) {
            result.put(entry.getKey().substring(prefix.length()), entry.getValue());
        }
        return result;
    }

    /**
     * Names of the columns of the structure table that have a chemical terms expression.
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        return chemTerms(getTableProperties(tableName)).keySet().toArray(new String[0]);
    }

    /**
     * Chemical terms expression by column name, from the settings of a table.
     */
    static Map<String, String> chemTerms(Map<String, String> tableProperties) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : tableProperties.entrySet()) {
            if (entry.getKey().startsWith(CHEMTERM)) {
                result.put(entry.getKey().substring(CHEMTERM.length()), entry.getValue());
            }
        }
        return result;
    }

    public void setChemTermForColumn(String tableName, String columnName, String expression) throws SQLException {
        set(prefix(tableName) + CHEMTERM + storedName(columnName), expression);
    }

    public void deleteChemTermForColumn(String tableName, String columnName) throws SQLException {
        update("DELETE FROM " + getPropertyTableName() + " WHERE prop_name = ?", prefix(tableName) + CHEMTERM + storedName(columnName));
    }

    /**
     * Registers a table setting.
     */
    void setTableProperty(String tableName, String key, String value) throws SQLException {
        set(prefix(tableName) + key, value);
    }

    /**
     * Removes every key of the table.
     */
    void deleteTable(String tableName) throws SQLException {
        update("DELETE FROM " + getPropertyTableName() + " WHERE prop_name LIKE ? ESCAPE '!'", escape(prefix(tableName)) + "%");
    }

    /**
     * The name an unquoted identifier gets in this database: schema part dropped, case folded as
     * the database folds it.
     */
    String storedName(String name) throws SQLException {
        String bare = name.substring(name.lastIndexOf('.') + 1);
        DatabaseMetaData metaData = connectionHandler.getConnection().getMetaData();
        if (metaData.storesUpperCaseIdentifiers()) {
            return bare.toUpperCase();
        }
        return metaData.storesLowerCaseIdentifiers() ? bare.toLowerCase() : bare;
    }

    private String prefix(String tableName) throws SQLException {
        return "table." + storedName(tableName) + ".";
    }

    private static String escape(String likeText) {
        return likeText.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private Map<String, String> read(String pattern) throws SQLException {
        Map<String, String> result = new LinkedHashMap<>();
        try (PreparedStatement ps = connectionHandler.getConnection().prepareStatement(
                "SELECT prop_name, prop_value FROM " + getPropertyTableName() + " WHERE prop_name LIKE ? ESCAPE '!' ORDER BY prop_name")) {
            ps.setString(1, pattern);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return result;
    }

    private void set(String key, String value) throws SQLException {
        if (update("UPDATE " + getPropertyTableName() + " SET prop_value = ? WHERE prop_name = ?", value, key) == 0) {
            update("INSERT INTO " + getPropertyTableName() + " (prop_value, prop_name) VALUES (?, ?)", value, key);
        }
    }

    private int update(String sql, String... values) throws SQLException {
        Connection connection = connectionHandler.getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
    }
}
