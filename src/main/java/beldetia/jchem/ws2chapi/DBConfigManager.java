package beldetia.jchem.ws2chapi;

import beldetia.jchem.ws2common.generated.DBConfig;

import java.util.List;

/**
 * Keeps the database configurations by name; provided by the host application.
 */
public interface DBConfigManager {

    /**
     * The configuration with this name, or null if there is none.
     */
    DBConfig getConfig(String name);

    List<String> getConfigNames(boolean includeAll);

    void createOrUpdateConfig(DBConfig config);
}
