/*
 * Exposes one ChDatabase through the DatabaseHandler contract. Table lookups and drops are
 * resolved by name on each call, and each table is wrapped in a fresh ChTableHandler that shares
 * this handler's TaskManager. Imports on the handler itself go through ChImportCapable, with the
 * ChDatabase as the import target.
 */
package beldetia.jchem.webservice2.model.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2common.dto.TableInfo;

import com.beldetia.connect.common.util.ExceptionHandler;

import java.util.Map;

public class ChDatabaseHandler extends ChImportCapable implements DatabaseHandler {

    private final String databaseName;
    private final ChDatabase database;

    public ChDatabaseHandler(String databaseName, ChDatabase database, TaskManager taskManager) {
        super(database, taskManager);
        this.databaseName = databaseName;
        this.database = database;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public TableHandler getTable(String tableName) {
        try {
            // No handler is cached, so each call asks the database for the table again. Any lookup
            // failure is rethrown through ExceptionHandler.asIllegalState.
            return new ChTableHandler(database, database.getTable(tableName), getTaskManager());
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public Map<String, TableInfo> listTables() {
        return database.listTables(false);
    }

    @Override
    public void drop(String tableName) {
        try {
            database.getTable(tableName).dropTable();
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
}
