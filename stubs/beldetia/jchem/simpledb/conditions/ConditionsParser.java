/* Stand-in for the simple database API's conditions parser (JSON and simple condition strings). */
package beldetia.jchem.simpledb.conditions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;

import java.util.List;

/**
 * Turns conditions given as JSON or as simple condition strings into conditions of type C, creating
 * the fields through a {@link FieldFactory}.
 * <p>
 * JSON form (the one {@link beldetia.jchem.simpledb.conditions.simple.SimpleCondition#asJsonCondition()}
 * writes):
 * <ul>
 * <li>field condition: {@code {"field": "name", "operator": "equal", "value": "x"}}, the operator
 * being an {@link Operator} field operator name; the value is an array for {@code between} (two
 * values), {@code in} and {@code notIn}, absent for {@code isNull} and {@code isNotNull}, and the
 * search options object for {@code matches};</li>
 * <li>{@code {"and": [c1, c2, ...]}}, {@code {"or": [c1, c2, ...]}} and {@code {"not": c}}.</li>
 * </ul>
 *
 * @param <C> the condition type built
 */
public class ConditionsParser<C extends Condition<C>> {

    /**
     * Receives a JSON condition that the parser could not turn into a condition, e.g. a structure
     * search that the field does not support.
     */
    public interface UnhandledConditionCallback {

        void onUnhandledCondition(String fieldName, JsonElement json);
    }

    private final FieldFactory<C> fieldFactory;

    private ConditionsParser(FieldFactory<C> fieldFactory) {
        this.fieldFactory = Preconditions.checkNotNull(fieldFactory, "fieldFactory");
    }

    public static <C extends Condition<C>> ConditionsParser<C> from(FieldFactory<C> fieldFactory) {
        return new ConditionsParser<C>(fieldFactory);
    }

    /**
     * Combines the conditions with {@link Operator#and} or {@link Operator#or}, in iteration order.
     * Null elements are skipped; returns null when no condition is left.
     */
    public static <C extends Condition<C>> C combine(Iterable<C> conditions, Operator op) {
        Preconditions.checkArgument(op == Operator.and || op == Operator.or, "Cannot combine conditions with operator: %s", op);
        C result = null;
        for (C condition : conditions) {
            if (condition == null) {
                continue;
            }
            if (result == null) {
                result = condition;
            } else if (op == Operator.and) {
                result = result.and(condition);
            } else {
                result = result.or(condition);
            }
        }
        return result;
    }

    /**
     * Parses JSON conditions; null or JSON null gives null. Conditions that cannot be handled go
     * to the callback when given.
     */
    public C parseJsonConditions(JsonElement json, UnhandledConditionCallback callback) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        throw new UnsupportedOperationException("TODO: issue 4");
    }

    /**
     * Parses a simple conditions string; null or blank gives an empty list.
     */
    public List<C> parseSimpleConditions(String conditions) {
        if (conditions == null || conditions.trim().isEmpty()) {
            return ImmutableList.of();
        }
        throw new UnsupportedOperationException("TODO: issue 4");
    }

    /**
     * Builds one field condition, converting the value text to the field's type.
     */
    public C getCondition(String fieldName, Operator operator, String fieldValueString) {
        throw new UnsupportedOperationException("TODO: issue 4");
    }
}
