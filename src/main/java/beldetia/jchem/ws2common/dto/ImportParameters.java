package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.importer.DbTableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Import request: the target table (and for a new table its type and metadata), the input format
 * (null to recognise it), how properties map to columns, data added to every record, and the id
 * of the monitor that reports progress.
 */
public class ImportParameters extends TableMetaUpdater {

    private String tableName;

    private DbTableType tableType;

    private String monitorId;

    private String inputFormat;

    private Integer lookAheadBufferSize;

    private List<PropertyMapping> columnMappings;

    private Map<String, Object> additionalBatchData = new HashMap<>();

    private boolean fragmented;

    private boolean duplicateFiltering;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Type of a table created by the import; null for the default.
     */
    public DbTableType getTableType() {
        return tableType;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Number of records read ahead to recognise the format and the property types; null for the
     * default.
     */
    public Integer getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }

    public List<PropertyMapping> getColumnMappings() {
        return columnMappings;
    }

    public void setColumnMappings(List<PropertyMapping> columnMappings) {
        this.columnMappings = columnMappings;
    }

    /**
     * Values stored with every imported record; empty unless set.
     */
    public Map<String, Object> getAdditionalBatchData() {
        return additionalBatchData;
    }

    /**
     * Whether multi-fragment structures are split into their fragments.
     */
    public boolean isFragmented() {
        return fragmented;
    }

    /**
     * Whether a created table rejects duplicate structures.
     */
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }
}
