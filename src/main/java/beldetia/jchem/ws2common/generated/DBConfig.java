/*
 * Plain Serializable bean holding one configured database's settings, read and written only
 * through its getters and setters. It does no checks and sets no defaults, so every field, the
 * type included, starts as null until set. The test builds such configs with just a name, driver
 * and url, and relies on the manager to reject a config without a driver when building its data
 * source.
 */
package beldetia.jchem.ws2common.generated;

import java.io.Serializable;

/**
 * Settings of a configured database: name, type, JDBC connection, schema and the names of the
 * metadata and property tables.
 */
public class DBConfig implements Serializable {

    /**
     * Fixed explicitly so the serialized form does not depend on a computed value; changing it
     * makes configs serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The DbType of this package, JCHEM or JCHEM_CARTRIDGE, not the nested DbType of the
     * importer's PropertyType.
     */
    private DbType type;
    private String driver;
    private String url;
    private String userName;
    private String password;
    private String schema;
    private String metaDataTable;
    private String propertyTable;
    /**
     * Boxed so an unset flag stays null, which the getter's comment reads as off.
     */
    private Boolean log4Jdbc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbType getType() {
        return type;
    }

    public void setType(DbType type) {
        this.type = type;
    }

    /**
     * JDBC driver class name.
     */
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * JDBC url.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getMetaDataTable() {
        return metaDataTable;
    }

    public void setMetaDataTable(String metaDataTable) {
        this.metaDataTable = metaDataTable;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Whether JDBC calls are logged through log4jdbc; null means no.
     */
    public Boolean isLog4Jdbc() {
        return log4Jdbc;
    }

    public void setLog4Jdbc(Boolean log4Jdbc) {
        this.log4Jdbc = log4Jdbc;
    }
}
