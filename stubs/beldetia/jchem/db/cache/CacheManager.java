/* Stand-in for the database engine's in-memory cache of structure tables used by searches. */
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Keeps the search data (fingerprints and structures) of structure tables in memory, one entry
 * per database and table.
 */
public enum CacheManager {
    INSTANCE;

    public boolean isCacheLoaded(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    public boolean isCacheLoadStarted(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * @param synchronous whether to return only when the table is loaded
     */
    public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean synchronous) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    public void unloadCache(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }
}
