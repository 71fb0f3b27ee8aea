/* Stand-in for the importer's source of molecules to import. */
package beldetia.jchem.importer.util;

import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import java.util.Map;

/**
 * Molecules to import, written by the provider itself into the import's stream.
 */
public interface ImportMoleculeProvider {

    /**
     * Writes every molecule into the stream, stopping early when the callback says the import
     * was canceled.
     *
     * @return statistics of the properties written, or null to let the import collect them
     */
    PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception;

    /**
     * The properties the molecules carry, by property name.
     */
    Map<String, HeaderInfo> getColumnHeaders();
}
