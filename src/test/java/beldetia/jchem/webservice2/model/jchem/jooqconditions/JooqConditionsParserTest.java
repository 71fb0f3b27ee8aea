/*
 * Five columns of different SQL types are registered once in a shared map. The tests feed
 * condition text through JooqConditionsParser's semicolon-separated simple form, its JSON form and
 * its SimpleCondition-tree form, render the resulting jOOQ conditions inlined in the H2 dialect,
 * and compare the SQL strings. The last test routes a structure condition through
 * JChemContext.parseFilter, which moves it into the search options. Refused input is checked by
 * the exception type and, once, by the message.
 */
package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.webservice2.model.jchem.JChemContext;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.google.gson.JsonSyntaxException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jooq.Condition;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of column value conditions: how simple and JSON conditions render for each column type, and
 * which are refused.
 */
class JooqConditionsParserTest {

    /**
     * Keyed by the field name used in conditions, while the DbColumnInfo carries the database
     * column name that appears in the SQL: "weight" renders as "cd_molweight". The static block
     * fills it and the tests only read it.
     */
    private static final Map<String, ColumnInfo> COLUMNS = new HashMap<>();

    static {
        column("cd_id", "cd_id", Types.INTEGER).getDbColumn().setIsPrimaryKey(true);
        column("weight", "cd_molweight", Types.DOUBLE);
        column("name", "name", Types.VARCHAR);
        column("created", "created", Types.TIMESTAMP);
        column("cd_structure", "cd_structure", Types.BLOB);
    }

    /**
     * Puts the column into COLUMNS and returns it, so that a caller can adjust its DbColumnInfo,
     * as the cd_id line does. Calling it again with the same name would replace the earlier entry.
     */
    private static ColumnInfo column(String name, String dbName, int sqlType) {
        final ColumnInfo column = new ColumnInfo(name, new DbColumnInfo(dbName, "t", sqlType, "t", null, null), null);
        COLUMNS.put(name, column);
        return column;
    }

    private static String sql(Condition condition) {
        // renderInlined writes values as literals rather than bind markers, so the expected
        // strings can hold them, such as 100.0. H2 quotes identifiers with double quotes.
        return DSL.using(SQLDialect.H2).renderInlined(condition);
    }

    private static String simple(String conditions) {
        // Gives one condition for each semicolon-separated part and joins their SQL with " | ".
        // Empty input gives an empty list, and so an empty string.
        return JooqConditionsParser.parseSimpleConditions(conditions, COLUMNS, false).stream()
                .map(JooqConditionsParserTest::sql).collect(Collectors.joining(" | "));
    }

    private static String json(String conditions) {
        return sql(JooqConditionsParser.parseJsonConditions(conditions, COLUMNS, false));
    }

    @Test
    void eachOperatorKindRendersWithTypedValues() {
        // Values are typed by column: 100 on the DOUBLE column renders as 100.0, and the date
        // 2020-01-02 on the TIMESTAMP column renders as midnight. Spaces around ";" and "," do not
        // matter, as in "1, 2,3".
        assertEquals("\"cd_molweight\" > 100.0 | \"cd_id\" between 1 and 5 | \"cd_id\" in (1, 2, 3)"
                + " | \"created\" >= timestamp '2020-01-02 00:00:00.0' | \"name\" is null",
                simple("weight greaterThan 100; cd_id between 1,5 ;cd_id in 1, 2,3; created greaterOrEqual 2020-01-02;name isNull"));
        // Text operators lower-case both sides, so "Ben" becomes 'ben' with a '%' suffix and
        // escape '!'. The apostrophe in O'Hara is doubled in the literal.
        assertEquals("lower(\"name\") like ('ben' || '%') escape '!' | lower(\"name\") = lower('O''Hara x')",
                simple("name startsWith Ben; name equalIgnoreCase O'Hara x"));
        // JSON array items may be strings: "8" becomes the integer 8.
        assertEquals("\"cd_id\" not in (7, 8)", json("{\"field\":\"cd_id\",\"operator\":\"notIn\",\"value\":[7,\"8\"]}"));
        // An empty "in" list renders as the always-false 1 = 0.
        assertEquals("1 = 0", json("{\"field\":\"cd_id\",\"operator\":\"in\",\"value\":[]}"));
        assertTrue(simple("").isEmpty());
    }

    @Test
    void nestedTreesFromSimpleConditionAndJson() {
        final SimpleCondition tree = SimpleCondition.of("name", Operator.contains, "ol")
                .and(SimpleCondition.of("weight", Operator.lessOrEqual, 50.5).or(SimpleCondition.of("cd_id", Operator.isNotNull)).not());
        final String expected = "(lower(\"name\") like ('%' || 'ol' || '%') escape '!' and not(("
                + "\"cd_molweight\" <= 50.5 or \"cd_id\" is not null)))";
        // The tree serialised to JSON and the tree converted directly must give identical SQL.
        assertEquals(expected, json(tree.asJsonCondition()));
        assertEquals(expected, sql(JooqConditionsParser.convertSimpleConditions(tree, COLUMNS, false)));
        // An "and" with a single member renders as that member alone, and the value "X" is
        // lower-cased to 'x'.
        assertEquals("not(lower(\"name\") like ('%' || 'x') escape '!')",
                json("{\"not\":{\"and\":[{\"field\":\"name\",\"operator\":\"endsWith\",\"value\":\"X\"}]}}"));
    }

    @Test
    void refusesBadConditions() {
        // A text operator on the numeric weight column is refused.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> simple("weight contains 5")).getMessage().startsWith("Cannot use text"));
        assertThrows(IllegalArgumentException.class, () -> simple("weight equal heavy"));
        // 2.5 does not fit the INTEGER column.
        assertThrows(IllegalArgumentException.class, () -> simple("cd_id equal 2.5"));
        // between needs two values, and here only one is given.
        assertThrows(IllegalArgumentException.class, () -> simple("cd_id between 1"));
        assertThrows(IllegalArgumentException.class, () -> simple("name like x"));
        assertThrows(IllegalArgumentException.class, () -> simple("name"));
        assertThrows(IllegalArgumentException.class, () -> json("{\"field\":\"name\",\"operator\":\"same\",\"value\":\"x\"}"));
        // Truncated JSON fails in Gson with JsonSyntaxException, not IllegalArgumentException.
        assertThrows(JsonSyntaxException.class, () -> json("{\"field\":\"name\",\"operator\":"));
    }

    @Test
    void structureConditionGoesToTheCallbackOrIsRefusedWithoutOne() throws Exception {
        final MolSearchOptions options = new MolSearchOptions();
        options.setQueryStructure("c1ccccc1");
        final String structure = SimpleCondition.of("cd_structure", Operator.matches, options)
                .and(SimpleCondition.of("name", Operator.equal, "x")).asJsonCondition();
        // parseFilter needs a connection, so an in-memory H2 database supplies one, and
        // try-with-resources closes it.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:conditionsParserTest")) {
            final DbFilter filter = new DbFilter();
            filter.setConditions(structure);
            filter.setSimpleConditions("weight lessThan 300");
            final JChemContext.JChemDbFilter parsed = JChemContext.parseFilter(new ConnectionHandler(conn, null), null, null,
                    new TableInfo(), COLUMNS, false, filter);
            // The matches condition on the structure column ends up as the query structure in the
            // search options, not as SQL.
            assertEquals("c1ccccc1", parsed.getSearchOptions().getQueryStructure());
            final List<String> conditions = parsed.getConditions().stream().map(JooqConditionsParserTest::sql).collect(Collectors.toList());
            // Only the SQL-renderable conditions remain: the simple one first, then the name part
            // of the JSON tree.
            assertEquals("[\"cd_molweight\" < 300.0, \"name\" = 'x']", conditions.toString());
        }
        // Without parseFilter to take it out, a structure condition in plain JSON parsing throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> json(structure));
    }
}
