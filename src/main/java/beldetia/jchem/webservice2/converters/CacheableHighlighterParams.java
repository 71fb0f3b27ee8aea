/*
 * Wraps highlighter parameters so they can serve as the key of the HitDisplayTool pool in
 * MoleculeHighlighter. The constructor computes a murmur3 128-bit digest once, from the JSON of
 * the display options, the JSON of the search options and the query structure. hashCode uses only
 * that digest, while equals compares the full JSON of both parameter objects. Keys that share a
 * digest but differ in any other serialized field therefore stay distinct.
 */
package beldetia.jchem.webservice2.converters;

import beldetia.jchem.ws2common.calculator.dto.MoleculeHighlighterParams;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;

public class CacheableHighlighterParams {
    private static final Gson GSON = GsonJsonProvider.getGson();
    private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();

    private final MoleculeHighlighterParams params;
    private final String parametersHash;

    /**
     * params must be non-null because its getters are read here; a null query structure hashes the
     * same as an empty one.
     */
    public CacheableHighlighterParams(MoleculeHighlighterParams params) {
        this.params = params;
        parametersHash = HASH_FUNCTION.newHasher()
                .putUnencodedChars(GSON.toJson(params.getDisplayOptions()))
                .putUnencodedChars(GSON.toJson(params.getSearchOptions()))
                .putUnencodedChars(Strings.nullToEmpty(params.getQueryStructure())).hash().toString();
    }
    
    public MoleculeHighlighterParams getParams() {
        return params;
    }

    public String getParametersHash() {
        return parametersHash;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((parametersHash == null) ? 0 : parametersHash.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CacheableHighlighterParams other = (CacheableHighlighterParams) obj;
        if (params == null) {
            if (other.params != null)
                return false;
        } else if (!GSON.toJson(params).equals(GSON.toJson(other.params)))
            return false;
        return true;
    }
}
