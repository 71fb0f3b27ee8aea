/* Stand-in for the database engine's structure table writer: inserts, updates, deletes and recalculations. */
package beldetia.jchem.db;

import beldetia.formats.MolImporter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Writes one row of a structure table: the structure, whose derived columns (formula, weight,
 * fingerprints, chemical terms, ...) are computed on {@link #execute(boolean)}, and the values of
 * the additional columns. Its static methods create and drop structure tables, delete rows and
 * recalculate the derived columns.
 */
public class UpdateHandler {

    private static final int UPDATE = 0;
    /**
     * Mode that inserts a new row; 0 updates the row of the given id.
     */
    public static final int INSERT = 1;

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));
    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    private final ConnectionHandler connectionHandler;
    private final int mode;
    private final String tableName;
    private final Map<String, String> settings;
    private final List<String> additional = new ArrayList<>();
    private final Map<Integer, Object> additionalValues = new HashMap<>();
    private final Map<Integer, Integer> additionalTypes = new HashMap<>();
    private Integer id;
    private String structure;
    private boolean ignoreChemicalTermsExceptions;

    /**
     * @param mode              {@link #INSERT} or 0 (update)
     * @param additionalColumns comma separated names of the additional columns written, or null
     * @throws SQLException also when the table is not a structure table
     */
    public UpdateHandler(ConnectionHandler connectionHandler, int mode, String tableName, String additionalColumns) throws SQLException {
        this.connectionHandler = connectionHandler;
        this.mode = mode;
        this.tableName = tableName;
        this.settings = tableProperties(connectionHandler, tableName);
        if (additionalColumns != null) {
            for (String column : additionalColumns.split(",")) {
                if (!column.trim().isEmpty()) {
                    additional.add(column.trim());
                }
            }
        }
    }

    /**
     * The id of the row to update.
     */
    public void setID(int id) {
        this.id = id;
    }

    /**
     * The structure in any format the molecule importer reads.
     */
    public void setStructure(String structure) {
        this.structure = structure;
    }

    /**
     * Sets the value of the index-th (1-based) column of the additional column list.
     *
     * @param sqlType the JDBC type ({@link java.sql.Types}) to bind the value as
     */
    public void setValueForAdditionalColumn(int index, Object value, int sqlType) throws SQLException {
        additionalValues.put(index, value);
        additionalTypes.put(index, sqlType);
    }

    /**
     * When set, a chemical terms expression that fails leaves its column empty instead of failing
     * the write.
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignoreChemicalTermsExceptions) {
        this.ignoreChemicalTermsExceptions = ignoreChemicalTermsExceptions;
    }

    /**
     * Writes the row: the structure, the columns derived from it, the chemical terms columns of the
     * table and the additional columns.
     *
     * @param returnId whether to read back the id of an inserted row
     * @return the id of the written row (0 for an insert when returnId is false)
     * @throws SQLException also when the structure cannot be read, the id of an update names no
     *                      row, or the table filters duplicates and holds the structure
     */
    public int execute(boolean returnId) throws SQLException {
        Connection connection = connectionHandler.getConnection();
        IAtomContainer prepared = readPrepared(structure);
        Map<String, Object> own = new LinkedHashMap<>();
        own.put("cd_structure", structure.getBytes(StandardCharsets.UTF_8));
        own.putAll(structureColumns(prepared, settings));
        own.put("cd_timestamp", new Timestamp(System.currentTimeMillis()));
        if (Boolean.parseBoolean(settings.get(DatabaseProperties.DUPLICATE_FILTERING))) {
            checkDuplicate(connection, (String) own.get("cd_smiles"), (Integer) own.get("cd_hash"));
        }

        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : own.entrySet()) {
            columns.add(quote(entry.getKey()));
            values.add(entry.getValue());
        }
        Map<String, Object> chemTerms = chemicalTermsValues(DatabaseProperties.chemTerms(settings), prepared, ignoreChemicalTermsExceptions);
        for (Map.Entry<String, Object> entry : chemTerms.entrySet()) {
            if (additional.stream().noneMatch(entry.getKey()::equalsIgnoreCase)) {
                columns.add(entry.getKey());
                values.add(entry.getValue());
            }
        }
        int firstAdditional = values.size() + 1;
        columns.addAll(additional);

        String sql;
        if (mode == INSERT) {
            sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        } else {
            sql = "UPDATE " + tableName + " SET " + String.join(" = ?, ", columns) + " = ? WHERE \"cd_id\" = ?";
        }
        try (PreparedStatement ps = returnId && mode == INSERT
                ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            for (int i = 1; i <= additional.size(); i++) {
                Object value = additionalValues.get(i);
                Integer type = additionalTypes.get(i);
                if (value == null) {
                    ps.setNull(firstAdditional + i - 1, type == null ? Types.NULL : type);
                } else {
                    ps.setObject(firstAdditional + i - 1, value, type);
                }
            }
            if (mode == UPDATE) {
                ps.setInt(columns.size() + 1, id);
                if (ps.executeUpdate() == 0) {
                    throw new SQLException("No row with cd_id " + id + " in " + tableName);
                }
                return id;
            }
            ps.executeUpdate();
            if (!returnId) {
                return 0;
            }
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("No id generated for the new row of " + tableName);
                }
                return keys.getInt(1);
            }
        }
    }

    private void checkDuplicate(Connection connection, String smiles, int hash) throws SQLException {
        String sql = "SELECT \"cd_id\" FROM " + tableName + " WHERE \"cd_hash\" = ? AND \"cd_smiles\" = ?"
                + (mode == UPDATE ? " AND \"cd_id\" <> ?" : "");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, hash);
            ps.setString(2, smiles);
            if (mode == UPDATE) {
                ps.setInt(3, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException("Duplicate structure, already stored with cd_id " + rs.getInt(1) + " in " + tableName);
                }
            }
        }
    }

    /**
     * Releases the handler: nothing to release, the values being held in memory only.
     */
    public void close() throws SQLException {
    }

    /**
     * Creates the structure table (its own columns, quoted lower case: cd_id, cd_structure,
     * cd_smiles, cd_formula, cd_sortable_formula, cd_molweight, cd_hash, cd_flags, cd_timestamp,
     * cd_fp1..N; then the extra columns) and registers it with its settings in the property table,
     * which is created when missing.
     */
    public static void createStructureTable(ConnectionHandler connectionHandler, StructureTableOptions options) throws SQLException {
        DatabaseProperties properties = new DatabaseProperties(connectionHandler, true);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(options.getName()).append(" (\n"
                + "\"cd_id\" INT AUTO_INCREMENT PRIMARY KEY,\n\"cd_structure\" BLOB,\n\"cd_smiles\" VARCHAR(4000),\n"
                + "\"cd_formula\" VARCHAR(200),\n\"cd_sortable_formula\" VARCHAR(500),\n\"cd_molweight\" DOUBLE,\n"
                + "\"cd_hash\" INT,\n\"cd_flags\" VARCHAR(20),\n\"cd_timestamp\" TIMESTAMP");
        for (int i = 1; i <= options.getFpNumberOfInts(); i++) {
            sql.append(",\n").append(quote("cd_fp" + i)).append(" INT");
        }
        if (options.getExtraColumnDefinitions() != null) {
            sql.append(options.getExtraColumnDefinitions());
        }
        sql.append("\n)");
        execute(connectionHandler.getConnection(), sql.toString());

        String name = options.getName();
        properties.setTableProperty(name, DatabaseProperties.TYPE, String.valueOf(options.getTableType()));
        properties.setTableProperty(name, DatabaseProperties.FP_INTS, String.valueOf(options.getFpNumberOfInts()));
        properties.setTableProperty(name, DatabaseProperties.FP_BONDS, String.valueOf(options.getFpNumberOfBonds()));
        properties.setTableProperty(name, DatabaseProperties.FP_ONES, String.valueOf(options.getFpNumberOfOnes()));
        properties.setTableProperty(name, DatabaseProperties.ABSOLUTE_STEREO, String.valueOf(options.isAbsoluteStereo()));
        properties.setTableProperty(name, DatabaseProperties.DUPLICATE_FILTERING, String.valueOf(options.isDuplicateFiltering()));
        properties.setTableProperty(name, DatabaseProperties.VERSION, DatabaseProperties.ENGINE_VERSION);
        if (options.getStandardizerConfig() != null) {
            properties.setTableProperty(name, DatabaseProperties.STANDARDIZER, options.getStandardizerConfig());
        }
        for (Map.Entry<String, String> chemTerm : options.getChemTermColsConfig().entrySet()) {
            properties.setChemTermForColumn(name, chemTerm.getKey(), chemTerm.getValue());
        }
    }

    /**
     * Drops the table and removes its keys from the property table.
     */
    public static void dropStructureTable(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        execute(connectionHandler.getConnection(), "DROP TABLE " + tableName);
        new DatabaseProperties(connectionHandler, false).deleteTable(tableName);
    }

    public static void deleteRow(ConnectionHandler connectionHandler, String tableName, int id) throws SQLException {
        try (PreparedStatement ps = connectionHandler.getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE \"cd_id\" = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the rows selected by the where clause ("where ..."), or all rows when it is null.
     */
    public static void deleteRows(ConnectionHandler connectionHandler, String tableName, String whereStatement) throws SQLException {
        execute(connectionHandler.getConnection(), "DELETE FROM " + tableName + (whereStatement == null ? "" : " " + whereStatement));
    }

    /**
     * Recalculates the values of the given chemical terms columns.
     *
     * @return whether every row was recalculated
     * @throws SQLException also when a column has no chemical terms expression
     */
    public static boolean recalculateCTColumns(ConnectionHandler connectionHandler, String tableName, String[] columns,
                                               ProgressWriter progressWriter) throws SQLException {
        DatabaseProperties properties = new DatabaseProperties(connectionHandler, false);
        Map<String, String> all = DatabaseProperties.chemTerms(properties.getTableProperties(tableName));
        Map<String, String> expressions = new LinkedHashMap<>();
        for (String column : columns) {
            String expression = all.get(properties.storedName(column));
            if (expression == null) {
                throw new SQLException("No chemical terms expression for column " + column + " of " + tableName);
            }
            expressions.put(column, expression);
        }
        return recalculate(connectionHandler, tableName, null, expressions, false, null, null, false, progressWriter);
    }

    /**
     * Recalculates the molecular descriptor tables of the structure table: there are none, as
     * {@link MDTableHandler} can make none, so the run is reported as its one step done.
     *
     * @return true
     */
    public static boolean recalculateMDTables(ConnectionHandler connectionHandler, String tableName,
                                              ProgressWriter progressWriter) throws SQLException {
        progressWriter.setMaximum(1);
        progressWriter.incProgress();
        return true;
    }

    /**
     * Recalculates the structure-derived columns except the chemical terms columns.
     *
     * @param stopOnError whether the first failing row stops the run; otherwise each failure is
     *                    reported to the progress writer as the error message "Error at
     *                    molecule with cd_id: N" and the run goes on
     * @param fromId      first row id to recalculate, or null from the first row
     * @param toId        last row id to recalculate, or null to the last row
     * @return whether every row was recalculated
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler connectionHandler, String tableName, boolean stopOnError,
                                                      Integer fromId, Integer toId, ProgressWriter progressWriter) throws SQLException {
        return recalculate(connectionHandler, tableName, tableProperties(connectionHandler, tableName), Collections.emptyMap(),
                stopOnError, fromId, toId, false, progressWriter);
    }

    /**
     * Recalculates every structure-derived column, chemical terms included. A run over the whole
     * table also marks the table as made by the current engine version.
     *
     * @param stopOnError     whether the first failing row stops the run; otherwise each failure
     *                        is reported to the progress writer as the error message "Error
     *                        at molecule with cd_id: N" and the run goes on
     * @param fromId          first row id to recalculate, or null from the first row
     * @param toId            last row id to recalculate, or null to the last row
     * @param updateTimestamp whether recalculated rows get a new cd_timestamp
     * @return whether every row was recalculated
     */
    public static boolean recalculateTable(ConnectionHandler connectionHandler, String tableName, boolean stopOnError,
                                           Integer fromId, Integer toId, boolean updateTimestamp,
                                           ProgressWriter progressWriter) throws SQLException {
        Map<String, String> settings = tableProperties(connectionHandler, tableName);
        boolean result = recalculate(connectionHandler, tableName, settings, DatabaseProperties.chemTerms(settings), stopOnError, fromId, toId,
                updateTimestamp, progressWriter);
        if (fromId == null && toId == null) {
            new DatabaseProperties(connectionHandler, false).setTableProperty(tableName, DatabaseProperties.VERSION, DatabaseProperties.ENGINE_VERSION);
        }
        return result;
    }

    private static Map<String, String> tableProperties(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        Map<String, String> settings = new DatabaseProperties(connectionHandler, false).getTableProperties(tableName);
        if (!settings.containsKey(DatabaseProperties.TYPE)) {
            throw new SQLException("Not a structure table: " + tableName);
        }
        return settings;
    }

    /**
     * Rewrites the derived columns (the own ones when the table settings are given, and the given
     * chemical terms columns) of the rows between the ids, row by row in id order. Rows without a
     * structure have nothing to derive and are left out.
     */
    private static boolean recalculate(ConnectionHandler connectionHandler, String tableName, Map<String, String> settings,
                                       Map<String, String> expressions, boolean stopOnError, Integer fromId, Integer toId,
                                       boolean updateTimestamp, ProgressWriter progressWriter) throws SQLException {
        Connection connection = connectionHandler.getConnection();
        String where = " WHERE \"cd_id\" >= ? AND \"cd_id\" <= ? AND \"cd_structure\" IS NOT NULL";
        int from = fromId == null ? Integer.MIN_VALUE : fromId;
        int to = toId == null ? Integer.MAX_VALUE : toId;
        try (PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName + where)) {
            count.setInt(1, from);
            count.setInt(2, to);
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                progressWriter.setMaximum(rs.getLong(1));
            }
        }
        boolean allDone = true;
        try (PreparedStatement select = connection.prepareStatement("SELECT \"cd_id\", \"cd_structure\" FROM " + tableName + where
                + " ORDER BY \"cd_id\"")) {
            select.setInt(1, from);
            select.setInt(2, to);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    try {
                        IAtomContainer prepared = readPrepared(new String(rs.getBytes(2), StandardCharsets.UTF_8));
                        Map<String, Object> values = new LinkedHashMap<>();
                        if (settings != null) {
                            for (Map.Entry<String, Object> entry : structureColumns(prepared, settings).entrySet()) {
                                values.put(quote(entry.getKey()), entry.getValue());
                            }
                        }
                        if (updateTimestamp) {
                            values.put(quote("cd_timestamp"), new Timestamp(System.currentTimeMillis()));
                        }
                        values.putAll(chemicalTermsValues(expressions, prepared, false));
                        if (!values.isEmpty()) {
                            updateRow(connection, tableName, id, values);
                        }
                    } catch (SQLException e) {
                        if (stopOnError) {
                            throw e;
                        }
                        allDone = false;
                        progressWriter.addMessage(ProgressWriter.SEVERITY_ERROR, "Error at molecule with cd_id: " + id, e);
                    }
                    progressWriter.incProgress();
                }
            }
        }
        return allDone;
    }

    private static void updateRow(Connection connection, String tableName, int id, Map<String, Object> values) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE " + tableName + " SET "
                + String.join(" = ?, ", values.keySet()) + " = ? WHERE \"cd_id\" = ?")) {
            int i = 1;
            for (Object value : values.values()) {
                ps.setObject(i++, value);
            }
            ps.setInt(i, id);
            ps.executeUpdate();
        }
    }

    /**
     * Reads a structure in any format the molecule importer recognises.
     */
    static Molecule importStructure(String structure) throws SQLException {
        try {
            return MolImporter.importMol(structure);
        } catch (IOException e) {
            throw new SQLException("Cannot read structure: " + e.getMessage(), e);
        }
    }

    /**
     * The values of the columns derived from a prepared structure, by column name: cd_smiles,
     * cd_formula, cd_sortable_formula, cd_molweight, cd_hash and cd_fp1..cd_fpN.
     */
    private static Map<String, Object> structureColumns(IAtomContainer prepared, Map<String, String> settings) throws SQLException {
        try {
            String smiles = canonicalSmiles(prepared);
            IMolecularFormula molecularFormula = MolecularFormulaManipulator.getMolecularFormula(prepared);
            String formula = MolecularFormulaManipulator.getString(molecularFormula);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("cd_smiles", smiles);
            values.put("cd_formula", formula);
            values.put("cd_sortable_formula", sortableFormula(formula));
            values.put("cd_molweight", MolecularFormulaManipulator.getMass(molecularFormula, MolecularFormulaManipulator.MolWeight));
            values.put("cd_hash", smiles.hashCode());
            int[] fingerprint = fingerprint(prepared, settings);
            for (int i = 0; i < fingerprint.length; i++) {
                values.put("cd_fp" + (i + 1), fingerprint[i]);
            }
            return values;
        } catch (CDKException | RuntimeException e) {
            throw new SQLException("Cannot process structure: " + e.getMessage(), e);
        }
    }

    /**
     * A copy of the molecule without its non-essential hydrogens and with aromaticity perceived,
     * the form the derived columns are computed from.
     */
    public static IAtomContainer prepare(Molecule molecule) throws CDKException {
        IAtomContainer container = AtomContainerManipulator.suppressHydrogens(molecule.clone().getAtomContainer());
        AROMATICITY.apply(container);
        return container;
    }

    /**
     * Reads a structure and prepares it.
     */
    private static IAtomContainer readPrepared(String structure) throws SQLException {
        try {
            return prepare(importStructure(structure));
        } catch (CDKException | RuntimeException e) {
            throw new SQLException("Cannot process structure: " + e.getMessage(), e);
        }
    }

    /**
     * Canonical SMILES with aromatic symbols (stereo and isotopes left out), of a prepared molecule.
     */
    static String canonicalSmiles(IAtomContainer prepared) throws CDKException {
        return new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(prepared);
    }

    /**
     * The path fingerprint of a prepared molecule in the table's fpInts words over paths of up to
     * fpBonds bonds: bit i is bit i % 32 of word i / 32.
     */
    static int[] fingerprint(IAtomContainer prepared, Map<String, String> settings) throws CDKException {
        int fpNumberOfInts = Integer.parseInt(settings.get(DatabaseProperties.FP_INTS));
        BitSet bits = new PathFingerprinter(fpNumberOfInts * 32, Integer.parseInt(settings.get(DatabaseProperties.FP_BONDS))).bits(prepared);
        int[] words = new int[fpNumberOfInts];
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            words[i / 32] |= 1 << (i % 32);
        }
        return words;
    }

    /**
     * The formula written element by element as the symbol padded to two characters and the count
     * in five digits, so that formulas sort element by element, e.g. "C2H6O" gives "C 00002H 00006O 00001".
     */
    static String sortableFormula(String formula) {
        StringBuilder sb = new StringBuilder();
        Matcher matcher = ELEMENT_COUNT.matcher(formula);
        while (matcher.find()) {
            sb.append(String.format("%-2s%05d", matcher.group(1), matcher.group(2).isEmpty() ? 1 : Integer.parseInt(matcher.group(2))));
        }
        return sb.toString();
    }

    /**
     * The values of the chemical terms columns of a table for a prepared molecule, by column name.
     * When ignoreExceptions is set, an expression that fails leaves its column null.
     */
    private static Map<String, Object> chemicalTermsValues(Map<String, String> expressions, IAtomContainer prepared, boolean ignoreExceptions)
            throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : expressions.entrySet()) {
            try {
                values.put(entry.getKey(), ChemicalTermsEvaluator.evaluate(entry.getValue(), prepared));
            } catch (ParseException | RuntimeException e) {
                if (!ignoreExceptions) {
                    throw new SQLException("Cannot calculate chemical terms column " + entry.getKey() + ": " + e.getMessage(), e);
                }
                values.put(entry.getKey(), null);
            }
        }
        return values;
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * CDK's path fingerprint, encoded on a molecule whose aromaticity is already perceived (the
     * public entry points first type the atoms, which needs a dictionary module that is not on the
     * class path). The descriptors' CFP uses it too.
     */
    public static final class PathFingerprinter extends Fingerprinter {
        public PathFingerprinter(int size, int searchDepth) {
            super(size, searchDepth);
        }

        public BitSet bits(IAtomContainer prepared) throws CDKException {
            BitSet bits = new BitSet(getSize());
            encodePaths(prepared, getSearchDepth(), bits, getSize());
            return bits;
        }
    }
}
