/* Stand-in for the database engine's updater that brings structure tables up to date. */
package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.List;

/**
 * Performs the pending updates of structure tables one at a time: {@link #getNextUpdateInfo()}
 * names the next one and a perform method runs it.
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

    public Updater(ConnectionHandler connectionHandler, List<String> tableNames) {
        this.connectionHandler = connectionHandler;
        this.tableNames = tableNames;
    }

    /**
     * The next pending update, which becomes the current one, or null when none is left.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    /**
     * Runs the current update, reporting its progress.
     *
     * @return a message about the update done
     */
    public String performCurrentUpdate(ProgressWriter progressWriter) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    /**
     * Runs the current update.
     *
     * @return a message about the update done
     */
    public String performCurrentUpdate() throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }
}
