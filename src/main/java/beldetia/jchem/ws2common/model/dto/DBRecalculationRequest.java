/*
 * Carries what a recalculation needs: the name of the database config, the table, what to
 * recalculate and, for the CTColumns type only, the columns. It is a plain bean with no checks, so
 * nothing ties the column list to the chosen type.
 */
package beldetia.jchem.ws2common.model.dto;

import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Collection;

/**
 * Request to recalculate a table, or some of its columns.
 */
public class DBRecalculationRequest {

    private String dbConfig;
    private TableInfo table;
    private Collection<DbColumnInfo> columns;
    /**
     * Chooses which of the other fields matter; columns is read only for CTColumns.
     */
    private RecalculationType recalculationType;

    public String getDbConfig() {
        return dbConfig;
    }

    public void setDbConfig(String dbConfig) {
        this.dbConfig = dbConfig;
    }

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    /**
     * Columns to recalculate with the CTColumns type.
     */
    public Collection<DbColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(Collection<DbColumnInfo> columns) {
        this.columns = columns;
    }

    public RecalculationType getRecalculationType() {
        return recalculationType;
    }

    public void setRecalculationType(RecalculationType recalculationType) {
        this.recalculationType = recalculationType;
    }
}
