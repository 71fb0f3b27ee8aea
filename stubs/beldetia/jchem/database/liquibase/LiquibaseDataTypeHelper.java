/* Stand-in for the database engine's mapping between JDBC type ids and liquibase data types. */
package beldetia.jchem.database.liquibase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.Date;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;

/**
 * Maps JDBC type ids ({@link Types}) and Java value classes to liquibase data types, which render
 * the column type in the SQL of each database product.
 */
public final class LiquibaseDataTypeHelper {

    /**
     * Length of the text columns made for string values.
     */
    private static final int DEFAULT_TEXT_LENGTH = 2000;

    private LiquibaseDataTypeHelper() {
    }

    /**
     * A new liquibase type for the JDBC type id, without parameters; callers may add a length.
     * Ids without a liquibase type keep their JDBC name (e.g. OTHER).
     */
    public static LiquibaseDataType getLiquibaseDataType(Database db, int sqlTypeId) {
        return DataTypeFactory.getInstance().fromDescription(getTypeDescription(sqlTypeId), db);
    }

    /**
     * The column type as the database writes it, e.g. "VARCHAR(20)".
     */
    public static String getSQLType(Database db, LiquibaseDataType type) {
        return type.toDatabaseDataType(db).toSql();
    }

    /**
     * The column type for values of the class: integers, floating point numbers, booleans, dates
     * and byte arrays get their own types, anything else a text column.
     */
    public static String guessSQLType(Database db, Class<?> valueClass) {
        String description;
        if (valueClass == Integer.class || valueClass == Short.class || valueClass == Byte.class) {
            description = "int";
        } else if (valueClass == Long.class || valueClass == BigInteger.class) {
            description = "bigint";
        } else if (valueClass == BigDecimal.class) {
            description = "decimal";
        } else if (Number.class.isAssignableFrom(valueClass)) {
            description = "double";
        } else if (valueClass == Boolean.class) {
            description = "boolean";
        } else if (Date.class.isAssignableFrom(valueClass)) {
            description = "datetime";
        } else if (valueClass == byte[].class) {
            description = "blob";
        } else {
            description = "varchar(" + DEFAULT_TEXT_LENGTH + ")";
        }
        return getSQLType(db, DataTypeFactory.getInstance().fromDescription(description, db));
    }

    private static String getTypeDescription(int sqlTypeId) {
        switch (sqlTypeId) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.FLOAT:
            case Types.REAL:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "decimal";
            case Types.CHAR:
                return "char";
            case Types.VARCHAR:
                return "varchar";
            case Types.NCHAR:
                return "nchar";
            case Types.NVARCHAR:
                return "nvarchar";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "clob";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "blob";
            default:
                return JDBCType.valueOf(sqlTypeId).getName();
        }
    }
}
