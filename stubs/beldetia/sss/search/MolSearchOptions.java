/* Stand-in for the chemistry toolkit's structure search options. */
package beldetia.sss.search;

/**
 * Options of a structure search between a query and target molecules: the search type, one of
 * the constants of this class.
 */
public class MolSearchOptions {

    /** Targets that contain the query. */
    public static final int SUBSTRUCTURE = 1;

    /** Targets that are the query. */
    public static final int EXACT = 2;

    /** Targets that are the query, also in stereo and charge details (duplicate check). */
    public static final int DUPLICATE = 3;

    /** Targets that the query contains. */
    public static final int SUPERSTRUCTURE = 4;

    /** Targets whose descriptor is similar to the query's. */
    public static final int SIMILARITY = 5;

    private final int searchType;

    public MolSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }
}
