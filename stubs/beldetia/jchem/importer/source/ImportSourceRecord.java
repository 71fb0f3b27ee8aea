/* Stand-in for the importer's source record. */
package beldetia.jchem.importer.source;

import java.util.Map;
import java.util.Set;

/**
 * One record of an input file: the structure source and its named properties, in file order.
 */
public class ImportSourceRecord {
    private final String structure;
    private final Map<String, Object> attributes;

    public ImportSourceRecord(String structure, Map<String, Object> attributes) {
        this.structure = structure;
        this.attributes = attributes;
    }

    public String getStructure() {
        return structure;
    }

    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    /**
     * Null for a property this record does not have.
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
}
