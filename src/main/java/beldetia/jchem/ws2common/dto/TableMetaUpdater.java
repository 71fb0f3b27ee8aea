package beldetia.jchem.ws2common.dto;

import java.util.List;
import java.util.Map;

/**
 * The table metadata fields that a request may change. A null value leaves the field unchanged.
 */
public abstract class TableMetaUpdater {

    private List<String> tags;
    private String description;
    private Map<String, Object> additionalData;

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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
}
