package beldetia.jchem.ws2base.standardizer;

import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.dto.Standardizer;
import beldetia.jchem.ws2common.standardizer.StandardizerStore;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Standardizer configurations kept by name in the service's config store, each a JSON document
 * ({"name": ..., "definition": ...}) named "standardizer/NAME".
 */
public class StandardizerConfigStore implements StandardizerStore {

    private static final String PREFIX = "standardizer/";

    private final ConfigStoreFactory configStore;

    public StandardizerConfigStore(ConfigStoreFactory configStore) {
        this.configStore = configStore;
    }

    @Override
    public Collection<String> list() {
        List<String> names = configStore.list(PREFIX);
        return names.stream().map(name -> name.substring(PREFIX.length())).collect(Collectors.toList());
    }

    /**
     * A stored document without a name gets the one it is stored under.
     */
    @Override
    public Standardizer load(String name) {
        String json = configStore.load(PREFIX + name);
        if (json == null) {
            return null;
        }
        Standardizer standardizer = WsGsonBuilder.getGson().fromJson(json, Standardizer.class);
        if (standardizer.getName() == null) {
            standardizer.setName(name);
        }
        return standardizer;
    }
}
