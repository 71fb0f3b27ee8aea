package beldetia.jchem.ws2common.model.dto;

/**
 * What a recalculation covers.
 */
public enum RecalculationType {
    /**
     * The whole table: fingerprints and chemical terms columns.
     */
    Table,
    /**
     * The given chemical terms columns.
     */
    CTColumns,
    /**
     * The molecular descriptor tables.
     */
    MDTables,
    /**
     * The whole table without the chemical terms columns.
     */
    WithoutCTColumns
}
