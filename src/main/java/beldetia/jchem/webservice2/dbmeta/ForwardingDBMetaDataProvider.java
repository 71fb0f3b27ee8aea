/*
 * Base class that passes every DBMetaDataProvider method, unchanged, to the provider that
 * delegate() returns. Subclasses override only what they change. CachingDBMetaDataProvider
 * overrides all reads and writes and adds invalidation after writes. delegate() is called on every
 * forwarded call, so a subclass may return a field or choose the target each time. Through Guava's
 * ForwardingObject, toString also reports the delegate.
 */
package beldetia.jchem.webservice2.dbmeta;

import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;

import com.google.common.collect.ForwardingObject;

import java.util.Collection;
import java.util.Map;

/**
 * A metadata provider that forwards every call to {@link #delegate()}; subclasses override the
 * calls they want to change.
 */
public abstract class ForwardingDBMetaDataProvider extends ForwardingObject implements DBMetaDataProvider {

    /**
     * Protected, so only subclasses create instances.
     */
    protected ForwardingDBMetaDataProvider() {
    }

    /**
     * Redeclared with the DBMetaDataProvider return type in place of ForwardingObject's Object, so
     * the forwarding calls below need no cast.
     */
    @Override
    protected abstract DBMetaDataProvider delegate();

    @Override
    public TableMeta getTableMeta(String dbConfigName, DbTableInfo table) {
        return delegate().getTableMeta(dbConfigName, table);
    }

    @Override
    public Map<DbTableInfo, TableMeta> getTableMetas(String dbConfigName, Collection<DbTableInfo> tables) {
        return delegate().getTableMetas(dbConfigName, tables);
    }

    @Override
    public ColumnMeta getColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column) {
        return delegate().getColumnMeta(dbConfigName, table, column);
    }

    @Override
    public Map<DbColumnInfo, ColumnMeta> getColumnMetas(String dbConfigName, DbTableInfo table, Collection<DbColumnInfo> columns) {
        return delegate().getColumnMetas(dbConfigName, table, columns);
    }

    @Override
    public Map<DbColumnInfoQualified, ColumnMeta> getColumnMetas(String dbConfigName, Collection<DbColumnInfoQualified> columns) {
        return delegate().getColumnMetas(dbConfigName, columns);
    }

    /**
     * The updater itself is passed on, so the delegate decides which current or default value the
     * updater receives.
     */
    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        delegate().updateTableMeta(dbConfigName, table, updater);
    }

    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta) {
        delegate().updateTableMeta(dbConfigName, table, meta);
    }

    @Override
    public void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas) {
        delegate().updateTableMetas(dbConfigName, metas);
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta) {
        delegate().updateColumnMeta(dbConfigName, table, column, meta);
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, DBMetaDataProvider.ObjectUpdater<ColumnMeta> updater) {
        // As with table metadata, the updater is handed on rather than applied here.
        delegate().updateColumnMeta(dbConfigName, table, column, updater);
    }

    @Override
    public void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas) {
        delegate().updateColumnMetas(dbConfigName, table, metas);
    }

    @Override
    public int cleanup(String dbConfigName, Iterable<DbTableInfo> currentTables) {
        // Returns the delegate's count of removed entries as it is.
        return delegate().cleanup(dbConfigName, currentTables);
    }
}
