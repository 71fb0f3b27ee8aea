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
public class ImportParameters implements TableMetaUpdater {

    private String tableName;

    private DbTableType tableType;

    private String monitorId;

    private String inputFormat;

    private Integer lookAheadBufferSize;

    private List<PropertyMapping> columnMappings;

    private Map<String, Object> additionalBatchData = new HashMap<>();

    private boolean fragmented;

    private boolean duplicateFiltering;

    private List<String> tags;

    private String description;

    private Map<String, Object> additionalData;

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

    public void setTableType(DbTableType tableType) {
        this.tableType = tableType;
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

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    /**
     * Number of records read ahead to recognise the format and the property types; null for the
     * default.
     */
    public Integer getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }

    public void setLookAheadBufferSize(Integer lookAheadBufferSize) {
        this.lookAheadBufferSize = lookAheadBufferSize;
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

    public void setAdditionalBatchData(Map<String, Object> additionalBatchData) {
        this.additionalBatchData = additionalBatchData;
    }

    /**
     * Whether multi-fragment structures are split into their fragments.
     */
    public boolean isFragmented() {
        return fragmented;
    }

    public void setFragmented(boolean fragmented) {
        this.fragmented = fragmented;
    }

    /**
     * Whether a created table rejects duplicate structures.
     */
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }
}
