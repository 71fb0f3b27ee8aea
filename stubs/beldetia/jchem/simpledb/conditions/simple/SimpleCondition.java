/* Stand-in for the simple database API's plain condition tree, built by the handler's callers. */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Immutable condition tree independent of any database, kept in the JSON form read by
 * {@link ConditionsParser}: a field condition made by {@link #of}, or an and/or/not of other
 * conditions made by the {@link Condition} methods.
 */
public final class SimpleCondition implements Condition<SimpleCondition> {

    private static final Gson GSON = GsonJsonProvider.getGson();

    /** Never changed after construction; shared by the trees built on it. */
    private final JsonObject json;

    private SimpleCondition(JsonObject json) {
        this.json = json;
    }

    /**
     * Field condition. The values must fit the operator: none for isNull/isNotNull, two for
     * between, any number for in/notIn, a MolSearchOptions for matches and one otherwise; the
     * parser checks them.
     */
    public static SimpleCondition of(String field, Operator operator, Object... values) {
        final JsonObject json = new JsonObject();
        json.addProperty("field", field);
        json.addProperty("operator", operator.name());
        if (operator == Operator.between || operator == Operator.in || operator == Operator.notIn) {
            json.add("value", GSON.toJsonTree(values));
        } else if (values.length > 0) {
            json.add("value", GSON.toJsonTree(values[0]));
        }
        return new SimpleCondition(json);
    }

    private static SimpleCondition group(Operator operator, JsonElement operands) {
        final JsonObject json = new JsonObject();
        json.add(operator.name(), operands);
        return new SimpleCondition(json);
    }

    private SimpleCondition pair(Operator operator, SimpleCondition c) {
        final JsonArray operands = new JsonArray();
        operands.add(json);
        operands.add(c.json);
        return group(operator, operands);
    }

    @Override
    public SimpleCondition not() {
        return group(Operator.not, json);
    }

    @Override
    public SimpleCondition and(SimpleCondition c) {
        return pair(Operator.and, c);
    }

    @Override
    public SimpleCondition or(SimpleCondition c) {
        return pair(Operator.or, c);
    }

    /**
     * The JSON form described at {@link ConditionsParser}.
     */
    public String asJsonCondition() {
        return GSON.toJson(json);
    }

    /**
     * Builds the same condition with fields from the factory, through the parser; a structure
     * condition that the field cannot express throws IllegalStateException.
     */
    public <C extends Condition<C>> C transformWith(FieldFactory<C> fieldFactory) {
        return ConditionsParser.from(fieldFactory).parseJsonConditions(json, null);
    }

    @Override
    public String toString() {
        return asJsonCondition();
    }
}
