/*
 * Base for JChem data sources. It holds a DataSource with its DBConfig and builds a metadata
 * provider over the configured schema and metadata table. From the config it also derives
 * connection handlers and options for new structure tables. Subclasses supply only how the
 * underlying DataSource is closed, and every public method is final.
 */
package beldetia.jchem.webservice2.datasource;

import beldetia.jchem.database.configstore.SQLConfigStoreFactory;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.webservice2.dbmeta.CachingDBMetaDataProvider;
import beldetia.jchem.webservice2.dbmeta.EmbeddedDBMetaDataProviderImpl;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.sql.SQLException;

import javax.sql.DataSource;

abstract class AbstractJChemDataSource<T extends DataSource> implements JChemDataSource {
    private final T dataSource;
    private final DBConfig dbConfig;
    private final DBMetaDataProvider metaDataProvider;
    private final JChemTableOptions defaultTableOptions;

    /**
     * dbConfig and dataSource are checked first and throw NullPointerException with the given
     * message when missing. The metadata provider reads through a SQLConfigStoreFactory on the
     * same data source and is wrapped in a caching provider wired to the event bus.
     */
    AbstractJChemDataSource(final DBConfig dbConfig, final T dataSource, EventBus eventBus, JChemTableOptions defaultTableOptions) throws Exception {
        this.dbConfig = Preconditions.checkNotNull(dbConfig, "DBConfig must be provided for JChem datasource!");
        this.dataSource = Preconditions.checkNotNull(dataSource, "DataSource must be provided for JChem datasource!");
        metaDataProvider = new CachingDBMetaDataProvider(new EmbeddedDBMetaDataProviderImpl(new SQLConfigStoreFactory(dataSource, dbConfig.getSchema(), dbConfig.getMetaDataTable())), eventBus);
        this.defaultTableOptions = defaultTableOptions;
    }

    @Override
    public final DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public final String getDbConfigName() {
        return dbConfig.getName();
    }
    
    @Override
    public final ConnectionHandler getConnectionHandler() throws SQLException  {
        // Null and the two listed spellings, matched case-insensitively, all become
        // "JChemProperties". A name without a dot is then qualified with the schema when one is
        // set: schema "CHEM" with no table gives "CHEM.JChemProperties", while "other.props" is
        // kept as is.
        String propertyTable = dbConfig.getPropertyTable();
        if (propertyTable == null 
        	|| propertyTable.equalsIgnoreCase("JChemProperties")
        	|| propertyTable.equalsIgnoreCase("JCHEMPROPERTYTABLE")) {
            propertyTable = "JChemProperties";
        }
        if (!propertyTable.contains(".") && dbConfig.getSchema() != null) {
        	propertyTable = dbConfig.getSchema() + "." + propertyTable; 
        }
        // Each call takes a new connection from the data source and hands it to the handler.
        return new ConnectionHandler(getDataSource().getConnection(), propertyTable);
    }

    @Override
    public final void close() throws SQLException {
        close(dataSource);
    }

    protected abstract void close(final T dataSource) throws SQLException;

    @Override
    public final DBMetaDataProvider getEmbeddedMetaDataProvider() {
        return metaDataProvider;
    }

	@Override
	public final StructureTableOptions createNewTableOptions(String tableName, int tableType) {
		if (defaultTableOptions != null) {
			// A configured default type overrides the tableType argument; the argument is used
			// only when that type is null.
			StructureTableOptions tableOptions = new StructureTableOptions(tableName,
					Optional.fromNullable(defaultTableOptions.getType()).or(tableType));
			// Each option is copied only when set, so unset ones keep StructureTableOptions' own
			// default.
			if (defaultTableOptions.getFpNumberOfOnes() != null) {
				tableOptions.setFpNumberOfOnes(defaultTableOptions.getFpNumberOfOnes());
			}
			if (defaultTableOptions.getFpNumberOfBonds() != null) {
				tableOptions.setFpNumberOfBonds(defaultTableOptions.getFpNumberOfBonds());
			}
			if (defaultTableOptions.getFpNumberOfInts() != null) {
				tableOptions.setFpNumberOfInts(defaultTableOptions.getFpNumberOfInts());
			}
			if (defaultTableOptions.getAbsoluteStereo() != null) {
				tableOptions.setAbsoluteStereo(defaultTableOptions.getAbsoluteStereo());
			}
			if (defaultTableOptions.getDuplicateFiltering() != null) {
				tableOptions.setDuplicateFiltering(defaultTableOptions.getDuplicateFiltering());
			}
			// Standardization is always disabled.
			tableOptions.setStandardizerConfig(null);
			return tableOptions;
		}
		// Without defaults, only the name and the requested type are applied.
		return new StructureTableOptions(tableName, tableType);
	}

	@Override
	public final String getSchema() {
		return dbConfig.getSchema();
	}
}
