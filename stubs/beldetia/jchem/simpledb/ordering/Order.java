/* Stand-in for the simple database API's sort order of one field. */
package beldetia.jchem.simpledb.ordering;

/**
 * Ascending or descending order on one field. {@link #toString()} is the sort term: the field
 * name, prefixed with "-" when descending.
 */
public final class Order {

    private final String term;

    private Order(String term) {
        this.term = term;
    }

    public static Order asc(String field) {
        return new Order(field);
    }

    public static Order desc(String field) {
        return new Order("-" + field);
    }

    @Override
    public String toString() {
        return term;
    }
}
