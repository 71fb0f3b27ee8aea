package beldetia.jchem.ws2base.util.pool;

import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Pool of reusable objects per key, made by a factory when none is idle. At most a given number
 * of objects exist at once over all keys; when that many are made, an idle object of another key
 * is dropped to make room, or the borrower waits for one to be returned. Objects idle for longer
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
     * Idle objects per key, the most recently returned first. Guarded by this.
     */
    private final Map<K, Deque<IdleObject<V>>> idle = Maps.newHashMap();
    /**
     * Objects made and not dropped, borrowed or idle, plus those being made. Guarded by this.
     */
    private int objectCount;
    private long lastEvictionRun = System.currentTimeMillis();

    public SimpleKeyedObjectPool(int maxObjects, long minutesBetweenEvictionRuns, long minEvictableIdleMinutes,
            ObjectFactory<K, V> factory) {
        if (maxObjects < 1) {
            throw new IllegalArgumentException("maxObjects must be positive: " + maxObjects);
        }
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
                Deque<IdleObject<V>> idleOfKey = idle.get(key);
                if (idleOfKey != null) {
                    IdleObject<V> object = idleOfKey.pollFirst();
                    if (idleOfKey.isEmpty()) {
                        idle.remove(key);
                    }
                    return new Instance(key, object.value);
                }
                if (objectCount < maxObjects || dropOldestIdle()) {
                    break;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new NoSuchElementException("Pool exhausted: all " + maxObjects + " objects are in use");
                }
                wait(wait);
            }
            // The place is taken before making the object, which is done without the lock.
            objectCount++;
        }
        boolean made = false;
        try {
            V value = factory.create(key);
            if (value == null) {
                throw new IllegalStateException("The factory made no object for key: " + key);
            }
            made = true;
            return new Instance(key, value);
        } finally {
            if (!made) {
                synchronized (this) {
                    objectCount--;
                    notifyAll();
                }
            }
        }
    }

    private synchronized void giveBack(K key, V value) {
        Deque<IdleObject<V>> idleOfKey = idle.get(key);
        if (idleOfKey == null) {
            idleOfKey = new ArrayDeque<>();
            idle.put(key, idleOfKey);
        }
        idleOfKey.addFirst(new IdleObject<V>(value, System.currentTimeMillis()));
        evictIfDue();
        notifyAll();
    }

    /**
     * Drops the idle object that was returned the earliest, if any. Caller holds the lock.
     */
    private boolean dropOldestIdle() {
        K oldestKey = null;
        IdleObject<V> oldest = null;
        for (Map.Entry<K, Deque<IdleObject<V>>> entry : idle.entrySet()) {
            IdleObject<V> last = entry.getValue().peekLast();
            if (last != null && (oldest == null || last.idleSince < oldest.idleSince)) {
                oldest = last;
                oldestKey = entry.getKey();
            }
        }
        if (oldest == null) {
            return false;
        }
        Deque<IdleObject<V>> idleOfKey = idle.get(oldestKey);
        idleOfKey.pollLast();
        if (idleOfKey.isEmpty()) {
            idle.remove(oldestKey);
        }
        objectCount--;
        return true;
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
        Iterator<Deque<IdleObject<V>>> keys = idle.values().iterator();
        while (keys.hasNext()) {
            Deque<IdleObject<V>> idleOfKey = keys.next();
            // The deque is ordered by return time, the longest idle last.
            while (!idleOfKey.isEmpty() && now - idleOfKey.peekLast().idleSince >= minEvictableIdleMillis) {
                idleOfKey.pollLast();
                objectCount--;
            }
            if (idleOfKey.isEmpty()) {
                keys.remove();
            }
        }
    }

    private static final class IdleObject<V> {
        private final V value;
        private final long idleSince;

        IdleObject(V value, long idleSince) {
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
