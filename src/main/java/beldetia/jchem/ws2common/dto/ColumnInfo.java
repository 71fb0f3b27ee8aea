package beldetia.jchem.ws2common.dto;

/**
 * A column as seen by clients: its name, the database column and the metadata, with the chemical
 * terms expression when it has one.
 */
public class ColumnInfo {

    private String columnName;
    private DbColumnInfo dbColumn;
    private ColumnMeta meta;
    private String chemicalTermsExpression;

    public ColumnInfo(String columnName, DbColumnInfo dbColumn, ColumnMeta meta) {
        this.columnName = columnName;
        this.dbColumn = dbColumn;
        this.meta = meta;
    }

    public String getColumnName() {
        return columnName;
    }

    public DbColumnInfo getDbColumn() {
        return dbColumn;
    }

    public ColumnMeta getMeta() {
        return meta;
    }

    public void setChemicalTermsExpression(String chemicalTermsExpression) {
        this.chemicalTermsExpression = chemicalTermsExpression;
    }

    @Override
    public String toString() {
        return columnName + " [" + dbColumn + "]";
    }
}
