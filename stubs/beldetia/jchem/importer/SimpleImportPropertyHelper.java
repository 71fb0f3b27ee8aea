/* Stand-in for the importer's property helper that writes properties into mapped columns. */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Map;

/**
 * Writes each mapped property of a record into its column: the value of the i-th property of the
 * map goes into the i-th additional column. Properties that the map does not name are dropped;
 * a property missing from a record is written as null. Keeps no statistics. Without mapped
 * properties no additional column is written.
 */
public class SimpleImportPropertyHelper implements ImportPropertyHelper {
    private final Map<String, String> propertiesToColumns;

    /**
     * @param propertiesToColumns property name to column name, in column order
     */
    public SimpleImportPropertyHelper(Map<String, String> propertiesToColumns) {
        this.propertiesToColumns = ImmutableMap.copyOf(propertiesToColumns);
    }

    @Override
    public void preExecution(UpdateHandler uh, ImportSourceRecord record) throws SQLException {
        int index = 1;
        for (String property : propertiesToColumns.keySet()) {
            Object value = record.getAttribute(property);
            uh.setValueForAdditionalColumn(index++, value, sqlTypeOf(value));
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

    private static int sqlTypeOf(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Types.INTEGER;
        }
        if (value instanceof Long) {
            return Types.BIGINT;
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return Types.DOUBLE;
        }
        if (value instanceof Boolean) {
            return Types.BOOLEAN;
        }
        if (value instanceof Date) {
            return Types.TIMESTAMP;
        }
        if (value instanceof byte[]) {
            return Types.BLOB;
        }
        return Types.VARCHAR;
    }
}
