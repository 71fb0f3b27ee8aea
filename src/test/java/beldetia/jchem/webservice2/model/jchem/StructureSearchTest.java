/*
 * Tests structure searches on one table of seven molecules filled once for the class, then the
 * painting of hits, the highlight converter and a cartridge-type database. Each row's n equals its
 * id: benzene 1, toluene 2, phenol 3, ethanol 4, chlorobenzene 5, and the two stereoisomers of
 * CC(N)O 6 and 7. The expected id lists follow from those structures. A test that adds a row
 * deletes it again, so other tests still see those seven. The cartridge test uses its own
 * in-memory H2 database and context and does not touch the shared table.
 */
package beldetia.jchem.webservice2.model.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.webservice2.ChDBManager;
import beldetia.jchem.webservice2.SimpleDBConfigManager;
import beldetia.jchem.webservice2.TestHost;
import beldetia.jchem.webservice2.converters.JChemConverterFactory;
import beldetia.jchem.webservice2.model.jchem.jooqconditions.CartridgeStructureSearchCondition;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.dto.ChPagedListResponse;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.calculator.dto.MoleculeHighlighterParams;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.MolSearchOptions.SearchType;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.jchem.ws2common.generated.DbType;
import beldetia.license.LicenseException;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Structure searches, the painting of hits, the highlight converter and the cartridge
 * condition, on a table of a few molecules.
 */
class StructureSearchTest {

    private static TestHost host;
    private static ChTable table;

    @BeforeAll
    static void fill() throws Exception {
        host = new TestHost("search");
        // Check-ins are done synchronously, so the busy-connection counts read right after
        // searches are already up to date.
        host.dataSource.setForceSynchronousCheckins(true);
        JChemBaseDatabase db = (JChemBaseDatabase) host.database();
        CreateTableOperation op = new CreateTableOperation();
        op.setTableName("mols");
        db.createTable(op);
        table = db.getTable("mols");
        String[] smiles = {"c1ccccc1", "Cc1ccccc1", "Oc1ccccc1", "CCO", "Clc1ccccc1", "C[C@H](N)O", "C[C@@H](N)O"};
        for (int i = 0; i < smiles.length; i++) {
            // n is i + 1, which equals the id the row gets.
            table.setMolecule(null, smiles[i], new HashMap<>(ImmutableMap.of("n", i + 1)));
        }
    }

    private static MolSearchOptions query(SearchType type, String structure) {
        MolSearchOptions options = new MolSearchOptions();
        options.setSearchType(type);
        options.setQueryStructure(structure);
        return options;
    }

    private static List<Object> ids(List<ChProcessResultItem> hits) {
        return hits.stream().map(ChProcessResultItem::getRowId).collect(Collectors.toList());
    }

    /**
     * Returns only the row ids of the hits, in result order.
     */
    private static List<Object> search(MolSearchOptions options, DbFilter filter) throws Exception {
        return ids(table.searchMolecules(options, filter, null).getSearchResults());
    }

    /**
     * Any of the three parts may be null.
     */
    private static DbFilter filter(String simple, String json, String orderBy) {
        DbFilter filter = new DbFilter();
        filter.setSimpleConditions(simple);
        filter.setConditions(json);
        filter.setOrderBy(orderBy);
        return filter;
    }

    @Test
    void searchTypesFiltersSortingAndPaging() throws Exception {
        // Benzene written with alternating bonds still finds every aromatic ring: benzene,
        // toluene, phenol and chlorobenzene.
        assertEquals(Lists.newArrayList(1, 2, 3, 5), search(query(SearchType.SUBSTRUCTURE, "C1=CC=CC=C1"), null));
        MolSearchOptions smarts = query(SearchType.SUBSTRUCTURE, "[#6][OX2H]");
        smarts.setQueryStructureFormat("smarts");
        // Carbon bonded to an OH matches phenol, ethanol and both stereoisomers; n notIn 3 then
        // drops phenol.
        assertEquals(Lists.newArrayList(4, 6, 7), search(smarts, filter("n notIn 3", null, null)));
        // Of the four ring hits, n > 2 keeps 3 and 5, sorted descending by n.
        assertEquals(Lists.newArrayList(5, 3), search(query(SearchType.SUBSTRUCTURE, "c1ccccc1"), filter("n greaterThan 2", null, "-n")));
        // Exact search without stereo finds both stereoisomers; the duplicate search with stereo
        // finds only row 7.
        assertEquals(Lists.newArrayList(6, 7), search(query(SearchType.EXACT, "CC(N)O"), null));
        assertEquals(Lists.newArrayList(7), search(query(SearchType.DUPLICATE, "C[C@@H](N)O"), null));
        // Superstructure search finds the rows contained in toluene: benzene and toluene.
        assertEquals(Lists.newArrayList(1, 2), search(query(SearchType.SUPERSTRUCTURE, "Cc1ccccc1"), null));

        MolSearchOptions similar = query(SearchType.SIMILARITY, "Cc1ccccc1");
        similar.getSimilarity().setThreshold(0.9f);
        // -dissimilarity sorts descending, so toluene itself, with dissimilarity 0, comes last.
        ChSearchResult result = table.searchMolecules(similar, filter(null, null, "-dissimilarity"), null);
        // The options echo the threshold as a dissimilarity threshold with the CFP descriptor,
        // which was not set here.
        assertEquals("type:similarity descriptor:CFP dissimilarityThreshold:0.9", result.getSearchOptions());
        List<ChProcessResultItem> hits = result.getSearchResults();
        assertTrue(hits.size() > 2);
        assertEquals(2, hits.get(hits.size() - 1).getRowId());
        assertEquals(0f, hits.get(hits.size() - 1).getDissimilarity());
        for (int i = 1; i < hits.size(); i++) {
            assertTrue(hits.get(i - 1).getDissimilarity() >= hits.get(i).getDissimilarity());
        }
        // substructure hits have no dissimilarity: they keep their order
        assertEquals(Lists.newArrayList(1, 2, 3, 5), search(query(SearchType.SUBSTRUCTURE, "c1ccccc1"), filter(null, null, "-similarity")));

        // The same benzene substructure search, written as a JSON condition on cd_structure.
        String structure = "{\"field\": \"cd_structure\", \"operator\": \"matches\", \"value\": "
                + "{\"searchType\": \"SUBSTRUCTURE\", \"queryStructure\": \"c1ccccc1\"}}";
        PagingRequest paging = new PagingRequest();
        paging.setOffset(1);
        paging.setLimit(2);
        // Offset 1 and limit 2 over hits 1, 2, 3, 5 give 2 and 3.
        assertEquals(Lists.newArrayList(2, 3), ids(table.findMolecules(filter(null, structure, null), paging).getPage()));
        ChPagedListResponse<ChMolecule> page = table.queryMolecules(filter(null, structure, null), paging);
        List<ChMolecule> molecules = page.getPage();
        assertEquals(2, molecules.size());
        // queryMolecules resolves full rows; the second is phenol, with n 3.
        assertEquals(3, molecules.get(1).getAdditionalData().get("n"));
        // The total counts all four hits, not just the page.
        assertEquals(4, (int) page.getTotal());
        assertTrue(page.isHasMore());
        // a negative limit means no limit
        paging.setLimit(-1);
        assertEquals(Lists.newArrayList(2, 3, 5), ids(table.findMolecules(filter(null, structure, null), paging).getPage()));

        // Offset 1, no limit, pages of 2: hits 2 and 3, then 5.
        try (CloseableIterator<List<ChProcessResultItem>> pages = table.searchAllMolecules(query(SearchType.SUBSTRUCTURE, "c1ccccc1"),
                new DbFilter(), 1, null, 2, null)) {
            assertEquals(3, pages.countAll());
            assertEquals(Lists.newArrayList(2, 3), ids(pages.next()));
            assertEquals(Lists.newArrayList(5), ids(pages.next()));
            assertFalse(pages.hasNext());
        }
        // the count follows the pages: a limit of 0 is no limit, an offset past the end leaves none
        try (CloseableIterator<List<ChProcessResultItem>> all = table.searchAllMolecules(query(SearchType.SUBSTRUCTURE, "c1ccccc1"), new DbFilter(), null, 0, 2, null);
             CloseableIterator<List<ChProcessResultItem>> none = table.searchAllMolecules(query(SearchType.SUBSTRUCTURE, "c1ccccc1"), new DbFilter(), 9, null, 2, null)) {
            assertEquals(4, all.countAll());
            assertEquals(0, none.countAll());
            assertFalse(none.hasNext());
        }
        // the search hands its connection back, also when the filter is refused
        assertEquals(0, host.dataSource.getNumBusyConnectionsDefaultUser());
        // The like condition on n is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> table.searchAllMolecules(query(SearchType.SUBSTRUCTURE, "c1ccccc1"), filter("n like 3", null, null), null, null, 2, null));
        assertEquals(0, host.dataSource.getNumBusyConnectionsDefaultUser());
    }

    @Test
    void hitsArePaintedAndHighlighted() throws Exception {
        MolRequest request = new MolRequest();
        request.setSearchOptions(query(SearchType.SUBSTRUCTURE, "c1ccccc1"));
        // The hits are 1, 2, 3, 5, so index 3 is chlorobenzene, row 5.
        ChProcessResultItem hit = table.searchMolecules(request.getSearchOptions(), null, null).getSearchResults().get(3);
        ChMolecule resolved = table.getHitResolver().getProcessor().process(Lists.newArrayList(hit), request).get(0).getResult();
        String painted = resolved.getPaintedMolecule().get().getStructure();
        // Hit atoms are put in set 1, coloured red when the request names no colour.
        assertTrue(painted.contains("atomSetRGB=\"1:#ff0000\""), painted);
        // Only the six ring atoms and six ring bonds are in set 1; chlorine lies outside the hit.
        assertEquals(6, countSets(painted, "<atom "));
        assertEquals(6, countSets(painted, "<bond "));

        // A context holding only the converter factory.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(JChemConverterFactory.class);
            context.refresh();
            JChemConverterFactory factory = context.getBean(JChemConverterFactory.class);
            // The converter for a name is created once and then reused.
            assertSame(factory.getConverter("highlight"), factory.getConverter("highlight"));
            ChMolecule biphenyl = new ChMolecule("c1ccccc1-c1ccc(Cl)cc1", "smiles");
            // Parameters may come as a JSON string; the hit colour is written in lower case.
            String first = factory.getConverter("highlight").apply(biphenyl,
                    "{\"queryStructure\": \"Clc1ccccc1\", \"displayOptions\": {\"hitColor\": \"00FF00\"}}").getStructure();
            assertTrue(first.contains("atomSetRGB=\"1:#00ff00\""), first);
            // The six carbons of the chlorinated ring plus chlorine.
            assertEquals(7, countSets(first, "<atom "));
            MoleculeHighlighterParams params = new MoleculeHighlighterParams();
            params.setQueryStructure("c1ccccc1");
            params.setSkip(1);
            String second = factory.getConverter("highlight").apply(biphenyl, params).getStructure();
            assertFalse(second.contains("<atom id=\"a1\" elementType=\"C\" mrvSetSeq"), second);
            params.setQueryStructure("N");
            // When the query has no hit, the very same molecule object comes back.
            assertSame(biphenyl, factory.getConverter("highlight").apply(biphenyl, params));
            // without a query there is nothing to colour
            assertSame(biphenyl, factory.getConverter("highlight").apply(biphenyl, new MoleculeHighlighterParams()));
        }
    }

    private static int countSets(String mrv, String element) {
        // Splits the MRV into lines and counts those that open the given element and carry set 1;
        // this relies on each element standing on its own line.
        return (int) Lists.newArrayList(mrv.split("\n")).stream().filter(l -> l.startsWith(element) && l.contains("mrvSetSeq=\"1\"")).count();
    }

    @Test
    void rulesAndErrorPaths() throws Exception {
        MolSearchOptions pyridine = query(SearchType.SUBSTRUCTURE, "c1ccncc1");
        // Pyridine matches nothing until a methylpyridine row is added; after it is deleted it is
        // gone from searches, and the shared table is back to seven rows.
        assertEquals(Lists.newArrayList(), search(pyridine, null));
        int id = table.setMolecule(null, "Cc1ccncc1", new HashMap<>());
        assertEquals(Lists.newArrayList(id), search(pyridine, null));
        table.deleteMolecule(id);
        assertEquals(Lists.newArrayList(), search(pyridine, null));

        MolSearchOptions similar = query(SearchType.SIMILARITY, "Cc1ccccc1");
        // At 0.2, only toluene itself is close enough.
        similar.getSimilarity().setThreshold(0.2f);
        assertEquals(Lists.newArrayList(2), search(similar, null));

        // The ECFP descriptor needs a licence this setup lacks; the LicenseException arrives
        // wrapped, hence the root-cause check.
        similar.getSimilarity().setDescriptor(MolSearchOptions.Similarity.Descriptor.ECFP);
        Exception refused = assertThrows(Exception.class, () -> search(similar, null));
        assertTrue(Throwables.getRootCause(refused) instanceof LicenseException, refused.toString());

        String onName = "{\"field\": \"n\", \"operator\": \"matches\", \"value\": {\"queryStructure\": \"C\"}}";
        // matches is accepted only on the structure field; on n it fails, and the message names
        // the field.
        Exception notStructure = assertThrows(IllegalStateException.class, () -> table.findMolecules(filter(null, onName, null), null));
        assertTrue(notStructure.getMessage().contains("Unsupported condition for database field: n"), notStructure.getMessage());
    }

    @Test
    void cartridgeListsItsUsersTablesRefusesWritesAndComparesInOracle() throws Exception {
        DBConfig config = new DBConfig();
        config.setName("cartridge");
        config.setType(DbType.JCHEM_CARTRIDGE);
        config.setDriver("org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between the separate connections
        // opened below.
        config.setUrl("jdbc:h2:mem:searchCartridge2;DB_CLOSE_DELAY=-1");
        try (Connection connection = DriverManager.getConnection(config.getUrl()); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE JChemProperties (prop_name VARCHAR(200) PRIMARY KEY, prop_value VARCHAR(4000))");
            // Of these five tables, listTables reports only MOLS.
            for (String name : new String[] {"MOLS", "MOLS_JCX", "mols_jce", "MOLS_UL", "JC_IDX_MOLS"}) {
                statement.execute("CREATE TABLE \"" + name + "\" (ID INT PRIMARY KEY)");
            }
        }
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        configs.createOrUpdateConfig(config);
        try (AnnotationConfigApplicationContext ctx = new TestHost("searchCartridge").context(configs, c -> { })) {
            ChDatabase db = ctx.getBean(ChDBManager.class).getDatabase("cartridge");
            // A JCHEM_CARTRIDGE config yields a JChemCartridgeDatabase.
            assertTrue(db instanceof JChemCartridgeDatabase);
            assertEquals(Sets.newHashSet("MOLS"), db.listTables(false).keySet());
            // The cartridge database refuses table creation and import.
            assertThrows(UnsupportedOperationException.class, () -> ((JChemCartridgeDatabase) db).createTable(new CreateTableOperation()));
            assertThrows(UnsupportedOperationException.class, () -> db.importData(null, null, null, null, false));
            // the table looks up its cartridge indexes in Oracle's dictionary views, here empty tables
            try (Connection connection = DriverManager.getConnection(config.getUrl()); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE USER_INDEXES (INDEX_NAME VARCHAR, TABLE_NAME VARCHAR, ITYP_NAME VARCHAR)");
                statement.execute("CREATE TABLE USER_IND_COLUMNS (INDEX_NAME VARCHAR, COLUMN_NAME VARCHAR)");
                statement.execute("CREATE TABLE USER_DEPENDENCIES (NAME VARCHAR, TYPE VARCHAR, REFERENCED_NAME VARCHAR, REFERENCED_TYPE VARCHAR)");
            }
            ChTable mols = db.getTable("MOLS");
            // Every write on the table is refused with UnsupportedOperationException, while
            // getTable itself still works.
            for (Executable write : Arrays.<Executable>asList(() -> mols.setMolecule(null, "C", null), () -> mols.deleteMolecule(1),
                    () -> mols.deleteMolecules(null), () -> mols.importData(null, null, null, null, false), () -> mols.regenerate(null),
                    () -> mols.modifiyColumn(new ColumnOperation(), null), () -> mols.update(new TableOperation()), mols::dropTable,
                    () -> mols.clusterMolecules(null, null, null), () -> mols.updateMetaData(meta -> meta), () -> mols.copyTo(db, null, null, null))) {
                assertThrows(UnsupportedOperationException.class, write);
            }
        }

        MolSearchOptions similar = query(SearchType.SIMILARITY, "C1=CC=CC=C1C");
        similar.getSimilarity().setThreshold(0.2f);
        // The condition takes the column and the search options and renders itself as SQL.
        CartridgeStructureSearchCondition condition = new CartridgeStructureSearchCondition(DSL.fieldByName("cd_structure"), similar);
        // For Oracle it becomes a jc_compare call: the query is turned into aromatic SMILES, the
        // options are joined with !, and a match compares equal to 1.
        assertEquals("jc_compare(\"cd_structure\", 'c1ccccc1C', 'type:similarity!descriptor:CFP!dissimilarityThreshold:0.2') = 1",
                DSL.using(SQLDialect.ORACLE).render(condition));
        // Rendering for another dialect is refused.
        assertThrows(IllegalStateException.class, () -> DSL.using(SQLDialect.H2).render(condition));
    }
}
