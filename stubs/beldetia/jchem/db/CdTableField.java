/* Stand-in for the database engine's list of internal structure table columns. */
package beldetia.jchem.db;

/**
 * Internal columns of a structure table that hold data derived from the structure for searching
 * and are not shown to users (the fingerprint columns cd_fp1, cd_fp2, ... aside).
 */
public enum CdTableField {
    SMILES("cd_smiles"),
    SORTABLE_FORMULA("cd_sortable_formula"),
    HASH("cd_hash"),
    FLAGS("cd_flags"),
    PRE_CALCULATED("cd_pre_calculated");

    private final String fieldName;

    CdTableField(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * The column name, lower case.
     */
    public String getFieldName() {
        return fieldName;
    }
}
