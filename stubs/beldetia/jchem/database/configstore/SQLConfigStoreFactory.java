/* Stand-in for the database engine's SQL config store: a config store kept in a table of the database. */
package beldetia.jchem.database.configstore;

import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;

import javax.sql.DataSource;

/**
 * A config store kept in the metadata table (in the given schema) of a database.
 */
public class SQLConfigStoreFactory implements ConfigStoreFactory {

    private final DataSource dataSource;
    private final String schema;
    private final String metaDataTable;

    public SQLConfigStoreFactory(DataSource dataSource, String schema, String metaDataTable) {
        this.dataSource = dataSource;
        this.schema = schema;
        this.metaDataTable = metaDataTable;
    }
}
