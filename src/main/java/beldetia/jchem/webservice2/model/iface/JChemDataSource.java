package beldetia.jchem.webservice2.model.iface;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A configured database: its data source, config name and schema, the metadata provider kept in
 * it, and the defaults for new structure tables.
 */
public interface JChemDataSource {

    DataSource getDataSource();

    String getDbConfigName();

    /**
     * A new connection with the property table of this database; the caller closes it.
     */
    ConnectionHandler getConnectionHandler() throws SQLException;

    void close() throws SQLException;

    DBMetaDataProvider getEmbeddedMetaDataProvider();

    StructureTableOptions createNewTableOptions(String tableName, int tableType);

    String getSchema();
}
