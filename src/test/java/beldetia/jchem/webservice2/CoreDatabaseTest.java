/*
 * Tests the database layer on in-memory H2 databases inside the Spring context that a TestHost
 * builds. It covers the embedded and application database builders, the manager that builds
 * databases from configs, and listing, creating, dropping and updating tables through ChDatabase
 * and the simpledb providers. Every test uses its own database names, so H2 state does not carry
 * over between tests. The context a test starts is kept in ctx and closed after the test, and the
 * helpers build a minimal config, start a context with one builder bean, fetch the manager or
 * create a table by name.
 */
package beldetia.jchem.webservice2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.database.configstore.SQLConfigStoreFactory;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.webservice2.datasource.JChemDataSourceC3P0;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.webservice2.model.simpledb.ChDatabaseProvider;
import beldetia.jchem.webservice2.model.simpledb.EmbeddedDatabaseProvider;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.DBManager;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DBColumnOptions;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.jchem.ws2common.generated.DbType;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The builder's paths as the host's Spring context runs them, the manager,
 * tables listed, created, dropped and updated and the simpledb providers.
 */
class CoreDatabaseTest {

    /**
     * Set by start and manager, then closed by closeContext; a test that opens a second context
     * overwrites it, so only the last one is closed there.
     */
    private AnnotationConfigApplicationContext ctx;

    @AfterEach
    void closeContext() {
        // Tests that only use host.database() never start a context and leave this null.
        if (ctx != null) {
            ctx.close();
        }
    }

    /**
     * Minimal config: only name, driver and url are set; type, user, password and schema stay
     * null.
     */
    private static DBConfig config(String name) {
        DBConfig cfg = new DBConfig();
        cfg.setName(name);
        cfg.setDriver("org.h2.Driver");
        // The config name picks the H2 database, so "tgt" gives jdbc:h2:mem:coreDb_tgt;
        // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection closes, so
        // separate pools see the same data.
        cfg.setUrl("jdbc:h2:mem:coreDb_" + name + ";DB_CLOSE_DELAY=-1");
        return cfg;
    }

    /**
     * The host's context with one builder bean on the host's pool, one property set.
     */
    private <B extends EmbeddedJChemDbBuilder> B start(TestHost host, SimpleDBConfigManager configs,
            ApplicationDatabaseConfig appConfig, Class<B> builder, String property, String value) {
        // The callback adds beans to the host's context before it is returned.
        ctx = host.context(configs, c -> {
            // Without an application config no such bean is registered, so the builder sees none.
            if (appConfig != null) {
                c.registerBean(ApplicationDatabaseConfig.class, () -> appConfig);
            }
            // The bean is named after the host and gets the host's pool plus one property, such as
            // publicDbConfigName or targetDbConfigName, set to the given value.
            c.registerBean(host.name, builder, bd -> bd.getPropertyValues().add("dataSource", host.dataSource).add(property, value));
        });
        return ctx.getBean(builder);
    }

    /**
     * Starts the host's context with no extra beans, only to reach its ChDBManager.
     */
    private ChDBManager manager(SimpleDBConfigManager configs, TestHost host) {
        ctx = host.context(configs, c -> { });
        return ctx.getBean(ChDBManager.class);
    }

    /**
     * The cast requires the JChemBaseDatabase implementation; the returned TableInfo carries the
     * name actually given, which can differ from the requested one when that name is taken.
     */
    private static TableInfo create(ChDatabase db, String name) throws Exception {
        CreateTableOperation op = new CreateTableOperation();
        op.setTableName(name);
        return ((JChemBaseDatabase) db).createTable(op).getTable();
    }

    @Test
    void publicPathSavesTheConfigAndRegistersThePool() throws Exception {
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        TestHost host = new TestHost("coreDb_public");
        EmbeddedJChemDbBuilder builder = start(host, configs, null, EmbeddedJChemDbBuilder.class, "publicDbConfigName", "pub");
        DBManager manager = ctx.getBean(DBManager.class);
        // The store was empty before, so this config was saved by the builder, typed JCHEM.
        assertEquals(DbType.JCHEM, configs.getConfig("pub").getType());
        assertEquals(Collections.singletonList("pub"), manager.listDatabases());
        assertSame(builder.getDatabase(), manager.getDatabase("pub"));
        // The manager's data source wraps the very pool given to the builder bean.
        assertSame(host.dataSource, manager.getDataSource("pub").getDataSource());
        create(manager.getDatabase("pub"), "mols");
        assertEquals(ImmutableSet.of("mols"), builder.getDatabase().listTables(false).keySet());
    }

    @Test
    void targetPathUsesTheConfiguredDatabase() throws Exception {
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        // The config exists before the context starts, so the builder takes the manager's database
        // instead of building one on the host's pool.
        configs.createOrUpdateConfig(config("tgt"));
        EmbeddedJChemDbBuilder builder = start(new TestHost("coreDb_target"), configs, null, EmbeddedJChemDbBuilder.class, "targetDbConfigName", "tgt");
        DBManager manager = ctx.getBean(DBManager.class);
        assertSame(manager.getDatabase("tgt"), builder.getDatabase());
        assertSame(manager.getDataSource("tgt"), builder.getJchemDataSource());
        // A fresh H2 database, so nothing is listed yet.
        assertTrue(builder.getDatabase().listTables(false).isEmpty());
    }

    @Test
    void applicationBuilderSkipsWhenDisabledAndTakesTheConfigsPool() throws Exception {
        ApplicationDatabaseConfig disabled = new ApplicationDatabaseConfig();
        disabled.setDisabled(true);
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        // A disabled application config yields no database and saves no config under "app".
        assertNull(start(new TestHost("coreDb_disabled"), configs, disabled, ApplicationDatabaseBuilder.class, "publicDbConfigName", "app").getDatabase());
        assertNull(configs.getConfig("app"));
        // Closed by hand because the next start replaces ctx, which closeContext would otherwise
        // never reach.
        ctx.close();

        ApplicationDatabaseConfig own = new ApplicationDatabaseConfig();
        // A pool set on the application config is used instead of the host's pool, as the next
        // assertion checks.
        own.setDataSource(TestHost.pool("jdbc:h2:mem:coreDb_appPool;DB_CLOSE_DELAY=-1"));
        ApplicationDatabaseBuilder builder = start(new TestHost("coreDb_app"), new SimpleDBConfigManager(), own, ApplicationDatabaseBuilder.class, "publicDbConfigName", "app");
        assertSame(own.getDataSource(), builder.getJchemDataSource().getDataSource());
        assertTrue(builder.getDatabase().listTables(false).isEmpty());
    }

    @Test
    void managerBuildsDatabasesFromConfigsAndClosesItsPools() throws Exception {
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        DBConfig logged = config("m1");
        // Logging switched on still gives a working database, as the table creation below shows.
        logged.setLog4Jdbc(true);
        configs.createOrUpdateConfig(logged);
        // Has only a name: no driver and no url.
        DBConfig noUrl = new DBConfig();
        noUrl.setName("m3");
        configs.createOrUpdateConfig(noUrl);
        TestHost host = new TestHost("coreDb_m3");
        ChDBManager manager = manager(configs, host);

        ChDatabase db = manager.getDatabase("m1");
        assertTrue(db instanceof JChemBaseDatabase);
        // A second lookup returns the cached instance rather than building a new one.
        assertSame(db, manager.getDatabase("m1"));
        create(db, "logged");
        assertEquals(ImmutableSet.of("logged"), db.listTables(false).keySet());
        // Both configs are listed, in this order, though "m3" cannot be built yet.
        assertEquals(Arrays.asList("m1", "m3"), manager.listDatabases());

        // a config without driver or url serves only through a registered pool
        Exception e = assertThrows(Exception.class, () -> manager.getDatabase("m3"));
        assertEquals("JDBC driver must be set for JChem datasource!", Throwables.getRootCause(e).getMessage());
        // Registering a pool for the config lets the manager serve it without a driver or url.
        manager.addDataSource(noUrl, new JChemDataSourceC3P0(noUrl, host.dataSource, host.eventBus, null));
        create(manager.getDatabase("m3"), "mols");
        assertEquals(ImmutableSet.of("mols"), manager.getDatabase("m3").listTables(false).keySet());
        // A name with no config is rejected with IllegalArgumentException, not a null.
        assertThrows(IllegalArgumentException.class, () -> manager.getDatabase("unknown"));

        // Closing the context closes both the pool the manager built for "m1" and the host's pool,
        // so new connections fail.
        ctx.close();
        assertThrows(SQLException.class, () -> manager.getDataSource("m1").getDataSource().getConnection());
        assertThrows(SQLException.class, () -> host.dataSource.getConnection());
    }

    @Test
    void listTablesHidesUnderscoreNamesAndCountsRows() throws Exception {
        TestHost host = new TestHost("coreDb_list");
        ChDatabase db = host.database();
        create(db, "mols");
        // A leading underscore hides the table from listings.
        create(db, "_hidden");
        // Two rows, so the counted listing below reports 2.
        db.getTable("mols").setMolecule(null, "C", null);
        db.getTable("mols").setMolecule(null, "CC", null);
        // neither the property table nor the metadata tables are listed
        assertEquals(ImmutableSet.of("mols"), db.listTables(false).keySet());
        // The row count is filled only when listTables is passed true.
        assertNull(db.listTables(false).get("mols").getRowCount());
        assertEquals(Integer.valueOf(2), db.listTables(true).get("mols").getRowCount());

        // a foreign key: the table that declares it references the other one
        String refs = create(db, "refs").getDbTable().getSql();
        // Raw SQL on the host's pool adds a foreign key from refs to the cd_id column of mols.
        try (Connection c = host.dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + refs + " ADD COLUMN \"mol\" INT REFERENCES " + db.getTable("mols").getTableInfo().getDbTable().getSql() + "(\"cd_id\")");
        }
        // The schema changed outside the database object; the event makes the next listing pick up
        // the new key.
        host.eventBus.post(new InvalidateTableCacheEvent(host.name));
        TableInfo declaring = db.listTables(false).get("refs");
        assertEquals("mol", declaring.getReferences().get(0).getColumn().getColumnName());
        // A table that only declares keys gets null, not an empty list, for its back references.
        assertNull(declaring.getReferencedBy());
        assertEquals("cd_id", db.listTables(false).get("mols").getReferencedBy().get(0).getColumn().getColumnName());
    }

    @Test
    void createTableWithOptionsColumnsAndUniqueNames() throws Exception {
        ChDatabase db = new TestHost("coreDb_create").database();
        CreateTableOperation op = new CreateTableOperation();
        op.setTableName("mols");
        op.getStructureTableOptions().setFpNumberOfInts(8);
        op.getStructureTableOptions().setDuplicateFiltering(true);
        DBColumnOptions note = new DBColumnOptions();
        note.setName("NOTE");
        note.setLabel("A note");
        note.setTypeName("VARCHAR");
        note.setSize(100);
        op.getColumns().add(note);
        op.setTags(Arrays.asList("a", "b"));
        op.setCreateCompressedBlobColumns(true);
        TableInfo table = ((JChemBaseDatabase) db).createTable(op).getTable();

        assertEquals("mols", table.getTableName());
        // Structure table options come back as string properties: 8 ints gives "8".
        assertEquals("8", table.getProperties().get("fpInts"));
        assertEquals("true", table.getProperties().get("duplicateFiltering"));
        // Tags are read back from a fresh listing, through the stored metadata.
        assertEquals(Arrays.asList("a", "b"), db.listTables(false).get("mols").getMeta().getTags());
        assertEquals("cd_id", table.getPrimaryKey().getDbColumn().getDbColumnName());
        Map<String, String> labels = new HashMap<>();
        for (ColumnInfo column : db.getTable("mols").listColumns()) {
            labels.put(column.getColumnName(), column.getMeta().getLabel());
        }
        assertEquals("A note", labels.get("NOTE"));
        // A built-in column without its own label shows its column name as its label.
        assertEquals("cd_formula", labels.get("cd_formula"));
        assertTrue(labels.containsKey("CW_TEMP") && labels.containsKey("CW_IS_EXTRACTED"));

        // Creating "mols" again yields both a different table name and a different database table.
        TableInfo second = create(db, "mols");
        assertFalse(second.getTableName().equals("mols") || second.getDbTable().equals(table.getDbTable()));
    }

    @Test
    void dropTableRemovesTableAndMetadata() throws Exception {
        TestHost host = new TestHost("coreDb_drop");
        ChDatabase db = host.database();
        create(db, "mols");
        // Stores a metadata entry for the table so the drop has something to remove.
        db.getTable("mols").updateMetaData(meta -> {
            meta.setDescription("to drop");
            return meta;
        });
        // Reads the metadata table directly through the host's pool, bypassing the database
        // object.
        SQLConfigStoreFactory store = new SQLConfigStoreFactory(host.dataSource, null, "JCHEMMETADATATABLE");
        // The entry key holds the database name and the schema-qualified table name.
        assertEquals(Collections.singletonList("dbmeta/coreDb_drop/table/PUBLIC.MOLS"), store.list("dbmeta/"));
        db.getTable("mols").dropTable();
        assertTrue(db.listTables(false).isEmpty());
        // Dropping the table also removes its metadata entry.
        assertTrue(store.list("dbmeta/").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> db.getTable("mols"));
    }

    @Test
    void databaseProvidersServeTablesByName() throws Exception {
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        configs.createOrUpdateConfig(config("provided"));
        TestHost host = new TestHost("coreDb_providers");
        ChDBManager manager = manager(configs, host);
        create(manager.getDatabase("provided"), "mols");
        create(host.database(), "embedded");

        // The configured provider looks the database up by name through the manager.
        DatabaseHandler configured = new ChDatabaseProvider(manager, host.taskManager).getDatabase("provided");
        // The embedded provider serves the builder's single database whatever name is asked for,
        // here "any".
        DatabaseHandler embedded = new EmbeddedDatabaseProvider(host.builder(), host.taskManager).getDatabase("any");
        assertEquals(ImmutableSet.of("mols"), configured.listTables().keySet());
        assertEquals(ImmutableSet.of("embedded"), embedded.listTables().keySet());
        // An operation with every field null changes nothing and keeps the name.
        assertEquals("mols", configured.getTable("mols").update(new TableOperation()).getTableName());
        // The embedded database does not see tables of the configured one.
        assertThrows(IllegalArgumentException.class, () -> embedded.getTable("mols"));

        configured.drop("mols");
        assertTrue(configured.listTables().isEmpty());
        // Dropping a table that no longer exists fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> configured.drop("mols"));
    }

    @Test
    void updateTableRenamesAndKeepsMetadata() throws Exception {
        TestHost host = new TestHost("coreDb_update");
        ChDatabase db = host.database();
        // A second database object on the same host, used to check that it sees changes made
        // through the first.
        ChDatabase other = host.database();
        create(db, "mols");
        assertEquals(ImmutableSet.of("mols"), other.listTables(false).keySet());

        TableOperation op = new TableOperation();
        op.setTableName("renamed");
        op.setTableLabel("Renamed molecules");
        op.setDescription("described");
        // A rename returns the table under its new name, which later lookups must use.
        assertEquals("renamed", db.getTable("mols").update(op).getTableName());
        db.getTable("renamed").updateMetaData(meta -> {
            meta.setAdditionalData(Collections.singletonMap("k", "v"));
            return meta;
        });

        // another data source of the same database hears of the change through the event bus,
        // and a fresh one reads it back from the metadata table
        for (ChDatabase reader : Arrays.asList(db, other, host.database())) {
            TableInfo read = reader.getTable("renamed").getTableInfo();
            assertEquals("Renamed molecules", read.getMeta().getLabel());
            assertEquals("described", read.getMeta().getDescription());
            assertEquals("v", read.getMeta().getAdditionalData().get("k"));
            assertEquals(ImmutableSet.of("renamed"), reader.listTables(false).keySet());
        }

        TableOperation empty = new TableOperation();
        // Null fields are left unchanged, but an empty label is rejected with the message below.
        empty.setTableLabel("");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> db.getTable("renamed").update(empty));
        assertEquals("Label cannot be empty string!", e.getMessage());
    }
}
