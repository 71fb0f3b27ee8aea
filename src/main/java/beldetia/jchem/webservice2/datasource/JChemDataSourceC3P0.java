/*
 * Wraps a c3p0 ComboPooledDataSource for a JChem database. Either an existing pool is passed in,
 * or createDatasource configures one from the DBConfig's driver, URL and credentials, optionally
 * routing it through the log4jdbc spy driver. close shuts the pool down.
 */
package beldetia.jchem.webservice2.datasource;

import beldetia.jchem.ws2common.generated.DBConfig;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JChem data source with embedded connection pool.
 * <p>Connection pooling is a feature of the com.mchange.v2.c3p0 package.
 */
public class JChemDataSourceC3P0 extends AbstractJChemDataSource<ComboPooledDataSource> {

    private static final String LOG4JDBC_DRIVER = "net.sf.log4jdbc.DriverSpy";
    
    private static final Logger LOG = LoggerFactory.getLogger(JChemDataSourceC3P0.class);

	public JChemDataSourceC3P0(DBConfig dbConfig, ComboPooledDataSource datasource, EventBus eventBus, JChemTableOptions defaultTableOptions) throws Exception {
		super(dbConfig, datasource, eventBus, defaultTableOptions);
	}

    public JChemDataSourceC3P0(final DBConfig dbConfig, EventBus eventBus, JChemTableOptions defaultTableOptions) throws Exception {
        super(dbConfig, createDatasource(dbConfig), eventBus, defaultTableOptions);
    }

    private static ComboPooledDataSource createDatasource(final DBConfig dbConfig) throws Exception {
        // A missing driver or URL fails with IllegalArgumentException before any pool is created.
        Preconditions.checkArgument(dbConfig.getDriver() != null, "JDBC driver must be set for JChem datasource!");
        Preconditions.checkArgument(dbConfig.getUrl() != null, "JDBC url must be set for JChem datasource!");
        final ComboPooledDataSource ds = new ComboPooledDataSource(true);
        // A null log4Jdbc flag counts as off.
        if (dbConfig.isLog4Jdbc() != null && dbConfig.isLog4Jdbc()) {
            if (!dbConfig.getDriver().equals(LOG4JDBC_DRIVER)) {
                ds.setDriverClass(LOG4JDBC_DRIVER);
                // The spy driver expects its own URL form, made by inserting "log4" after the
                // start, so "jdbc:h2:mem:x" becomes "jdbc:log4jdbc:h2:mem:x". The "jdbc:" check
                // ignores case, and any other URL is rejected with IllegalStateException.
                if (dbConfig.getUrl().toLowerCase().startsWith("jdbc:")) {
                    ds.setJdbcUrl("jdbc:log4" + dbConfig.getUrl());
                } else {
                    throw new IllegalStateException("Invalid database url for log4jdbc configuration: " + dbConfig.getUrl());
                }
                // Only this branch registers the MDC customizer, which tags connection check-outs
                // with the config name.
                Slf4jMDCConnectionCustomizer.prepareDataSource(ds, dbConfig);
            } else {
                // The spy driver is configured already, with its own URL.
                ds.setDriverClass(dbConfig.getDriver());
                ds.setJdbcUrl(dbConfig.getUrl());
            }
        } else {
            ds.setDriverClass(dbConfig.getDriver());
            ds.setJdbcUrl(dbConfig.getUrl());
        }
        ds.setUser(dbConfig.getUserName());
        ds.setPassword(dbConfig.getPassword());
        // Connections are validated both when taken from the pool and when returned to it, and the
        // pool holds at most 30 connections.
        ds.setTestConnectionOnCheckin(true);
        ds.setTestConnectionOnCheckout(true);
        ds.setMaxPoolSize(30);
        return ds;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void close(final ComboPooledDataSource dataSource) throws SQLException {
        dataSource.close();
    }
}
