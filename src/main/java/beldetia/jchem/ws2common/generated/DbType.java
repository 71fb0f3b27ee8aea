package beldetia.jchem.ws2common.generated;

/**
 * Kind of a configured database.
 */
public enum DbType {
    /**
     * Database holding JChem structure tables.
     */
    JCHEM,
    /**
     * Oracle database with the JChem cartridge.
     */
    JCHEM_CARTRIDGE
}
