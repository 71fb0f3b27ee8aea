package beldetia.jchem.ws2base.configstore;

import java.util.List;

/**
 * Where the service keeps its named configuration documents (standardizer configurations, table
 * and column metadata). The host provides one as the "configStore" bean; each data source keeps
 * its metadata in one of its own. A failing store throws an unchecked exception.
 */
public interface ConfigStoreFactory {

    /**
     * Names of the stored documents that start with the prefix, sorted.
     */
    List<String> list(String prefix);

    /**
     * The document stored under the name, or null when there is none.
     */
    String load(String name);

    /**
     * Stores the document under the name, replacing the one stored before.
     */
    void save(String name, String content);

    /**
     * Removes the document; returns false when there was none.
     */
    boolean delete(String name);
}
