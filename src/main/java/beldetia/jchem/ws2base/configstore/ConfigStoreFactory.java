package beldetia.jchem.ws2base.configstore;

/**
 * Where the service keeps its named configuration documents (standardizer configurations, table
 * and column metadata). The host provides one as the "configStore" bean; each data source keeps
 * its metadata in one of its own. Its operations come with the metadata store (TODO: issue 3).
 */
public interface ConfigStoreFactory {
}
