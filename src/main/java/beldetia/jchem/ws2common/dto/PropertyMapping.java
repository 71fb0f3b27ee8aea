package beldetia.jchem.ws2common.dto;

/**
 * Maps an imported property to a table column, named by its column name, its label or its
 * database column name (the first one given is enough).
 */
public class PropertyMapping {

    private String propertyName;

    private String columnName;

    private String columnLabel;

    private String dbColumnName;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public void setDbColumnName(String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }
}
