package beldetia.jchem.ws2common.dto;

/**
 * Result of one column operation: the resulting column, or the error that stopped it.
 */
public class ColumnOperationResult {

    private ColumnInfo columnResult;
    private Exception error;

    public ColumnOperationResult(ColumnInfo columnResult) {
        this.columnResult = columnResult;
    }

    public ColumnOperationResult(Exception error) {
        this.error = error;
    }

    public ColumnInfo getColumnResult() {
        return columnResult;
    }

    public Exception getError() {
        return error;
    }
}
