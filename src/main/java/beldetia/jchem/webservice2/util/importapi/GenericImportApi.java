package beldetia.jchem.webservice2.util.importapi;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

/**
 * The target side of an import, driven by {@link beldetia.jchem.webservice2.util.importutil.ImportMol}:
 * it provides the table, writes the records into it and may add a follow-up step.
 *
 * @param <T> table type
 * @param <P> progress data type
 * @param <I> import parameters type
 */
public interface GenericImportApi<T, P, I extends CommonImportParameters> {

    /**
     * Creates a new table for the import, or returns the existing one.
     */
    T createOrGetTable(ImportFormatInformation impConf, I parameters, boolean createNew) throws Exception;

    /**
     * Writes every record of the source into the table, reporting into the progress.
     *
     * @return statistics of the imported properties, or null when none were collected
     */
    PropertiesStatistics doImport(T table, ImportSource importSource, TaskProgress<? extends P> callback,
                                  ImportFormatInformation impConf, I parameters) throws Exception;

    /**
     * The step to run after the import, or null when there is none.
     *
     * @param waitFor the import task the step is chained after, or null when the step learns it
     *                from {@link ImportTask#submitParallel}
     */
    ImportTask<Void, P> getPostProcessTask(PropertiesStatistics propertiesStatistics, BackgroundTask<?, P> waitFor,
                                           TaskProgress<? extends P> callback, I parameters);

    /**
     * Share of the overall progress, in percent, that the follow-up step reports into.
     */
    double getPostProcessPercent();
}
