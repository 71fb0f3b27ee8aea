/* Stand-in for the database engine's mapping between JDBC type ids and jOOQ data types. */
package beldetia.jchem.database.jooq;

import com.google.common.collect.ImmutableBiMap;

import java.sql.Types;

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
     * The JDBC type ids that have a standard jOOQ type, each mapped to a different type.
     */
    private static final ImmutableBiMap<Integer, DataType<?>> STANDARD_TYPES = ImmutableBiMap.<Integer, DataType<?>>builder()
            .put(Types.BIT, SQLDataType.BIT)
            .put(Types.BOOLEAN, SQLDataType.BOOLEAN)
            .put(Types.TINYINT, SQLDataType.TINYINT)
            .put(Types.SMALLINT, SQLDataType.SMALLINT)
            .put(Types.INTEGER, SQLDataType.INTEGER)
            .put(Types.BIGINT, SQLDataType.BIGINT)
            .put(Types.FLOAT, SQLDataType.FLOAT)
            .put(Types.REAL, SQLDataType.REAL)
            .put(Types.DOUBLE, SQLDataType.DOUBLE)
            .put(Types.NUMERIC, SQLDataType.NUMERIC)
            .put(Types.DECIMAL, SQLDataType.DECIMAL)
            .put(Types.CHAR, SQLDataType.CHAR)
            .put(Types.VARCHAR, SQLDataType.VARCHAR)
            .put(Types.LONGVARCHAR, SQLDataType.LONGVARCHAR)
            .put(Types.CLOB, SQLDataType.CLOB)
            .put(Types.NCHAR, SQLDataType.NCHAR)
            .put(Types.NVARCHAR, SQLDataType.NVARCHAR)
            .put(Types.LONGNVARCHAR, SQLDataType.LONGNVARCHAR)
            .put(Types.NCLOB, SQLDataType.NCLOB)
            .put(Types.DATE, SQLDataType.DATE)
            .put(Types.TIME, SQLDataType.TIME)
            .put(Types.TIMESTAMP, SQLDataType.TIMESTAMP)
            .put(Types.BINARY, SQLDataType.BINARY)
            .put(Types.VARBINARY, SQLDataType.VARBINARY)
            .put(Types.LONGVARBINARY, SQLDataType.LONGVARBINARY)
            .put(Types.BLOB, SQLDataType.BLOB)
            .build();

    private JooqDataTypeHelper() {
    }

    /**
     * The standard jOOQ type of a JDBC type id; ids without one (ROWID, arrays, ...) give
     * {@link SQLDataType#OTHER}.
     */
    public static DataType<?> getJooqDataType(int sqlTypeId) {
        DataType<?> dataType = STANDARD_TYPES.get(sqlTypeId);
        return dataType != null ? dataType : SQLDataType.OTHER;
    }

    /**
     * The jOOQ type of a JDBC type id, typed as the caller's value class.
     */
    @SuppressWarnings("unchecked")
    public static <T> DataType<T> getJooqDataType(int sqlTypeId, Class<T> type) {
        return (DataType<T>) getJooqDataType(sqlTypeId);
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
        Integer sqlTypeId = dataType.getSQLDataType() == null ? null : STANDARD_TYPES.inverse().get(dataType.getSQLDataType());
        return sqlTypeId != null ? sqlTypeId : dataType.getSQLType();
    }
}
