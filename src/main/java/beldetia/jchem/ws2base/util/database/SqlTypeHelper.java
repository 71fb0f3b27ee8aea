package beldetia.jchem.ws2base.util.database;

import java.sql.Types;

/**
 * Classifies the {@link java.sql.Types} codes.
 */
public final class SqlTypeHelper {

    private SqlTypeHelper() {
        //utility class
    }

    /**
     * Whole number types, BIT excluded (it is a boolean).
     */
    public static boolean isIntegerNumber(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Types holding fractions: binary floating point and exact decimal types.
     */
    public static boolean isFloatingPointNumber(int sqlType) {
        switch (sqlType) {
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public static boolean isNumber(int sqlType) {
        return isIntegerNumber(sqlType) || isFloatingPointNumber(sqlType);
    }

    public static boolean isDateType(int sqlType) {
        switch (sqlType) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Character types, the long ones (CLOB, LONGVARCHAR, ...) included.
     */
    public static boolean isTextType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return true;
            default:
                return isLongTextType(sqlType);
        }
    }

    /**
     * Character types without a length limit worth sorting on: CLOB, NCLOB, LONGVARCHAR,
     * LONGNVARCHAR.
     */
    public static boolean isLongTextType(int sqlType) {
        switch (sqlType) {
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return true;
            default:
                return isClob(sqlType);
        }
    }

    public static boolean isClob(int sqlType) {
        return sqlType == Types.CLOB || sqlType == Types.NCLOB;
    }

    public static boolean isBinaryType(int sqlType) {
        switch (sqlType) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    public static boolean isBooleanType(int sqlType) {
        return sqlType == Types.BOOLEAN || sqlType == Types.BIT;
    }

    /**
     * Whether values of type {@code from} can be stored in a column of type {@code to} without
     * changing the column: the same type; a whole number into any number type; a fraction into
     * a fraction type; a date into a timestamp; a boolean into a boolean or a whole number;
     * anything but binary into text; binary into binary.
     */
    public static boolean isAssignable(int from, int to) {
        if (from == to) {
            return true;
        }
        if (isTextType(to)) {
            return !isBinaryType(from);
        }
        if (isIntegerNumber(from)) {
            return isNumber(to) && !(isIntegerNumber(to) && integerRank(to) < integerRank(from));
        }
        if (isFloatingPointNumber(from)) {
            return isFloatingPointNumber(to);
        }
        if (isDateType(from)) {
            return to == Types.TIMESTAMP || to == Types.TIMESTAMP_WITH_TIMEZONE;
        }
        if (isBooleanType(from)) {
            return isBooleanType(to) || isIntegerNumber(to);
        }
        if (isBinaryType(from)) {
            return isBinaryType(to);
        }
        return false;
    }

    private static int integerRank(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
                return 3;
            default:
                return 4;
        }
    }
}
