package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;

import java.io.InputStream;

/**
 * Drives an import of a molecule file through a {@link GenericImportApi}: detects the format and
 * the properties, gets the table, and prepares the import step and its follow-up step.
 *
 * @param <T> table type
 * @param <P> progress data type
 * @param <I> import parameters type
 */
public class ImportMol<T, P, I extends CommonImportParameters> {
    private final TaskManager taskManager;
    private final GenericImportApi<T, P, I> importApi;

    public ImportMol(TaskManager taskManager, GenericImportApi<T, P, I> importApi) {
        this.taskManager = taskManager;
        this.importApi = importApi;
    }

    /**
     * Reads the start of the input to detect its properties, creates or gets the table, and
     * returns it with the import step to submit; nothing is imported before that.
     *
     * @param contentLength length of the input in bytes, or null when unknown
     */
    public ImportTableResult<T, P> importDataAsync(InputStream in, Long contentLength, I parameters,
                                                   TaskProgress<? extends P> progress, boolean createNew) throws Exception {
        throw new UnsupportedOperationException("TODO: issue 6");
    }
}
