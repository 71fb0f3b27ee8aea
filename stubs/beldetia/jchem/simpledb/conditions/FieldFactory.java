/* Stand-in for the simple database API's field factory: resolves field names to fields. */
package beldetia.jchem.simpledb.conditions;

/**
 * Creates the field for a name used in a condition.
 *
 * @param <C> the condition type the fields build
 */
public interface FieldFactory<C extends Condition<C>> {

    Field<?, C> createField(String fieldName);
}
