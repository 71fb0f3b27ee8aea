/* Stand-in for the importer's monitor that writes into shared progress data. */
package beldetia.jchem.importer;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

/**
 * Passes what the importer reports on to the given import progress data. Its caller also
 * registers it as a listener of the import's monitor, which has nothing for it to act on.
 */
public class DelegatingImportMonitor implements ImportProgressMonitor, ProgressListener<UpdatingProgress> {
    private final UpdatingImportProgress data;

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
    public void onProgress(TaskProgress<? extends UpdatingProgress> taskProgress) {
    }
}
