/* Stand-in for the database engine's options of a new structure table. */
package beldetia.jchem.db;

import java.util.Collections;
import java.util.Map;

/**
 * Settings for creating a structure table: its name and type, the fingerprint layout, stereo and
 * duplicate handling, the standardizer, extra column definitions and the chemical terms of those
 * columns. Table types: 0 molecules, 1 reactions, 2 any structures, 3 Markush libraries, 4 query
 * structures.
 */
public class StructureTableOptions {

    private final String name;
    private final int tableType;
    /**
     * Fingerprint length in 32-bit integers, 1024 bits by default.
     */
    private int fpNumberOfInts = 32;
    /**
     * Longest bond path put into the fingerprint.
     */
    private int fpNumberOfBonds = 7;
    /**
     * Bits set for each path.
     */
    private int fpNumberOfOnes = 2;
    private boolean absoluteStereo;
    private boolean duplicateFiltering;
    private String standardizerConfig;
    private String extraColumnDefinitions;
    private Map<String, String> chemTermColsConfig = Collections.emptyMap();

    public StructureTableOptions(String name, int tableType) {
        this.name = name;
        this.tableType = tableType;
    }

    public String getName() {
        return name;
    }

    public int getTableType() {
        return tableType;
    }

    public int getFpNumberOfInts() {
        return fpNumberOfInts;
    }

    public void setFpNumberOfInts(int fpNumberOfInts) {
        this.fpNumberOfInts = fpNumberOfInts;
    }

    public int getFpNumberOfBonds() {
        return fpNumberOfBonds;
    }

    public void setFpNumberOfBonds(int fpNumberOfBonds) {
        this.fpNumberOfBonds = fpNumberOfBonds;
    }

    public int getFpNumberOfOnes() {
        return fpNumberOfOnes;
    }

    public void setFpNumberOfOnes(int fpNumberOfOnes) {
        this.fpNumberOfOnes = fpNumberOfOnes;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    /**
     * Standardizer definition applied to the structures, or null for none.
     */
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    /**
     * Column definitions appended to the table's own columns, each starting with ",\n" (e.g.
     * ",\nA INT,\nB VARCHAR(10)"), or null for none.
     */
    public String getExtraColumnDefinitions() {
        return extraColumnDefinitions;
    }

    public void setExtraColumnDefinitions(String extraColumnDefinitions) {
        this.extraColumnDefinitions = extraColumnDefinitions;
    }

    /**
     * Chemical terms expression by extra column name.
     */
    public Map<String, String> getChemTermColsConfig() {
        return chemTermColsConfig;
    }

    public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
        this.chemTermColsConfig = chemTermColsConfig;
    }
}
