/* Stand-in for the database engine's mapping between JDBC type ids and jOOQ data types. */
package beldetia.jchem.database.jooq;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.jooq.DataType;
import org.jooq.exception.SQLDialectNotSupportedException;
import org.jooq.impl.DefaultDataType;
import org.jooq.impl.SQLDataType;
import org.jooq.util.DataTypeDefinition;

/**
 * Maps JDBC type ids ({@link Types}) and jooq-meta column types to jOOQ data types, and back.
 */
public final class JooqDataTypeHelper {

    /**
     * The JDBC type ids that have a standard jOOQ type; {@link #getJooqDataType(int)} maps each to
     * a different type.
     */
    private static final int[] STANDARD_SQL_TYPE_IDS = {
        Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL,
        Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB,
        Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.NCLOB,
        Types.DATE, Types.TIME, Types.TIMESTAMP,
        Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB
    };

    private static final Map<DataType<?>, Integer> SQL_TYPE_IDS = new HashMap<>();

    static {
        for (int sqlTypeId : STANDARD_SQL_TYPE_IDS) {
            SQL_TYPE_IDS.put(getJooqDataType(sqlTypeId), sqlTypeId);
        }
    }

    private JooqDataTypeHelper() {
    }

    /**
     * The standard jOOQ type of a JDBC type id; ids without one (ROWID, arrays, ...) give
     * {@link SQLDataType#OTHER}.
     */
    public static DataType<?> getJooqDataType(int sqlTypeId) {
        switch (sqlTypeId) {
            case Types.BIT:
                return SQLDataType.BIT;
            case Types.BOOLEAN:
                return SQLDataType.BOOLEAN;
            case Types.TINYINT:
                return SQLDataType.TINYINT;
            case Types.SMALLINT:
                return SQLDataType.SMALLINT;
            case Types.INTEGER:
                return SQLDataType.INTEGER;
            case Types.BIGINT:
                return SQLDataType.BIGINT;
            case Types.FLOAT:
                return SQLDataType.FLOAT;
            case Types.REAL:
                return SQLDataType.REAL;
            case Types.DOUBLE:
                return SQLDataType.DOUBLE;
            case Types.NUMERIC:
                return SQLDataType.NUMERIC;
            case Types.DECIMAL:
                return SQLDataType.DECIMAL;
            case Types.CHAR:
                return SQLDataType.CHAR;
            case Types.VARCHAR:
                return SQLDataType.VARCHAR;
            case Types.LONGVARCHAR:
                return SQLDataType.LONGVARCHAR;
            case Types.CLOB:
                return SQLDataType.CLOB;
            case Types.NCHAR:
                return SQLDataType.NCHAR;
            case Types.NVARCHAR:
                return SQLDataType.NVARCHAR;
            case Types.LONGNVARCHAR:
                return SQLDataType.LONGNVARCHAR;
            case Types.NCLOB:
                return SQLDataType.NCLOB;
            case Types.DATE:
                return SQLDataType.DATE;
            case Types.TIME:
                return SQLDataType.TIME;
            case Types.TIMESTAMP:
                return SQLDataType.TIMESTAMP;
            case Types.BINARY:
                return SQLDataType.BINARY;
            case Types.VARBINARY:
                return SQLDataType.VARBINARY;
            case Types.LONGVARBINARY:
                return SQLDataType.LONGVARBINARY;
            case Types.BLOB:
                return SQLDataType.BLOB;
            default:
                return SQLDataType.OTHER;
        }
    }

    /**
     * The jOOQ type of a JDBC type id, typed as the caller's value class.
     *
     * @throws IllegalArgumentException when the type's values are not instances of the class
     */
    @SuppressWarnings("unchecked")
    public static <T> DataType<T> getJooqDataType(int sqlTypeId, Class<T> type) {
        DataType<?> dataType = getJooqDataType(sqlTypeId);
        if (!type.isAssignableFrom(dataType.getType())) {
            throw new IllegalArgumentException("SQL type " + sqlTypeId + " has " + dataType.getType().getName()
                    + " values, not " + type.getName());
        }
        return (DataType<T>) dataType;
    }

    /**
     * The jOOQ type of a column type read by jooq-meta, in the dialect of its database. Type names
     * the dialect does not know give a type of the name with {@link Types#OTHER}.
     */
    public static DataType<?> getJooqDataType(DataTypeDefinition type) {
        try {
            return DefaultDataType.getDataType(type.getDatabase().getDialect(), type.getType(), type.getPrecision(), type.getScale());
        } catch (SQLDialectNotSupportedException e) {
            return DefaultDataType.getDefaultDataType(type.getDatabase().getDialect(), type.getType());
        }
    }

    /**
     * The JDBC type id ({@link Types}) of a jOOQ type, taken from its standard SQL type, so that
     * for example CLOB and VARCHAR columns (both read as strings) stay apart.
     */
    public static int getSqlTypeId(DataType<?> dataType) {
        Integer sqlTypeId = dataType.getSQLDataType() == null ? null : SQL_TYPE_IDS.get(dataType.getSQLDataType());
        return sqlTypeId != null ? sqlTypeId : dataType.getSQLType();
    }
}
