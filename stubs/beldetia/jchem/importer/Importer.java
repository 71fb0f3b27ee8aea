/* Stand-in for the importer that inserts molecule records into a structure table. */
package beldetia.jchem.importer;

import beldetia.jchem.importer.source.ImportSource;
import beldetia.util.ConnectionHandler;

import java.util.concurrent.ExecutorService;

/**
 * Reads every record of the source and inserts it into the structure table, with the additional
 * columns the property helper names, reporting to the progress monitor.
 */
public class Importer {
    private final ImportSource importSource;
    private final ConnectionHandler connectionHandler;
    private final String tableName;
    private final ImportOptions importOptions;
    private final ExecutorService executor;
    private final ImportPropertyHelper propertyHelper;
    private ImportProgressMonitor progressMonitor;

    /**
     * @param executor used for parallel work, not managed here
     */
    public Importer(ImportSource importSource, ConnectionHandler connectionHandler, String tableName,
                    ImportOptions importOptions, ExecutorService executor, ImportPropertyHelper propertyHelper) {
        this.importSource = importSource;
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.importOptions = importOptions;
        this.executor = executor;
        this.propertyHelper = propertyHelper;
    }

    public void setProgressMonitor(ImportProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Runs the whole import on the calling thread.
     */
    public void run() throws Exception {
        throw new UnsupportedOperationException("TODO: issue 6");
    }
}
