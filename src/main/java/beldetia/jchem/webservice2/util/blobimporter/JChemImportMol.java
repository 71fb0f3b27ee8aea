/*
 * Specializes the generic ImportMol workflow for JChem tables by giving it a JChemImportApi. That
 * API is built from the same task manager, the blob-extraction flag, the database utilities, the
 * data source and the import parameters.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.util.importutil.ImportMol;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;

public class JChemImportMol extends ImportMol<DbAndTableInfo, UpdatingImportProgress, JChemImportParameters> {
    public JChemImportMol(TaskManager taskManager, boolean withBlobExtract, DBUtils dbUtils, JChemDataSource ds,
                          ImportParameters importParameters) {
        // The API constructor takes the flag before the task manager, the reverse of this
        // constructor's order.
        super(taskManager, new JChemImportApi(withBlobExtract, taskManager, dbUtils, ds, importParameters));
    }
}
