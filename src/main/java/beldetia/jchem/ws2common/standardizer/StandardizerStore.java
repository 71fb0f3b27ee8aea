package beldetia.jchem.ws2common.standardizer;

import beldetia.jchem.ws2common.dto.Standardizer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;

/**
 * Store of named standardizer configurations.
 */
public interface StandardizerStore {

    /**
     * Names of the stored configurations.
     */
    Collection<String> list() throws IOException, URISyntaxException;

    /**
     * Returns the configuration stored under the name, or null when there is none.
     */
    Standardizer load(String name) throws IOException, URISyntaxException;
}
