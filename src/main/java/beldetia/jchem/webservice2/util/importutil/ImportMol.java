package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.importer.source.MoleculeFileSource;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Drives an import of a molecule file through a {@link GenericImportApi}: detects the format and
 * the properties, gets the table, and prepares the import step and its follow-up step.
 *
 * @param <T> table type
 * @param <P> progress data type
 * @param <I> import parameters type
 */
public class ImportMol<T, P, I extends CommonImportParameters> {
    /**
     * Records read ahead to detect the properties when the parameters do not tell.
     */
    private static final int DEFAULT_LOOK_AHEAD = 100;

    private final TaskManager taskManager;
    private final GenericImportApi<T, P, I> importApi;

    public ImportMol(TaskManager taskManager, GenericImportApi<T, P, I> importApi) {
        this.taskManager = taskManager;
        this.importApi = importApi;
    }

    /**
     * Reads the start of the input to detect its properties, creates or gets the table, and
     * returns it with the import step to submit; nothing is imported before that. When the input's
     * length is known, the import step reports the share of the progress that the follow-up step
     * leaves (else the writer of the input reports it). Its result names the follow-up step;
     * without one the import step finishes the progress. When this fails, the input is closed.
     *
     * @param contentLength length of the input in bytes, or null when unknown
     */
    public ImportTableResult<T, P> importDataAsync(InputStream in, Long contentLength, final I parameters,
                                                   final TaskProgress<? extends P> progress, boolean createNew) throws Exception {
        final Deque<ImportSourceRecord> lookAhead = new ArrayDeque<>();
        final PropertiesStatistics stat = new PropertiesStatistics();
        final MoleculeFileSource file;
        final ImportFormatInformation impConf;
        final T table;
        try {
            file = new MoleculeFileSource(in, parameters.getProvidedInputFormat(), contentLength, parameters.fragmentStructures());
            TypeResolver typeResolver = new DefaultTypeResolver(parameters.getPropertyMappings());
            int size = parameters.getLookAheadBufferSize() != null ? parameters.getLookAheadBufferSize() : DEFAULT_LOOK_AHEAD;
            for (ImportSourceRecord record; lookAhead.size() < size && (record = file.next()) != null; ) {
                lookAhead.add(record);
                for (String key : record.getAttributeKeys()) {
                    stat.update(key, record.getAttribute(key), typeResolver);
                }
            }
            impConf = new ImportFormatInformation(stat);
            table = importApi.createOrGetTable(impConf, parameters, createNew);
        } catch (Exception e) {
            in.close();
            throw e;
        }
        final double maxPercent = 100 - importApi.getPostProcessPercent();
        final ImportSource source = new ImportSource() {
            @Override
            public ImportSourceRecord next() throws IOException {
                return lookAhead.isEmpty() ? file.next() : lookAhead.poll();
            }

            @Override
            public double getProgress() {
                double percent = file.getProgress();
                return percent < 0 ? percent : percent * maxPercent / 100;
            }

            @Override
            public void close() throws IOException {
                file.close();
            }
        };
        final MonitoredCallable<Void, ImportResult<P>, P> importStep = (input, callback) -> {
            PropertiesStatistics imported = importApi.doImport(table, source, callback, impConf, parameters);
            ImportTask<Void, P> next = importApi.getPostProcessTask(imported != null ? imported : stat, null, callback, parameters);
            if (next == null) {
                callback.finish(null);
            }
            return TaskResult.success(new ImportResult<>(next), callback);
        };
        return new ImportTableResult<>(table, waitFor -> taskManager.submit(importStep, null, progress, parameters.getMonitorId()));
    }
}
