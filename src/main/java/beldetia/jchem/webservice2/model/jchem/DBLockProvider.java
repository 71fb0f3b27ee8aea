/*
 * Hands out Lockable wrappers that run caller code under fair read-write locks, one lock per
 * database configuration and one per configuration-and-table pair. Two Guava LoadingCaches without
 * eviction create the locks on first request, so a key keeps returning the same lock object for
 * the life of the provider. A table Lockable takes its table lock in the requested mode and also
 * holds the configuration's lock in read mode. A database-level write therefore waits for, then
 * excludes, every table operation on that configuration. The table lock is always taken before the
 * configuration lock, so the two paths cannot wait on each other in a cycle.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.ws2common.dto.DbTableInfo;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DBLockProvider {


    private final LoadingCache<String, ReentrantReadWriteLock> schemaLocks =
            CacheBuilder.newBuilder().build(new CacheLoader<String, ReentrantReadWriteLock>() {
                @Override
                public ReentrantReadWriteLock load(String dbConfig) throws Exception {
                    // true selects fair ordering, so waiting threads get the lock roughly in
                    // arrival order and a queued writer is not starved by a stream of readers.
                    return new ReentrantReadWriteLock(true);
                }
            });

    /**
     * Keys here are table keys built by onTable, not configuration names.
     */
    private final LoadingCache<String, ReentrantReadWriteLock> tableLocks =
            CacheBuilder.newBuilder().build(new CacheLoader<String, ReentrantReadWriteLock>() {
                @Override
                public ReentrantReadWriteLock load(String tableKey) throws Exception {
                    return new ReentrantReadWriteLock(true);
                }
            });

    /**
     * level1 must be non-null, otherwise Preconditions throws NullPointerException. level2 may be
     * null, which gives the single-lock Lockable that onDatabase uses.
     */
    private static Lockable createLockable(final ReadWriteLock level1Lock, final ReadWriteLock level2Lock) {
        Preconditions.checkNotNull(level1Lock, "Level1Lock cannot be null");


        // The outer (level2) lock is only ever read-locked; exclusive access is taken on level1 alone.
        return new Lockable() {

            @Override
            public <T> T read(ReaderMethod<T> readerMethod) throws Exception {
                // The callback runs with both locks held. The nested finally blocks release level2
                // before level1 and release both even when the callback throws; its exception then
                // propagates to the caller.
                level1Lock.readLock().lock();
                try {
                    if (level2Lock != null) {
                        level2Lock.readLock().lock();
                        try {
                            return readerMethod.read();
                        } finally {
                            level2Lock.readLock().unlock();
                        }
                    } else {
                        return readerMethod.read();
                    }
                } finally {
                    level1Lock.readLock().unlock();
                }
            }


            @Override
            public void write(WriterMethod writerMethod) throws Exception {
                // A thread already inside read on the same lock must not call write here:
                // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the call
                // would block forever.
                level1Lock.writeLock().lock();
                try {
                    if (level2Lock != null) {
                        level2Lock.readLock().lock();
                        try {
                            writerMethod.write();
                        } finally {
                            level2Lock.readLock().unlock();
                        }
                    } else {
                        writerMethod.write();
                    }
                } finally {
                    level1Lock.writeLock().unlock();
                }
            }


            @Override
            public <T> T readWrite(ReadWriterMethod<T> readWriterMethod) throws Exception {
                // Same locking as write, but the callback's result is returned to the caller.
                level1Lock.writeLock().lock();
                try {
                    if (level2Lock != null) {
                        level2Lock.readLock().lock();
                        try {
                            return readWriterMethod.readWrite();
                        } finally {
                            level2Lock.readLock().unlock();
                        }
                    } else {
                        return readWriterMethod.readWrite();
                    }
                } finally {
                    level1Lock.writeLock().unlock();
                }
            }
        };
    }


    public Lockable onDatabase(String dbConfigName) throws ExecutionException {
        // Only the configuration lock is used, so a write here excludes all reads and writes made
        // through onTable for the same configuration name.
        return createLockable(schemaLocks.get(dbConfigName), null);
    }

    public Lockable onTable(String dbConfigName, DbTableInfo table) throws ExecutionException {
        // Two table objects share a lock only when their string forms match. Example: "main" and a
        // table printing as "compounds" give the key "main.compounds".
        return createLockable(tableLocks.get(dbConfigName + "." + table), schemaLocks.get(dbConfigName));
    }



    public interface Lockable {

        <T> T read(ReaderMethod<T> readerMethod) throws Exception;

        void write(WriterMethod writerMethod) throws Exception;

        <T> T readWrite(ReadWriterMethod<T> readWriterMethod) throws Exception;
    }

    /**
     * These callbacks may throw any Exception; it passes out of the Lockable method after the
     * locks are released.
     */
    public interface ReaderMethod<T> {
        T read() throws Exception;
    }

    public interface ReadWriterMethod<T> {
        T readWrite() throws Exception;
    }

    public interface WriterMethod {
        void write() throws Exception;
    }
}
