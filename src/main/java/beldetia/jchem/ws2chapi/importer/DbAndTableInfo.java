package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.TableInfo;

/**
 * The table an import writes into.
 */
public class DbAndTableInfo {
    private final TableInfo tableInfo;

    /**
     * @param dbConfigName the database config the table belongs to; nothing reads it back
     */
    public DbAndTableInfo(String dbConfigName, TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }
}
