package beldetia.jchem.ws2chapi.util;

import beldetia.jchem.ws2common.dto.MolSearchOptions.SearchType;

import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps the service's DTO constants to the chemistry toolkit's constants.
 */
public final class JChemConstantsMapper {

    /**
     * Search type of the DTO to the toolkit's search type constant; every search type is mapped.
     */
    public static final Map<SearchType, Integer> SEARCH_MODE;

    static {
        Map<SearchType, Integer> searchMode = new EnumMap<>(SearchType.class);
        searchMode.put(SearchType.SUBSTRUCTURE, beldetia.sss.search.MolSearchOptions.SUBSTRUCTURE);
        searchMode.put(SearchType.EXACT, beldetia.sss.search.MolSearchOptions.EXACT);
        searchMode.put(SearchType.DUPLICATE, beldetia.sss.search.MolSearchOptions.DUPLICATE);
        searchMode.put(SearchType.SUPERSTRUCTURE, beldetia.sss.search.MolSearchOptions.SUPERSTRUCTURE);
        searchMode.put(SearchType.SIMILARITY, beldetia.sss.search.MolSearchOptions.SIMILARITY);
        SEARCH_MODE = Maps.immutableEnumMap(searchMode);
    }

    private JChemConstantsMapper() {
        // utility class
    }
}
