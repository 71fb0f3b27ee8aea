/* Stand-in for the database engine's molecular descriptor tables of a structure table. */
package beldetia.jchem.db;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Manages the molecular descriptor tables of one structure table: each holds a descriptor (such
 * as a fingerprint) of every row, made by a named descriptor configuration. The descriptors that
 * need these tables (ECFP/FCFP) are licensed and no licence is ever installed, so making or filling
 * one is refused and no structure table has any.
 */
public class MDTableHandler {

    public MDTableHandler(ConnectionHandler connectionHandler, String structureTableName) throws SQLException {
    }

    /**
     * Names of the descriptors that have a table: none, as none can be made.
     */
    public String[] getMolecularDescriptors() throws SQLException {
        return new String[0];
    }

    /**
     * Whether the descriptor table is complete and made with its current configuration; false, as
     * there is no such table.
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        return false;
    }

    /**
     * Creates an empty descriptor table: refused, the descriptor licence being missing.
     *
     * @param type           descriptor type, e.g. "ECFP"
     * @param config         descriptor configuration (XML)
     * @param updateOnInsert whether rows written later get their descriptor at once
     */
    public void createMDTable(String descriptorName, String type, String config, String comment, boolean updateOnInsert)
            throws SQLException {
        checkLicense(type);
    }

    /**
     * Calculates the descriptor of every row that has none yet: refused like {@link #createMDTable}.
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
        checkLicense(descriptorName);
    }

    private static void checkLicense(String descriptor) throws SQLException {
        try {
            LicenseHandler.getInstance().checkLicense("ECFP/FCFP");
        } catch (LicenseException e) {
            throw new SQLException("Descriptor table of " + descriptor + " refused: " + e.getMessage(), e);
        }
    }
}
