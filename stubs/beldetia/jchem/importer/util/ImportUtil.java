/* Stand-in for the importer's helpers that feed a molecule provider into an import. */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.google.common.base.CharMatcher;

import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a molecule provider into an input stream that an import reads, and runs an import to the
 * response given to the client.
 */
public final class ImportUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ImportUtil.class);
    private static final int PIPE_SIZE = 1 << 16;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private ImportUtil() {
    }

    /**
     * Prepares the writing of the provider's molecules; nothing runs before
     * {@link ImportTask#submit()}.
     *
     * @param maxPercent the share of the import's progress that the writing reports into
     */
    public static ImportTask getImportTask(TaskManager taskManager, ImportMoleculeProvider molProvider,
                                           TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
        return new ImportTask(taskManager, molProvider, progress, maxPercent);
    }

    /**
     * Starts the import and answers with its table and monitor id. When waitForImport is set, the
     * import and its follow-up task have ended when this returns; otherwise they go on in the
     * background and the client follows them by the monitor.
     */
    public static ImportResultResponse getImportResponse(final TaskManager taskManager,
                                                         final ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
                                                         boolean waitForImport, String monitorId) throws Exception {
        final BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> importTask =
                importTableResult.getNextTask().submitParallel(null);
        if (waitForImport) {
            runPostProcess(importTask);
        } else {
            taskManager.getExecutor1().submit(() -> {
                try {
                    runPostProcess(importTask);
                } catch (Exception e) {
                    LOG.warn("import task {} failed", importTask.getTaskId(), e);
                }
                return null;
            });
        }
        ImportResultResponse response = new ImportResultResponse();
        response.setTable(importTableResult.getTable().getTableInfo());
        response.setMonitorId(monitorId);
        return response;
    }

    /**
     * Runs the import and its follow-up task to their end, then answers with the table and the
     * monitor id.
     */
    public static ImportResultResponse importFully(TaskManager taskManager,
                                                   ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
                                                   String monitorId) throws Exception {
        return getImportResponse(taskManager, importTableResult, true, monitorId);
    }

    /**
     * Waits for the import, then runs its follow-up task, if any, and waits for it too.
     */
    private static void runPostProcess(BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> importTask)
            throws Exception {
        ImportResult<UpdatingImportProgress> importResult = importTask.get().getReturnValue();
        if (importResult.getNextTask() != null) {
            importResult.getNextTask().submitParallel(importTask).get();
        }
    }

    /**
     * Writing of a provider's molecules into a stream, started by {@link #submit()}.
     */
    public static final class ImportTask {
        private final TaskManager taskManager;
        private final ImportMoleculeProvider molProvider;
        private final TaskProgress<? extends UpdatingImportProgress> progress;
        private final double maxPercent;
        private volatile Exception error;

        ImportTask(TaskManager taskManager, ImportMoleculeProvider molProvider,
                   TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
            this.taskManager = taskManager;
            this.molProvider = molProvider;
            this.progress = progress;
            this.maxPercent = maxPercent;
        }

        /**
         * Starts writing in the background and returns the stream to import from. The molecules
         * are written as SD records, each structure in its own format. When the writing fails,
         * reading the stream fails at its end with that error.
         */
        public ImportStream submit() throws IOException {
            PipedInputStream pipeIn = new PipedInputStream(PIPE_SIZE);
            final Writer writer = new BufferedWriter(new OutputStreamWriter(new PipedOutputStream(pipeIn), StandardCharsets.UTF_8));
            final ImportCallback callback = new ImportCallback() {
                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void setProgress(double percent) {
                    progress.getData().setProgress(percent * maxPercent / 100);
                }
            };
            MonitoredCallable<Void, PropertiesStatistics, UpdatingImportProgress> writing = (input, taskProgress) -> {
                try {
                    PropertiesStatistics stat = molProvider.writeMolecules(new SdOutputStream(writer), callback);
                    return TaskResult.success(stat, taskProgress);
                } catch (Exception e) {
                    error = e;
                    throw e;
                } finally {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        LOG.debug("the import stopped reading before the end", e);
                    }
                }
            };
            BackgroundTask<PropertiesStatistics, UpdatingImportProgress> task = taskManager.submit(writing, null, progress, null);
            InputStream in = new FilterInputStream(pipeIn) {
                @Override
                public int read() throws IOException {
                    return checked(super.read());
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return checked(super.read(b, off, len));
                }
            };
            return new ImportStream(in, task);
        }

        private int checked(int read) throws IOException {
            if (read < 0 && error != null) {
                throw new IOException("Writing the molecules failed: " + error.getMessage(), error);
            }
            return read;
        }

        /**
         * The error that stopped the writing, or null.
         */
        public Exception getError() {
            return error;
        }
    }

    /**
     * Writes each molecule as an SD record: the structure, its non-null additional data as data
     * items (dates in ISO 8601 form) and "$$$$".
     */
    private static final class SdOutputStream implements MoleculeOutputStream {
        private final Writer writer;

        SdOutputStream(Writer writer) {
            this.writer = writer;
        }

        @Override
        public void write(ChMolecule molecule, String format) throws IOException {
            String structure = format == null ? molecule.getStructure() : molecule.exportToFormat(format);
            writer.write(structure == null ? "" : CharMatcher.whitespace().trimTrailingFrom(structure));
            writer.write('\n');
            for (Map.Entry<String, Object> entry : molecule.getAdditionalData().entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    String text = value instanceof Date
                            ? new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format((Date) value) : String.valueOf(value);
                    writer.write("> <" + entry.getKey() + ">\n" + text + "\n\n");
                }
            }
            writer.write("$$$$\n");
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }
    }

    /**
     * The stream an import reads, and the task that writes into it.
     */
    public static final class ImportStream {
        private final InputStream inputStream;
        private final BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask;

        ImportStream(InputStream inputStream, BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask) {
            this.inputStream = inputStream;
            this.importTask = importTask;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public BackgroundTask<PropertiesStatistics, UpdatingImportProgress> getImportTask() {
            return importTask;
        }
    }
}
