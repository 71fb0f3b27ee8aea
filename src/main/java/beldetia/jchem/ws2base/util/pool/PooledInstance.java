package beldetia.jchem.ws2base.util.pool;

import java.io.Closeable;

/**
 * An object borrowed from a {@link SimpleKeyedObjectPool}. Closing it hands the object back; it
 * must not be used after that.
 */
public interface PooledInstance<V> extends Closeable {

    /**
     * @throws IllegalStateException after close
     */
    V get();

    /**
     * Returns the object to its pool. Later calls do nothing.
     */
    @Override
    void close();
}
