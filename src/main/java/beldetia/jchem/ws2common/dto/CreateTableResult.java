package beldetia.jchem.ws2common.dto;

/**
 * Result of a table creation: the new table.
 */
public class CreateTableResult {

    private TableInfo table;

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }
}
