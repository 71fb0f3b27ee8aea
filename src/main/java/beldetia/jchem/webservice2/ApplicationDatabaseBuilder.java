/*
 * Extends the embedded database builder so an optional injected config can switch creation off or
 * supply the pooled data source.
 */
package beldetia.jchem.webservice2;

import org.springframework.beans.factory.annotation.Autowired;

public class ApplicationDatabaseBuilder extends EmbeddedJChemDbBuilder {

    @Autowired(required = false)
    private ApplicationDatabaseConfig config;

    @Override
    protected boolean skipCreation() { return config != null && config.isDisabled(); }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The config's data source replaces one set directly, before the base initialisation runs.
        if (config != null && config.getDataSource() != null) {
            setDataSource(config.getDataSource());
        }
        super.afterPropertiesSet();
    }
}
