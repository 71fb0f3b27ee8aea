/* Stand-in for the database engine's in-memory cache of structure tables used by searches. */
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Keeps the search data (fingerprints and structures) of structure tables in memory, one entry
 * per database and table. A table is known by its name without schema, so "PUBLIC.MOLS" and
 * "MOLS" are one entry.
 */
public enum CacheManager {
    INSTANCE;

    /**
     * Search data of one row: its id, structure hash, canonical SMILES and fingerprint.
     */
    public static final class Row {
        public final int id;
        public final Integer hash;
        public final String smiles;
        public final int[] fingerprint;

        Row(int id, Integer hash, String smiles, int[] fingerprint) {
            this.id = id;
            this.hash = hash;
            this.smiles = smiles;
            this.fingerprint = fingerprint;
        }
    }

    private final Map<String, CompletableFuture<Map<Integer, Row>>> entries = new ConcurrentHashMap<>();

    public boolean isCacheLoaded(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        CompletableFuture<Map<Integer, Row>> entry = entries.get(key(connectionHandler, tableName));
        return entry != null && entry.isDone();
    }

    public boolean isCacheLoadStarted(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        CompletableFuture<Map<Integer, Row>> entry = entries.get(key(connectionHandler, tableName));
        return entry != null && !entry.isDone();
    }

    /**
     * Loads the table's rows on the calling thread, or waits for a load another caller started;
     * returns when the table is loaded.
     *
     * @param synchronous not used: the load is always synchronous
     */
    public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean synchronous) throws SQLException {
        String key = key(connectionHandler, tableName);
        CompletableFuture<Map<Integer, Row>> entry = new CompletableFuture<>();
        CompletableFuture<Map<Integer, Row>> running = entries.putIfAbsent(key, entry);
        if (running == null) {
            try {
                entry.complete(readRows(connectionHandler.getConnection(), tableName));
            } catch (SQLException | RuntimeException e) {
                entries.remove(key, entry);
                entry.completeExceptionally(e);
                throw e;
            }
            return;
        }
        try {
            running.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while loading the cache of " + tableName, e);
        } catch (ExecutionException e) {
            throw new SQLException("Cannot load the cache of " + tableName + ": " + e.getCause().getMessage(), e.getCause());
        }
    }

    public void unloadCache(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        entries.remove(key(connectionHandler, tableName));
    }

    /**
     * The search data of every row of the table by id. A loaded cache is used when the table's ids
     * and structure hashes are still those cached; otherwise (rows written since) it is read again.
     * Without a loaded cache the rows are read from the table.
     */
    public Map<Integer, Row> rows(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        String key = key(connectionHandler, tableName);
        CompletableFuture<Map<Integer, Row>> entry = entries.get(key);
        Connection connection = connectionHandler.getConnection();
        if (entry == null || !entry.isDone() || entry.isCompletedExceptionally()) {
            return readRows(connection, tableName);
        }
        Map<Integer, Row> cached = entry.join();
        int count = 0;
        boolean current = true;
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT \"cd_id\", \"cd_hash\" FROM " + tableName)) {
            while (current && rs.next()) {
                Row row = cached.get(rs.getInt(1));
                current = row != null && Objects.equals(row.hash, (Integer) rs.getObject(2));
                count++;
            }
        }
        if (current && count == cached.size()) {
            return cached;
        }
        Map<Integer, Row> rows = readRows(connection, tableName);
        entries.replace(key, entry, CompletableFuture.completedFuture(rows));
        return rows;
    }

    private static Map<Integer, Row> readRows(Connection connection, String tableName) throws SQLException {
        List<String> fpColumns = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (meta.getColumnName(i).startsWith("cd_fp")) {
                    fpColumns.add("\"" + meta.getColumnName(i) + "\"");
                }
            }
        }
        Map<Integer, Row> rows = new LinkedHashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT \"cd_id\", \"cd_hash\", \"cd_smiles\""
                     + (fpColumns.isEmpty() ? "" : ", " + String.join(", ", fpColumns))
                     + " FROM " + tableName + " ORDER BY \"cd_id\"")) {
            while (rs.next()) {
                int[] fp = new int[fpColumns.size()];
                for (int i = 0; i < fp.length; i++) {
                    fp[i] = rs.getInt(4 + i);
                }
                rows.put(rs.getInt(1), new Row(rs.getInt(1), (Integer) rs.getObject(2), rs.getString(3), fp));
            }
        }
        return rows;
    }

    private static String key(ConnectionHandler connectionHandler, String tableName) throws SQLException {
        String bare = tableName.substring(tableName.lastIndexOf('.') + 1).replace("\"", "");
        return connectionHandler.getConnection().getMetaData().getURL() + "|" + bare;
    }
}
