package beldetia.jchem.ws2common.dto;

/**
 * Type of a field as shown to clients. Also used as the display type of a column.
 */
public enum FieldType {
    ID,
    TEXT,
    INTEGER,
    DOUBLE,
    BOOLEAN,
    DATETIME,
    BINARY,
    STRUCTURE,
    UNKNOWN
}
