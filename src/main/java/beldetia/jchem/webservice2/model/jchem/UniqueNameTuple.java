/*
 * Holds two sets of naming values for a new table or column: the label, name and SQL name as asked
 * for, and the values used once they are made unique. It is a plain mutable holder with no logic
 * of its own, and every field stays null until it is set.
 */
package beldetia.jchem.webservice2.model.jchem;

/**
 * The label, name and SQL name asked for a new table or column, and the unique values computed
 * from them by UniqueNamingUtil.
 */
class UniqueNameTuple {

    private String originalLabel;
    private String originalName;
    private String originalSqlName;
    /**
     * These are the unique counterparts of the three original fields above.
     */
    private String label;
    private String name;
    private String sqlName;

    public String getOriginalLabel() {
        return originalLabel;
    }

    public void setOriginalLabel(String originalLabel) {
        this.originalLabel = originalLabel;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOriginalSqlName() {
        return originalSqlName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }
}
