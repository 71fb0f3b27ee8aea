package beldetia.jchem.ws2common.dto;

import java.util.List;
import java.util.Map;

/**
 * Source of the table metadata fields that a request may change. A null value leaves the field
 * unchanged.
 */
public interface TableMetaUpdater {

    List<String> getTags();

    String getDescription();

    Map<String, Object> getAdditionalData();
}
