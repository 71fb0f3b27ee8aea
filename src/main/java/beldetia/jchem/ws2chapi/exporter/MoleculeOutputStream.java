package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;

import java.io.IOException;

/**
 * Destination of a stream of molecules, each written with its additional data (for example into
 * a molecule file read by an import).
 */
public interface MoleculeOutputStream {

    /**
     * Writes one molecule, its structure in the given format; a null format keeps the molecule's
     * own format.
     */
    void write(ChMolecule molecule, String format) throws IOException;

    /**
     * Passes the molecules written so far on to the destination.
     */
    void flush() throws IOException;
}
