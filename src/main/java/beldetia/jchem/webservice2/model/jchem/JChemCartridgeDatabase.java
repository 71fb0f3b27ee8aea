/*
 * Database implementation for JChem Cartridge tables: it lists and opens tables but refuses table
 * creation and data import. Table listing filters out the names of the cartridge's own index and
 * helper tables. Each opened table is a JChemCartridgeTable passed through the inherited cache.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.CreateTableResult;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.io.InputStream;
import java.util.Map;

public class JChemCartridgeDatabase extends AbstractJChemDatabase implements ChDatabase {


    public JChemCartridgeDatabase(JChemContext context, ClusterUtils clusterUtils) {
        super(context, clusterUtils);
    }






    @Override
    public Map<String, TableInfo> listTables(boolean includeRowCount) {
        // Hide the cartridge's own index and helper tables.
        return listTables(new com.google.common.base.Predicate<String>() {

            @Override
            public boolean apply(String dbTableName) {
                // Lower-casing makes the suffix and prefix checks case-insensitive:
                // "COMPOUNDS_JCX" and "JC_IDX_7" are hidden, while "compounds" is listed.
                String lowerCaseName = dbTableName.toLowerCase();
                return !lowerCaseName.endsWith("_jcx") &&
                        !lowerCaseName.endsWith("_jce") &&
                        !lowerCaseName.endsWith("_ul") &&
                        !lowerCaseName.startsWith("jc_idx_");
            }
        }, includeRowCount, false);
    }

    @Override
    public ChTable getTable(String tableName) {
        return cached(new JChemCartridgeTable(getContext(), tableName,
                clusterUtils));
    }

    public CreateTableResult createTable(CreateTableOperation operation) throws Exception {
        // Every call throws UnsupportedOperationException, whatever the operation.
        throw new UnsupportedOperationException("JChem Cartridge database does not support creating new table!");
    }

    @Override
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(
            InputStream in, Long contentLength, ImportParameters importParameters,
            TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception {
        // Every import attempt throws UnsupportedOperationException, with or without blob
        // extraction.
        throw new UnsupportedOperationException("JChem Cartridge database does not support import!");
    }

    @Override
    public boolean supportsImportWithBlobExtract() {
        // False, since importData rejects every import.
        return false;
    }
}
