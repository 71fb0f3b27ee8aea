package beldetia.jchem.ws2common.dto;

/**
 * Metadata kept for a column beside the database: its name and label as shown to clients, its
 * display type and its state.
 */
public class ColumnMeta {

    /**
     * State of the column.
     */
    public enum ColumnState {
        READY
    }

    private String name;
    private String label;
    private FieldType displayType;
    private ColumnState state;

    public ColumnMeta() {
    }

    public ColumnMeta(String name, ColumnState state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FieldType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(FieldType displayType) {
        this.displayType = displayType;
    }

    public ColumnState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ColumnMeta{name=" + name + ", label=" + label + ", displayType=" + displayType + ", state=" + state + "}";
    }
}
