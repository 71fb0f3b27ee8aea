/* Stand-in for the importer's property helper that writes properties into mapped columns. */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Writes each mapped property of a record into its column: the value of the i-th property of the
 * map goes into the i-th additional column. Properties that the map does not name are dropped;
 * a property missing from a record is written as null. Values are written as the text the record
 * holds. Keeps no statistics. Without mapped properties no additional column is written.
 */
public class SimpleImportPropertyHelper implements ImportPropertyHelper {
    private final Map<String, String> propertiesToColumns;

    /**
     * @param propertiesToColumns property name to column name, in column order
     */
    public SimpleImportPropertyHelper(Map<String, String> propertiesToColumns) {
        this.propertiesToColumns = propertiesToColumns;
    }

    @Override
    public void preExecution(UpdateHandler uh, ImportSourceRecord record) throws SQLException {
        int index = 1;
        for (String property : propertiesToColumns.keySet()) {
            uh.setValueForAdditionalColumn(index++, record.getAttribute(property), Types.VARCHAR);
        }
    }

    @Override
    public void postExecution(UpdateHandler uh, ImportSourceRecord record, int id) {
    }

    @Override
    public String getAdditionalColumnsString() {
        return propertiesToColumns.isEmpty() ? null : Joiner.on(", ").join(propertiesToColumns.values());
    }

    @Override
    public PropertiesStatistics getPropertiesStatistics() {
        return null;
    }
}
