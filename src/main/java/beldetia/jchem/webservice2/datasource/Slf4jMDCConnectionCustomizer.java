/*
 * Tags logging with the JChem config name while a pooled connection is checked out.
 * prepareDataSource stores the DBConfig in the c3p0 data source's extensions and names this class
 * as its connection customizer. onCheckOut and onCheckIn then look the config up through
 * C3P0Registry by the data source's identity token, and put or remove its name in the SLF4J MDC
 * under "datasource".
 */
package beldetia.jchem.webservice2.datasource;

import beldetia.jchem.ws2common.generated.DBConfig;

import com.google.common.collect.ImmutableMap;
import com.mchange.v2.c3p0.AbstractComboPooledDataSource;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ConnectionCustomizer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.MDC;

public class Slf4jMDCConnectionCustomizer implements ConnectionCustomizer {
    private static final String MDC_KEY = "datasource";
    private static final String EXTENSION_KEY = "dbConfig";

    public static void prepareDataSource(AbstractComboPooledDataSource dataSource, DBConfig dbConfig) {
        // The existing extensions are copied into a new immutable map. Guava's builder rejects a
        // duplicate key on build, so a data source that already has a "dbConfig" extension makes
        // this throw IllegalArgumentException.
        ImmutableMap.Builder<Object, Object> newExtensions = ImmutableMap.builder();
        newExtensions.putAll(cast(dataSource.getExtensions()));
        newExtensions.put(EXTENSION_KEY, dbConfig);
        dataSource.setExtensions(newExtensions.build());
        dataSource.setConnectionCustomizerClassName(Slf4jMDCConnectionCustomizer.class.getName());
    }

    private static DBConfig getDbConfigForDataSource(String identityToken) throws SQLException {
        return (DBConfig) C3P0Registry.extensionsForToken(identityToken).get(EXTENSION_KEY);
    }

    @Override
    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception {
    }

    @Override
    public void onDestroy(Connection c, String parentDataSourceIdentityToken) throws Exception {
    }

    @SuppressWarnings("rawtypes")
	private static Map<Object, Object> cast(Map map) {
        return Collections.checkedMap(map, Object.class, Object.class);
    }

    @Override
    public void onCheckOut(Connection c, String parentDataSourceIdentityToken) throws Exception {
        DBConfig dbConfig = getDbConfigForDataSource(parentDataSourceIdentityToken);
        // A data source with no stored config adds no tag.
        if (dbConfig != null) {
            MDC.put(MDC_KEY, dbConfig.getName());
        }
    }

    @Override
    public void onCheckIn(Connection c, String parentDataSourceIdentityToken) throws Exception {
        MDC.remove(MDC_KEY);
    }
}
