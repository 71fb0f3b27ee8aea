/*
 * Supplies DatabaseHandlers backed by the database that an EmbeddedJChemDbBuilder builds. The
 * builder is set through the constructor or setDbBuilder, and the TaskManager may come from field
 * injection.
 */
package beldetia.jchem.webservice2.model.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.webservice2.EmbeddedJChemDbBuilder;
import beldetia.jchem.ws2chapi.ChDatabase;

import org.springframework.beans.factory.annotation.Autowired;

public class EmbeddedDatabaseProvider implements DatabaseProvider {

    private EmbeddedJChemDbBuilder dbBuilder;
    @Autowired
    private TaskManager taskManager;

    public EmbeddedDatabaseProvider() {
    }

    public EmbeddedDatabaseProvider(EmbeddedJChemDbBuilder dbBuilder, TaskManager taskManager) {
        this.dbBuilder = dbBuilder;
        this.taskManager = taskManager;
    }

    /**
     * The builder must be set before getDatabase or getName is called, since both use it.
     */
    private ChDatabase getChDatabase() {
        return dbBuilder.getDatabase();
    }

    public EmbeddedJChemDbBuilder getDbBuilder() {
        return dbBuilder;
    }

    public void setDbBuilder(EmbeddedJChemDbBuilder dbBuilder) {
        this.dbBuilder = dbBuilder;
    }

    @Override
    public DatabaseHandler getDatabase(String databaseName) {
        // The requested name is only stored on the handler, and the ChDatabase always comes from
        // the builder.
        return new ChDatabaseHandler(databaseName, getChDatabase(), taskManager);
    }

    @Override
    public String getName() {
        return "EmbeddedDatabaseProvider[" + dbBuilder.getBeanName() + "]";
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
