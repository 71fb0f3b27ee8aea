package beldetia.jchem.webservice2.dbmeta;

import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

/**
 * Metadata provider in front of the stored metadata of one data source. For now every call goes
 * straight to the wrapped provider; the cache, emptied through the event bus, comes with the
 * metadata store (TODO: issue 3).
 */
public class CachingDBMetaDataProvider extends ForwardingDBMetaDataProvider {

    private final DBMetaDataProvider delegate;

    public CachingDBMetaDataProvider(DBMetaDataProvider delegate, EventBus eventBus) {
        this.delegate = Preconditions.checkNotNull(delegate, "CachingDBMetaDataProvider requires a DBMetaDataProvider instance!");
    }

    @Override
    protected DBMetaDataProvider delegate() {
        return delegate;
    }
}
