/*
 * Runs molecule imports into a ChImportable target and reports progress through a TaskManager.
 * importData prepares the progress for the request's monitor id and builds an import task that
 * streams the molecules. Then, while holding one of five shared permits, it submits the task and
 * blocks while the importable consumes the stream. A debounced listener logs the task's progress
 * in the meantime. The result becomes either a full response or a monitor-based response.
 */
package beldetia.jchem.webservice2.model.simpledb;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.DebouncedProgressListener;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.webservice2.util.blobimporter.JChemImportParameters;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import com.beldetia.connect.common.util.ExceptionHandler;

import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class ChImportCapable implements ImportCapable {
    private final ChImportable chImportable;
    private final TaskManager taskManager;

    ChImportCapable(ChImportable chImportable, TaskManager taskManager) {
        this.chImportable = chImportable;
        this.taskManager = taskManager;
    }

    protected TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * No more than this number of compound import operations are allowed to run at the same time.
     * Other requests will wait.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);

    @Override
    public ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async) {
        try {
            final String monitorId = importParams.getMonitorId();
            // Runs before any progress or permit exists, so a failure here goes straight to the
            // outer catch without touching the semaphore.
            PropertyStatistics2HeaderInfo.extractPropertyMapping(molProvider.getColumnHeaders(), new JChemImportParameters(importParams));
            TaskProgress<? extends UpdatingImportProgress> progress = taskManager.createOrResetProgress(ImportMonitorWrapper.class, monitorId);

            // The ceiling from getMaxUploadPercent is handed over here, so a target that supports
            // blob extract gets 80 instead of 100.
            ImportUtil.ImportTask importTask = ImportUtil.getImportTask(taskManager, molProvider, progress, getMaxUploadPercent());
            // Acquired outside the inner try so that the finally releases only a permit that was
            // actually taken. An interrupt while waiting reaches the outer catch and is rethrown
            // through ExceptionHandler.asIllegalState.
            SEMAPHORE.acquire();
            try {
                ImportUtil.ImportStream importStream = importTask.submit();
                registerImportProgressListener(importStream.getImportTask().getTaskId());
                // start importing and wait for result
                ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult = chImportable.importData(importStream.getInputStream(), null, importParams,
                        progress, true /*block*/);
                if (async) {
                    // after waiting it will be already finished, but the client can find out it using the monitor.
                    return ImportUtil.getImportResponse(taskManager, importTableResult, false, monitorId);
                } else {
                    return ImportUtil.importFully(taskManager, importTableResult, monitorId);
                }
            } catch (Exception e) {
                // If the import task recorded its own error, that error is rethrown instead of the
                // exception caught here.
                if (importTask.getError() != null) {
                    throw ExceptionHandler.asIllegalState(importTask.getError());
                }
                throw ExceptionHandler.asIllegalState(e);
            } finally {
                // Released on success and on failure alike, so a failed import does not shrink the
                // pool of five permits.
                SEMAPHORE.release();
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    private void registerImportProgressListener(String taskId) {
        // Logs the database configuration name, state, percentage, error count and number of
        // imported items. The wrapper is built with 500 as its debounce value, and updates without
        // data are ignored.
        taskManager.registerProgressListenerForTask(taskId,
                DebouncedProgressListener.wrap(taskProgress -> {
                    if (taskProgress == null || taskProgress.getData() == null) {
                        return;
                    }
                    UpdatingImportProgress data = (UpdatingImportProgress) taskProgress.getData();
                    log.info("{}: {} - {}% - err:{}, succ:{}",
                            data.getDbConfigName(), taskProgress.getProgressState(), data.getProgress(), data.getErrors(),
                            data.getImported().size());
                }, 500L));
    }

    @Override
    public double getMaxUploadPercent() {
        // 80 when the importable supports import with blob extract, otherwise 100.
        return chImportable.supportsImportWithBlobExtract() ? 80 : 100;
    }
}
