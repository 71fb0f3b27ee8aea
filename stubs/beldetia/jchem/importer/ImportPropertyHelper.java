/* Stand-in for the importer's hook that stores the properties of each record. */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import java.sql.SQLException;

/**
 * Called by the importer around the insert of each record. It names the additional columns the
 * insert writes (in order, comma separated) and sets their values before the insert.
 */
public interface ImportPropertyHelper {

    void preExecution(UpdateHandler uh, ImportSourceRecord record) throws SQLException;

    void postExecution(UpdateHandler uh, ImportSourceRecord record, int id) throws SQLException;

    String getAdditionalColumnsString();

    /**
     * Statistics of the properties seen, or null when this helper keeps none.
     */
    PropertiesStatistics getPropertiesStatistics();
}
