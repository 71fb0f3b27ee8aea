package beldetia.jchem.ws2chapi.util;

import com.google.common.collect.AbstractIterator;

/**
 * Base of closeable iterators: subclasses compute the next element in {@link #computeNext()}
 * and call {@link #endOfData()} at the end, as with Guava's AbstractIterator.
 */
public abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {
}
