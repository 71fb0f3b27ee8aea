package beldetia.jchem.ws2common.calculator.dto;

import beldetia.jchem.ws2common.dto.DisplayMoleculeOptions;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

/**
 * Parameters of hit highlighting: the query structure and its format, the search that found the
 * hit, how the hit is displayed and how many hits to skip (null for the first hit).
 */
public class MoleculeHighlighterParams {

    private String queryStructure;

    private String queryStructureFormat;

    private DisplayMoleculeOptions displayOptions;

    private MolSearchOptions searchOptions;

    private Integer skip;

    public String getQueryStructure() {
        return queryStructure;
    }

    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
    }

    public String getQueryStructureFormat() {
        return queryStructureFormat;
    }

    public void setQueryStructureFormat(String queryStructureFormat) {
        this.queryStructureFormat = queryStructureFormat;
    }

    public DisplayMoleculeOptions getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(DisplayMoleculeOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public Integer getSkip() {
        return skip;
    }

    public void setSkip(Integer skip) {
        this.skip = skip;
    }
}
