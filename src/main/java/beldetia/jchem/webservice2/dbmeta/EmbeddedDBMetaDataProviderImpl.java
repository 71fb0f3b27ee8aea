package beldetia.jchem.webservice2.dbmeta;

import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

/**
 * Keeps table and column metadata, keyed by config name, table and column, in a config store
 * inside the database itself.
 */
public class EmbeddedDBMetaDataProviderImpl implements DBMetaDataProvider {

    private final ConfigStoreFactory configStore;

    public EmbeddedDBMetaDataProviderImpl(ConfigStoreFactory configStore) {
        this.configStore = Preconditions.checkNotNull(configStore, "EmbeddedDBMetaDataProviderImpl requires a ConfigStoreFactory instance!");
    }

    @Override
    public TableMeta getTableMeta(String dbConfigName, DbTableInfo table) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public Map<DbTableInfo, TableMeta> getTableMetas(String dbConfigName, Collection<DbTableInfo> tables) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public ColumnMeta getColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public Map<DbColumnInfo, ColumnMeta> getColumnMetas(String dbConfigName, DbTableInfo table, Collection<DbColumnInfo> columns) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public Map<DbColumnInfoQualified, ColumnMeta> getColumnMetas(String dbConfigName, Collection<DbColumnInfoQualified> columns) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, DBMetaDataProvider.ObjectUpdater<ColumnMeta> updater) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public int cleanup(String dbConfigName, Iterable<DbTableInfo> currentTables) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }
}
