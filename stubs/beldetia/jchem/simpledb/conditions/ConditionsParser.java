/* Stand-in for the simple database API's conditions parser (JSON and simple condition strings). */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jooq.tools.Convert;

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
 * Simple form: clauses separated by {@code ;}, each {@code field operator value}, e.g.
 * {@code cd_molweight between 100,200; name startsWith ben; note isNull}. The value is the rest of
 * the clause; {@code between}, {@code in} and {@code notIn} take comma separated values, {@code matches}
 * the search options as JSON. The clauses are returned one by one (the caller joins them with and).
 * <p>
 * Values are converted to the field's type: numbers, dates and booleans by
 * {@link DataTypeUtils}, text operators keep the text.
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
        this.fieldFactory = fieldFactory;
    }

    public static <C extends Condition<C>> ConditionsParser<C> from(FieldFactory<C> fieldFactory) {
        return new ConditionsParser<C>(fieldFactory);
    }

    /**
     * Combines the conditions with {@link Operator#and} (or else {@link Operator#or}), in iteration
     * order. Null elements are skipped; returns null when no condition is left.
     */
    public static <C extends Condition<C>> C combine(Iterable<C> conditions, Operator op) {
        C result = null;
        for (C condition : conditions) {
            if (condition != null) {
                result = result == null ? condition : op == Operator.and ? result.and(condition) : result.or(condition);
            }
        }
        return result;
    }

    /**
     * Parses JSON conditions; null or JSON null gives null. A field condition that its field cannot
     * express (the field gives null) is handed to the callback with the JSON of its value and left
     * out of its group; without a callback it throws IllegalStateException.
     */
    public C parseJsonConditions(JsonElement json, UnhandledConditionCallback callback) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        Preconditions.checkArgument(json.isJsonObject(), "Not a condition: %s", json);
        final JsonObject object = json.getAsJsonObject();
        if (object.has("field")) {
            final String name = object.get("field").getAsString();
            final JsonElement value = object.get("value");
            final List<String> texts = new ArrayList<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray()) {
                    texts.add(text(element));
                }
            } else if (value != null) {
                texts.add(text(value));
            }
            final C condition = build(name, operator(object.get("operator").getAsString()), texts);
            if (condition == null) {
                unhandled(callback, name, value);
            }
            return condition;
        }
        Preconditions.checkArgument(object.entrySet().size() == 1, "Not a condition: %s", json);
        final Map.Entry<String, JsonElement> entry = object.entrySet().iterator().next();
        final Operator op = operator(entry.getKey());
        if (op == Operator.not) {
            final C condition = parseJsonConditions(entry.getValue(), callback);
            return condition == null ? null : condition.not();
        }
        Preconditions.checkArgument(op == Operator.and || op == Operator.or, "Not a condition: %s", json);
        final List<C> operands = new ArrayList<>();
        for (JsonElement element : entry.getValue().getAsJsonArray()) {
            operands.add(parseJsonConditions(element, callback));
        }
        return combine(operands, op);
    }

    /**
     * Parses a simple conditions string (see the class comment); null or blank gives an empty list.
     */
    public List<C> parseSimpleConditions(String conditions) {
        if (conditions == null || conditions.trim().isEmpty()) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<C> result = ImmutableList.builder();
        for (String clause : Splitter.on(';').trimResults().omitEmptyStrings().split(conditions)) {
            final String[] parts = clause.split("\\s+", 3);
            Preconditions.checkArgument(parts.length > 1, "Not a condition: %s", clause);
            result.add(getCondition(parts[0], operator(parts[1]), parts.length > 2 ? parts[2] : null));
        }
        return result.build();
    }

    /**
     * Builds one field condition, converting the value text to the field's type (comma separated
     * values for between, in and notIn). A condition the field cannot express throws
     * IllegalStateException.
     */
    public C getCondition(String fieldName, Operator operator, String fieldValueString) {
        final List<String> texts;
        if (fieldValueString == null || operator == Operator.isNull || operator == Operator.isNotNull) {
            texts = Collections.emptyList();
        } else if (operator == Operator.between || operator == Operator.in || operator == Operator.notIn) {
            texts = Splitter.on(',').trimResults().splitToList(fieldValueString);
        } else {
            texts = Collections.singletonList(fieldValueString);
        }
        final C condition = build(fieldName, operator, texts);
        if (condition == null) {
            unhandled(null, fieldName, null);
        }
        return condition;
    }

    private static void unhandled(UnhandledConditionCallback callback, String fieldName, JsonElement value) {
        if (callback == null) {
            throw new IllegalStateException("Unsupported condition for field: " + fieldName);
        }
        callback.onUnhandledCondition(fieldName, value);
    }

    private static Operator operator(String name) {
        for (Operator op : Operator.values()) {
            if (op.name().equals(name)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown operator: " + name);
    }

    private static String text(JsonElement element) {
        return element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * The field condition, or null when the field cannot express it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private C build(String fieldName, Operator op, List<String> texts) {
        final Field field = fieldFactory.createField(fieldName);
        final boolean textOperator = op == Operator.equalIgnoreCase || op == Operator.startsWith
                || op == Operator.endsWith || op == Operator.contains;
        final List<Object> values = new ArrayList<>();
        for (String text : texts) {
            values.add(op == Operator.matches ? GsonJsonProvider.getGson().fromJson(text, MolSearchOptions.class)
                    : textOperator ? text : value(text, field.getType()));
        }
        final int count = op == Operator.isNull || op == Operator.isNotNull ? 0 : op == Operator.between ? 2 : 1;
        Preconditions.checkArgument(op == Operator.in || op == Operator.notIn || values.size() == count,
                "Operator %s takes %s value(s): %s", op, count, texts);
        switch (op) {
            case equal:
                return (C) field.equal(values.get(0));
            case equalIgnoreCase:
                return (C) field.equalIgnoreCase((String) values.get(0));
            case lessThan:
                return (C) field.lessThan(values.get(0));
            case lessOrEqual:
                return (C) field.lessOrEqual(values.get(0));
            case greaterThan:
                return (C) field.greaterThan(values.get(0));
            case greaterOrEqual:
                return (C) field.greaterOrEqual(values.get(0));
            case between:
                return (C) field.between(values.get(0), values.get(1));
            case in:
                return (C) field.in(values);
            case notIn:
                return (C) field.notIn(values);
            case startsWith:
                return (C) field.startsWith(values.get(0));
            case endsWith:
                return (C) field.endsWith(values.get(0));
            case contains:
                return (C) field.contains(values.get(0));
            case isNull:
                return (C) field.isNull();
            case isNotNull:
                return (C) field.isNotNull();
            case matches:
                return (C) field.matches((MolSearchOptions) values.get(0));
            default:
                throw new IllegalArgumentException("Not a field operator: " + op);
        }
    }

    /**
     * Numbers are read as BigDecimal and dates as java.util.Date, then converted to the exact type;
     * a fraction or an overflow for an integer type is refused.
     */
    private static Object value(String text, Class<?> type) {
        if (Number.class.isAssignableFrom(type)) {
            final BigDecimal number = (BigDecimal) DataTypeUtils.getValue(text, BigDecimal.class);
            final Object value = Convert.convert(number, type);
            Preconditions.checkArgument(!(value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
                    || number.compareTo(BigDecimal.valueOf(((Number) value).longValue())) == 0, "Not a %s value: %s", type.getSimpleName(), text);
            return value;
        } else if (Date.class.isAssignableFrom(type)) {
            return Convert.convert(DataTypeUtils.getValue(text, Date.class), type);
        }
        return type == Boolean.class ? DataTypeUtils.getValue(text, Boolean.class) : text;
    }
}
