package beldetia.jchem.ws2chapi;

/**
 * Receives the stages of a long molecule request (cache loading, descriptor calculation, search,
 * clustering) and tells the worker whether the caller has given up.
 */
public interface StatefulProgressCallback {

    /**
     * The stages a molecule request goes through.
     */
    enum MolRequestState {
        CACHE_LOAD,
        DESCRIPTOR_CALC,
        JCHEM_SEARCH,
        RESULT_QUERY,
        CLUSTERING
    }

    void onProgressChanged(MolRequestState state, String message);

    boolean isCancelled();
}
