/* Stand-in for the chemistry toolkit's options of a structure search in a database table. */
package beldetia.sss.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a structure search in a structure table: the search type, for similarity searches
 * the descriptor and the largest dissimilarity of a hit, and an SQL query that restricts the
 * searched rows (it selects their ids).
 */
public class JChemSearchOptions extends MolSearchOptions {

    private static final String[] TYPE_NAMES = {null, "substructure", "exact", "duplicate", "superstructure", "similarity"};

    private float dissimilarityThreshold = 0.5f;

    private String descriptorName = "CFP";

    private String filterQuery;

    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Largest dissimilarity (0..1) of a similarity hit; 0.5 by default.
     */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        if (dissimilarityThreshold < 0f || dissimilarityThreshold > 1f) {
            throw new IllegalArgumentException("Dissimilarity threshold must be between 0 and 1: " + dissimilarityThreshold);
        }
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

    /**
     * Name of the descriptor a similarity search compares ("CFP" by default).
     */
    public String getDescriptorName() {
        return descriptorName;
    }

    public void setDescriptorName(String descriptorName) {
        this.descriptorName = descriptorName;
    }

    /**
     * SQL query selecting the ids of the rows to search; null searches all rows.
     */
    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * The options as "name:value" items joined by the separator, e.g. with "!":
     * {@code type:similarity!descriptor:CFP!dissimilarityThreshold:0.2}. Descriptor and threshold
     * are given for similarity searches only, the filter query when set.
     */
    public String toString(String separator) {
        List<String> items = new ArrayList<>();
        items.add("type:" + TYPE_NAMES[getSearchType()]);
        if (getSearchType() == SIMILARITY) {
            items.add("descriptor:" + descriptorName);
            items.add("dissimilarityThreshold:" + dissimilarityThreshold);
        }
        if (filterQuery != null) {
            items.add("filterQuery:" + filterQuery);
        }
        return String.join(separator, items);
    }

    /**
     * All options, the items separated by a space (see {@link #toString(String)}).
     */
    public String getAllOptionsAsString() {
        return toString(" ");
    }
}
