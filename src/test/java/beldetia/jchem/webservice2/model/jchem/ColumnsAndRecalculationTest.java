/*
 * Exercises chemical-terms columns, regeneration, recalculation and the start-up recalculation
 * against one embedded database that a TestHost sets up once for the whole class. Because the
 * database lives on across tests, each test makes its own table (cols, regen, auto) through
 * filled(). Column changes and recalculations go through the database's DbUtils, with a connection
 * handler that the helpers open and close. Results are then read back with plain JDBC through
 * query() and column(). Asynchronous work is awaited with latches that finished() registers on a
 * monitor id before the task reporting to that id is started.
 */
package beldetia.jchem.webservice2.model.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.importer.ImportProgressMonitor.ProgressState;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.EmbeddedJChemDbBuilder;
import beldetia.jchem.webservice2.SimpleDBConfigManager;
import beldetia.jchem.webservice2.TestHost;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.dto.ColumnModificationResult;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2chapi.dto.UpdatingRecalculationProgress;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperation.OperationType;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;
import beldetia.jchem.ws2common.model.dto.RecalculationType;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Columns and chemical terms, regeneration and recalculation and the start-up
 * recalculation on the private embedded database.
 */
class ColumnsAndRecalculationTest {
    /**
     * Shared by all tests; the helpers below use its task manager, event bus, name and data source
     * directly.
     */
    private static TestHost host;
    private static JChemBaseDatabase database;

    @BeforeAll
    static void start() throws Exception {
        // modify() and recalculate() pass this same name as the config name, so renaming the host
        // means changing them too.
        host = new TestHost("recalc");
        database = (JChemBaseDatabase) host.database();
    }

    /**
     * Rows get ids in argument order (cd_id 1, 2, ...), and the column checks that order by cd_id
     * rely on this; a null id in setMolecule makes a new row.
     */
    private static ChTable filled(String name, String... smiles) throws Exception {
        CreateTableOperation op = new CreateTableOperation();
        op.setTableName(name);
        database.createTable(op);
        ChTable table = database.getTable(name);
        for (String s : smiles) {
            table.setMolecule(null, s, null);
        }
        return table;
    }

    private static ColumnOperation op(OperationType type, String name, String label, String sqlType, String expression) {
        ColumnOperation op = new ColumnOperation();
        op.setOperation(type);
        op.setColumnName(name);
        op.setColumnLabel(label);
        op.setColumnType(sqlType);
        op.setChemicalTermsExpression(expression);
        return op;
    }

    /**
     * Returns the DbUtils result for the whole batch; with recalculate false it carries no
     * recalculation task. The handler is closed in finally, so it is released even when
     * modifyColumns throws.
     */
    private static ColumnModificationResult modify(TableInfo table, boolean recalculate, ColumnOperation... ops) throws Exception {
        ConnectionHandler connHandler = database.getDataSource().getConnectionHandler();
        try {
            return database.getContext().getDbUtils().modifyColumns(database.getDataSource(), connHandler, "recalc", table,
                    Lists.newArrayList(ops), recalculate, null);
        } finally {
            connHandler.close();
        }
    }

    /**
     * Blocks on the returned future, so the TaskResult is already complete and its progress final;
     * a null column leaves the column set null rather than restricting it.
     */
    private static TaskResult<Boolean, UpdatingRecalculationProgress> recalculate(TableInfo table, RecalculationType type,
            ColumnInfo column) throws Exception {
        DBRecalculationRequest req = new DBRecalculationRequest();
        req.setDbConfig("recalc");
        req.setTable(table);
        req.setRecalculationType(type);
        req.setColumns(column == null ? null : Collections.singleton(column.getDbColumn()));
        return database.getContext().getDbUtils().recalculate(database.getDataSource(), req, null).get();
    }

    /**
     * Must be called before the task is started: a FINISHED event sent before the listener is
     * registered would never count the latch down.
     */
    private static CountDownLatch finished(String monitorId) {
        CountDownLatch latch = new CountDownLatch(1);
        host.taskManager.registerProgressListenerForMonitor(monitorId, p -> {
            if (p.getProgressState() == ProgressState.FINISHED) {
                latch.countDown();
            }
        });
        return latch;
    }

    /**
     * Runs any statement with positional parameters. execute() gives a result set only for
     * queries, so for an UPDATE the loop never runs and the list comes back empty; for a query,
     * each row adds its first column.
     */
    private static List<Object> query(String sql, Object... params) throws Exception {
        List<Object> values = new ArrayList<>();
        try (Connection c = host.dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            for (ResultSet rs = ps.execute() ? ps.getResultSet() : null; rs != null && rs.next(); ) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    private static List<Object> column(TableInfo table, String column) throws Exception {
        // The column text goes into the SQL as given, so lower-case names need their quotes
        // ("cd_formula") while upper-case ones such as MASS do not.
        return query("SELECT " + column + " FROM " + table.getDbTable().getSql() + " ORDER BY \"cd_id\"");
    }

    /**
     * Throws NoSuchElementException when no column has that name.
     */
    private static ColumnInfo column(ChTable table, String name) throws Exception {
        return table.listColumns().stream().filter(c -> c.getColumnName().equals(name)).findFirst().get();
    }

    private static void version(TableInfo table, String version) throws Exception {
        // Writes the property table.X.version, with X the db table name, through plain SQL; the
        // checker cache and the table cache are then both invalidated so the new value is seen.
        query("UPDATE JChemProperties SET prop_value = ? WHERE prop_name = ?", version, "table." + table.getDbTable().getDbTableName() + ".version");
        CachingRegenerationChecker.invalidate();
        // the change is made outside the database's instance, which is told at once
        host.eventBus.post(new InvalidateTableCacheEvent(host.name));
    }

    @Test
    void modifiesColumns() throws Exception {
        ChTable table = filled("cols", "CCO", "c1ccccc1");
        TableInfo info = table.getTableInfo();
        ColumnOperation mass = op(OperationType.CREATE, "mass", "Mass", "VARCHAR(5)", "mass()");
        mass.setIndex(true);
        mass.setDisplayType(FieldType.DOUBLE);
        CountDownLatch massDone = finished("massMonitor");
        // The monitor id ties the recalculation of the existing rows to the latch registered just
        // before.
        ColumnInfo created = table.modifiyColumn(mass, "massMonitor").getColumnResult();
        assertEquals("MASS", created.getDbColumn().getDbColumnName());
        assertEquals("Mass", created.getMeta().getLabel());
        assertEquals(FieldType.DOUBLE, created.getMeta().getDisplayType());
        // the expression decides the type; the rows get their values from the recalculation, new rows on insert
        assertEquals(Types.DOUBLE, created.getDbColumn().getSqlDataTypeId());
        // setIndex(true) made exactly one index on MASS.
        assertEquals(Arrays.asList(1L), query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE COLUMN_NAME = 'MASS'"));
        assertTrue(massDone.await(10, TimeUnit.SECONDS));
        // Inserted after the recalculation has finished, so this row's mass comes from the insert.
        table.setMolecule(null, "C", null);
        List<Object> masses = column(info, "MASS");
        // Ethanol 46.07 + benzene 78.11 + methane 16.04 = 140.22, with 0.03 slack for rounding of
        // the masses.
        assertEquals(46.07 + 78.11 + 16.04, masses.stream().mapToDouble(m -> (Double) m).sum(), 0.03);

        // results come as creates, updates, deletes; labels stay unique
        ColumnModificationResult batch = modify(info, false, op(OperationType.DELETE, "ghost", null, null, null),
                op(OperationType.UPDATE, "mass", "Weight", null, null), op(OperationType.CREATE, "note", "Mass", "VARCHAR(20)", null));
        // The create of note was passed last but is result 0; the update of mass is result 1 and
        // the delete of ghost is result 2.
        List<ColumnOperationResult> results = batch.getOperationResults();
        // No task, because recalculate was false.
        assertNull(batch.getRecalculationTask());
        ColumnInfo note = results.get(0).getColumnResult();
        // Mass is taken by the mass column, so note gets the next free suffix, even though the
        // same batch renames mass to Weight.
        assertEquals("Mass (2)", note.getMeta().getLabel());
        assertEquals("Weight", column(table, "mass").getMeta().getLabel());
        // A failing operation is reported in its result rather than thrown, and the rest of the
        // batch still applies, as the label checks above show.
        assertTrue(results.get(2).getError().getMessage().startsWith("Column 'ghost' does not exist"));
        // Widens note from VARCHAR(20) to VARCHAR(100), addressed by its generated column name.
        modify(info, false, op(OperationType.UPDATE, note.getColumnName(), null, "VARCHAR(100)", null));
        assertEquals(100, (int) column(table, "note").getDbColumn().getSize());

        // an update with an expression becomes a create: the column is made again, name and label kept
        ColumnOperation formula = op(OperationType.UPDATE, note.getColumnName(), null, null, "formula()");
        batch = modify(info, true, formula);
        // The operation object that was passed in is itself rewritten from UPDATE to CREATE.
        assertEquals(OperationType.CREATE, formula.getOperation());
        assertTrue(batch.getRecalculationTask().get().getReturnValue());
        // Formulas of ethanol, benzene and methane in cd_id order, filled by the recalculation
        // this batch asked for.
        assertEquals(Arrays.asList("C2H6O", "C6H6", "CH4"), column(info, note.getDbColumn().getDbColumnName()));
        assertEquals("Mass (2)", batch.getOperationResults().get(0).getColumnResult().getMeta().getLabel());

        // An unparsable expression and an expression the engine refuses both end in ParseException
        // from modifiyColumn.
        assertThrows(ParseException.class, () -> table.modifiyColumn(op(OperationType.CREATE, "bad", null, null, "mass("), null));
        assertThrows(ParseException.class, () -> table.modifiyColumn(op(OperationType.CREATE, "bad", null, null, "charge()"), null));
        // Deleting the mass column removes its table.COLS.chemterm property, leaving only the one
        // for note, keyed by note's db column name.
        table.modifiyColumn(op(OperationType.DELETE, "mass", null, null, null), null);
        assertEquals(Arrays.asList("table.COLS.chemterm." + note.getDbColumn().getDbColumnName()),
                query("SELECT prop_name FROM JChemProperties WHERE prop_name LIKE 'table.COLS.chemterm.%'"));
    }

    @Test
    void regeneratesAndRecalculates() throws Exception {
        ChTable table = filled("regen", "CCO", "c1ccccc1O", "CCN");
        TableInfo info = table.getTableInfo();
        // Prepared once so the test can break, and later restore, the structure of row 3, the
        // ethylamine row.
        String update = "UPDATE " + info.getDbTable().getSql() + " SET \"cd_structure\" = ? WHERE \"cd_id\" = 3";
        // A fresh table needs no regeneration, so no messages come back.
        assertEquals(Collections.emptyList(), table.regenerate(null));
        // Created without recalculation, so ATOMS stays null until a CTColumns or Table
        // recalculation.
        ColumnInfo atoms = modify(info, false, op(OperationType.CREATE, "atoms", null, null, "atomCount()"))
                .getOperationResults().get(0).getColumnResult();
        // Every formula is overwritten with X so the checks can tell which rows a recalculation
        // rewrote.
        query("UPDATE " + info.getDbTable().getSql() + " SET \"cd_formula\" = 'X'");
        // Row 3 now holds a structure that can't be read, so recalculations fail on it.
        query(update, "C1CC(".getBytes(StandardCharsets.UTF_8));

        // WithoutCTColumns rewrites the standard columns: rows 1 and 2 get their formulas back,
        // while row 3 keeps X and is reported by id in the errors. The return value is false, but
        // progress still reaches 100.
        TaskResult<Boolean, UpdatingRecalculationProgress> result = recalculate(info, RecalculationType.WithoutCTColumns, null);
        assertFalse(result.getReturnValue());
        assertEquals(100.0, result.getProgress().getData().getProgress());
        assertEquals(Arrays.asList("3"), result.getProgress().getData().getErrors());
        assertEquals(Arrays.asList("C2H6O", "C6H6O", "X"), column(info, "\"cd_formula\""));
        // Chemical-terms columns are left out by this kind of recalculation.
        assertEquals(Arrays.asList(null, null, null), column(info, "ATOMS"));

        // Limited to ATOMS: ethanol C2H6O has 9 atoms and phenol C6H6O has 13; row 3 stays null
        // and makes the result false.
        result = recalculate(info, RecalculationType.CTColumns, atoms);
        assertFalse(result.getReturnValue());
        assertEquals(Arrays.asList(9, 13, null), column(info, "ATOMS"));
        // MDTables reports success although row 3 is still broken.
        result = recalculate(info, RecalculationType.MDTables, null);
        assertTrue(result.getReturnValue());
        assertEquals(100.0, result.getProgress().getData().getProgress());
        query(update, "CCN".getBytes(StandardCharsets.UTF_8));
        // With row 3 restored to CCN, a full Table recalculation succeeds and fills its atom
        // count: C2H7N gives 10.
        assertTrue(recalculate(info, RecalculationType.Table, null).getReturnValue());
        assertEquals(Arrays.asList(9, 13, 10), column(info, "ATOMS"));

        // a table of an older engine is refused by searches until it is brought up to date and
        // recalculated; then it is searched at once
        version(info, "0");
        MolSearchOptions amine = new MolSearchOptions();
        amine.setQueryStructure("CCN");
        // Searching an outdated table is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> table.searchMolecules(amine, null, null));
        CountDownLatch done = finished("regenMonitor");
        List<String> messages = table.regenerate("regenMonitor");
        // The first message names the schema-qualified table and both engine versions.
        assertEquals("Table PUBLIC.REGEN updated from engine version 0 to 1", messages.get(0));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1"), query("SELECT prop_value FROM JChemProperties WHERE prop_name = 'table.REGEN.version'"));
        // Only row 3 contains CCN; ethanol and phenol have no nitrogen.
        assertEquals(3, table.searchMolecules(amine, null, null).getSearchResults().get(0).getRowId());
    }

    @Test
    void recalculatesOutdatedTablesAtStart() throws Exception {
        TableInfo info = filled("auto", "CCO").getTableInfo();
        // A wrong formula, so that the start-up recalculation can be seen.
        query("UPDATE " + info.getDbTable().getSql() + " SET \"cd_formula\" = 'X'");
        version(info, "0");
        // A second context on the same data source with autoRecalculate set. It is closed at once,
        // and the checks after it show that the outdated table was recalculated and moved to
        // version 1 by then.
        host.context(new SimpleDBConfigManager(), c -> c.registerBean(host.name, EmbeddedJChemDbBuilder.class,
                bd -> bd.getPropertyValues().add("dataSource", host.dataSource).add("autoRecalculate", true))).close();
        assertEquals(Arrays.asList("C2H6O"), column(info, "\"cd_formula\""));
        assertEquals(Arrays.asList("1"), query("SELECT prop_value FROM JChemProperties WHERE prop_name = 'table.AUTO.version'"));
    }
}
