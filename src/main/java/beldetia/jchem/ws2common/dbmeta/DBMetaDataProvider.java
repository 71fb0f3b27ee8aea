package beldetia.jchem.ws2common.dbmeta;

import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;

import java.util.Collection;
import java.util.Map;

/**
 * Reads and writes the metadata (names, labels, states, display settings) kept for the tables and
 * columns of a database, per database configuration name.
 */
public interface DBMetaDataProvider {

    /**
     * Computes the new metadata from the current one (which may be null).
     */
    @FunctionalInterface
    interface ObjectUpdater<T> {
        T update(T current);
    }

    TableMeta getTableMeta(String dbConfigName, DbTableInfo table);

    Map<DbTableInfo, TableMeta> getTableMetas(String dbConfigName, Collection<DbTableInfo> tables);

    ColumnMeta getColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column);

    Map<DbColumnInfo, ColumnMeta> getColumnMetas(String dbConfigName, DbTableInfo table, Collection<DbColumnInfo> columns);

    /**
     * Column metadata of columns of several tables in one call.
     */
    Map<DbColumnInfoQualified, ColumnMeta> getColumnMetas(String dbConfigName, Collection<DbColumnInfoQualified> columns);

    void updateTableMeta(String dbConfigName, DbTableInfo table, ObjectUpdater<TableMeta> updater);

    void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta);

    void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas);

    void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta);

    void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ObjectUpdater<ColumnMeta> updater);

    void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas);

    /**
     * Removes the metadata of tables that are no longer among currentTables; returns how many
     * entries were removed.
     */
    int cleanup(String dbConfigName, Iterable<DbTableInfo> currentTables);
}
