package beldetia.jchem.ws2common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Metadata kept for a table beside the database: its name and label as shown to clients, tags,
 * description, additional data, standardizer, creation date and state.
 */
public class TableMeta {

    /**
     * State of the table.
     */
    public enum TableState {
        READY
    }

    private String name;
    private String label;
    private List<String> tags;
    private String description;
    private Map<String, Object> additionalData;
    private String standardizerName;
    private Date created;
    private TableState state;

    public TableMeta() {
    }

    public TableMeta(String name) {
        this.name = name;
    }

    public TableMeta(String name, TableState state) {
        this.name = name;
        this.state = state;
    }

    /**
     * Copies the tags, description and additional data that the updater sets (non-null values).
     */
    public void update(TableMetaUpdater updater) {
        if (updater.getTags() != null) {
            tags = updater.getTags();
        }
        if (updater.getDescription() != null) {
            description = updater.getDescription();
        }
        if (updater.getAdditionalData() != null) {
            additionalData = updater.getAdditionalData();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    public void setStandardizerName(String standardizerName) {
        this.standardizerName = standardizerName;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
