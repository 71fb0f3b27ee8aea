/*
 * Holds the optional settings read by ApplicationDatabaseBuilder: a flag that skips database
 * creation and a pooled data source that replaces the builder's own.
 */
package beldetia.jchem.webservice2;

import com.mchange.v2.c3p0.ComboPooledDataSource;

public class ApplicationDatabaseConfig {

    private boolean disabled;

    private ComboPooledDataSource dataSource;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public ComboPooledDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ComboPooledDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
