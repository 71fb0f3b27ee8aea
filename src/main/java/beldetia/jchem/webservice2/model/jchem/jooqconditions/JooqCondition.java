package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.simpledb.conditions.Condition;

/**
 * Adapts a jOOQ Condition to the generic Condition<JooqCondition> interface so the generic parser
 * can combine conditions without knowing jOOQ. Each of not, and and or delegates to the matching
 * jOOQ operation and wraps the result in a new instance. getCondition unwraps the final result for
 * jOOQ queries.
 */
class JooqCondition implements Condition<JooqCondition> {

    private final org.jooq.Condition condition;

    org.jooq.Condition getCondition() {
        return condition;
    }

    static JooqCondition wrap(org.jooq.Condition condition) {
        return new JooqCondition(condition);
    }

    private JooqCondition(org.jooq.Condition condition) {
        this.condition = condition;
    }

    @Override
    public JooqCondition not() {
        return wrap(condition.not());
    }

    @Override
    public JooqCondition and(JooqCondition c) {
        return wrap(condition.and(c.getCondition()));
    }

    @Override
    public JooqCondition or(JooqCondition c) {
        return wrap(condition.or(c.getCondition()));
    }

    @Override public String toString() {
        return condition.toString();
    }
}
