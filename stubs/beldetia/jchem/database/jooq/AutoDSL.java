/* Stand-in for the database engine's jOOQ entry point: picks the dialect and the jooq-meta database from the JDBC connection. */
package beldetia.jchem.database.jooq;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.tools.jdbc.JDBCUtils;
import org.jooq.util.Database;
import org.jooq.util.h2.H2Database;
import org.jooq.util.jaxb.Schema;
import org.jooq.util.jdbc.JDBCDatabase;
import org.jooq.util.mysql.MySQLDatabase;
import org.jooq.util.oracle.OracleDatabase;
import org.jooq.util.postgres.PostgresDatabase;
import org.jooq.util.sqlserver.SQLServerDatabase;

/**
 * Creates jOOQ contexts and jooq-meta databases for a JDBC connection, choosing the SQL dialect
 * from the connection's JDBC url.
 */
public final class AutoDSL {

    private AutoDSL() {
    }

    /**
     * The dialect of the connection's JDBC url; unknown products get {@link SQLDialect#SQL99}.
     * MariaDB counts as MySQL.
     */
    public static SQLDialect chooseDialectForConnection(Connection connection) {
        SQLDialect dialect = JDBCUtils.dialect(connection);
        return dialect == SQLDialect.MARIADB ? SQLDialect.MYSQL : dialect;
    }

    public static DSLContext using(Connection connection) {
        return using(connection, chooseDialectForConnection(connection));
    }

    public static DSLContext using(Connection connection, SQLDialect dialect) {
        return DSL.using(connection, dialect);
    }

    /**
     * A fresh meta model of the connection's current schema (on MySQL: its current database).
     * Nothing is cached, so the model sees the tables as they are now.
     */
    public static Database getDatabaseForConnection(Connection connection) throws SQLException {
        SQLDialect dialect = chooseDialectForConnection(connection);
        return getDatabaseForSchema(connection, dialect, currentSchema(connection, dialect));
    }

    /**
     * A meta model that reads the given schema (its exact name) through the connection.
     */
    static Database getDatabaseForSchema(Connection connection, SQLDialect dialect, String schema) {
        Database db = newDatabase(dialect);
        db.setConnection(connection);
        db.setIncludes(new String[]{".*"});
        db.setExcludes(new String[0]);
        db.setConfiguredSchemata(Collections.singletonList(new Schema().withInputSchema(schema)));
        db.setConfiguredCustomTypes(new ArrayList<>());
        db.setConfiguredEnumTypes(new ArrayList<>());
        db.setConfiguredForcedTypes(new ArrayList<>());
        return db;
    }

    private static Database newDatabase(SQLDialect dialect) {
        switch (dialect) {
            case H2:
                return new H2Database();
            case ORACLE:
                return new OracleDatabase();
            case MYSQL:
                return new MySQLDatabase();
            case POSTGRES:
                return new PostgresDatabase();
            case SQLSERVER:
                return new SQLServerDatabase();
            default:
                return new JDBCDatabase();
        }
    }

    /**
     * The connection's JDBC schema, or null when the driver does not report one: drivers (and
     * wrappers such as log4jdbc's) older than JDBC 4.1 lack the method.
     */
    public static String jdbcSchema(Connection connection) {
        try {
            return connection.getSchema();
        } catch (SQLException | AbstractMethodError e) {
            return null;
        }
    }

    /**
     * The schema the connection works in: its catalog on MySQL, otherwise the JDBC schema, with the
     * usual default schema of the product when the driver does not report one.
     */
    private static String currentSchema(Connection connection, SQLDialect dialect) throws SQLException {
        if (dialect == SQLDialect.MYSQL) {
            return connection.getCatalog();
        }
        String schema = jdbcSchema(connection);
        if (schema != null) {
            return schema;
        }
        switch (dialect) {
            case H2:
            case HSQLDB:
                return "PUBLIC";
            case POSTGRES:
                return "public";
            case SQLSERVER:
                return "dbo";
            case ORACLE:
                return connection.getMetaData().getUserName().toUpperCase(Locale.ROOT);
            default:
                return connection.getMetaData().getUserName();
        }
    }
}
