/* Stand-in for the database engine's connection handler: a JDBC connection and the name of its property table. */
package beldetia.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds one JDBC connection together with the name of the property table (for example
 * "APP.JChemProperties") that the structure tables of that database are registered in. Closing the
 * handler closes the connection.
 */
public class ConnectionHandler {

    private final Connection connection;
    private final String propertyTableName;

    public ConnectionHandler(Connection connection, String propertyTableName) {
        if (connection == null) {
            throw new IllegalArgumentException("Connection must be provided!");
        }
        this.connection = connection;
        this.propertyTableName = propertyTableName;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getPropertyTableName() {
        return propertyTableName;
    }

    /**
     * Closes the connection (for a pooled connection: hands it back to the pool). Closing again is
     * a no-op.
     */
    public void close() throws SQLException {
        connection.close();
    }
}
