/*
 * Database implementation for standard JChem tables, built on the inherited AbstractJChemDatabase
 * helpers for data source, DB utilities, context and cluster utilities. The constructor makes sure
 * the database property table exists before the instance is returned. The class lists every table
 * and imports data through JChemImportMol, with or without blob extraction. It creates new tables
 * through the shared DB utilities and closes each connection it opens.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportMol;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportParameters;
import beldetia.jchem.webservice2.util.importutil.ImportMol;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.CreateTableResult;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Predicates;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JChemBaseDatabase extends AbstractJChemDatabase implements ChDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(JChemBaseDatabase.class);


    public JChemBaseDatabase(JChemContext context, ClusterUtils clusterUtils) {
        super(context, clusterUtils);

        initializeInstance();
    }


    /**
     * Checks for the property table and creates it if absent, using one connection that is closed
     * in finally. Any failure, including SQL errors, is rethrown as IllegalStateException, so
     * construction itself fails.
     */
    private void initializeInstance() {
        try {
            ConnectionHandler connHandler = getDataSource().getConnectionHandler();
            try {

                if (!DatabaseProperties.propertyTableExists(connHandler)) {
                    DatabaseProperties.createPropertyTable(connHandler);
                }
            } finally {
                connHandler.close();
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }

    }

    @Override
    public Map<String, TableInfo> listTables(boolean includeRowCount) {
        // The predicate accepts every table name, unlike the cartridge variant, which filters out
        // helper tables.
        return listTables(Predicates.<String>alwaysTrue(), includeRowCount, true);
    }

    @Override
    public ChTable getTable(String tableName) {
        // A new JChemBaseTable is built on each call and passed through the inherited cached
        // method.
        return cached(new JChemBaseTable(getContext(), tableName, clusterUtils));
    }



    @Override
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(
            InputStream in, Long contentLength, ImportParameters importParameters,
            TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception {


        // The importer receives the task manager, the blob flag, the DB utilities, the data source
        // and the raw parameters; the same parameters are wrapped again as JChemImportParameters
        // for the asynchronous call.
        ImportMol<DbAndTableInfo, UpdatingImportProgress, JChemImportParameters> imp =
                new JChemImportMol(getContext().getTaskManager(), withBlobExtract, getDbUtils(), getDataSource(),
                        importParameters);

        return imp.importDataAsync(in, contentLength,
                new JChemImportParameters(importParameters), currentProgress, true);
    }

    @Override
    public boolean supportsImportWithBlobExtract() {
        // True because importData passes withBlobExtract straight to the importer.
        return true;
    }

    public CreateTableResult createTable(CreateTableOperation operation) throws Exception {
        // The connection is closed in finally, so it is released whether table creation succeeds
        // or throws; the DB utilities also receive the current configuration name.
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getDbUtils().createTable(connHandler, getDataSource(), getContext().getDbConfigName(), operation);

            CreateTableResult result = new CreateTableResult();
            result.setTable(table);
            return result;
        } finally {
            connHandler.close();
        }
    }
}
