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
import org.jooq.util.Database;
import org.jooq.util.ase.ASEDatabase;
import org.jooq.util.cubrid.CUBRIDDatabase;
import org.jooq.util.db2.DB2Database;
import org.jooq.util.derby.DerbyDatabase;
import org.jooq.util.firebird.FirebirdDatabase;
import org.jooq.util.h2.H2Database;
import org.jooq.util.hsqldb.HSQLDBDatabase;
import org.jooq.util.ingres.IngresDatabase;
import org.jooq.util.jaxb.Schema;
import org.jooq.util.jdbc.JDBCDatabase;
import org.jooq.util.mysql.MySQLDatabase;
import org.jooq.util.oracle.OracleDatabase;
import org.jooq.util.postgres.PostgresDatabase;
import org.jooq.util.sqlite.SQLiteDatabase;
import org.jooq.util.sqlserver.SQLServerDatabase;
import org.jooq.util.sybase.SybaseDatabase;

/**
 * Creates jOOQ contexts and jooq-meta databases for a JDBC connection, choosing the SQL dialect
 * from the database product name the driver reports.
 */
public final class AutoDSL {

    private AutoDSL() {
    }

    /**
     * Maps the JDBC product name to a dialect; unknown products get {@link SQLDialect#SQL99}.
     * MariaDB counts as MySQL.
     */
    public static SQLDialect chooseDialectForConnection(Connection connection) {
        String product;
        try {
            product = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the database product name: " + e.getMessage(), e);
        }
        String name = product == null ? "" : product.toLowerCase(Locale.ROOT);
        if (name.equals("h2")) {
            return SQLDialect.H2;
        } else if (name.startsWith("oracle")) {
            return SQLDialect.ORACLE;
        } else if (name.contains("mysql") || name.contains("mariadb")) {
            return SQLDialect.MYSQL;
        } else if (name.contains("postgresql")) {
            return SQLDialect.POSTGRES;
        } else if (name.contains("microsoft sql server")) {
            return SQLDialect.SQLSERVER;
        } else if (name.startsWith("hsql")) {
            return SQLDialect.HSQLDB;
        } else if (name.contains("derby")) {
            return SQLDialect.DERBY;
        } else if (name.contains("sqlite")) {
            return SQLDialect.SQLITE;
        } else if (name.startsWith("db2")) {
            return SQLDialect.DB2;
        } else if (name.contains("firebird")) {
            return SQLDialect.FIREBIRD;
        } else if (name.contains("ingres")) {
            return SQLDialect.INGRES;
        } else if (name.contains("cubrid")) {
            return SQLDialect.CUBRID;
        } else if (name.contains("adaptive server enterprise") || name.equals("ase")) {
            return SQLDialect.ASE;
        } else if (name.contains("anywhere")) {
            return SQLDialect.SYBASE;
        }
        return SQLDialect.SQL99;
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
            case MARIADB:
                return new MySQLDatabase();
            case POSTGRES:
                return new PostgresDatabase();
            case SQLSERVER:
            case SQLSERVER2008:
            case SQLSERVER2012:
                return new SQLServerDatabase();
            case HSQLDB:
                return new HSQLDBDatabase();
            case DERBY:
                return new DerbyDatabase();
            case SQLITE:
                return new SQLiteDatabase();
            case DB2:
                return new DB2Database();
            case FIREBIRD:
                return new FirebirdDatabase();
            case INGRES:
                return new IngresDatabase();
            case CUBRID:
                return new CUBRIDDatabase();
            case ASE:
                return new ASEDatabase();
            case SYBASE:
                return new SybaseDatabase();
            default:
                return new JDBCDatabase();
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
        String schema = null;
        try {
            schema = connection.getSchema();
        } catch (SQLException | AbstractMethodError e) {
            // drivers older than JDBC 4.1 do not report the schema
        }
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
            case SQLSERVER2008:
            case SQLSERVER2012:
                return "dbo";
            case ORACLE:
                return connection.getMetaData().getUserName().toUpperCase(Locale.ROOT);
            default:
                return connection.getMetaData().getUserName();
        }
    }
}
