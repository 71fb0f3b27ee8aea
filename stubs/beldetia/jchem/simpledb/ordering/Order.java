/* Stand-in for the simple database API's sort order of one field. */
package beldetia.jchem.simpledb.ordering;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Ascending or descending order on one field. {@link #toString()} is the sort term: the field
 * name, prefixed with "-" when descending.
 */
public final class Order {

    private final String field;

    private final boolean descending;

    private Order(String field, boolean descending) {
        this.field = Preconditions.checkNotNull(field, "field");
        this.descending = descending;
    }

    public static Order asc(String field) {
        return new Order(field, false);
    }

    public static Order desc(String field) {
        return new Order(field, true);
    }

    public String getField() {
        return field;
    }

    public boolean isDescending() {
        return descending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Order)) {
            return false;
        }
        final Order other = (Order) o;
        return descending == other.descending && field.equals(other.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, descending);
    }

    @Override
    public String toString() {
        return descending ? "-" + field : field;
    }
}
