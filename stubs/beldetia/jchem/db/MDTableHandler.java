/* Stand-in for the database engine's molecular descriptor tables of a structure table. */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Manages the molecular descriptor tables of one structure table: each holds a descriptor (such
 * as a fingerprint) of every row, made by a named descriptor configuration.
 */
public class MDTableHandler {

    private final ConnectionHandler connectionHandler;
    private final String structureTableName;

    public MDTableHandler(ConnectionHandler connectionHandler, String structureTableName) throws SQLException {
        this.connectionHandler = connectionHandler;
        this.structureTableName = structureTableName;
    }

    /**
     * Names of the descriptors that have a table.
     */
    public String[] getMolecularDescriptors() throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * Whether the descriptor table is complete and made with its current configuration.
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * Creates an empty descriptor table.
     *
     * @param type           descriptor type, e.g. "ECFP"
     * @param config         descriptor configuration (XML)
     * @param updateOnInsert whether rows written later get their descriptor at once
     */
    public void createMDTable(String descriptorName, String type, String config, String comment, boolean updateOnInsert)
            throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * Calculates the descriptor of every row that has none yet.
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }
}
