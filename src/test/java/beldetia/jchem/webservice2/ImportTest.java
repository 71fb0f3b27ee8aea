/*
 * Exercises importing molecules into the embedded database that TestHost provides, with one
 * in-memory H2 database per test instance. Data enters either as a byte stream through
 * importFully, which starts the import and then drives it to completion with
 * ImportUtil.importFully, or through an ImportMoleculeProvider handed to ChDatabaseHandler.
 * Asynchronous imports and copies are awaited with a CountDownLatch that a progress listener
 * counts down on FINISHED. That listener is registered under the monitor id before the operation
 * starts, so the update cannot be missed. Results are checked through row counts, progress data
 * and the java.sql.Types code each column label maps to.
 */
package beldetia.jchem.webservice2;

import beldetia.jchem.importer.ImportProgressMonitor.ProgressState;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.model.simpledb.ChDatabaseHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Imports: the bundled resources at start, a molecule file into a new table or an
 * existing one, a molecule provider through the simpledb handlers, and copies.
 */
class ImportTest {
    /**
     * Three SD records with SMILES structures; the second does not parse.
     */
    private static final String SDF = "CCO\n> <NAME>\nethanol\n\n> <MW>\n46.07\n\n> <HBD>\n1\n\n> <REG>\n2021-03-15\n\n$$$$\n"
            + "C1CC\n> <NAME>\nbroken\n\n$$$$\n"
            + "c1ccccc1\n> <NAME>\nbenzene\n\n> <MW>\n78\n\n> <HBD>\n0\n\n> <REG>\n2021-04-02\n\n$$$$\n";

    /**
     * Built anew for each test method under JUnit's default per-method lifecycle, so no test sees
     * another's tables.
     */
    private final TestHost host;

    ImportTest() throws Exception {
        // System.nanoTime() keeps the H2 memory database name unique; TestHost's URL sets
        // DB_CLOSE_DELAY=-1, so a reused name would keep earlier tables alive.
        host = new TestHost("importTest" + System.nanoTime());
    }

    /**
     * Starts the Spring context twice against the same data source, importing the resource into
     * table mols with a repeat count of 2 each time, and expects the same ten rows and a single
     * table after both starts.
     */
    @Test
    void startupImportsBundledResourcesRepeatedIntoAFreshTable() throws Exception {
        EmbeddedJChemDbBuilder.MoleculeResource resource = new EmbeddedJChemDbBuilder.MoleculeResource();
        resource.setPath("molecules/example.sdf");
        resource.setRepeat(2);
        for (int run = 0; run < 2; run++) {
            // host.context registers the host's shared beans and then the builder bean named after
            // the host; data source, table name and resources go in as bean properties, and
            // try-with-resources closes each context before the next run.
            try (AnnotationConfigApplicationContext ctx = host.context(new SimpleDBConfigManager(), c -> c.registerBean(host.name,
                    EmbeddedJChemDbBuilder.class, bd -> bd.getPropertyValues().add("dataSource", host.dataSource).add("tableName", "mols")
                            .add("resources", Lists.newArrayList(resource))))) {
                EmbeddedJChemDbBuilder builder = ctx.getBean(EmbeddedJChemDbBuilder.class);
                ChTable table = builder.getDatabase().getTable(builder.getTableName());
                // the old table is dropped: the second run holds the same rows
                assertEquals(10, (int) table.rowCount(null));
                // One table after the second start shows the first run's table is not left beside
                // the new one.
                assertEquals(1, builder.getDatabase().listTables(false).size());
                assertEquals(Types.DOUBLE, columnTypes(table).get("MW"));
            }
        }
    }

    /**
     * Runs the three-record SDF through importData twice, with the blob flag true for table blob
     * and false for table plain, and expects identical counts and column types from both paths.
     */
    @Test
    void importFileIntoNewTableWithAndWithoutBlobExtraction() throws Exception {
        ChDatabase db = host.database();
        for (boolean blob : new boolean[] {true, false}) {
            ImportParameters params = new ImportParameters();
            params.setTableName(blob ? "blob" : "plain");
            // A fresh progress per run, so the imported, failed and error counts below belong to
            // that run only.
            TaskProgress<ImportMonitorWrapper> progress = host.taskManager.createNewProgress(ImportMonitorWrapper.class);
            ImportTableResult<DbAndTableInfo, UpdatingImportProgress> result = importFully(db, SDF, params, progress, blob);
            // the broken record is counted and the import goes on
            assertEquals(2, progress.getData().getImported().size());
            // Failed and errors each count the one unparseable record.
            assertEquals(1, progress.getData().getFailed());
            assertEquals(1, progress.getData().getErrors().size());
            // Progress still reaches 100, within 0.01, even though a record failed.
            assertEquals(100, progress.getData().getProgress(), 0.01);
            assertEquals(ProgressState.FINISHED, progress.getProgressState());
            // The created table's name is read back from the import result.
            ChTable table = db.getTable(result.getTable().getTableInfo().getTableName());
            assertEquals(2, (int) table.rowCount(null));
            Map<String, Integer> types = columnTypes(table);
            // HBD holds only 1 and 0, so the column is INTEGER; on failure the message shows the
            // blob flag and the whole type map.
            assertEquals(Types.INTEGER, types.get("HBD"), blob + " " + types);
            assertEquals(Types.DOUBLE, types.get("MW"));
            // whole and decimal values: the column keeps the DOUBLE display type
            assertEquals(FieldType.DOUBLE, Iterables.find(table.listColumns(), c -> "MW".equals(c.getMeta().getLabel())).getMeta().getDisplayType());
            // NAME holds text and REG holds date strings, giving VARCHAR and TIMESTAMP columns.
            assertEquals(Types.VARCHAR, types.get("NAME"));
            assertEquals(Types.TIMESTAMP, types.get("REG"));
        }
    }

    /**
     * Imports the two-molecule provider twice: synchronously into a new table under monitor m1,
     * then asynchronously into that same table through its table handler under m2, waiting up to
     * 30 seconds for completion.
     */
    @Test
    void importMoleculeProviderThroughDatabaseAndTableHandlers() throws Exception {
        ChDatabase db = host.database();
        ChDatabaseHandler handler = new ChDatabaseHandler("db", db, host.taskManager);
        // With false the import has finished when importData returns, as the immediate row count
        // shows.
        ImportResultResponse full = handler.importData(provider(), params("m1"), false);
        assertEquals("m1", full.getMonitorId());
        String tableName = full.getTable().getTableName();
        assertEquals(2, (int) db.getTable(tableName).rowCount(null));

        CountDownLatch done = finished("m2");
        ImportResultResponse async = handler.getTable(tableName).importData(provider(), params("m2"), true);
        // The table handler imports into its own table, so the response names the table created
        // above.
        assertEquals(tableName, async.getTable().getTableName());
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // read through a fresh database: counts stay cached for 3 s, and an import does not clear them
        ChTable table = host.database().getTable(tableName);
        // Two rows from each import make four.
        assertEquals(4, (int) table.rowCount(null));
        // rank receives the Integers 0 and 1 from the provider, so its column is INTEGER.
        assertEquals(Types.INTEGER, columnTypes(table).get("rank"));
    }

    /**
     * Copies a provider-made table and compares rows pairwise: each copied origId must equal the
     * source row id, while name and when carry over unchanged.
     */
    @Test
    void copyKeepsTheSourceIdAsOrigId() throws Exception {
        ChDatabase db = host.database();
        ChTable source = provided(db);
        CountDownLatch done = finished("copy");
        TableInfo copy = source.copyTo(db, null, null, "copy");
        // copyTo returns before the copy is known to be done, so the latch registered for monitor
        // copy is awaited first.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        List<ChMolecule> sourceRows = rows(source);
        List<ChMolecule> copiedRows = rows(db.getTable(copy.getTableName()));
        assertEquals(2, copiedRows.size());
        for (int i = 0; i < 2; i++) {
            // Rows are paired by index, which relies on rows returning both tables in the same
            // order.
            assertEquals(sourceRows.get(i).getProcessResult().getRowId(), copiedRows.get(i).getAdditionalData().get("origId"));
            assertEquals(sourceRows.get(i).getAdditionalData().get("name"), copiedRows.get(i).getAdditionalData().get("name"));
            assertEquals(sourceRows.get(i).getAdditionalData().get("when"), copiedRows.get(i).getAdditionalData().get("when"));
        }
        // The when values are Dates, and the copy keeps a TIMESTAMP column for them.
        assertEquals(Types.TIMESTAMP, columnTypes(db.getTable(copy.getTableName())).get("when"));
    }

    /**
     * Imports two more molecules into the existing table with new tags, then adds a CHECK
     * constraint on the name column and imports one record that breaks it and one that does not.
     */
    @Test
    void importIntoExistingTableReusesItWithNewTags() throws Exception {
        ChDatabase db = host.database();
        ChTable table = provided(db);
        ImportParameters params = params(null);
        params.setTags(Arrays.asList("fresh"));
        // Plain lines of a SMILES and a name; the name part is expected in a VARCHAR column
        // labelled Name.
        importFully(table, "CCN ethylamine\nCCCl chloroethane\n", params, host.taskManager.createNewProgress(ImportMonitorWrapper.class), true);
        // Importing into a ChTable adds to it instead of creating another table.
        assertEquals(1, db.listTables(false).size());
        assertEquals(4, (int) table.rowCount(null));
        // The table's tags now equal exactly the list passed with this import.
        assertEquals(Collections.singletonList("fresh"), table.getTableInfo().getMeta().getTags());
        assertEquals(Types.VARCHAR, columnTypes(table).get("Name"));

        // a row whose values cannot be written is reported once, and the extraction ends
        try (Connection c = host.dataSource.getConnection(); Statement s = c.createStatement()) {
            // The constraint goes straight in through JDBC, on the physical table and on the
            // column name found from the column labelled name.
            s.execute("ALTER TABLE " + table.getTableInfo().getDbTable().getSql() + " ADD CHECK \"" + Iterables.find(table.listColumns(),
                    column -> "name".equals(column.getMeta().getLabel())).getDbColumn().getDbColumnName() + "\" <> 'bad'");
        }
        TaskProgress<ImportMonitorWrapper> progress = host.taskManager.createNewProgress(ImportMonitorWrapper.class);
        // The preemptive 30 second timeout fails the test instead of hanging if a failed write
        // stalls the import.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> importFully(table,
                "CCC\n> <name>\nbad\n\n$$$$\nCCCC\n> <name>\ngood\n\n$$$$\n", params(null), progress, true));
        // Only the record named bad fails.
        assertEquals(1, progress.getData().getFailed());
        DbFilter good = new DbFilter();
        good.setSimpleConditions("name equal good");
        // A fresh database reads the filtered count, so counts cached by the old one cannot hide
        // the result; exactly one good row is stored.
        assertEquals(1, (int) host.database().getTable(table.getTableInfo().getTableName()).rowCount(good));
    }

    /**
     * Encodes the string as UTF-8, starts the import with the byte length as the stream size, then
     * blocks in ImportUtil.importFully until the import completes and returns its result.
     */
    private ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importFully(ChImportable target, String data, ImportParameters params,
            TaskProgress<ImportMonitorWrapper> progress, boolean blob) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        ImportTableResult<DbAndTableInfo, UpdatingImportProgress> result =
                target.importData(new ByteArrayInputStream(bytes), (long) bytes.length, params, progress, blob);
        ImportUtil.importFully(host.taskManager, result, null);
        return result;
    }

    /**
     * A table of two molecules imported from a molecule provider.
     */
    private ChTable provided(ChDatabase db) throws Exception {
        // A new handler and a synchronous import, so the table is already filled when it is
        // returned.
        return db.getTable(new ChDatabaseHandler("db", db, host.taskManager).importData(provider(), params(null), false).getTable().getTableName());
    }

    /**
     * Every import built from these parameters targets a table named provided; a null monitor id
     * is passed through as is.
     */
    private static ImportParameters params(String monitorId) {
        ImportParameters params = new ImportParameters();
        params.setTableName("provided");
        params.setMonitorId(monitorId);
        return params;
    }

    /**
     * Writes two SMILES molecules with extra data name, rank and when, reporting progress after
     * each; it returns no statistics and no column headers.
     */
    private static ImportMoleculeProvider provider() {
        return new ImportMoleculeProvider() {
            @Override
            public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
                String[] smiles = {"CCO", "CC(=O)O"};
                for (int i = 0; i < smiles.length; i++) {
                    ChMolecule molecule = new ChMolecule(smiles[i], "smiles");
                    // A linked map keeps the order name, rank, when; 86,400,000 ms is one day, so
                    // row i gets a Date i days after the epoch.
                    molecule.setAdditionalData(Maps.newLinkedHashMap(ImmutableMap.of("name", "mol" + i, "rank", i, "when", new Date(86_400_000L * i))));
                    out.write(molecule, null);
                    // 50 × (i + 1) gives 50 after the first molecule and 100 after the second.
                    callback.setProgress(50.0 * (i + 1));
                }
                return null;
            }

            @Override
            public Map<String, HeaderInfo> getColumnHeaders() {
                return null;
            }
        };
    }

    /**
     * Returns a latch that opens on the first FINISHED update for the monitor id; updates in other
     * states are ignored.
     */
    private CountDownLatch finished(String monitorId) {
        CountDownLatch latch = new CountDownLatch(1);
        host.taskManager.registerProgressListenerForMonitor(monitorId, (ProgressListener<UpdatingImportProgress>) progress -> {
            if (progress.getProgressState() == ProgressState.FINISHED) {
                latch.countDown();
            }
        });
        return latch;
    }

    /**
     * First page of at most ten rows under an empty filter, enough for the two-row tables compared
     * here.
     */
    private static List<ChMolecule> rows(ChTable table) throws Exception {
        PagingRequest paging = new PagingRequest();
        paging.setLimit(10);
        return table.queryMolecules(new DbFilter(), paging).getPage();
    }

    /**
     * Maps each column label to its java.sql.Types code; labels are case-sensitive keys, so Name
     * and name are separate entries.
     */
    private static Map<String, Integer> columnTypes(ChTable table) throws Exception {
        Map<String, Integer> types = Maps.newHashMap();
        for (ColumnInfo column : table.listColumns()) {
            types.put(column.getMeta().getLabel(), column.getDbColumn().getSqlDataTypeId());
        }
        return types;
    }
}
