/* Stand-in for the database engine's SQL config store: a config store kept in a table of the database. */
package beldetia.jchem.database.configstore;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * A config store kept in the metadata table (in the given schema) of a database: one row a
 * document, created with the table when the table is absent. Without a table name it is
 * "JCHEMMETADATATABLE", the name the builders give. The table has a unique name column
 * but no primary key, so table listings that skip tables without one do not show it.
 */
public class SQLConfigStoreFactory implements ConfigStoreFactory {

    private final DataSource dataSource;
    private final String schema;
    private final String metaDataTable;
    private volatile boolean tableChecked;

    public SQLConfigStoreFactory(DataSource dataSource, String schema, String metaDataTable) {
        this.dataSource = dataSource;
        this.schema = schema;
        this.metaDataTable = metaDataTable == null ? "JCHEMMETADATATABLE" : metaDataTable;
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private <T> T withTable(Work<T> work) {
        try (Connection connection = dataSource.getConnection()) {
            if (!tableChecked) {
                createTableIfAbsent(connection);
            }
            return work.run(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Config store " + table() + ": " + e.getMessage(), e);
        }
    }

    private String table() {
        return schema == null ? metaDataTable : schema + "." + metaDataTable;
    }

    private synchronized void createTableIfAbsent(Connection connection) throws SQLException {
        if (tableChecked) {
            return;
        }
        if (!exists(connection)) {
            try (PreparedStatement ps = connection.prepareStatement("CREATE TABLE " + table()
                    + " (config_name VARCHAR(1000) NOT NULL UNIQUE, config_value CLOB)")) {
                ps.executeUpdate();
            } catch (SQLException e) {
                // another store on the same table may have created it meanwhile
                if (!exists(connection)) {
                    throw e;
                }
            }
        }
        tableChecked = true;
    }

    private boolean exists(Connection connection) throws SQLException {
        String wantedSchema = schema != null ? schema : AutoDSL.jdbcSchema(connection);
        try (ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (metaDataTable.equalsIgnoreCase(rs.getString("TABLE_NAME"))
                        && (wantedSchema == null || wantedSchema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> list(String prefix) {
        String pattern = prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        return withTable(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT config_name FROM " + table()
                    + " WHERE config_name LIKE ? ESCAPE '!' ORDER BY config_name")) {
                ps.setString(1, pattern);
                List<String> names = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
                return names;
            }
        });
    }

    @Override
    public String load(String name) {
        return withTable(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT config_value FROM " + table() + " WHERE config_name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    @Override
    public synchronized void save(String name, String content) {
        withTable(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("UPDATE " + table() + " SET config_value = ? WHERE config_name = ?")) {
                ps.setString(1, content);
                ps.setString(2, name);
                if (ps.executeUpdate() > 0) {
                    return null;
                }
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + table() + " (config_name, config_value) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setString(2, content);
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public synchronized boolean delete(String name) {
        return withTable(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + table() + " WHERE config_name = ?")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            }
        });
    }
}
