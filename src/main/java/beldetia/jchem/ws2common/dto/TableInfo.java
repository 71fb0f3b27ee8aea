package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.importer.DbTableType;

import java.util.List;
import java.util.Map;

/**
 * A table as seen by clients: its name, the database table, the metadata, the table type and
 * properties, the primary key, foreign key references and optionally the row count.
 */
public class TableInfo implements Cloneable {

    /**
     * A foreign key of this table: the local column and the column it references in another table.
     */
    public static class ColumnReference {
        private ColumnInfo column;
        private String referencedTable;
        private ColumnInfo referencedColumn;

        public ColumnReference(ColumnInfo column, String referencedTable, ColumnInfo referencedColumn) {
            this.column = column;
            this.referencedTable = referencedTable;
            this.referencedColumn = referencedColumn;
        }

        public ColumnInfo getColumn() {
            return column;
        }
    }

    /**
     * A foreign key of another table pointing at this table: the local column and the referencing
     * column of the other table.
     */
    public static class ColumnBackReference {
        private ColumnInfo column;
        private String referencingTable;
        private ColumnInfo referencingColumn;

        public ColumnBackReference(ColumnInfo column, String referencingTable, ColumnInfo referencingColumn) {
            this.column = column;
            this.referencingTable = referencingTable;
            this.referencingColumn = referencingColumn;
        }

        public ColumnInfo getColumn() {
            return column;
        }
    }

    private String tableName;
    private DbTableInfo dbTable;
    private TableMeta meta;
    private DbTableType type;
    private Map<String, String> properties;
    private ColumnInfo primaryKey;
    private Boolean needRegeneration;
    private Integer rowCount;
    private List<ColumnReference> references;
    private List<ColumnBackReference> referencedBy;

    public TableInfo() {
    }

    public TableInfo(String tableName, DbTableInfo dbTable, TableMeta meta) {
        this.tableName = tableName;
        this.dbTable = dbTable;
        this.meta = meta;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DbTableInfo getDbTable() {
        return dbTable;
    }

    public TableMeta getMeta() {
        return meta;
    }

    public void setMeta(TableMeta meta) {
        this.meta = meta;
    }

    public void setType(DbTableType type) {
        this.type = type;
    }

    /**
     * Structure table properties, null for other tables.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public ColumnInfo getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ColumnInfo primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Boolean getNeedRegeneration() {
        return needRegeneration;
    }

    public void setNeedRegeneration(Boolean needRegeneration) {
        this.needRegeneration = needRegeneration;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    public List<ColumnReference> getReferences() {
        return references;
    }

    public void setReferences(List<ColumnReference> references) {
        this.references = references;
    }

    public List<ColumnBackReference> getReferencedBy() {
        return referencedBy;
    }

    public void setReferencedBy(List<ColumnBackReference> referencedBy) {
        this.referencedBy = referencedBy;
    }

    /**
     * Shallow copy: the copy shares the database table, metadata, key and reference objects.
     */
    @Override
    public TableInfo clone() {
        try {
            return (TableInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + " [" + dbTable + "]";
    }
}
