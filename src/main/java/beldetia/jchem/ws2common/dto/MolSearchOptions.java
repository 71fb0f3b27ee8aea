package beldetia.jchem.ws2common.dto;

/**
 * Structure search request: the search type, the query structure with its format and the
 * similarity settings. Also read from JSON (a structure condition of a filter).
 */
public class MolSearchOptions {

    /**
     * Kind of structure search.
     */
    public enum SearchType {
        SUBSTRUCTURE,
        EXACT,
        DUPLICATE,
        SUPERSTRUCTURE,
        SIMILARITY
    }

    /**
     * Similarity search settings: the descriptor compared and the largest dissimilarity of a hit.
     */
    public static class Similarity {

        /**
         * Descriptor (fingerprint) a similarity search or a clustering compares.
         */
        public enum Descriptor {
            CFP("CFP"),
            ECFP("ECFP"),
            FCFP("FCFP");

            private final String stringRepresentation;

            Descriptor(String stringRepresentation) {
                this.stringRepresentation = stringRepresentation;
            }

            /**
             * The name the descriptor is known by in the descriptor toolkit.
             */
            public String getStringRepresentation() {
                return stringRepresentation;
            }
        }

        private Descriptor descriptor = Descriptor.CFP;

        private Float threshold;

        public Descriptor getDescriptor() {
            return descriptor;
        }

        public void setDescriptor(Descriptor descriptor) {
            this.descriptor = descriptor;
        }

        /**
         * Largest dissimilarity (0..1) of a hit; null leaves the search default.
         */
        public Float getThreshold() {
            return threshold;
        }

        public void setThreshold(Float threshold) {
            this.threshold = threshold;
        }
    }

    private SearchType searchType = SearchType.SUBSTRUCTURE;

    private String queryStructure;

    private String queryStructureFormat;

    private Similarity similarity = new Similarity();

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public String getQueryStructure() {
        return queryStructure;
    }

    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
    }

    /**
     * Format of the query structure; null when it is to be recognized.
     */
    public String getQueryStructureFormat() {
        return queryStructureFormat;
    }

    public void setQueryStructureFormat(String queryStructureFormat) {
        this.queryStructureFormat = queryStructureFormat;
    }

    /**
     * Never null: JSON without similarity settings gets the defaults.
     */
    public Similarity getSimilarity() {
        if (similarity == null) {
            similarity = new Similarity();
        }
        return similarity;
    }

    /**
     * True when a query structure is given, so a structure search has to run.
     */
    public boolean isRealSearch() {
        return queryStructure != null && !queryStructure.trim().isEmpty();
    }

    public boolean isSimilaritySearch() {
        return searchType == SearchType.SIMILARITY;
    }
}
