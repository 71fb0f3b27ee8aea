/*
 * Static entry points that turn JSON or simple condition strings into jOOQ Conditions. Each call
 * builds a new ConditionsParser around a JooqFieldFactory made from columnMapping and the
 * cartridge flag, lets it produce JooqCondition wrappers, then unwraps them. combine goes the
 * other way: it wraps existing jOOQ conditions so the generic combine can join them with op. No
 * parser or factory is kept between calls, and a null result from the parser is returned as null
 * instead of being unwrapped.
 */
package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.ws2common.dto.ColumnInfo;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import org.jooq.Condition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JooqConditionsParser {
    private static final Logger LOG = LoggerFactory.getLogger(JooqConditionsParser.class);

    private static ConditionsParser<JooqCondition> getParser(Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        return ConditionsParser.from(new JooqFieldFactory(columnMapping, cartridge));
    }

    public static Condition combine(Iterable<Condition> conditions, Operator op) {
        // Iterables.transform gives a lazy view, so each condition is wrapped only when combine
        // iterates over it.
        final Iterable<JooqCondition> transformed = Iterables.transform(conditions, condition -> JooqCondition.wrap(condition));
        final JooqCondition jooqCondition = ConditionsParser.combine(transformed, op);
        return jooqCondition == null ? null : jooqCondition.getCondition();
    }

    /**
     * @param conditionsJson condition(s) string
     * @return combined conditions
     */
    public static Condition parseJsonConditions(String conditionsJson, Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        // Delegates with a null callback.
        return parseJsonConditions(conditionsJson, columnMapping, cartridge, null);
    }

    public static Condition parseJsonConditions(String conditionsJson, Map<String, ColumnInfo> columnMapping, boolean cartridge, ConditionsParser.UnhandledConditionCallback callback) {
        // Parses the string into a JsonElement with the shared Gson from GsonJsonProvider, then
        // delegates to the JsonElement overload.
        return parseJsonConditions(GsonJsonProvider.getGson().fromJson(conditionsJson, JsonElement.class), columnMapping, cartridge, callback);
    }

    public static Condition parseJsonConditions(JsonElement json, Map<String, ColumnInfo> columnMapping, boolean cartridge, ConditionsParser.UnhandledConditionCallback callback) {
        final JooqCondition jooqCondition = getParser(columnMapping, cartridge).parseJsonConditions(json, callback);
        return jooqCondition == null ? null : jooqCondition.getCondition();
    }

    public static Condition convertSimpleConditions(SimpleCondition condition, Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        // No ConditionsParser is involved here: the SimpleCondition builds itself against a
        // factory made from the same mapping and flag.
        return condition.transformWith(new JooqFieldFactory(columnMapping, cartridge)).getCondition();
    }

    public static List<Condition> parseSimpleConditions(String conditions, Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        // Lists.transform returns a lazy view, so getCondition runs each time an element of the
        // returned list is read.
        return Lists.transform(getParser(columnMapping, cartridge).parseSimpleConditions(conditions), condition -> condition.getCondition());
    }

    /**
     * creates a Condition object
     */
    public static Condition getCondition(String fieldName, Operator operator, String fieldValueString, Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        // Builds a single condition from one field name, operator and raw value string.
        final JooqCondition jooqCondition = getParser(columnMapping, cartridge).getCondition(fieldName, operator, fieldValueString);
        return jooqCondition == null ? null : jooqCondition.getCondition();
    }

}
