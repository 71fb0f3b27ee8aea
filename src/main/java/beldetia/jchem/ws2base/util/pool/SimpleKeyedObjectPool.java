package beldetia.jchem.ws2base.util.pool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Pool of reusable objects per key, made by a factory when none is idle. At most a given number
 * of objects exist at once over all keys; when that many are made, the longest idle object is
 * dropped to make room, or the borrower waits for one to be returned. Objects idle for longer
 * than the given time are dropped by eviction runs, which are made by borrow and return calls at
 * the given interval.
 *
 * @param <K> key type; keys must implement equals and hashCode
 * @param <V> pooled object type
 */
public final class SimpleKeyedObjectPool<K, V> {

    /**
     * Makes a new object for a key.
     */
    public interface ObjectFactory<K, V> {

        V create(K key) throws Exception;
    }

    /**
     * How long a borrower waits for an object when the pool is full.
     */
    private static final long MAX_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private final int maxObjects;
    private final long evictionIntervalMillis;
    private final long minEvictableIdleMillis;
    private final ObjectFactory<K, V> factory;

    /**
     * Idle objects of all keys, the most recently returned first. Guarded by this.
     */
    private final Deque<Idle> idle = new ArrayDeque<>();
    /**
     * Objects made and not dropped, borrowed or idle, plus those being made. Guarded by this.
     */
    private int objectCount;
    private long lastEvictionRun = System.currentTimeMillis();

    public SimpleKeyedObjectPool(int maxObjects, long minutesBetweenEvictionRuns, long minEvictableIdleMinutes,
            ObjectFactory<K, V> factory) {
        this.maxObjects = maxObjects;
        this.evictionIntervalMillis = TimeUnit.MINUTES.toMillis(minutesBetweenEvictionRuns);
        this.minEvictableIdleMillis = TimeUnit.MINUTES.toMillis(minEvictableIdleMinutes);
        this.factory = factory;
    }

    /**
     * Borrows an idle object of the key, or one made for it. Close the returned instance to give
     * the object back.
     *
     * @throws NoSuchElementException when the pool stays full for the whole wait
     * @throws Exception what the factory throws
     */
    public PooledInstance<V> borrow(K key) throws Exception {
        synchronized (this) {
            evictIfDue();
            long deadline = System.currentTimeMillis() + MAX_WAIT_MILLIS;
            while (true) {
                for (Iterator<Idle> it = idle.iterator(); it.hasNext(); ) {
                    Idle object = it.next();
                    // hash first, as a hash map looks keys up
                    if (object.key.hashCode() == key.hashCode() && object.key.equals(key)) {
                        it.remove();
                        return new Instance(key, object.value);
                    }
                }
                if (objectCount < maxObjects) {
                    objectCount++;
                    break;
                }
                if (idle.pollLast() != null) {
                    break;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new NoSuchElementException("Pool exhausted: all " + maxObjects + " objects are in use");
                }
                wait(remaining);
            }
        }
        // The place is taken; the object is made without the lock.
        try {
            return new Instance(key, factory.create(key));
        } catch (Throwable e) {
            synchronized (this) {
                objectCount--;
                notifyAll();
            }
            throw e;
        }
    }

    private synchronized void giveBack(K key, V value) {
        idle.addFirst(new Idle(key, value, System.currentTimeMillis()));
        evictIfDue();
        notifyAll();
    }

    /**
     * Drops objects idle for too long, when the eviction interval has passed. Caller holds the
     * lock.
     */
    private void evictIfDue() {
        long now = System.currentTimeMillis();
        if (now - lastEvictionRun < evictionIntervalMillis) {
            return;
        }
        lastEvictionRun = now;
        while (!idle.isEmpty() && now - idle.peekLast().idleSince >= minEvictableIdleMillis) {
            idle.pollLast();
            objectCount--;
        }
    }

    private final class Idle {
        private final K key;
        private final V value;
        private final long idleSince;

        Idle(K key, V value, long idleSince) {
            this.key = key;
            this.value = value;
            this.idleSince = idleSince;
        }
    }

    private final class Instance implements PooledInstance<V> {
        private final K key;
        private V value;

        Instance(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public synchronized V get() {
            if (value == null) {
                throw new IllegalStateException("Pooled object already returned");
            }
            return value;
        }

        @Override
        public synchronized void close() {
            if (value != null) {
                giveBack(key, value);
                value = null;
            }
        }
    }
}
