/*
 * Wraps a DBMetaDataProvider so each metadata update shown here goes to the delegate first and is
 * then reported to a ModificationListener. Table-level updates, whether single, by updater or in
 * bulk, report a schema modification of the database configuration. Column-level updates report a
 * modification of their table only. The listener is called only after the delegate returns, so an
 * update that throws reports nothing.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.webservice2.dbmeta.ForwardingDBMetaDataProvider;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;

import java.util.Map;

/**
 * Calls back modification listener for all updates.
 */
final class ModificationReporterDBMetaDataProvider extends ForwardingDBMetaDataProvider {

    private final DBMetaDataProvider delegate;
    private final ModificationListener modificationListener;

    /**
     * Factory that returns the wrapper typed as the plain provider interface; the constructor is
     * private.
     */
    public static DBMetaDataProvider wrap(DBMetaDataProvider delegate, ModificationListener modificationListener) {
        return new ModificationReporterDBMetaDataProvider(delegate, modificationListener);
    }

    private ModificationReporterDBMetaDataProvider(DBMetaDataProvider delegate, ModificationListener modificationListener) {
        this.delegate = delegate;
        this.modificationListener = modificationListener;
    }

    /**
     * Supplies the target that the forwarding base class calls in each super call below.
     */
    @Override
    protected DBMetaDataProvider delegate() {
        return delegate;
    }

    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        // Delegate first, then notify, so the listener sees the metadata already updated.
        super.updateTableMeta(dbConfigName, table, updater);
        modificationListener.onSchemaModification(dbConfigName);
    }

    @Override
    public void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta) {
        super.updateTableMeta(dbConfigName, table, meta);
        modificationListener.onSchemaModification(dbConfigName);
    }

    @Override
    public void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas) {
        // A bulk update yields one notification, not one per table.
        super.updateTableMetas(dbConfigName, metas);
        modificationListener.onSchemaModification(dbConfigName);
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta) {
        super.updateColumnMeta(dbConfigName, table, column, meta);
        // Column-level changes are reported only for their table, with invalidateCalculators always false.
        modificationListener.onTableModification(dbConfigName, table, false);
    }

    @Override
    public void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, DBMetaDataProvider.ObjectUpdater<ColumnMeta> updater) {
        super.updateColumnMeta(dbConfigName, table, column, updater);
        modificationListener.onTableModification(dbConfigName, table, false);
    }

    @Override
    public void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas) {
        // One table notification covers the whole column batch.
        super.updateColumnMetas(dbConfigName, table, metas);
        modificationListener.onTableModification(dbConfigName, table, false);
    }
}
