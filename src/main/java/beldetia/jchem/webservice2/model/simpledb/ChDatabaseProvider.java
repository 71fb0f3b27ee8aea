/*
 * Builds DatabaseHandlers for databases named by DBManager configuration. Each getDatabase call
 * looks up the ChDatabase by that name and wraps it in a new ChDatabaseHandler that uses the
 * shared TaskManager.
 */
package beldetia.jchem.webservice2.model.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.DBManager;

import com.beldetia.connect.common.util.ExceptionHandler;

import org.springframework.beans.factory.annotation.Autowired;

public class ChDatabaseProvider implements DatabaseProvider {

    @Autowired private DBManager dbManager;
    @Autowired private TaskManager taskManager;

    private ChDatabaseProvider() {
    }

    public ChDatabaseProvider(DBManager dbManager, TaskManager taskManager) {
        this.dbManager = dbManager;
        this.taskManager = taskManager;
    }

    private ChDatabase getChDatabase(final String dbConfigName) throws Exception {
        return dbManager.getDatabase(dbConfigName);
    }

    @Override
    public DatabaseHandler getDatabase(String databaseName) {
        try {
            // A failed lookup in DBManager is rethrown through ExceptionHandler.asIllegalState,
            // and no handler is created.
            return new ChDatabaseHandler(databaseName, getChDatabase(databaseName), taskManager);
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public String getName() {
        // Appends the string form of the DBManager's database list to the provider name.
        return "ChDatabaseProvider" + dbManager.listDatabases();
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
