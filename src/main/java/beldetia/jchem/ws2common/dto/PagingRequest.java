package beldetia.jchem.ws2common.dto;

/**
 * Requested page of a query: the number of rows to skip and the most rows to return. A null limit
 * means no limit.
 */
public class PagingRequest {

    private Integer offset = 0;

    private Integer limit;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
