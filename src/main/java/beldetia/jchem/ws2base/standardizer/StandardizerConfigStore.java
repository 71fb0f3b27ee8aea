package beldetia.jchem.ws2base.standardizer;

import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.dto.Standardizer;
import beldetia.jchem.ws2common.standardizer.StandardizerStore;

import java.util.Collection;

/**
 * Standardizer configurations kept by name in the service's config store.
 */
public class StandardizerConfigStore implements StandardizerStore {

    private final ConfigStoreFactory configStore;

    public StandardizerConfigStore(ConfigStoreFactory configStore) {
        this.configStore = configStore;
    }

    @Override
    public Collection<String> list() {
        throw new UnsupportedOperationException("TODO: issue 3");
    }

    @Override
    public Standardizer load(String name) {
        throw new UnsupportedOperationException("TODO: issue 3");
    }
}
