package beldetia.jchem.ws2chapi.dto;

/**
 * Event bus message: the table list of a database changed. A null database configuration name
 * means every database.
 */
public class InvalidateTableCacheEvent {

    private final String dbConfig;

    public InvalidateTableCacheEvent(String dbConfig) {
        this.dbConfig = dbConfig;
    }

    public String getDbConfig() {
        return dbConfig;
    }
}
