/*
 * Mutable holder of optional defaults for new structure tables.
 * AbstractJChemDataSource.createNewTableOptions copies each non-null value onto a
 * StructureTableOptions, and a null field leaves that setting untouched.
 */
package beldetia.jchem.webservice2.datasource;

/**
 * Default structure table options. If nothing is provided for the selected option then the system default will be selected.
 */
public class JChemTableOptions {
    /**
     * Unlike the other fields, a set type does not merely fill a gap: it replaces the table type
     * requested by the caller of createNewTableOptions.
     */
    private Integer type;
    /**
     * A configured zero is still copied; only null is skipped.
     */
    private Integer fpNumberOfOnes;
    private Integer fpNumberOfBonds;
    private Integer fpNumberOfInts;
    private Boolean absoluteStereo;
    private Boolean duplicateFiltering;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getFpNumberOfOnes() {
        return fpNumberOfOnes;
    }

    public void setFpNumberOfOnes(Integer fpNumberOfOnes) {
        this.fpNumberOfOnes = fpNumberOfOnes;
    }

    public Integer getFpNumberOfBonds() {
        return fpNumberOfBonds;
    }

    public void setFpNumberOfBonds(Integer fpNumberOfBonds) {
        this.fpNumberOfBonds = fpNumberOfBonds;
    }

    public Integer getFpNumberOfInts() {
        return fpNumberOfInts;
    }

    public void setFpNumberOfInts(Integer fpNumberOfInts) {
        this.fpNumberOfInts = fpNumberOfInts;
    }

    public Boolean getAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(Boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

	public Boolean getDuplicateFiltering() {
		return duplicateFiltering;
	}

	public void setDuplicateFiltering(Boolean duplicateFiltering) {
		this.duplicateFiltering = duplicateFiltering;
	}
    
}
