/* Stand-in for the simple database API's plain condition tree, built by the handler's callers. */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

/**
 * Immutable condition tree independent of any database: a field condition (field, operator,
 * values) made by {@link #of}, or an and/or/not of other conditions made by the {@link Condition}
 * methods. It can be written in the JSON form read by {@link ConditionsParser} or turned into any
 * other condition type through a {@link FieldFactory}.
 */
public final class SimpleCondition implements Condition<SimpleCondition> {

    private static final Gson GSON = new Gson();

    private final Operator operator;

    /** Field name; null for and/or/not. */
    private final String field;

    /** Values of a field condition; empty for and/or/not. */
    private final List<Object> values;

    /** Operand conditions of and/or/not; empty for a field condition. */
    private final List<SimpleCondition> operands;

    private SimpleCondition(Operator operator, String field, List<Object> values, List<SimpleCondition> operands) {
        this.operator = operator;
        this.field = field;
        this.values = values;
        this.operands = operands;
    }

    /**
     * Field condition. The values must fit the operator: none for isNull/isNotNull, two for
     * between, any number for in/notIn, a MolSearchOptions for matches and one otherwise.
     */
    public static SimpleCondition of(String field, Operator operator, Object... values) {
        Preconditions.checkNotNull(field, "field");
        Preconditions.checkNotNull(operator, "operator");
        Preconditions.checkArgument(operator != Operator.and && operator != Operator.or && operator != Operator.not,
                "Not a field operator: %s", operator);
        final List<Object> valueList = ImmutableList.copyOf(values);
        switch (operator) {
            case isNull:
            case isNotNull:
                Preconditions.checkArgument(valueList.isEmpty(), "%s takes no value", operator);
                break;
            case between:
                Preconditions.checkArgument(valueList.size() == 2, "%s takes two values", operator);
                break;
            case in:
            case notIn:
                break;
            case matches:
                Preconditions.checkArgument(valueList.size() == 1 && valueList.get(0) instanceof MolSearchOptions,
                        "%s takes one MolSearchOptions value", operator);
                break;
            default:
                Preconditions.checkArgument(valueList.size() == 1, "%s takes one value", operator);
                break;
        }
        return new SimpleCondition(operator, field, valueList, ImmutableList.<SimpleCondition>of());
    }

    @Override
    public SimpleCondition not() {
        return new SimpleCondition(Operator.not, null, ImmutableList.of(), ImmutableList.of(this));
    }

    @Override
    public SimpleCondition and(SimpleCondition c) {
        return new SimpleCondition(Operator.and, null, ImmutableList.of(), ImmutableList.of(this, c));
    }

    @Override
    public SimpleCondition or(SimpleCondition c) {
        return new SimpleCondition(Operator.or, null, ImmutableList.of(), ImmutableList.of(this, c));
    }

    /**
     * The JSON form described at {@link ConditionsParser}.
     */
    public String asJsonCondition() {
        return GSON.toJson(toJson());
    }

    private JsonElement toJson() {
        final JsonObject json = new JsonObject();
        switch (operator) {
            case and:
            case or:
                final JsonArray array = new JsonArray();
                for (SimpleCondition operand : operands) {
                    array.add(operand.toJson());
                }
                json.add(operator.name(), array);
                break;
            case not:
                json.add(operator.name(), operands.get(0).toJson());
                break;
            default:
                json.addProperty("field", field);
                json.addProperty("operator", operator.name());
                switch (operator) {
                    case isNull:
                    case isNotNull:
                        break;
                    case between:
                    case in:
                    case notIn:
                        json.add("value", GSON.toJsonTree(values));
                        break;
                    default:
                        json.add("value", GSON.toJsonTree(values.get(0)));
                        break;
                }
                break;
        }
        return json;
    }

    /**
     * Builds the same condition with fields from the factory. A structure condition that the field
     * cannot express throws IllegalStateException.
     */
    public <C extends Condition<C>> C transformWith(FieldFactory<C> fieldFactory) {
        switch (operator) {
            case and:
            case or:
                final ImmutableList.Builder<C> converted = ImmutableList.builder();
                for (SimpleCondition operand : operands) {
                    converted.add(operand.transformWith(fieldFactory));
                }
                return ConditionsParser.combine(converted.build(), operator);
            case not:
                return operands.get(0).transformWith(fieldFactory).not();
            default:
                return fieldCondition(fieldFactory.createField(field));
        }
    }

    /**
     * The field's value type is not known here, so the values are passed through the raw type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <C extends Condition<C>> C fieldCondition(Field f) {
        switch (operator) {
            case equal:
                return (C) f.equal(values.get(0));
            case equalIgnoreCase:
                return (C) f.equalIgnoreCase(String.valueOf(values.get(0)));
            case lessThan:
                return (C) f.lessThan(values.get(0));
            case lessOrEqual:
                return (C) f.lessOrEqual(values.get(0));
            case greaterThan:
                return (C) f.greaterThan(values.get(0));
            case greaterOrEqual:
                return (C) f.greaterOrEqual(values.get(0));
            case between:
                return (C) f.between(values.get(0), values.get(1));
            case in:
                return (C) f.in(values);
            case notIn:
                return (C) f.notIn(values);
            case startsWith:
                return (C) f.startsWith(values.get(0));
            case endsWith:
                return (C) f.endsWith(values.get(0));
            case contains:
                return (C) f.contains(values.get(0));
            case isNull:
                return (C) f.isNull();
            case isNotNull:
                return (C) f.isNotNull();
            case matches:
                final C condition = (C) f.matches((MolSearchOptions) values.get(0));
                if (condition == null) {
                    throw new IllegalStateException("Unsupported structure condition for field: " + field);
                }
                return condition;
            default:
                throw new IllegalStateException("Not a field operator: " + operator);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleCondition)) {
            return false;
        }
        final SimpleCondition other = (SimpleCondition) o;
        return operator == other.operator && Objects.equals(field, other.field)
                && values.equals(other.values) && operands.equals(other.operands);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, field, values, operands);
    }

    @Override
    public String toString() {
        return asJsonCondition();
    }
}
