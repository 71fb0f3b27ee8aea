package beldetia.jchem.ws2base.util.database;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;

/**
 * Maps between the {@link java.sql.Types} codes and their names.
 */
public final class SqlTypes {

    /**
     * Upper-case name to code: every java.sql.Types constant under its own name, plus the common
     * names of a few types (INT, BOOL, NUMBER, TEXT, STRING, DATETIME, VARCHAR2 and others).
     */
    private static final Map<String, Integer> NAME_TO_CODE;
    /**
     * Code to the name of its java.sql.Types constant.
     */
    private static final Map<Integer, String> CODE_TO_NAME;

    static {
        ImmutableMap.Builder<String, Integer> names = ImmutableMap.builder();
        ImmutableMap.Builder<Integer, String> codes = ImmutableMap.builder();
        for (Field field : Types.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    int code = field.getInt(null);
                    names.put(field.getName(), code);
                    codes.put(code, field.getName());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        names.put("INT", Types.INTEGER);
        names.put("INT4", Types.INTEGER);
        names.put("INT8", Types.BIGINT);
        names.put("BOOL", Types.BOOLEAN);
        names.put("NUMBER", Types.NUMERIC);
        names.put("FLOAT8", Types.DOUBLE);
        names.put("DOUBLE PRECISION", Types.DOUBLE);
        names.put("STRING", Types.VARCHAR);
        names.put("TEXT", Types.CLOB);
        names.put("VARCHAR2", Types.VARCHAR);
        names.put("NVARCHAR2", Types.NVARCHAR);
        names.put("DATETIME", Types.TIMESTAMP);
        NAME_TO_CODE = names.build();
        CODE_TO_NAME = codes.build();
    }

    private SqlTypes() {
        //utility class
    }

    /**
     * Returns the java.sql.Types code of a type name, ignoring case and surrounding white space,
     * e.g. "varchar" gives {@link Types#VARCHAR} and "rowId" gives {@link Types#ROWID}.
     *
     * @throws IllegalArgumentException for an unknown or null name
     */
    public static int getSqlType(String typeName) {
        Integer code = typeName == null ? null : NAME_TO_CODE.get(typeName.trim().toUpperCase(Locale.ENGLISH));
        if (code == null) {
            throw new IllegalArgumentException("Unknown SQL type name: " + typeName);
        }
        return code;
    }

    /**
     * Returns the name of the java.sql.Types constant of the code, e.g. "VARCHAR". A vendor code
     * that java.sql.Types does not define gives "OTHER".
     */
    public static String getTypeName(int sqlType) {
        String name = CODE_TO_NAME.get(sqlType);
        return name == null ? "OTHER" : name;
    }

    /**
     * Returns the one name of the code that is used in column definitions and that
     * {@link #getSqlType(String)} reads back to the same code.
     */
    public static String getUnifiedTypeName(int sqlType) {
        return getTypeName(sqlType);
    }
}
