/*
 * Wraps one jOOQ field and implements the generic Field operations by building the matching jOOQ
 * predicate and wrapping it in JooqCondition. The text operators equalIgnoreCase, startsWith,
 * endsWith and contains first require the field's Java type to be String, then lowercase both
 * sides, so they ignore case. Empty collections passed to in and notIn become constant false and
 * true conditions. Structure matching depends on the cartridge flag.
 */
package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.google.common.base.Preconditions;

import java.util.Collection;

import org.jooq.impl.DSL;

class JooqField<T> implements Field<T, JooqCondition> {
    private final org.jooq.Field<T> field;
    /**
     * Only matches reads this flag.
     */
    private final boolean cartridge;

    public static <T> JooqField<T> from(org.jooq.Field<T> field, boolean cartridge) {
        return new JooqField<>(field, cartridge);
    }

    private JooqField(org.jooq.Field<T> field, boolean cartridge) {
        this.field = field;
        this.cartridge = cartridge;
    }

    public String getName() {
        return field.getName();
    }

    public Class<T> getType() {
        return field.getType();
    }


    @Override
    public JooqCondition in(final Collection<T> collection) {
        if (collection.isEmpty()) {
            // An empty list matches no row, so in([]) becomes a constant false; notIn([]) below
            // likewise becomes constant true and matches every row.
            return JooqCondition.wrap(DSL.falseCondition());
        }
        return JooqCondition.wrap(field.in(collection));
    }

    @Override
    public JooqCondition notIn(final Collection<T> collection) {
        if (collection.isEmpty()) {
            return JooqCondition.wrap(DSL.trueCondition());
        }
        return JooqCondition.wrap(field.notIn(collection));
    }

    @Override
    public JooqCondition between(final T value1, final T value2) {
        return JooqCondition.wrap(field.between(value1, value2));
    }

    @Override
    public JooqCondition equal(final T value) {
        return JooqCondition.wrap(field.equal(value));
    }

    private org.jooq.Field<String> asTextField() {
        // Throws IllegalArgumentException naming the field when its type is not String or a
        // subtype, for example on a numeric column. The unchecked cast below relies on this check.
        Preconditions.checkArgument(String.class.isAssignableFrom(field.getType()), "Cannot use text operators on non-text fields: %s!", field);
        return (org.jooq.Field<String>) field;
    }

    @Override
    public JooqCondition equalIgnoreCase(String value) {
        final org.jooq.Field<String> f = asTextField();
        // The value is lowered in SQL and bound with the field's data type, so "Benzene" matches a
        // stored "BENZENE".
        return JooqCondition.wrap(DSL.lower(asTextField()).equal(DSL.lower(DSL.val(value, f.getDataType()))));
    }

    @Override
    public JooqCondition lessThan(final T value) {
        return JooqCondition.wrap(field.lessThan(value));
    }

    @Override
    public JooqCondition lessOrEqual(final T value) {
        return JooqCondition.wrap(field.lessOrEqual(value));
    }

    @Override
    public JooqCondition greaterThan(final T value) {
        return JooqCondition.wrap(field.greaterThan(value));
    }

    @Override
    public JooqCondition greaterOrEqual(final T value) {
        return JooqCondition.wrap(field.greaterOrEqual(value));
    }

    @Override
    public JooqCondition startsWith(final T value) {
        // The field is lowered in SQL and the value is lowered in Java via toString, so
        // startsWith("AB") matches "abc"; endsWith and contains below work the same way.
        return JooqCondition.wrap(DSL.lower(asTextField()).startsWith(value.toString().toLowerCase()));
    }

    @Override
    public JooqCondition endsWith(final T value) {
        return JooqCondition.wrap(DSL.lower(asTextField()).endsWith(value.toString().toLowerCase()));
    }

    @Override
    public JooqCondition contains(final T value) {
        return JooqCondition.wrap(DSL.lower(asTextField()).contains(value.toString().toLowerCase()));
    }


    @Override
    public JooqCondition isNull() {
        return JooqCondition.wrap(field.isNull());
    }

    @Override
    public JooqCondition isNotNull() {
        return JooqCondition.wrap(field.isNotNull());
    }

    /**
     * @may.pass.null
     */
    @Override
    public JooqCondition matches(MolSearchOptions searchOptions) {
        // With the cartridge, returns a cartridge structure condition on the raw jOOQ field;
        // without it, returns null, as the @may.pass.null tag states, so callers must handle the
        // null.
        if (cartridge) {
            return JooqCondition.wrap(new CartridgeStructureSearchCondition(this.field, searchOptions));
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return field.toString();
    }
}
