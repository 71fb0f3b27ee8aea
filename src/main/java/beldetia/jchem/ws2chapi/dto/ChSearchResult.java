package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.ws2base.dto.ChProcessResultItem;

import java.util.List;

/**
 * Hits of a structure search in hit order, with the search options used, as text.
 */
public class ChSearchResult {

    private List<ChProcessResultItem> searchResults;

    private String searchOptions;

    public List<ChProcessResultItem> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<ChProcessResultItem> searchResults) {
        this.searchResults = searchResults;
    }

    public String getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(String searchOptions) {
        this.searchOptions = searchOptions;
    }
}
