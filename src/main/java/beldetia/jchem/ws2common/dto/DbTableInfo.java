package beldetia.jchem.ws2common.dto;

import java.util.Objects;

/**
 * Physical identity of a database table, view or synonym: its schema and name. Equality and the
 * string form ignore the object type.
 */
public class DbTableInfo {

    /**
     * Kind of the database object.
     */
    public enum DbObjectType {
        TABLE,
        VIEW,
        SYNONYM
    }

    private String dbSchemaName;
    private String dbTableName;
    private DbObjectType type = DbObjectType.TABLE;

    public DbTableInfo(String dbSchemaName, String dbTableName) {
        this.dbSchemaName = dbSchemaName;
        this.dbTableName = dbTableName;
    }

    public String getDbSchemaName() {
        return dbSchemaName;
    }

    public String getDbTableName() {
        return dbTableName;
    }

    public DbObjectType getType() {
        return type;
    }

    public void setType(DbObjectType type) {
        this.type = type;
    }

    /**
     * The table name as written in SQL: "SCHEMA.TABLE" when a schema is set, else the table name.
     */
    public String getSql() {
        return dbSchemaName == null ? dbTableName : dbSchemaName + "." + dbTableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbTableInfo that = (DbTableInfo) o;
        return Objects.equals(dbSchemaName, that.dbSchemaName) && Objects.equals(dbTableName, that.dbTableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbSchemaName, dbTableName);
    }

    @Override
    public String toString() {
        return getSql();
    }
}
