/* Stand-in for the database engine's check whether a structure table must be regenerated. */
package beldetia.jchem.db;

import java.sql.SQLException;

/**
 * Tells whether a structure table was made with settings older than the engine's (for example a
 * former fingerprint layout), so that its derived columns must be regenerated.
 */
public final class RegenerationChecker {

    private RegenerationChecker() {
    }

    /**
     * @return the number of pending updates of the table; 0 when none is needed
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dbProps) throws SQLException {
        return DatabaseProperties.ENGINE_VERSION.equals(dbProps.getTableProperties(tableName).get(DatabaseProperties.VERSION)) ? 0 : 1;
    }
}
