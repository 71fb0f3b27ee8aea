/* Stand-in for the importer that inserts molecule records into a structure table. */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.util.ConnectionHandler;

import java.util.concurrent.ExecutorService;

/**
 * Reads every record of the source and inserts it into the structure table, with the additional
 * columns the property helper names, reporting to the progress monitor. A record that cannot be
 * written (its structure unreadable, a value that does not fit) is reported as failed and the
 * import goes on. The source is closed at the end.
 */
public class Importer {
    private final ImportSource importSource;
    private final ConnectionHandler connectionHandler;
    private final String tableName;
    private final ImportPropertyHelper propertyHelper;
    private ImportProgressMonitor progressMonitor;

    /**
     * @param importOptions the defaults are all there is
     * @param executor      for parallel work; records are written one by one, so it is not used
     */
    public Importer(ImportSource importSource, ConnectionHandler connectionHandler, String tableName,
                    ImportOptions importOptions, ExecutorService executor, ImportPropertyHelper propertyHelper) {
        this.importSource = importSource;
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.propertyHelper = propertyHelper;
    }

    public void setProgressMonitor(ImportProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Runs the whole import on the calling thread.
     */
    public void run() throws Exception {
        try (ImportSource source = importSource) {
            UpdateHandler uh = new UpdateHandler(connectionHandler, UpdateHandler.INSERT, tableName,
                    propertyHelper.getAdditionalColumnsString());
            try {
                int index = 0;
                for (ImportSourceRecord record = source.next(); record != null; record = source.next(), index++) {
                    try {
                        uh.setStructure(record.getStructure());
                        propertyHelper.preExecution(uh, record);
                        int id = uh.execute(true);
                        propertyHelper.postExecution(uh, record, id);
                        progressMonitor.recordImported(id);
                    } catch (Exception e) {
                        progressMonitor.recordFailed(index, e);
                    }
                    double percent = source.getProgress();
                    if (percent >= 0) {
                        progressMonitor.setProgress(percent);
                    }
                }
            } finally {
                uh.close();
            }
        }
    }
}
