package beldetia.jchem.ws2common.dto;

/**
 * Request to update a table: new name and label, tags, description and additional data. Null
 * fields are left unchanged.
 */
public class TableOperation extends TableMetaUpdater {

    private String tableName;
    private String tableLabel;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableLabel() {
        return tableLabel;
    }

    public void setTableLabel(String tableLabel) {
        this.tableLabel = tableLabel;
    }
}
