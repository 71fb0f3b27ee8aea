/*
 * Turns each imported record into one JSON blob of its attributes plus a zero flag, bound as two
 * extra insert columns, while feeding every attribute into property statistics kept for the whole
 * import. The importer gets the two column names from getAdditionalColumnsString and calls
 * preExecution once per record; postExecution does nothing. The statistics accumulate across every
 * record this instance sees and are read through getPropertiesStatistics.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.ImportPropertyHelper;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlobImportPropertyHelper implements ImportPropertyHelper {

    private static final Logger LOG = LoggerFactory.getLogger(BlobImportPropertyHelper.class);

    private String tempColumnName;
    private String flagColumnName;

    private PropertiesStatistics stat = new PropertiesStatistics();

    protected final TypeResolver typeResolver;


    BlobImportPropertyHelper(final String tempColunName, final String flagColunName, final TypeResolver typeResolver) {
        this.tempColumnName = tempColunName;
        this.flagColumnName = flagColunName;
        this.typeResolver = typeResolver;
    }

    @Override
    public void preExecution(final UpdateHandler uh, final ImportSourceRecord record) throws SQLException {
        // A HashMap, so the key order in the blob need not follow the record's attribute order.
        final Map<String, Object> properties = Maps.newHashMap();
        for (String key : record.getAttributeKeys()) {
            stat.update(key, record.getAttribute(key), typeResolver);
            properties.put(key, record.getAttribute(key));

        }
        // Index 1 carries the blob and index 2 the flag, the same order in which
        // getAdditionalColumnsString lists the temp and flag column names.
        uh.setValueForAdditionalColumn(1, BlobSerializer.serialize(properties), Types.BLOB);
        uh.setValueForAdditionalColumn(2, 0, Types.INTEGER);
    }

    @Override
    public void postExecution(final UpdateHandler uh, final ImportSourceRecord record, final int id) {
    }

    @Override
    public String getAdditionalColumnsString() {
        return tempColumnName + ", " + flagColumnName;
    }

    @Override
    public PropertiesStatistics getPropertiesStatistics() {
        return stat;
    }
}
