package beldetia.jchem.webservice2.model;

import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.mapping.dto.InvalidateCalculatorCacheEvent;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.dto.InvalidateColumnCacheEvent;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2common.dto.DbColumnStatistics;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.TableInfo;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resolves hits through a delegate resolver, keeping the resolved molecules (structure and column
 * values) in the global cache by database, table and row id, and then runs the painter over the
 * molecules (which attaches the highlighted hit when the request is a real search).
 * <p>
 * Callers get their own copies, carrying the hit they asked with, so they may change them. Cached
 * molecules are dropped on the event bus's messages: a changed row (an
 * {@link InvalidateCalculatorCacheEvent} with a molecule) drops its molecule; the same event
 * without a molecule, and a change of this database's tables or columns, drop every molecule of
 * this table. A table change also ends this resolver's subscription, since the table then makes a
 * new resolver.
 */
public class CachingChHitResolver<T> implements ChHitResolver<T> {

    private final ChHitResolver<T> delegate;
    private final GlobalCache globalCache;
    private final EventBus eventBus;
    private final ParallelProcessor.ListProcessor<ChMolecule, BatchResult<ChMolecule>, MolRequest> painter;
    private final String dbConfigName;
    private final String tableName;
    /**
     * Counts invalidations, so that molecules loaded while one happened are not cached.
     */
    private final AtomicLong invalidations = new AtomicLong();

    public CachingChHitResolver(ChHitResolver<T> delegate, GlobalCache globalCache, EventBus eventBus,
            ParallelProcessor.ListProcessor<ChMolecule, BatchResult<ChMolecule>, MolRequest> painter) {
        this.delegate = delegate;
        this.globalCache = globalCache;
        this.eventBus = eventBus;
        this.painter = painter;
        this.dbConfigName = delegate.getDBConfigName();
        this.tableName = delegate.getTable().getTableName();
        eventBus.register(this);
    }

    @Override
    public TableInfo getTable() {
        return delegate.getTable();
    }

    @Override
    public String getDBConfigName() {
        return dbConfigName;
    }

    @Override
    public Map<String, HeaderInfo> getColumnHeaders() throws Exception {
        return delegate.getColumnHeaders();
    }

    @Override
    public DbColumnStatistics<?> getDbColumnStatistics(String columnName) throws Exception {
        return delegate.getDbColumnStatistics(columnName);
    }

    /**
     * The request for the painter is the context when that is a {@link MolRequest}, otherwise
     * none (the painter then uses a default one).
     */
    @Override
    public ParallelProcessor.ListProcessor<ChMolecule, ChProcessResultItem, T> getProcessor() {
        return (hits, context) -> painter.process(resolve(hits, context), context instanceof MolRequest ? (MolRequest) context : null);
    }

    /**
     * Gives a result per hit in hit order. The delegate gives one result per hit it is asked for,
     * or none when none of those rows exists any more; hits without a result are left out.
     */
    private List<BatchResult<ChMolecule>> resolve(List<? extends ChProcessResultItem> hits, T context) throws Exception {
        List<BatchResult<ChMolecule>> results = Lists.newArrayListWithCapacity(hits.size());
        List<ChProcessResultItem> missing = Lists.newArrayList();
        for (ChProcessResultItem hit : hits) {
            ChMolecule cached = (ChMolecule) globalCache.getIfPresent(key(hit.getRowId()));
            results.add(cached == null ? null : BatchResult.success(copy(cached, hit)));
            if (cached == null) {
                missing.add(hit);
            }
        }
        if (missing.isEmpty()) {
            return results;
        }
        long invalidationsBefore = invalidations.get();
        Iterator<BatchResult<ChMolecule>> loaded = delegate.getProcessor().process(missing, context).iterator();
        for (ListIterator<BatchResult<ChMolecule>> it = results.listIterator(); it.hasNext(); ) {
            if (it.next() != null) {
                continue;
            }
            if (!loaded.hasNext()) {
                it.remove();
                continue;
            }
            BatchResult<ChMolecule> result = loaded.next();
            it.set(result);
            ChMolecule molecule = result.getResult();
            if (molecule != null && invalidations.get() == invalidationsBefore) {
                globalCache.put(key(molecule.getProcessResult().getRowId()), copy(molecule, null));
            }
        }
        return results;
    }

    /**
     * A copy with its own additional data map, belonging to the given hit (none for the cached
     * copy). The painted form is not copied.
     */
    private static ChMolecule copy(ChMolecule molecule, ChProcessResultItem hit) {
        ChMolecule copy = new ChMolecule(hit);
        copy.setStructure(molecule.getStructure(), molecule.getStructureFormat());
        copy.getAdditionalData().putAll(molecule.getAdditionalData());
        return copy;
    }

    private MoleculeKey key(Object rowId) {
        return new MoleculeKey(dbConfigName, tableName, rowId);
    }

    @Subscribe
    public void invalidateMolecules(InvalidateCalculatorCacheEvent event) {
        ChProcessResultItem row = event.getMolecule() == null ? null : event.getMolecule().getProcessResult();
        if (row == null) {
            invalidateAll();
        } else if (Objects.equals(dbConfigName, row.getDb()) && Objects.equals(tableName, row.getTable())) {
            invalidations.incrementAndGet();
            globalCache.invalidate(key(row.getRowId()));
        }
    }

    @Subscribe
    public void invalidateColumns(InvalidateColumnCacheEvent event) {
        if (event.getDbConfig() == null || event.getDbConfig().equals(dbConfigName)) {
            invalidateAll();
        }
    }

    /**
     * The table drops this resolver on any table change, so the subscription ends here.
     */
    @Subscribe
    public void invalidateTables(InvalidateTableCacheEvent event) {
        if (event.getDbConfig() == null || event.getDbConfig().equals(dbConfigName)) {
            invalidateAll();
        }
        eventBus.unregister(this);
    }

    private void invalidateAll() {
        invalidations.incrementAndGet();
        final MoleculeKey tableKey = key(null);
        globalCache.invalidateAll(key -> key instanceof MoleculeKey && ((MoleculeKey) key).isOfTable(tableKey));
    }

    /**
     * Global cache key of a row's molecule. Row ids are compared by their text, so that the same
     * id read as Integer, Long or BigDecimal gives the same key.
     */
    private static final class MoleculeKey {
        private final String db;
        private final String table;
        private final String rowId;

        MoleculeKey(String db, String table, Object rowId) {
            this.db = db;
            this.table = table;
            this.rowId = rowId == null ? null : rowId.toString();
        }

        boolean isOfTable(MoleculeKey other) {
            return Objects.equals(db, other.db) && Objects.equals(table, other.table);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MoleculeKey)) {
                return false;
            }
            MoleculeKey other = (MoleculeKey) obj;
            return isOfTable(other) && Objects.equals(rowId, other.rowId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(db, table, rowId);
        }

        @Override
        public String toString() {
            return db + "." + table + "#" + rowId;
        }
    }
}
