/* Stand-in for the simple database API's import capability of a database or table handler. */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

/**
 * Imports molecules into the database or table behind the handler.
 */
public interface ImportCapable {

    /**
     * Imports the provider's molecules. With async the response only points to the import monitor;
     * otherwise it holds the full result.
     */
    ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async);

    /**
     * The share of the progress range (0-100) that the upload part of an import takes.
     */
    double getMaxUploadPercent();
}
