/* Stand-in for the simple database API's field type: builds conditions on one column. */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collection;

/**
 * A named, typed column that builds conditions of type C, one method per field operator of
 * {@link Operator}.
 *
 * @param <T> the Java type of the column values
 * @param <C> the condition type built
 */
public interface Field<T, C extends Condition<C>> {

    /**
     * The value type, used to convert condition values given as text.
     */
    Class<T> getType();

    C in(Collection<T> collection);

    C notIn(Collection<T> collection);

    C between(T value1, T value2);

    C equal(T value);

    C equalIgnoreCase(String value);

    C lessThan(T value);

    C lessOrEqual(T value);

    C greaterThan(T value);

    C greaterOrEqual(T value);

    C startsWith(T value);

    C endsWith(T value);

    C contains(T value);

    C isNull();

    C isNotNull();

    /**
     * Structure search on this field; null when the implementation cannot express it.
     */
    C matches(MolSearchOptions searchOptions);
}
