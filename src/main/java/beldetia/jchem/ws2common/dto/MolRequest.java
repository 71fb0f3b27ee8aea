package beldetia.jchem.ws2common.dto;

/**
 * Request of molecules from a table: the structure search, the row filter and how the result
 * molecules are displayed.
 */
public class MolRequest {

    /**
     * Display settings of the result molecules.
     */
    public static class Display {

        private DisplayMoleculeOptions displayMoleculeOptions;

        /**
         * Null means the default options.
         */
        public DisplayMoleculeOptions getDisplayMoleculeOptions() {
            return displayMoleculeOptions;
        }
    }

    private MolSearchOptions searchOptions;

    private DbFilter filter;

    private Display display = new Display();

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public DbFilter getFilter() {
        return filter;
    }

    public void setFilter(DbFilter filter) {
        this.filter = filter;
    }

    /**
     * Never null: a request without display settings gets the defaults.
     */
    public Display getDisplay() {
        if (display == null) {
            display = new Display();
        }
        return display;
    }
}
