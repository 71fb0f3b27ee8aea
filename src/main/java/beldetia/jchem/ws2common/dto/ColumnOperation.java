/*
 * Holds one requested change to a table column, which a caller fills in through setters. The
 * operation kind chooses between creating, updating and deleting, and the remaining fields
 * describe the column as clients see it and as the database stores it. Nothing here checks which
 * fields a given operation needs, and apart from the primitive index flag every field stays null
 * until it is set.
 */
package beldetia.jchem.ws2common.dto;

/**
 * Request to create, update or delete a column.
 */
public class ColumnOperation {

    /**
     * Kind of the column operation.
     */
    public enum OperationType {
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * No default is assigned, so getOperation returns null until setOperation is called.
     */
    private OperationType operation;
    private String columnName;
    private String columnLabel;
    private String dbColumnExactName;
    private String columnType;
    /**
     * Primitive, so an unset flag reads as false rather than null, unlike the other fields.
     */
    private boolean index;
    /**
     * Same FieldType enum that ColumnMeta keeps as a column's display type.
     */
    private FieldType displayType;
    private String chemicalTermsExpression;

    public OperationType getOperation() {
        return operation;
    }

    public void setOperation(OperationType operation) {
        this.operation = operation;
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

    /**
     * Database column name to use as it is, instead of a generated one.
     */
    public String getDbColumnExactName() {
        return dbColumnExactName;
    }

    public void setDbColumnExactName(String dbColumnExactName) {
        this.dbColumnExactName = dbColumnExactName;
    }

    /**
     * SQL type of the column, e.g. "VARCHAR(20)".
     */
    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public FieldType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(FieldType displayType) {
        this.displayType = displayType;
    }

    public String getChemicalTermsExpression() {
        return chemicalTermsExpression;
    }

    public void setChemicalTermsExpression(String chemicalTermsExpression) {
        this.chemicalTermsExpression = chemicalTermsExpression;
    }
}
