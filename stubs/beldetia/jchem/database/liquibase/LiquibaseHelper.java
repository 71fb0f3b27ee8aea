/* Stand-in for the database engine's liquibase helpers: database detection and column type changes. */
package beldetia.jchem.database.liquibase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.ModifyDataTypeStatement;

/**
 * Gives the liquibase database of a JDBC connection, used to render column types and DDL for that
 * database product.
 */
public final class LiquibaseHelper {

    private LiquibaseHelper() {
    }

    /**
     * The liquibase database for the connection. Liquibase may switch auto-commit when it wraps a
     * connection; the connection's own setting is put back, so the caller's transaction handling
     * is unchanged.
     */
    public static Database findCorrectDatabaseImplementation(Connection connection) throws SQLException, DatabaseException {
        boolean autoCommit = connection.getAutoCommit();
        try {
            return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        } finally {
            if (connection.getAutoCommit() != autoCommit) {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Changes the SQL type of a column (e.g. to "VARCHAR(200)") with the DDL of the database
     * product, run on the database's connection.
     */
    public static void modifyDataType(Database db, String schemaName, String tableName, String columnName, String newDataType)
            throws SQLException {
        ModifyDataTypeStatement statement = new ModifyDataTypeStatement(null, schemaName, tableName, columnName, newDataType);
        Connection connection = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
        try (Statement jdbcStatement = connection.createStatement()) {
            for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statement, db)) {
                jdbcStatement.execute(sql.toSql());
            }
        }
    }
}
