package beldetia.jchem.ws2chapi.util;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator holding a resource (for example a database cursor) until it is closed, that also
 * tells how many items it yields in all.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {

    /**
     * Number of items the whole iteration yields, independent of how far it has got.
     */
    int countAll();
}
