/* Stand-in for the simple database API's condition type: a node of a condition tree. */
package beldetia.jchem.simpledb.conditions;

/**
 * A filter condition that can be negated and combined with another condition of the same kind.
 * Implementations are immutable: each combinator returns a new condition.
 *
 * @param <C> the concrete condition type
 */
public interface Condition<C extends Condition<C>> {

    C not();

    C and(C c);

    C or(C c);
}
