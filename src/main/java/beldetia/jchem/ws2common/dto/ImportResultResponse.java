package beldetia.jchem.ws2common.dto;

/**
 * Answer to an import request: the table imported into and the id of the monitor that reports
 * the import's progress.
 */
public class ImportResultResponse {

    private TableInfo table;

    private String monitorId;

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }
}
