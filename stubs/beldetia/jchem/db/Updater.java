/* Stand-in for the database engine's updater that brings structure tables up to date. */
package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.List;

/**
 * Performs the pending updates of structure tables one at a time: {@link #getNextUpdateInfo()}
 * names the next one and a perform method runs it. A table made by an older engine version is
 * updated by recording the current version as the one that made it.
 */
public class Updater {

    /**
     * One pending update.
     */
    public static class UpdateInfo {
        public String processingMessage;
        public boolean isProgressMonitoringSupported;
    }

    private final ConnectionHandler connectionHandler;
    private final List<String> tableNames;
    private int next;
    private String current;

    public Updater(ConnectionHandler connectionHandler, List<String> tableNames) {
        this.connectionHandler = connectionHandler;
        this.tableNames = tableNames;
    }

    /**
     * The next pending update, which becomes the current one, or null when none is left.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        DatabaseProperties properties = new DatabaseProperties(connectionHandler, false);
        current = null;
        while (current == null && next < tableNames.size()) {
            String tableName = tableNames.get(next++);
            if (RegenerationChecker.isRegenerationNeeded(tableName, properties) > 0) {
                current = tableName;
            }
        }
        if (current == null) {
            return null;
        }
        UpdateInfo info = new UpdateInfo();
        info.processingMessage = "Updating table " + current + " to engine version " + DatabaseProperties.ENGINE_VERSION;
        info.isProgressMonitoringSupported = true;
        return info;
    }

    /**
     * Runs the current update, reporting its progress.
     *
     * @return a message about the update done
     */
    public String performCurrentUpdate(ProgressWriter progressWriter) throws SQLException {
        progressWriter.setMaximum(1);
        DatabaseProperties properties = new DatabaseProperties(connectionHandler, false);
        String version = properties.getTableProperties(current).get(DatabaseProperties.VERSION);
        properties.setTableProperty(current, DatabaseProperties.VERSION, DatabaseProperties.ENGINE_VERSION);
        progressWriter.incProgress();
        return "Table " + current + " updated from engine version " + version + " to " + DatabaseProperties.ENGINE_VERSION;
    }

    /**
     * Runs the current update.
     *
     * @return a message about the update done
     */
    public String performCurrentUpdate() throws SQLException {
        return performCurrentUpdate(new ProgressWriter());
    }
}
