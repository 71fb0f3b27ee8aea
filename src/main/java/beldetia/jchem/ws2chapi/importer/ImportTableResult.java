package beldetia.jchem.ws2chapi.importer;

/**
 * An import prepared for a table: the table it writes into and the import step to submit.
 *
 * @param <T> table type
 * @param <P> progress data type
 */
public class ImportTableResult<T, P> {
    private final T table;
    private final ImportTask<ImportResult<P>, P> nextTask;

    public ImportTableResult(T table, ImportTask<ImportResult<P>, P> nextTask) {
        this.table = table;
        this.nextTask = nextTask;
    }

    public T getTable() {
        return table;
    }

    /**
     * The import step; its result names the follow-up step.
     */
    public ImportTask<ImportResult<P>, P> getNextTask() {
        return nextTask;
    }
}
