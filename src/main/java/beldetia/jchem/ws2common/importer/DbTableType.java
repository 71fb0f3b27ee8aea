package beldetia.jchem.ws2common.importer;

/**
 * Kind of a listed table: the structure table types and the plain database objects.
 */
public enum DbTableType {
    MOLECULES,
    REACTIONS,
    ANY_STRUCTURES,
    MARKUSH_LIBRARIES,
    QUERY_STRUCTURES,
    STANDARD,
    VIEW,
    SYNONYM
}
