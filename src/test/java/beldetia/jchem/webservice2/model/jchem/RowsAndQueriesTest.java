/*
 * Tests writing, deleting, querying, counting and listing rows of structure tables. The tables are
 * reached two ways over the same embedded database: the simpledb TableHandler from
 * EmbeddedDatabaseProvider, and the ChTable of JChemBaseDatabase. Every test builds its own table
 * with filledTable, which inserts three molecules with extra values. The extra columns are made
 * from those values, so name becomes TEXT, n becomes INTEGER and when becomes DATETIME. Row ids
 * follow insertion order (phenol 1, ethanol 2, naphthalene 3), and most expected id lists are
 * worked out from that order and from n.
 */
package beldetia.jchem.webservice2.model.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.webservice2.EmbeddedJChemDbBuilder;
import beldetia.jchem.webservice2.TestHost;
import beldetia.jchem.webservice2.model.simpledb.EmbeddedDatabaseProvider;
import beldetia.jchem.webservice2.util.AsyncCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rows and queries of a structure table through ChTable and the simpledb
 * handlers, on the private embedded database.
 */
class RowsAndQueriesTest {
    private static TestHost host;
    /**
     * Kept so that filledTable can build an EmbeddedDatabaseProvider on it for each table.
     */
    private static EmbeddedJChemDbBuilder builder;
    private static JChemBaseDatabase database;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost("rows");
        builder = host.builder();
        database = (JChemBaseDatabase) builder.getDatabase();
    }

    /**
     * A new table with phenol (id 1, n 3), ethanol (id 2, n 1, when 2020-01-31) and naphthalene
     * (id 3, n 7), filled through the table handler.
     */
    private static TableHandler filledTable(String name, boolean duplicateFiltering) throws Exception {
        CreateTableOperation op = new CreateTableOperation();
        op.setTableName(name);
        // Only the ins test turns duplicate filtering on.
        op.getStructureTableOptions().setDuplicateFiltering(duplicateFiltering);
        database.createTable(op);
        // Looked up after createTable under the config name rows, which is the name the host was
        // created with.
        TableHandler table = new EmbeddedDatabaseProvider(builder, host.taskManager).getDatabase("rows").getTable(name);
        table.insertOrUpdateRow(null, "c1ccccc1O", row("name", "phenol", "n", 3));
        // Only ethanol has a when value, so the other two rows hold null there.
        table.insertOrUpdateRow(null, "CCO", row("name", "ethanol", "n", 1, "when", "2020-01-31"));
        table.insertOrUpdateRow(null, "c1ccc2ccccc2c1", row("name", "naphthalene", "n", 7));
        return table;
    }

    /**
     * Reads alternating keys and values into an insertion-ordered map. An odd count of arguments
     * throws ArrayIndexOutOfBoundsException at the last key, and a non-String key fails the cast.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static PagingRequest paging(int offset, int limit) {
        PagingRequest paging = new PagingRequest();
        paging.setOffset(offset);
        paging.setLimit(limit);
        return paging;
    }

    private static List<Object> ids(List<ChMolecule> molecules) {
        // A lazy Guava view: getRowId is called each time an element is read, not once here.
        return Lists.transform(molecules, m -> m.getProcessResult().getRowId());
    }

    @Test
    void insertsAndUpdatesRows() throws Exception {
        TableHandler table = filledTable("ins", true);
        Map<String, HeaderInfo> headers = table.listHeaderInfos();
        assertEquals(FieldType.TEXT, headers.get("name").getType());
        assertEquals(FieldType.INTEGER, headers.get("n").getType());
        assertEquals(FieldType.DATETIME, headers.get("when").getType());

        // With an id, the row is updated in place and the same id is returned; the structure is
        // replaced and only the given values change.
        assertEquals(2, table.insertOrUpdateRow(2, "CCN", row("name", "ethylamine")));
        // A null structure keeps CCN; only n is changed.
        assertEquals(2, table.insertOrUpdateRow(2, null, row("n", 5)));
        ChMolecule updated = table.query(paging(0, 5), SimpleCondition.of("cd_id", Operator.equal, 2)).getPage().get(0);
        assertEquals("CCN", updated.getStructure());
        // Formula and weight are worked out again from the new structure: ethylamine is C2H7N,
        // about 45.08.
        assertEquals("C2H7N", updated.getAdditionalData().get("cd_formula"));
        assertEquals(45.08, (Double) updated.getAdditionalData().get("cd_molweight"), 0.01);
        assertEquals("ethylamine", updated.getAdditionalData().get("name"));
        assertEquals(5, updated.getAdditionalData().get("n"));

        // an unknown key is tolerated with a null value; a value that makes no column is refused
        assertEquals(4, table.insertOrUpdateRow(null, "C", row("ghost", null)));
        Exception unknown = assertThrows(IllegalArgumentException.class, () -> table.insertOrUpdateRow(null, "C", row("blank", " ")));
        assertEquals("Column not found in db: blank", unknown.getMessage());
        // the table filters duplicates: phenol written another way names the stored row
        Exception duplicate = assertThrows(IllegalStateException.class, () -> table.insertOrUpdateRow(null, "OC1=CC=CC=C1", null));
        assertTrue(duplicate.getMessage().contains("cd_id 1"), duplicate.getMessage());
        // An unreadable SMILES is refused as well.
        assertThrows(IllegalStateException.class, () -> table.insertOrUpdateRow(null, "C1CC(", null));
        // Three filled rows plus methane; the refused inserts left no rows behind.
        assertEquals(4, table.rowCount());

        // without a structure the plain values make the row, which no search hits
        int plain = table.insertOrUpdateRow(null, null, row("name", "x", "n", 3));
        ChMolecule stored = table.query(paging(0, 5), SimpleCondition.of("cd_id", Operator.equal, plain)).getPage().get(0);
        assertEquals(null, stored.getStructure());
        assertEquals("x", stored.getAdditionalData().get("name"));
        MolSearchOptions anyCarbon = new MolSearchOptions();
        anyCarbon.setQueryStructure("C");
        // Row 5 has no structure and is missing from the hits; naphthalene counts because any
        // carbon matches.
        assertEquals(Lists.newArrayList(1, 2, 3, 4), Lists.transform(database.getTable("ins").searchMolecules(anyCarbon, null, null).getSearchResults(),
                ChProcessResultItem::getRowId));
        // Export still returns the structure-less row, with a null structure.
        try (CloseableIterator<List<ChMolecule>> pages = table.exportData(10, SimpleCondition.of("name", Operator.equal, "x"))) {
            assertEquals(null, pages.next().get(0).getStructure());
        }
    }

    @Test
    void deletesRows() throws Exception {
        TableHandler table = filledTable("del", false);
        // Phenol goes by id, then naphthalene, the only row with n above 5, goes by condition;
        // ethanol (2) is left.
        table.deleteRow(1);
        table.deleteRows(SimpleCondition.of("n", Operator.greaterThan, 5));
        assertEquals(ImmutableSet.of(2), ImmutableSet.copyOf(ids(table.query(paging(0, 10), null).getPage())));
        // A null condition deletes every row.
        table.deleteRows(null);
        assertEquals(0, table.rowCount());
    }

    @Test
    void queriesWithConditionsSortAndPaging() throws Exception {
        TableHandler table = filledTable("qry", false);
        // cd_formula sorts element by element: C2H6O, C6H6O, C10H8
        PagedListResponse<ChMolecule> page = table.query(paging(0, 2), SimpleCondition.of("n", Operator.greaterOrEqual, 1), Order.asc("cd_formula"));
        // All three rows pass n >= 1. The first page of two is ethanol then phenol, and hasMore is
        // set because naphthalene is still left.
        assertEquals(Lists.newArrayList(2, 1), ids(page.getPage()));
        assertEquals(3, page.getTotal());
        assertTrue(page.isHasMore());
        // An offset past the end gives an empty page, while the total still counts all three rows.
        page = table.query(paging(10, 5), null, Order.desc("n"));
        assertTrue(page.getPage().isEmpty());
        assertEquals(3, page.getTotal());
        assertFalse(page.isHasMore());

        DbFilter filter = new DbFilter();
        // Conditions are separated by semicolons. No name holds a capital N, yet phenol and
        // ethanol match, so contains ignores case here. n lessThan 7 drops naphthalene, and -n
        // sorts descending: phenol (3), then ethanol (1).
        filter.setSimpleConditions("name contains N; n lessThan 7");
        filter.setOrderBy("-n");
        List<ChProcessResultItem> found = database.getTable("qry").findMolecules(filter, paging(0, 10)).getPage();
        assertEquals(Lists.newArrayList(1, 2), Lists.transform(found, ChProcessResultItem::getRowId));

        // operators on the column types the rows made
        Map<SimpleCondition, Integer> counts = ImmutableMap.<SimpleCondition, Integer>builder()
                .put(SimpleCondition.of("name", Operator.equalIgnoreCase, "ETHANOL"), 1)
                .put(SimpleCondition.of("when", Operator.isNull), 2)
                .put(SimpleCondition.of("when", Operator.greaterThan, "2019-12-31"), 1)
                .put(SimpleCondition.of("n", Operator.lessOrEqual, 3).and(SimpleCondition.of("cd_molweight", Operator.greaterOrEqual, 50)), 1)
                .build();
        // Expected totals: ETHANOL matches ethanol ignoring case; when is null for phenol and
        // naphthalene; only ethanol's date is after 2019-12-31; of the rows with n <= 3 (phenol,
        // ethanol), only phenol weighs 50 or more. The condition's text labels a failing check.
        for (Map.Entry<SimpleCondition, Integer> count : counts.entrySet()) {
            assertEquals(count.getValue(), table.query(paging(0, 10), count.getKey()).getTotal(), count.getKey().toString());
        }

        Exception sort = assertThrows(IllegalArgumentException.class, () -> table.query(paging(0, 10), null, Order.asc("nosuch")));
        assertEquals("Invalid sort term: nosuch", sort.getMessage());
    }

    @Test
    void countsRows() throws Exception {
        TableHandler table = filledTable("cnt", false);
        assertEquals(3, table.rowCount());
        DbFilter filter = new DbFilter();
        // The simple condition is turned into the JSON form that DbFilter takes; phenol (3) and
        // ethanol (1) pass.
        filter.setConditions(SimpleCondition.of("n", Operator.lessThan, 5).asJsonCondition());
        assertEquals(2, database.getTable("cnt").rowCount(filter));

        // the count cache loads again once its entry expires, also after a load that ended at once
        AsyncCache<String, Integer> counts = new AsyncCache<>(MoreExecutors.newDirectExecutorService(), 1, TimeUnit.MILLISECONDS, 10);
        AtomicInteger loads = new AtomicInteger();
        // The first get runs the loader, which returns 1.
        assertEquals(1, (int) counts.get("cnt", loads::incrementAndGet, 1, TimeUnit.SECONDS));
        // Sleeps well past the 1 ms expiry, so the next get must load again.
        Thread.sleep(10);
        assertEquals(2, (int) counts.get("cnt", loads::incrementAndGet, 1, TimeUnit.SECONDS));
    }

    @Test
    void listsColumnsHeadersAndStatistics() throws Exception {
        filledTable("cols", false);
        ChTable table = database.getTable("cols");
        List<String> columns = new ArrayList<>();
        for (ColumnInfo column : table.listColumns()) {
            columns.add(column.getColumnName());
        }
        // listColumns also reports the internal cd_smiles and cd_fp1 columns.
        assertTrue(columns.containsAll(Lists.newArrayList("cd_id", "cd_structure", "cd_smiles", "cd_fp1", "name", "n", "when")), columns.toString());

        ChHitResolver<MolRequest> resolver = table.getHitResolver();
        Map<String, HeaderInfo> headers = resolver.getColumnHeaders();
        // The headers are an exact set: cd_smiles and cd_fp1 are left out, while cd_formula,
        // cd_molweight and cd_timestamp are added to the user columns.
        assertEquals(ImmutableSet.of("cd_id", "cd_structure", "cd_formula", "cd_molweight", "cd_timestamp", "name", "n", "when"), headers.keySet());
        assertEquals(FieldType.STRUCTURE, headers.get("cd_structure").getType());
        assertEquals(FieldType.ID, headers.get("cd_id").getType());

        // Statistics over n span ethanol's 1 to naphthalene's 7; the number type is not fixed,
        // hence the Number casts.
        assertEquals(1, ((Number) resolver.getDbColumnStatistics("n").getMin()).intValue());
        assertEquals(7, ((Number) resolver.getDbColumnStatistics("n").getMax()).intValue());
        assertEquals(ImmutableSet.of("phenol", "ethanol", "naphthalene"), Sets.newHashSet(resolver.getDbColumnStatistics("name").getDistinctValues()));
        // A column that does not exist is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.getDbColumnStatistics("nosuch"));
    }

    @Test
    void resolvesHitsOfSearchWithoutQuery() throws Exception {
        filledTable("hits", false);
        ChTable table = database.getTable("hits");
        DbFilter filter = new DbFilter();
        filter.setOrderBy("-n");
        List<ChMolecule> molecules = new ArrayList<>();
        // With -n the rows run naphthalene (3), phenol (1), ethanol (2). The numbers act as offset
        // 1, limit 5 and page size 1, so naphthalene is skipped and each page holds one hit.
        try (CloseableIterator<List<ChProcessResultItem>> hits = table.searchAllMolecules(new MolSearchOptions(), filter, 1, 5, 1, null)) {
            assertEquals(3, hits.countAll());
            while (hits.hasNext()) {
                List<ChProcessResultItem> page = hits.next();
                assertEquals(1, page.size());
                // Each page of hits is resolved to full molecules with a default MolRequest.
                for (BatchResult<ChMolecule> resolved : table.getHitResolver().getProcessor().process(page, new MolRequest())) {
                    molecules.add(resolved.getResult());
                }
            }
        }
        assertEquals(Lists.newArrayList(1, 2), ids(molecules));
        ChMolecule phenol = molecules.get(0);
        assertEquals("c1ccccc1O", phenol.getStructure());
        assertEquals("phenol", phenol.getAdditionalData().get("name"));
        assertEquals("C6H6O", phenol.getAdditionalData().get("cd_formula"));
        // The internal fingerprint and SMILES columns are not returned as additional data.
        assertFalse(phenol.getAdditionalData().containsKey("cd_fp1"));
        assertFalse(phenol.getAdditionalData().containsKey("cd_smiles"));
    }

    @Test
    void exportsPagesWithoutIdAndStructure() throws Exception {
        TableHandler table = filledTable("exp", false);
        List<String> structures = new ArrayList<>();
        List<Integer> pageSizes = new ArrayList<>();
        // Page size 2 over the three rows, all with n above 0, sorted by name: ethanol and
        // naphthalene, then phenol.
        try (CloseableIterator<List<ChMolecule>> pages = table.exportData(2, SimpleCondition.of("n", Operator.greaterThan, 0), Order.asc("name"))) {
            while (pages.hasNext()) {
                List<ChMolecule> page = pages.next();
                pageSizes.add(page.size());
                for (ChMolecule molecule : page) {
                    structures.add(molecule.getStructure());
                    // Id and structure are not repeated in the additional data; the structure
                    // comes from getStructure.
                    assertFalse(molecule.getAdditionalData().containsKey("cd_id"));
                    assertFalse(molecule.getAdditionalData().containsKey("cd_structure"));
                    assertTrue(molecule.getAdditionalData().containsKey("name"));
                }
            }
        }
        assertEquals(Lists.newArrayList(2, 1), pageSizes);
        assertEquals(Lists.newArrayList("CCO", "c1ccc2ccccc2c1", "c1ccccc1O"), structures);
    }
}
