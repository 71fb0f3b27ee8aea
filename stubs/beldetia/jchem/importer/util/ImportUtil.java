/* Stand-in for the importer's helpers that feed a molecule provider into an import. */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a molecule provider into an input stream that an import reads, and runs an import to the
 * response given to the client.
 */
public final class ImportUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ImportUtil.class);

    private ImportUtil() {
    }

    /**
     * Prepares the writing of the provider's molecules; nothing runs before
     * {@link ImportTask#submit()}.
     *
     * @param maxPercent the share of the import's progress that the writing reports into
     */
    public static ImportTask getImportTask(TaskManager taskManager, ImportMoleculeProvider molProvider,
                                           TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
        return new ImportTask(taskManager, molProvider, progress, maxPercent);
    }

    /**
     * Starts the import and answers with its table and monitor id. When waitForImport is set, the
     * import and its follow-up task have ended when this returns; otherwise they go on in the
     * background and the client follows them by the monitor.
     */
    public static ImportResultResponse getImportResponse(final TaskManager taskManager,
                                                         final ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
                                                         boolean waitForImport, String monitorId) throws Exception {
        final BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> importTask =
                importTableResult.getNextTask().submitParallel(null);
        if (waitForImport) {
            runPostProcess(importTask);
        } else {
            taskManager.getExecutor1().submit(() -> {
                try {
                    runPostProcess(importTask);
                } catch (Exception e) {
                    LOG.warn("import task {} failed", importTask.getTaskId(), e);
                }
                return null;
            });
        }
        ImportResultResponse response = new ImportResultResponse();
        response.setTable(importTableResult.getTable().getTableInfo());
        response.setMonitorId(monitorId);
        return response;
    }

    /**
     * Runs the import and its follow-up task to their end, then answers with the table and the
     * monitor id.
     */
    public static ImportResultResponse importFully(TaskManager taskManager,
                                                   ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
                                                   String monitorId) throws Exception {
        return getImportResponse(taskManager, importTableResult, true, monitorId);
    }

    /**
     * Waits for the import, then runs its follow-up task, if any, and waits for it too.
     */
    private static void runPostProcess(BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> importTask)
            throws Exception {
        ImportResult<UpdatingImportProgress> importResult = importTask.get().getReturnValue();
        if (importResult != null && importResult.getNextTask() != null) {
            importResult.getNextTask().submitParallel(importTask).get();
        }
    }

    /**
     * Writing of a provider's molecules into a stream, started by {@link #submit()}.
     */
    public static final class ImportTask {
        private final TaskManager taskManager;
        private final ImportMoleculeProvider molProvider;
        private final TaskProgress<? extends UpdatingImportProgress> progress;
        private final double maxPercent;
        private volatile Exception error;

        ImportTask(TaskManager taskManager, ImportMoleculeProvider molProvider,
                   TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
            this.taskManager = taskManager;
            this.molProvider = molProvider;
            this.progress = progress;
            this.maxPercent = maxPercent;
        }

        /**
         * Starts writing in the background and returns the stream to import from.
         */
        public ImportStream submit() throws IOException {
            throw new UnsupportedOperationException("TODO: issue 6");
        }

        /**
         * The error that stopped the writing, or null.
         */
        public Exception getError() {
            return error;
        }
    }

    /**
     * The stream an import reads, and the task that writes into it.
     */
    public static final class ImportStream {
        private final InputStream inputStream;
        private final BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask;

        ImportStream(InputStream inputStream, BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask) {
            this.inputStream = inputStream;
            this.importTask = importTask;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public BackgroundTask<PropertiesStatistics, UpdatingImportProgress> getImportTask() {
            return importTask;
        }
    }
}
