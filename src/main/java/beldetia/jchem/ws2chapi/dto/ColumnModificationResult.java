package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;

import java.util.List;

/**
 * Result of a batch of column operations: one result per operation, and the recalculation task
 * started for chemical terms columns, if any.
 */
public class ColumnModificationResult {

    private List<ColumnOperationResult> operationResults;
    private BackgroundTask<Boolean, UpdatingRecalculationProgress> recalculationTask;

    public List<ColumnOperationResult> getOperationResults() {
        return operationResults;
    }

    public void setOperationResults(List<ColumnOperationResult> operationResults) {
        this.operationResults = operationResults;
    }

    public BackgroundTask<Boolean, UpdatingRecalculationProgress> getRecalculationTask() {
        return recalculationTask;
    }

    public void setRecalculationTask(BackgroundTask<Boolean, UpdatingRecalculationProgress> recalculationTask) {
        this.recalculationTask = recalculationTask;
    }
}
