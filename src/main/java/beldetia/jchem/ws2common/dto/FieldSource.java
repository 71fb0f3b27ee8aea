package beldetia.jchem.ws2common.dto;

/**
 * Where the values of a field come from.
 */
public enum FieldSource {
    /**
     * Column maintained by the structure table itself.
     */
    DATABASE_JCHEM,
    /**
     * Column added by users, editable.
     */
    DATABASE_USER,
    /**
     * Column calculated from a chemical terms expression.
     */
    DATABASE_CT
}
