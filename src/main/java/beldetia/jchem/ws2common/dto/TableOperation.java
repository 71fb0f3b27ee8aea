package beldetia.jchem.ws2common.dto;

import java.util.List;
import java.util.Map;

/**
 * Request to update a table: new name and label, tags, description and additional data. Null
 * fields are left unchanged.
 */
public class TableOperation implements TableMetaUpdater {

    private String tableName;
    private String tableLabel;
    private List<String> tags;
    private String description;
    private Map<String, Object> additionalData;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableLabel() {
        return tableLabel;
    }

    public void setTableLabel(String tableLabel) {
        this.tableLabel = tableLabel;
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
}
