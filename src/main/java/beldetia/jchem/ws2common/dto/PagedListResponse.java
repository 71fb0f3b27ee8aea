package beldetia.jchem.ws2common.dto;

import java.util.List;

/**
 * One page of a list with its position in the whole list: the offset and size of this page, the
 * total count and whether more items follow.
 */
public class PagedListResponse<T> {

    private List<T> page;

    private Integer currentOffset;

    private Integer currentSize;

    private Integer total;

    private boolean hasMore;

    public List<T> getPage() {
        return page;
    }

    public void setPage(List<T> page) {
        this.page = page;
    }

    public Integer getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(Integer currentOffset) {
        this.currentOffset = currentOffset;
    }

    public Integer getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(Integer currentSize) {
        this.currentSize = currentSize;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Copies the paging fields (offset, size, total, hasMore) of the other response; the page
     * itself is left as it is.
     */
    public void update(PagedListResponse<?> other) {
        this.currentOffset = other.getCurrentOffset();
        this.currentSize = other.getCurrentSize();
        this.total = other.getTotal();
        this.hasMore = other.isHasMore();
    }
}
