package beldetia.jchem.ws2common.dto;

import java.util.Objects;

/**
 * Physical description of a database column: name, type and size. Equality covers the column
 * name and the SQL type id only.
 */
public class DbColumnInfo {

    private String dbColumnName;
    private String typeName;
    private Integer sqlDataTypeId;
    private String sqlDataType;
    private Integer size;
    private Integer precision;
    private Boolean isPrimaryKey = false;

    public DbColumnInfo(String dbColumnName, String typeName, Integer sqlDataTypeId, String sqlDataType,
                        Integer size, Integer precision) {
        this.dbColumnName = dbColumnName;
        this.typeName = typeName;
        this.sqlDataTypeId = sqlDataTypeId;
        this.sqlDataType = sqlDataType;
        this.size = size;
        this.precision = precision;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    /**
     * The database's own name of the type.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * The java.sql.Types id of the type.
     */
    public Integer getSqlDataTypeId() {
        return sqlDataTypeId;
    }

    /**
     * The java.sql.Types name of the type.
     */
    public String getSqlDataType() {
        return sqlDataType;
    }

    /**
     * Length of the column, null when not given.
     */
    public Integer getSize() {
        return size;
    }

    public Boolean getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(Boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbColumnInfo that = (DbColumnInfo) o;
        return Objects.equals(dbColumnName, that.dbColumnName) && Objects.equals(sqlDataTypeId, that.sqlDataTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbColumnName, sqlDataTypeId);
    }

    @Override
    public String toString() {
        return dbColumnName + " " + typeName + (size == null ? "" : "(" + size + ")");
    }
}
