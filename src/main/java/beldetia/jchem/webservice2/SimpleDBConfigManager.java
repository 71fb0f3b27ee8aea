package beldetia.jchem.webservice2;

import beldetia.jchem.ws2chapi.DBConfigManager;
import beldetia.jchem.ws2common.generated.DBConfig;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The plainest config manager: the configurations in a map by name, kept while the host runs.
 */
public class SimpleDBConfigManager implements DBConfigManager {

    private final Map<String, DBConfig> configs = new ConcurrentSkipListMap<>();

    @Override
    public DBConfig getConfig(String name) {
        return configs.get(name);
    }

    /**
     * The names in order. Without includeAll, only configs with a JDBC url, that is, those a data
     * source can be built from; the others (such as a builder's public database) are served
     * through a pool registered with the manager.
     */
    @Override
    public List<String> getConfigNames(boolean includeAll) {
        List<String> names = Lists.newArrayList();
        for (DBConfig config : configs.values()) {
            if (includeAll || config.getUrl() != null) {
                names.add(config.getName());
            }
        }
        return names;
    }

    @Override
    public void createOrUpdateConfig(DBConfig config) {
        configs.put(config.getName(), config);
    }
}
