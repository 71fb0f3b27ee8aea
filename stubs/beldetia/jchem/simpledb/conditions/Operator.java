/* Stand-in for the simple database API's condition operators. */
package beldetia.jchem.simpledb.conditions;

/**
 * Condition operators. The constant names are the operator words of the JSON condition form (see
 * {@link ConditionsParser}). {@link #and}, {@link #or} and {@link #not} combine conditions; every
 * other constant is a field operator with the {@link Field} method of the same name.
 */
public enum Operator {

    /** All of the operand conditions. */
    and,
    /** Any of the operand conditions. */
    or,
    /** Negation of one condition. */
    not,
    /** Value equals. */
    equal,
    /** Text equals, ignoring case. */
    equalIgnoreCase,
    lessThan,
    lessOrEqual,
    greaterThan,
    greaterOrEqual,
    /** Two values: lower and upper bound, both inclusive. */
    between,
    /** A list of values. */
    in,
    /** A list of values. */
    notIn,
    /** Text prefix, ignoring case. */
    startsWith,
    /** Text suffix, ignoring case. */
    endsWith,
    /** Text part, ignoring case. */
    contains,
    /** No value. */
    isNull,
    /** No value. */
    isNotNull,
    /** Structure search: the value is the search options object. */
    matches
}
