/* Stand-in for the chemistry toolkit's molecule importer: a small working replacement backed by CDK. */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads one molecule from text.
 * <p>
 * Formats (case does not matter, options after a ":" are ignored): {@code smiles}/{@code
 * smi}/{@code cxsmiles}, {@code smarts}/{@code cxsmarts} (a query molecule) and {@code mol}/{@code
 * mdl}/{@code molfile}/{@code sdf}/{@code sd} (V2000 or V3000, the first record of an SD file with
 * its properties). Without a format the text is recognised: text with a connection table is a
 * molfile, other text is SMILES when it is valid SMILES, else SMARTS.
 */
public final class MolImporter {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private MolImporter() {
        // utility class
    }

    /**
     * Reads a molecule, recognising its format.
     *
     * @throws IOException if the text is empty or cannot be read as a molecule
     */
    public static Molecule importMol(String structure) throws IOException {
        return importMol(structure, null);
    }

    /**
     * Reads a molecule in the given format; a null or blank format recognises it.
     *
     * @throws IOException if the text is empty, the format unknown or the text cannot be read in it
     */
    public static Molecule importMol(String structure, String format) throws IOException {
        if (structure == null || structure.trim().isEmpty()) {
            throw new IOException("Empty structure");
        }
        String text = structure.trim();
        if (format == null || format.trim().isEmpty()) {
            if (structure.contains("M  END") || structure.contains("V2000") || structure.contains("V3000")) {
                return new Molecule(readMolfile(structure));
            }
            try {
                // strict: a SMARTS text such as [#6][OX2H] is no SMILES with placeholder atoms
                return new Molecule(readSmiles(text, true));
            } catch (IOException e) {
                return new Molecule(readSmarts(text));
            }
        }
        switch (Molecule.formatName(format)) {
            case "smiles":
            case "smi":
            case "cxsmiles":
                return new Molecule(readSmiles(text, false));
            case "smarts":
            case "cxsmarts":
                return new Molecule(readSmarts(text));
            case "mol":
            case "mdl":
            case "molfile":
            case "sdf":
            case "sd":
                return new Molecule(readMolfile(structure));
            default:
                throw new IOException("Unsupported molecule format: " + format);
        }
    }

    private static IAtomContainer readSmiles(String smiles, boolean strict) throws IOException {
        try {
            SmilesParser parser = new SmilesParser(BUILDER);
            parser.setStrict(strict);
            return parser.parseSmiles(smiles);
        } catch (CDKException e) {
            throw new IOException("Cannot read SMILES: " + e.getMessage(), e);
        }
    }

    private static IAtomContainer readSmarts(String smarts) throws IOException {
        IAtomContainer query = BUILDER.newAtomContainer();
        if (!Smarts.parse(query, smarts)) {
            throw new IOException("Cannot read SMARTS: " + Smarts.getLastErrorMesg());
        }
        return query;
    }

    private static IAtomContainer readMolfile(String molfile) throws IOException {
        try (IteratingSDFReader reader = new IteratingSDFReader(new StringReader(molfile), BUILDER)) {
            if (!reader.hasNext()) {
                throw new IOException("Cannot read molfile");
            }
            return reader.next();
        }
    }
}
