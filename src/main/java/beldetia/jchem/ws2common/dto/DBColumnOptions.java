package beldetia.jchem.ws2common.dto;

/**
 * Definition of an extra column for a new table: name, label, type and size, optional chemical
 * terms expression and display type.
 */
public class DBColumnOptions {

    private String name;
    private String label;
    private String typeName;
    private Integer size;
    private String chemicalTerms;
    private FieldType displayType;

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

    /**
     * Unified SQL type name, e.g. "VARCHAR".
     */
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getChemicalTerms() {
        return chemicalTerms;
    }

    public FieldType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(FieldType displayType) {
        this.displayType = displayType;
    }
}
