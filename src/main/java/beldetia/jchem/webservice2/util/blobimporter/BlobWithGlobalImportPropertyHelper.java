/*
 * Merges batch-level values into every record before serializing it, and gathers statistics
 * through an AsyncPropertiesStatistics running on the given executor. It declares its own
 * column-name and statistics fields, so its overrides of preExecution, getAdditionalColumnsString
 * and getPropertiesStatistics use those rather than the parent's. Batch values override record
 * values under the same key, and batch-only keys are added after the record's keys.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.webservice2.util.importutil.AsyncPropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlobWithGlobalImportPropertyHelper extends BlobImportPropertyHelper {

    private static final Logger LOG = LoggerFactory.getLogger(BlobWithGlobalImportPropertyHelper.class);

    private final String tempColumnName;
    private final String flagColumnName;

    private final PropertiesStatistics stat ;

    /**
     * Values applied to every record of the batch; the first constructor leaves it empty, and the
     * second keeps the map reference it is given.
     */
    private final Map<String, Object> additionalBatchData;

    /**
     * @param executor ExecutorService will not be managed.
     */
    BlobWithGlobalImportPropertyHelper(final String tempColunName, final String flagColunName, final TypeResolver typeResolver,
                                       final ExecutorService executor) {
        super(tempColunName, flagColunName, typeResolver);
        this.tempColumnName = tempColunName;
        this.flagColumnName = flagColunName;
        this.additionalBatchData = Maps.newHashMap();
        this.stat = new AsyncPropertiesStatistics(executor);
    }

    /**
     * @param executor ExecutorService will not be managed.
     */
    BlobWithGlobalImportPropertyHelper(final String tempColunName, final String flagColunName, final TypeResolver typeResolver,
                                       final ExecutorService executor, final Map<String, Object> additionalBatchData) {
        super(tempColunName, flagColunName, typeResolver);
        this.tempColumnName = tempColunName;
        this.flagColumnName = flagColunName;
        this.additionalBatchData = additionalBatchData;
        this.stat = new AsyncPropertiesStatistics(executor);
    }

    @Override
    public void preExecution(final UpdateHandler uh, final ImportSourceRecord record) throws SQLException {
        // Insertion order keeps the record's keys first, then the batch-only keys. Example: record
        // {a=1, b=2} with batch {b=9, c=3} gives {a=1, b=9, c=3}.
        final Map<String, Object> properties = Maps.newLinkedHashMap();

        for (final String key : record.getAttributeKeys()) {
            if (!additionalBatchData.containsKey(key)) {
                properties.put(key, record.getAttribute(key));
            } else {
                // the additional batch data value replaces the record's value under the same key
                properties.put(key, additionalBatchData.get(key));
            }
        }
        for (String key : additionalBatchData.keySet()) {
            if (!properties.containsKey(key)) {
                properties.put(key, additionalBatchData.get(key));
            }
        }
        // Statistics are updated once per record from the merged map, so they reflect batch values
        // rather than the record values they replaced.
        stat.updateAll(properties, typeResolver);

        // Same two-column binding as the parent: the blob at index 1, the zero flag at index 2.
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
