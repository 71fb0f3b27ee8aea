package beldetia.jchem.ws2chapi;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;

import java.io.InputStream;

/**
 * Something molecules can be imported into: a database (into a new table) or a table.
 */
public interface ChImportable {

    ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in, Long contentLength,
            ImportParameters importParameters, TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception;

    boolean supportsImportWithBlobExtract();
}
