/*
 * Builds JChemDataSourceC3P0 instances from DBConfig objects, each for its own in-memory H2
 * database, and checks what they derive from the config: the property table name with or without a
 * schema prefix, the options new structure tables get, and the c3p0 pool's URL and connection
 * customizer when log4jdbc is on. Every data source the tests open is closed in a finally block.
 */
package beldetia.jchem.webservice2.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.util.ConnectionHandler;

import com.google.common.eventbus.EventBus;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.junit.jupiter.api.Test;

/**
 * Property table naming, default options of new tables and the log4jdbc setup of the pool,
 * with its MDC connection customizer.
 */
class JChemDataSourceC3P0Test {

    /**
     * Each name gets its own H2 memory database; schema and property table may be null.
     */
    private static DBConfig config(String name, String schema, String propertyTable) {
        DBConfig cfg = new DBConfig();
        cfg.setName(name);
        cfg.setDriver("org.h2.Driver");
        cfg.setUrl("jdbc:h2:mem:" + name);
        cfg.setSchema(schema);
        cfg.setPropertyTable(propertyTable);
        return cfg;
    }

    /**
     * Opens and closes one connection handler to read the property table name it resolves, closing
     * the data source even if that fails.
     */
    private static String propertyTable(DBConfig cfg) throws Exception {
        JChemDataSourceC3P0 ds = new JChemDataSourceC3P0(cfg, new EventBus(), null);
        try {
            ConnectionHandler ch = ds.getConnectionHandler();
            ch.close();
            return ch.getPropertyTableName();
        } finally {
            ds.close();
        }
    }

    @Test
    void propertyTableNamesAndSchemaPrefix() throws Exception {
        // No property table gives JChemProperties; with schema APP, JCHEMPROPERTYTABLE still
        // yields APP.JChemProperties, a name already holding a dot is kept as given, and a plain
        // name gets the schema prefix.
        assertEquals("JChemProperties", propertyTable(config("p1", null, null)));
        assertEquals("APP.JChemProperties", propertyTable(config("p2", "APP", "JCHEMPROPERTYTABLE")));
        assertEquals("X.PROPS", propertyTable(config("p3", "APP", "X.PROPS")));
        assertEquals("APP.PROPS", propertyTable(config("p4", "APP", "PROPS")));
    }

    @Test
    void defaultTableOptionsOverrideOnlyWhatIsSet() throws Exception {
        // Only type, fingerprint ints and duplicate filtering are set; the bond count check shows
        // unset options keep StructureTableOptions' own defaults.
        JChemTableOptions defaults = new JChemTableOptions();
        defaults.setType(3);
        defaults.setFpNumberOfInts(8);
        defaults.setDuplicateFiltering(true);
        JChemDataSourceC3P0 ds = new JChemDataSourceC3P0(config("o1", null, null), new EventBus(), defaults);
        try {
            StructureTableOptions plain = new StructureTableOptions("T", 0);
            StructureTableOptions opts = ds.createNewTableOptions("T", 0);
            assertEquals(3, opts.getTableType());
            assertEquals(8, opts.getFpNumberOfInts());
            assertEquals(plain.getFpNumberOfBonds(), opts.getFpNumberOfBonds());
            assertTrue(opts.isDuplicateFiltering());
        } finally {
            ds.close();
        }
    }

    @Test
    void log4jdbcWrapsTheUrlAndRejectsOthers() throws Exception {
        DBConfig cfg = config("l1", null, null);
        cfg.setLog4Jdbc(true);
        JChemDataSourceC3P0 ds = new JChemDataSourceC3P0(cfg, new EventBus(), null);
        try {
            ComboPooledDataSource pool = (ComboPooledDataSource) ds.getDataSource();
            // log4jdbc is inserted right after jdbc: in the pool URL.
            assertEquals("jdbc:log4jdbc:h2:mem:l1", pool.getJdbcUrl());
            ds.getConnectionHandler().close();
            // the MDC connection customizer finds the config through the pool's identity token
            assertEquals(Slf4jMDCConnectionCustomizer.class.getName(), pool.getConnectionCustomizerClassName());
            // The registry's extensions for the pool's token hold the very same DBConfig object.
            assertSame(cfg, C3P0Registry.extensionsForToken(pool.getIdentityToken()).get("dbConfig"));
        } finally {
            ds.close();
        }
        // a config that names the spy driver already is taken as it is
        DBConfig spy = config("l4", null, null);
        spy.setDriver("net.sf.log4jdbc.DriverSpy");
        spy.setUrl("jdbc:log4jdbc:h2:mem:l4");
        spy.setLog4Jdbc(true);
        ds = new JChemDataSourceC3P0(spy, new EventBus(), null);
        try {
            assertEquals("jdbc:log4jdbc:h2:mem:l4", ((ComboPooledDataSource) ds.getDataSource()).getJdbcUrl());
            ds.getConnectionHandler().close();
        } finally {
            ds.close();
        }
        DBConfig bad = config("l2", null, null);
        bad.setUrl("h2:mem:l2");
        bad.setLog4Jdbc(true);
        // A URL not starting with jdbc: cannot be wrapped and is refused.
        assertThrows(IllegalStateException.class, () -> new JChemDataSourceC3P0(bad, new EventBus(), null));
        DBConfig noDriver = config("l3", null, null);
        noDriver.setDriver(null);
        // A config without a driver is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new JChemDataSourceC3P0(noDriver, new EventBus(), null));
    }
}
