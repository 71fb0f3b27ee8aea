package beldetia.jchem.ws2common.dto;

/**
 * Row filter of a table request: JSON conditions, simple conditions and a comma separated sort
 * order (a leading "-" sorts descending). Every part is optional.
 */
public class DbFilter {

    private String conditions;

    private String simpleConditions;

    private String orderBy;

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getSimpleConditions() {
        return simpleConditions;
    }

    public void setSimpleConditions(String simpleConditions) {
        this.simpleConditions = simpleConditions;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
