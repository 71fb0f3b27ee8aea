/*
 * Carries the database configuration name and the table whose columns changed; both fields are
 * final and set only in the constructor, so an event never changes after it is posted.
 */
package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.ws2common.dto.DbTableInfo;

/**
 * Event bus message: the columns of a table changed.
 */
public class InvalidateColumnCacheEvent {

    private final String dbConfig;
    private final DbTableInfo dbTable;

    public InvalidateColumnCacheEvent(String dbConfig, DbTableInfo dbTable) {
        this.dbConfig = dbConfig;
        this.dbTable = dbTable;
    }

    public String getDbConfig() {
        return dbConfig;
    }

    public DbTableInfo getDbTable() {
        return dbTable;
    }
}
