package beldetia.jchem.ws2chapi.importer;

/**
 * What the import step returns: the follow-up step to submit next, if any.
 *
 * @param <P> progress data type
 */
public class ImportResult<P> {
    private final ImportTask<Void, P> nextTask;

    public ImportResult(ImportTask<Void, P> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * The follow-up step (for example blob extraction), or null when the import is complete.
     */
    public ImportTask<Void, P> getNextTask() {
        return nextTask;
    }
}
