package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagedListResponse;

/**
 * A page of table rows together with the structure search options that selected them (null
 * without a search).
 */
public class ChPagedListResponse<T> extends PagedListResponse<T> {

    private final MolSearchOptions searchOptions;

    public ChPagedListResponse(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }
}
