/*
 * Wraps an iterator so that it counts next() calls and, optionally, reports each new count to a
 * listener. DebouncedCountListener thins those reports by elapsed time before passing them on.
 * ClusterUtils uses the pair to log descriptor generation progress.
 */
package beldetia.jchem.webservice2.clustering;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class CountingIterator<E> implements Iterator<E> {

    private final Iterator<E> delegate;

    public static class DebouncedCountListener implements CountListener {

        private final CountListener delegate;

        private final long debounceMillis;

        public static CountListener debounce(CountListener delegate, long debounceMillis) {
            return new DebouncedCountListener(delegate, debounceMillis);
        }

        private DebouncedCountListener(CountListener delegate, long debounceMillis) {
            this.delegate = delegate;
            this.debounceMillis = debounceMillis;
        }

        private long lastChange = 0L;

        /**
         * Forwards a value only when more than debounceMillis have passed since the last forwarded
         * one. lastChange starts at 0, so the first call always passes. With 500 ms, calls at t,
         * t+200 and t+600 forward only t and t+600.
         */
        @Override
        public void onChanged(int value) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastChange > debounceMillis) {
                delegate.onChanged(value);
                lastChange = currentTime;
            }
        }

    }

    public static interface CountListener {

        void onChanged(int value);
    }

    public static <E> CountingIterator<E> wrap(Iterator<E> delegate) {
        return wrap(delegate, null);
    }

    public static <E> CountingIterator<E> wrap(Iterator<E> delegate, CountListener listener) {
        return new CountingIterator<E>(delegate, listener);
    }

    private CountingIterator(Iterator<E> delegate, CountListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    private final AtomicInteger counter = new AtomicInteger(0);

    private final CountListener listener;

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public E next() {
        // The count is incremented in finally, so it also rises when delegate.next() throws. The
        // listener runs on the calling thread after each increment.
        try {
            return delegate.next();
        } finally {
            int current = counter.incrementAndGet();
            if (listener != null) {
                listener.onChanged(current);
            }
        }
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    public int getCount() {
        return counter.get();
    }
}
