package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.TableInfo;

/**
 * The table an import writes into, with the name of the database config it belongs to.
 */
public class DbAndTableInfo {
    private final String dbConfigName;
    private final TableInfo tableInfo;

    public DbAndTableInfo(String dbConfigName, TableInfo tableInfo) {
        this.dbConfigName = dbConfigName;
        this.tableInfo = tableInfo;
    }

    public String getDbConfigName() {
        return dbConfigName;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    @Override
    public String toString() {
        return dbConfigName + "/" + tableInfo;
    }
}
