package beldetia.jchem.ws2chapi;

import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2common.generated.DBConfig;

import java.util.List;

/**
 * Serves the configured databases, their data sources and database utilities by config name.
 */
public interface DBManager {

    ChDatabase getDatabase(String dbConfigName) throws Exception;

    DBUtils getDbUtilsForDatasource(String dbConfigName) throws Exception;

    /**
     * The data source serving the config: the one registered under its name, else one built from
     * it.
     */
    JChemDataSource getDataSource(String dbConfigName) throws Exception;

    /**
     * Registers a data source under the config's name, used instead of one built from the config.
     */
    void addDataSource(DBConfig dbConfig, JChemDataSource ds);

    List<String> listDatabases();
}
