package beldetia.jchem.ws2base.dto;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A molecule of a table row or of a computation: its structure as text with the text's format
 * (null when it is to be recognised), its additional data (column values) and the row it came
 * from. The structure is read into a {@link Molecule} only when asked for. A painted form (the
 * search hit highlighted) may be attached, computed when first asked for.
 */
public class ChMolecule {

    /**
     * Format a molecule is written in when it was given as a molecule object.
     */
    private static final String DEFAULT_FORMAT = "mrv";

    private String structure;

    private String structureFormat;

    private Map<String, Object> additionalData = new LinkedHashMap<>();

    private ChProcessResultItem processResult;

    private transient Molecule molecule;

    private transient MemoizedValue<ChMolecule> paintedMolecule;

    /**
     * A molecule of the given row (null when not known), without a structure yet.
     */
    public ChMolecule(ChProcessResultItem processResult) {
        this.processResult = processResult;
    }

    /**
     * The molecule written in "mrv" format.
     */
    public ChMolecule(Molecule molecule) {
        this.structure = molecule.toFormat(DEFAULT_FORMAT);
        this.structureFormat = DEFAULT_FORMAT;
        this.molecule = molecule;
    }

    public ChMolecule(String structure, String structureFormat) {
        setStructure(structure, structureFormat);
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure, String structureFormat) {
        this.structure = structure;
        this.structureFormat = structureFormat;
        this.molecule = null;
    }

    /**
     * The structure as UTF-8 encoded text, as read from a binary structure column.
     */
    public void setStructure(byte[] structure, String structureFormat) {
        setStructure(structure == null ? null : new String(structure, StandardCharsets.UTF_8), structureFormat);
    }

    public String getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(String structureFormat) {
        this.structureFormat = structureFormat;
    }

    /**
     * The structure read into a molecule, null when there is no structure.
     *
     * @throws IOException if the structure cannot be read
     */
    public Molecule getMolecule() throws IOException {
        if (molecule == null && structure != null && !structure.trim().isEmpty()) {
            molecule = MolImporter.importMol(structure, structureFormat);
        }
        return molecule;
    }

    /**
     * The structure in the given format, null when there is no structure.
     *
     * @throws IOException if the structure cannot be read or written in that format
     */
    public String exportToFormat(String format) throws IOException {
        if (structure != null && format.equalsIgnoreCase(structureFormat)) {
            return structure;
        }
        Molecule mol = getMolecule();
        if (mol == null) {
            return null;
        }
        try {
            return mol.toFormat(format);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The structure in the given format as UTF-8 encoded bytes, null when there is no structure.
     *
     * @throws IOException if the structure cannot be read or written in that format
     */
    public byte[] exportToBinaryFormat(String format) throws IOException {
        String text = exportToFormat(format);
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Modifiable additional data by column name; never null.
     */
    public Map<String, Object> getAdditionalData() {
        if (additionalData == null) {
            additionalData = new LinkedHashMap<>();
        }
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * The row this molecule came from; null when not from a row.
     */
    public ChProcessResultItem getProcessResult() {
        return processResult;
    }

    /**
     * The molecule with the search hit painted on it; null when not painted.
     */
    public MemoizedValue<ChMolecule> getPaintedMolecule() {
        return paintedMolecule;
    }

    public void setPaintedMolecule(MemoizedValue<ChMolecule> paintedMolecule) {
        this.paintedMolecule = paintedMolecule;
    }
}
