package beldetia.jchem.ws2base.util.database;

import java.sql.JDBCType;
import java.util.Locale;

/**
 * Maps between the {@link java.sql.Types} codes and their names.
 */
public final class SqlTypes {

    private SqlTypes() {
        //utility class
    }

    /**
     * Returns the java.sql.Types code of a type name, ignoring case and surrounding white space,
     * e.g. "varchar" gives {@link java.sql.Types#VARCHAR} and "rowId" gives
     * {@link java.sql.Types#ROWID}.
     *
     * @throws IllegalArgumentException for an unknown or null name
     */
    public static int getSqlType(String typeName) {
        try {
            return JDBCType.valueOf(typeName == null ? "" : typeName.trim().toUpperCase(Locale.ENGLISH)).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown SQL type name: " + typeName, e);
        }
    }

    /**
     * Returns the name of the java.sql.Types constant of the code, e.g. "VARCHAR". A vendor code
     * that java.sql.Types does not define gives "OTHER".
     */
    public static String getTypeName(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }

    /**
     * Returns the one name of the code that is used in column definitions and that
     * {@link #getSqlType(String)} reads back to the same code.
     */
    public static String getUnifiedTypeName(int sqlType) {
        return getTypeName(sqlType);
    }
}
