package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress data of a table recalculation: besides the percent and the errors (ids of the
 * molecules that failed), the step being run, the table, the columns processed and the latest
 * message. Every change is reported to the progress listeners.
 */
public class UpdatingRecalculationProgress extends UpdatingProgress {
    private volatile String currentProcess;
    private volatile TableInfo table;
    private final List<HeaderInfo> processedColumns = new CopyOnWriteArrayList<>();
    private volatile String message;

    public String getCurrentProcess() {
        return currentProcess;
    }

    public void setCurrentProcess(String currentProcess) {
        this.currentProcess = currentProcess;
        changed();
    }

    public void setTable(TableInfo table) {
        this.table = table;
        changed();
    }

    /**
     * The live list of the columns processed; the recalculation adds to it.
     */
    public List<HeaderInfo> getProcessedColumns() {
        return processedColumns;
    }

    public void setMessage(String message) {
        this.message = message;
        changed();
    }
}
