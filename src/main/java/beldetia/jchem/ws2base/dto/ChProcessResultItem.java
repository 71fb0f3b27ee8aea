package beldetia.jchem.ws2base.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reference to one table row found by a query or search: the database config name, the table,
 * the row id and properties computed for the hit (its dissimilarity, cluster id, ...).
 */
public class ChProcessResultItem {

    /**
     * Property key of the dissimilarity, so that hits can be sorted by it like by any property.
     */
    private static final String DISSIMILARITY = "dissimilarity";

    private String db;

    private String table;

    private Comparable<?> rowId;

    private Map<String, Object> properties = new LinkedHashMap<>();

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Comparable<?> getRowId() {
        return rowId;
    }

    public void setRowId(Comparable<?> rowId) {
        this.rowId = rowId;
    }

    /**
     * Modifiable properties of the hit; never null.
     */
    public Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        return properties;
    }

    /**
     * Dissimilarity of a similarity search hit (0 for identical), null for other hits. Kept among
     * the properties under "dissimilarity".
     */
    public Float getDissimilarity() {
        Object value = getProperties().get(DISSIMILARITY);
        return value == null ? null : ((Number) value).floatValue();
    }

    public void setDissimilarity(Float dissimilarity) {
        if (dissimilarity == null) {
            getProperties().remove(DISSIMILARITY);
        } else {
            getProperties().put(DISSIMILARITY, dissimilarity);
        }
    }

    /**
     * Items are equal when they refer to the same row of the same table and database.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChProcessResultItem other = (ChProcessResultItem) obj;
        return Objects.equals(db, other.db) && Objects.equals(table, other.table) && Objects.equals(rowId, other.rowId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(db, table, rowId);
    }

    @Override
    public String toString() {
        return db + "/" + table + "/" + rowId;
    }
}
