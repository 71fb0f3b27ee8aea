/* Stand-in for the importer's monitor that writes into shared progress data. */
package beldetia.jchem.importer;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

/**
 * Passes what the importer reports on to the given import progress data. Registered as a
 * listener of the import's monitor, it also learns when the client cancels, and then tells the
 * importer to stop.
 */
public class DelegatingImportMonitor implements ImportProgressMonitor, ProgressListener<UpdatingProgress> {
    private final UpdatingImportProgress data;
    private volatile boolean canceled = false;

    public DelegatingImportMonitor(UpdatingImportProgress data) {
        this.data = data;
    }

    @Override
    public void setProgress(double percent) {
        data.setProgress(percent);
    }

    @Override
    public void recordImported(int rowId) {
        data.addImported(rowId);
    }

    @Override
    public void recordFailed(int recordIndex, Exception error) {
        data.incFailed(1);
        data.addException(recordIndex, error);
        data.addErrorMessage(error.getMessage());
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void onProgress(TaskProgress<? extends UpdatingProgress> taskProgress) {
        if (taskProgress.getProgressState() == ProgressState.CANCELED) {
            canceled = true;
        }
    }
}
