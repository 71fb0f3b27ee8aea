/* Stand-in for the database engine's structure search on a structure table. */
package beldetia.jchem.db;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Searches a structure table for a query structure with the given search options. Setting it
 * running in synchronous run mode (0) performs the search, after which the ids of the hits and,
 * for similarity searches, their dissimilarities can be read.
 */
public class JChemSearch {

    private ConnectionHandler connectionHandler;
    private String structureTable;
    private int order;
    private int runMode;
    private Molecule queryMolecule;
    private String queryStructure;
    private JChemSearchOptions searchOptions;
    private int[] results;
    private float[] dissimilarity;

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /**
     * The structure table, as its name is written in SQL.
     */
    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    /**
     * Order of the hits.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * 0 runs the search on the calling thread when it is set running.
     */
    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public void setQueryStructure(Molecule queryMolecule) {
        this.queryMolecule = queryMolecule;
        this.queryStructure = null;
    }

    /**
     * The query in any format the molecule importer reads.
     */
    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
        this.queryMolecule = null;
    }

    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(JChemSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    /**
     * Starts the search; in run mode 0 it has finished when this returns.
     */
    public void setRunning(boolean running) throws SQLException, SearchException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * Ids of the hits, or null before the search ran.
     */
    public int[] getResults() {
        return results;
    }

    /**
     * Dissimilarity of each hit, in the order of {@link #getResults()}; null when the search gave
     * none.
     */
    public float[] getDissimilarity() {
        return dissimilarity;
    }
}
