/*
 * Carries the inputs of one blob extraction as plain mutable fields, set one by one through
 * setters without validation; each field stays null until it is set.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import java.util.List;
import java.util.Map;

class BlobExtractRequest {
    private JChemDataSource ds;
    private DBUtils dbUtils;
    /**
     * BlobExtractor.generateFieldValues uses a PropertiesStatistics to pick each property's column
     * type, and it skips properties that have no type.
     */
    private PropertiesStatistics stat;
    private TableInfo table;
    private List<PropertyMapping> columnMappings;
    /**
     * A task whose progress type is UpdatingImportProgress; this class only stores it and never
     * waits on it.
     */
    private BackgroundTask<?, UpdatingImportProgress> waitFor;
    /**
     * BlobExtractor's constructor takes a map of this shape and reads the keys CW_IS_EXTRACTED and
     * CW_TEMP to get the names of the flag column and the temporary blob column.
     */
    private Map<String, String> blobColumns;

    public JChemDataSource getDs() {
        return ds;
    }

    public void setDs(JChemDataSource ds) {
        this.ds = ds;
    }

    public DBUtils getDbUtils() {
        return dbUtils;
    }

    public void setDbUtils(DBUtils dbUtils) {
        this.dbUtils = dbUtils;
    }

    public PropertiesStatistics getStat() {
        return stat;
    }

    public void setStat(PropertiesStatistics stat) {
        this.stat = stat;
    }

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    public List<PropertyMapping> getColumnMappings() {
        return columnMappings;
    }

    public void setColumnMappings(List<PropertyMapping> columnMappings) {
        this.columnMappings = columnMappings;
    }

    public BackgroundTask<?, UpdatingImportProgress> getWaitFor() {
        return waitFor;
    }

    public void setWaitFor(BackgroundTask<?, UpdatingImportProgress> waitFor) {
        this.waitFor = waitFor;
    }

    public Map<String, String> getBlobColumns() {
        return blobColumns;
    }

    public void setBlobColumns(Map<String, String> blobColumns) {
        this.blobColumns = blobColumns;
    }
}
