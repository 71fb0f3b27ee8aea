package beldetia.jchem.ws2common.importer;

import beldetia.jchem.ws2common.dto.FieldType;

/**
 * Type detected for an imported property: the kind of database column that can hold its values,
 * the length of its longest value and the type to display it as. A null database type means that
 * no value told the type yet.
 */
public class PropertyType {

    /**
     * Kinds of database column a property can be stored in.
     */
    public enum DbType {
        INT,
        DOUBLE,
        BOOLEAN,
        DATETIME,
        STRING,
        BLOB
    }

    private final DbType dbType;
    private final int maxLength;
    private final FieldType displayType;

    public PropertyType() {
        this(null, 0, null);
    }

    public PropertyType(DbType dbType, int maxLength, FieldType displayType) {
        this.dbType = dbType;
        this.maxLength = maxLength;
        this.displayType = displayType;
    }

    public DbType getDbType() {
        return dbType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public FieldType getDisplayType() {
        return displayType;
    }

    /**
     * Returns a type that can hold the values of both. A null or untyped side gives way to the
     * other. Equal database types stay, INT with DOUBLE gives DOUBLE, BLOB wins over any other
     * type and every other pair gives STRING. The longer length is kept. The display type is kept
     * when both sides agree or one has none; otherwise it is that of the side whose database type
     * was kept, or none. Returns null only when both are null.
     */
    public static PropertyType merge(PropertyType a, PropertyType b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        int maxLength = Math.max(a.maxLength, b.maxLength);
        if (a.dbType == null) {
            return new PropertyType(b.dbType, maxLength, b.displayType != null ? b.displayType : a.displayType);
        }
        if (b.dbType == null) {
            return new PropertyType(a.dbType, maxLength, a.displayType != null ? a.displayType : b.displayType);
        }
        DbType dbType;
        if (a.dbType == b.dbType) {
            dbType = a.dbType;
        } else if (isNumber(a.dbType) && isNumber(b.dbType)) {
            dbType = DbType.DOUBLE;
        } else if (a.dbType == DbType.BLOB || b.dbType == DbType.BLOB) {
            dbType = DbType.BLOB;
        } else {
            dbType = DbType.STRING;
        }
        FieldType displayType;
        if (a.displayType == null || a.displayType == b.displayType) {
            displayType = b.displayType;
        } else if (b.displayType == null) {
            displayType = a.displayType;
        } else if (a.dbType == b.dbType) {
            displayType = null;
        } else {
            displayType = a.dbType == dbType ? a.displayType : b.dbType == dbType ? b.displayType : null;
        }
        return new PropertyType(dbType, maxLength, displayType);
    }

    private static boolean isNumber(DbType dbType) {
        return dbType == DbType.INT || dbType == DbType.DOUBLE;
    }

    @Override
    public String toString() {
        return dbType + "(" + maxLength + (displayType == null ? "" : ", " + displayType) + ")";
    }
}
