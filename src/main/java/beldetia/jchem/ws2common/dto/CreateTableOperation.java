package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.importer.DbTableType;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Request to create a structure table: name, table type, structure table options, extra columns,
 * tags, description and additional data.
 */
public class CreateTableOperation extends TableMetaUpdater {

    /**
     * Structure table options of the new table. Null values leave the defaults.
     */
    public static class StructureTableOptions {
        private Integer fpNumberOfOnes;
        private Integer fpNumberOfBonds;
        private Integer fpNumberOfInts;
        private Boolean absoluteStereo;
        private Boolean duplicateFiltering;
        private boolean useDefaultStandardizer;

        public Integer getFpNumberOfOnes() {
            return fpNumberOfOnes;
        }

        public Integer getFpNumberOfBonds() {
            return fpNumberOfBonds;
        }

        public Integer getFpNumberOfInts() {
            return fpNumberOfInts;
        }

        public void setFpNumberOfInts(Integer fpNumberOfInts) {
            this.fpNumberOfInts = fpNumberOfInts;
        }

        public Boolean getAbsoluteStereo() {
            return absoluteStereo;
        }

        public Boolean getDuplicateFiltering() {
            return duplicateFiltering;
        }

        public void setDuplicateFiltering(Boolean duplicateFiltering) {
            this.duplicateFiltering = duplicateFiltering;
        }

        public boolean isUseDefaultStandardizer() {
            return useDefaultStandardizer;
        }
    }

    private String tableName;
    private DbTableType tableType;
    private StructureTableOptions structureTableOptions = new StructureTableOptions();
    private boolean createCompressedBlobColumns;
    private List<DBColumnOptions> columns = Lists.newArrayList();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DbTableType getTableType() {
        return tableType;
    }

    public void setTableType(DbTableType tableType) {
        this.tableType = tableType;
    }

    public StructureTableOptions getStructureTableOptions() {
        return structureTableOptions;
    }

    public boolean isCreateCompressedBlobColumns() {
        return createCompressedBlobColumns;
    }

    public void setCreateCompressedBlobColumns(boolean createCompressedBlobColumns) {
        this.createCompressedBlobColumns = createCompressedBlobColumns;
    }

    /**
     * Extra columns of the new table, never null. The list is changed in place when compressed
     * blob columns are requested.
     */
    public List<DBColumnOptions> getColumns() {
        return columns;
    }

    /**
     * Stores a modifiable copy, an empty list for null.
     */
    public void setColumns(List<DBColumnOptions> columns) {
        this.columns = columns == null ? Lists.<DBColumnOptions>newArrayList() : Lists.newArrayList(columns);
    }
}
