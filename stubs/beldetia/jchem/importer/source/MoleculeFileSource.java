/* Stand-in for the importer's reader of molecule files. */
package beldetia.jchem.importer.source;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.google.common.collect.Maps;
import com.google.common.io.CountingInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Reads an SD file or a SMILES file. An SD record is a structure (a molfile up to its "M  END"
 * line, or any other structure text up to the first data item) followed by data items ("> &lt;NAME&gt;"
 * and the value lines up to a blank line), and ends with "$$$$". A SMILES file holds one structure
 * a line, optionally followed by a name (property "Name"). Blank values are left out. Without a
 * given format the first lines tell: a molfile counts line, a "$$$$" line or a data item header
 * make it an SD file, else it is read as SMILES lines.
 */
public class MoleculeFileSource implements ImportSource {
    private static final int SNIFFED_LINES = 100;

    private final CountingInputStream counter;
    private final BufferedReader reader;
    private final Long length;
    private final boolean fragment;
    private final boolean sdf;
    private final Deque<ImportSourceRecord> fragments = new ArrayDeque<>();

    /**
     * @param format   "sdf", "mol", "smiles", ... or null to recognise it
     * @param length   length of the input in bytes, or null when unknown
     * @param fragment whether each fragment of a structure becomes a record of its own
     * @throws IOException for an unknown format
     */
    public MoleculeFileSource(InputStream in, String format, Long length, boolean fragment) throws IOException {
        this.counter = new CountingInputStream(in);
        this.reader = new BufferedReader(new InputStreamReader(counter, StandardCharsets.UTF_8));
        this.length = length;
        this.fragment = fragment;
        this.sdf = format == null || format.trim().isEmpty() ? sniffSdf() : isSdf(format);
    }

    private static boolean isSdf(String format) throws IOException {
        switch (format.trim().toLowerCase(Locale.ROOT)) {
            case "sdf":
            case "sd":
            case "mol":
            case "mdl":
            case "molfile":
                return true;
            case "smiles":
            case "smi":
            case "cxsmiles":
                return false;
            default:
                throw new IOException("Unsupported input format: " + format);
        }
    }

    private boolean sniffSdf() throws IOException {
        reader.mark(1 << 20);
        try {
            String line;
            for (int i = 0; i < SNIFFED_LINES && (line = reader.readLine()) != null; i++) {
                if (line.contains("V2000") || line.contains("V3000") || line.equals("$$$$") || dataKey(line) != null) {
                    return true;
                }
            }
            return false;
        } finally {
            reader.reset();
        }
    }

    /**
     * The name of a data item header line ("> <NAME>" with anything around it), else null.
     */
    private static String dataKey(String line) {
        int open = line.indexOf('<');
        int close = open < 0 ? -1 : line.indexOf('>', open);
        return line.startsWith(">") && close > open ? line.substring(open + 1, close) : null;
    }

    @Override
    public ImportSourceRecord next() throws IOException {
        if (fragments.isEmpty()) {
            ImportSourceRecord record = sdf ? nextSdf() : nextSmiles();
            if (record == null || !fragment) {
                return record;
            }
            split(record);
        }
        return fragments.poll();
    }

    private ImportSourceRecord nextSmiles() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
        } while (line.isEmpty());
        String[] parts = line.split("\\s+", 2);
        Map<String, Object> properties = Maps.newLinkedHashMap();
        if (parts.length > 1) {
            properties.put("Name", parts[1]);
        }
        return new ImportSourceRecord(parts[0], properties);
    }

    private ImportSourceRecord nextSdf() throws IOException {
        while (true) {
            StringBuilder structure = new StringBuilder();
            Map<String, Object> properties = Maps.newLinkedHashMap();
            boolean inStructure = true;
            String key = null;
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && !line.equals("$$$$")) {
                if (inStructure && dataKey(line) == null) {
                    structure.append(line).append('\n');
                    inStructure = !line.startsWith("M  END");
                } else if (key == null) {
                    inStructure = false;
                    key = dataKey(line);
                    value.setLength(0);
                } else if (line.trim().isEmpty()) {
                    putValue(properties, key, value);
                    key = null;
                } else {
                    value.append(value.length() > 0 ? "\n" : "").append(line);
                }
            }
            if (key != null) {
                putValue(properties, key, value);
            }
            String text = structure.indexOf("M  END") >= 0 ? structure.toString() : structure.toString().trim();
            if (!text.trim().isEmpty() || !properties.isEmpty()) {
                return new ImportSourceRecord(text, properties);
            }
            if (line == null) {
                return null;
            }
        }
    }

    private static void putValue(Map<String, Object> properties, String key, StringBuilder value) {
        if (value.toString().trim().length() > 0) {
            properties.put(key, value.toString());
        }
    }

    /**
     * Queues a record for each fragment of the record's structure, with the record's properties;
     * a structure that cannot be read or has one fragment stays as it is.
     */
    private void split(ImportSourceRecord record) {
        Map<String, Object> properties = Maps.newLinkedHashMap();
        for (String key : record.getAttributeKeys()) {
            properties.put(key, record.getAttribute(key));
        }
        try {
            Molecule molecule = MolImporter.importMol(record.getStructure());
            String format = record.getStructure().contains("M  END") ? "mol" : "smiles";
            if (!ConnectivityChecker.isConnected(molecule.getAtomContainer())) {
                for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(molecule.getAtomContainer()).atomContainers()) {
                    fragments.add(new ImportSourceRecord(new Molecule(part).toFormat(format), properties));
                }
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            // imported as it is, to fail as one record
        }
        fragments.add(record);
    }

    @Override
    public double getProgress() {
        return length == null || length <= 0 ? -1 : Math.min(100, 100.0 * counter.getCount() / length);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
