package beldetia.jchem.ws2chapi.util;

import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Converts the service's structure search request to the chemistry toolkit's search options.
 */
public final class JChemSearchOptionsConverter {

    private JChemSearchOptionsConverter() {
        // utility class
    }

    /**
     * Options carrying the request's search type and similarity settings (descriptor and, when
     * given, threshold); no filter query. A null request gives the options of a default request.
     */
    public static JChemSearchOptions getBasicJChemSearchOptions(MolSearchOptions request) {
        MolSearchOptions searchOptions = request == null ? new MolSearchOptions() : request;
        // A search type set to null (e.g. by JSON) counts as the DTO's default, substructure.
        MolSearchOptions.SearchType searchType = searchOptions.getSearchType() == null
                ? MolSearchOptions.SearchType.SUBSTRUCTURE : searchOptions.getSearchType();
        JChemSearchOptions options = new JChemSearchOptions(JChemConstantsMapper.SEARCH_MODE.get(searchType));
        MolSearchOptions.Similarity similarity = searchOptions.getSimilarity();
        if (similarity.getDescriptor() != null) {
            options.setDescriptorName(similarity.getDescriptor().getStringRepresentation());
        }
        if (similarity.getThreshold() != null) {
            options.setDissimilarityThreshold(similarity.getThreshold());
        }
        return options;
    }
}
