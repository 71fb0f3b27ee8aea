/* Stand-in for the database engine's structure table writer: inserts, updates, deletes and recalculations. */
package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes one row of a structure table: the structure, whose derived columns (formula, weight,
 * fingerprints, chemical terms, ...) are computed on {@link #execute(boolean)}, and the values of
 * the additional columns. Its static methods create and drop structure tables, delete rows and
 * recalculate the derived columns.
 */
public class UpdateHandler {

    /**
     * Mode that updates the row of the given id.
     */
    public static final int UPDATE = 0;
    /**
     * Mode that inserts a new row.
     */
    public static final int INSERT = 1;

    private final ConnectionHandler connectionHandler;
    private final int mode;
    private final String tableName;
    private final String additionalColumns;
    private final Map<Integer, Object> additionalValues = new HashMap<>();
    private final Map<Integer, Integer> additionalTypes = new HashMap<>();
    private Integer id;
    private String structure;
    private boolean ignoreChemicalTermsExceptions;

    /**
     * @param mode              {@link #INSERT} or {@link #UPDATE}
     * @param additionalColumns comma separated names of the additional columns written, or null
     */
    public UpdateHandler(ConnectionHandler connectionHandler, int mode, String tableName, String additionalColumns) throws SQLException {
        if (mode != INSERT && mode != UPDATE) {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        this.connectionHandler = connectionHandler;
        this.mode = mode;
        this.tableName = tableName;
        this.additionalColumns = additionalColumns;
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
     * Writes the row.
     *
     * @param returnId whether to read back the id of an inserted row
     * @return the id of the written row
     */
    public int execute(boolean returnId) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 4");
    }

    /**
     * Releases the handler. The values are only held in memory until {@link #execute(boolean)}, so
     * there is nothing to release yet.
     */
    public void close() throws SQLException {
        additionalValues.clear();
        additionalTypes.clear();
    }

    public static void createStructureTable(ConnectionHandler connectionHandler, StructureTableOptions options) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    public static void dropStructureTable(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    public static void deleteRow(ConnectionHandler connectionHandler, String tableName, int id) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 4");
    }

    /**
     * Deletes the rows selected by the where clause ("where ..."), or all rows when it is null.
     */
    public static void deleteRows(ConnectionHandler connectionHandler, String tableName, String whereStatement) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 4");
    }

    /**
     * Recalculates the values of the given chemical terms columns.
     *
     * @return whether every row was recalculated
     */
    public static boolean recalculateCTColumns(ConnectionHandler connectionHandler, String tableName, String[] columns,
                                               ProgressWriter progressWriter) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    /**
     * Recalculates the molecular descriptor tables of the structure table.
     *
     * @return whether every row was recalculated
     */
    public static boolean recalculateMDTables(ConnectionHandler connectionHandler, String tableName,
                                              ProgressWriter progressWriter) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 7");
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
        throw new UnsupportedOperationException("TODO: issue 7");
    }

    /**
     * Recalculates every structure-derived column, chemical terms included.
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
        throw new UnsupportedOperationException("TODO: issue 7");
    }
}
