/*
 * Turns search hits into molecules by loading their rows from the table's SQL structure table by
 * record id. getProcessor hands each hit list to query. query reads the table's column map and has
 * fetchAll select the id plus every mapped column. It then maps each row to a ChMolecule, linked
 * to its hit through a row-id lookup. Rows come back in hit-list order, and additional data
 * outside the requested column headers is dropped before the molecules are wrapped as batch
 * results. The connection handler opened for each call is closed when the call ends.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.webservice2.util.GenericComparator;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2base.util.SimpleBatchMaker;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.Select;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches molecules (and meta) using SQL table using database record id.
 */
class JChemHitResolverSQL extends JChemHitResolverBase<MolRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(JChemHitResolverSQL.class);

    /**
     * Extracts a hit's row id; it is used both to index the hits and to build the id list for the
     * SQL IN clause.
     */
    private static final Function<ChProcessResultItem, Object> ID_FUNCTION = new Function<ChProcessResultItem, Object>() {
        @Override
        public Object apply(ChProcessResultItem item) {
            return item.getRowId();
        }
    };

    JChemHitResolverSQL(JChemContext context, TableInfo table, List<String> databaseStructureColumns) {
        super(context, table, databaseStructureColumns);
    }

    /**
     * Runs once per hit list. Duplicate row ids among the hits make Maps.uniqueIndex throw
     * IllegalArgumentException before any record is mapped.
     */
    private List<BatchResult<ChMolecule>> query(List<? extends ChProcessResultItem> hits) throws Exception {

        Stopwatch timerAll = Stopwatch.createStarted();

        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            TableInfo table = getTable();
            //to select structure with the proper type:
            Map<String, ColumnInfo> columns = getDbUtils().getStructureTableColumnMap(connHandler.getConnection(), getContext().getDbConfigName(), table);
            Result<Record> queryResult = fetchAll(connHandler, table, columns, hits);
            //lookup of search hits by row id
            Map<Object, ChProcessResultItem> searchResultMap = Maps.newTreeMap(GenericComparator.INSTANCE);
            Map<Object, ? extends ChProcessResultItem> hitsIndex = Maps.uniqueIndex(hits, ID_FUNCTION);
            searchResultMap.putAll(hitsIndex);
            List<ChMolecule> result = queryResult.map(DBRecordMapper.getMoleculeRecordMapper(columns, searchResultMap::get, primaryStructureColumn(columns)));

            //remove map entries that are not requested
            Map<String, HeaderInfo> headers = getColumnHeaders();
            // Changes each molecule's additional data in place, keeping only keys that are column
            // headers.
            for (ChMolecule mol : result) {
                cleanup(mol.getAdditionalData(), headers.keySet());
            }

            LOG.debug("JChemHitResolverSQL process for {} hits: {}", queryResult.size(), timerAll);

            return SimpleBatchMaker.makeBatchResult(result);
        } finally {
            // A failure while closing is swallowed, so it cannot replace the result or the
            // exception thrown by the body.
            try {
                connHandler.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static Result<Record> fetchAll(ConnectionHandler connHandler, TableInfo table, Map<String, ColumnInfo> columns, List<? extends ChProcessResultItem> hits) {
        return fetchAllById(connHandler, table, columns, Lists.transform(hits, ID_FUNCTION));
    }

    private static <T> Result<Record> fetchAllById(ConnectionHandler connHandler, TableInfo table, Map<String, ColumnInfo> columns, List<Object> rowIds) {
        Field idField = DBRecordMapper.getIdDbColumn(table);

        // Aliased as _ROWID because the ordering comparator reads the id under that name; the
        // structure table's columns follow it.
        List<Field<?>> fields = Lists.<Field<?>>newArrayList(idField.as("_ROWID"));
        fields.addAll(Collections2.transform(columns.values(), new Function<ColumnInfo, Field<?>>() {
            @Override
            public Field apply(ColumnInfo column) {
                // Each column is addressed by its database name and given the jOOQ data type that
                // matches its SQL type id.
                DataType<?> dataType = JooqDataTypeHelper.getJooqDataType(column.getDbColumn().getSqlDataTypeId());
                return DSL.fieldByName(dataType, column.getDbColumn().getDbColumnName());
            }

        }));

        DSLContext ctx = AutoDSL.using(connHandler.getConnection());
        Select<Record> query =
                ctx.select(fields)
                        .from(JChemDSL.table(table.getDbTable()))
                        .where(idField.in(rowIds));

        Stopwatch timer = Stopwatch.createStarted();
        Result<Record> queryResult = query.fetch();
        LOG.debug("SQL for {} ids: {} - {}", rowIds.size(), query.getSQL(ParamType.INLINED), timer);

        // An empty result passes through. Any other result must have exactly as many rows as
        // requested ids, or an IllegalStateException is thrown.
        if (queryResult.size() > 0 && queryResult.size() != rowIds.size()) {
            throw new IllegalStateException("Inconsistend data! Hitlist size and SQL query results size does not match! " + rowIds.size() + "/" + queryResult.size());
        }

        queryResult = queryResult.sortAsc(getComparatorByProvidedOrder(rowIds)); //fix order from IN (..)(from search to hitlist)

        return queryResult;
    }

    private static void cleanup(Map<String, Object> map, Set<String> retain) {
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (!retain.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public ParallelProcessor.ListProcessor<ChMolecule, ChProcessResultItem, MolRequest> getProcessor() {
        // The request is ignored; only the hit list drives the lookup.
        return (hits, request) -> query(hits);
    }

    /**
     * Orders records by the position of their _ROWID in the given list. For ids [7, 3, 5] and rows
     * arriving as 3, 5, 7, the indices are 1, 2, 0, so the sort yields 7, 3, 5. An id absent from
     * the list gets index -1 and sorts first.
     */
    private static Comparator<Record> getComparatorByProvidedOrder(final List<Object> order) {
        return (r1,r2) -> {
            int r1_index = order.indexOf(r1.getValue("_ROWID"));
            int r2_index = order.indexOf(r2.getValue("_ROWID"));
            return r1_index == r2_index ? 0 :
                    r1_index > r2_index ? 1 : -1;
        };
    }

}
