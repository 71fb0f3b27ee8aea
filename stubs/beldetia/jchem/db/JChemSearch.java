/* Stand-in for the database engine's structure search on a structure table. */
package beldetia.jchem.db;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureMatching;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

/**
 * Searches a structure table for a query structure with the given search options. Setting it
 * running in synchronous run mode (0) performs the search, after which the ids of the hits and,
 * for similarity searches, their dissimilarities can be read.
 * <p>
 * The rows searched are those the filter query selects (by its "_ROWID" column, else its first),
 * or all rows. Their fingerprints (cd_fp*, from the {@link CacheManager}) screen out rows that
 * cannot match; the rest are matched with CDK: substructure (the query in the row), superstructure
 * (the row in the query), exact (the same canonical SMILES as cd_smiles), duplicate (exact, with the
 * same stereo configuration as the stored structure) and similarity (Tanimoto similarity of the
 * fingerprints, a hit when 1 - similarity is at most the dissimilarity threshold). A query with
 * query features (SMARTS) is searched as substructure only, without the screen.
 */
public class JChemSearch {

    private ConnectionHandler connectionHandler;
    private String structureTable;
    private int order;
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
     * Order of the hits: 2 puts similarity hits from the most similar; otherwise hits keep the
     * order of the searched rows (the filter query's, or by id).
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Ignored: the search always runs on the calling thread (run mode 0).
     */
    public void setRunMode(int runMode) {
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
     * Runs the search; it has finished when this returns.
     */
    public void setRunning(boolean running) throws SQLException, SearchException {
        if (!running) {
            return;
        }
        int type = searchOptions.getSearchType();
        Molecule query = queryMolecule;
        if (query == null) {
            try {
                query = MolImporter.importMol(queryStructure);
            } catch (IOException e) {
                throw new SearchException("Cannot read the query structure: " + e.getMessage(), e);
            }
        }
        boolean queryFeatures = StructureMatching.isQuery(query.getAtomContainer());
        if (queryFeatures && type != MolSearchOptions.SUBSTRUCTURE) {
            throw new SearchException("A query with query features can only be searched as substructure");
        }
        if (type == MolSearchOptions.SIMILARITY && !"CFP".equalsIgnoreCase(searchOptions.getDescriptorName())) {
            throw new SearchException("No descriptor table for " + searchOptions.getDescriptorName());
        }
        IAtomContainer q = query.getAtomContainer();
        String smiles = null;
        int[] fp = null;
        if (!queryFeatures) {
            try {
                q = UpdateHandler.prepare(query);
                smiles = UpdateHandler.canonicalSmiles(q);
                fp = UpdateHandler.fingerprint(q, new DatabaseProperties(connectionHandler, false).getTableProperties(structureTable));
            } catch (CDKException e) {
                throw new SearchException("Cannot process the query structure: " + e.getMessage(), e);
            }
            StructureMatching.prepare(q);
        }
        Pattern pattern = type == MolSearchOptions.SUBSTRUCTURE ? StructureMatching.substructure(q) : null;

        Map<Integer, CacheManager.Row> rows = CacheManager.INSTANCE.rows(connectionHandler, structureTable);
        List<Integer> hits = new ArrayList<>();
        Map<Integer, Float> dissimilarities = new HashMap<>();
        for (Integer id : candidates(rows)) {
            CacheManager.Row row = rows.get(id);
            if (row == null || row.smiles == null) {
                continue;
            }
            int[] target = row.fingerprint;
            boolean hit;
            switch (type) {
                case MolSearchOptions.SUBSTRUCTURE:
                    hit = (queryFeatures || contains(target, fp)) && pattern.matches(molecule(row));
                    break;
                case MolSearchOptions.SUPERSTRUCTURE:
                    hit = contains(fp, target) && StructureMatching.substructure(molecule(row)).matches(q);
                    break;
                case MolSearchOptions.SIMILARITY:
                    float dissimilarity = 1f - tanimoto(fp, target);
                    hit = dissimilarity <= searchOptions.getDissimilarityThreshold();
                    dissimilarities.put(id, dissimilarity);
                    break;
                default:
                    hit = smiles.equals(row.smiles) && (type == MolSearchOptions.EXACT || sameStereo(q, storedStructure(row.id)));
            }
            if (hit) {
                hits.add(id);
            }
        }
        if (type == MolSearchOptions.SIMILARITY) {
            if (order == 2) {
                hits.sort(Comparator.comparing(dissimilarities::get));
            }
            dissimilarity = new float[hits.size()];
            for (int i = 0; i < dissimilarity.length; i++) {
                dissimilarity[i] = dissimilarities.get(hits.get(i));
            }
        } else {
            dissimilarity = null;
        }
        results = hits.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Ids of the rows to search, in the filter query's order, or all rows by id.
     */
    private Collection<Integer> candidates(Map<Integer, CacheManager.Row> rows) throws SQLException {
        String filterQuery = searchOptions.getFilterQuery();
        if (filterQuery == null) {
            return new TreeSet<>(rows.keySet());
        }
        Set<Integer> ids = new LinkedHashSet<>();
        try (Statement statement = connectionHandler.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(filterQuery)) {
            int column = 1;
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                if ("_ROWID".equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                    column = i;
                }
            }
            while (rs.next()) {
                ids.add(rs.getInt(column));
            }
        }
        return ids;
    }

    private static IAtomContainer molecule(CacheManager.Row row) throws SearchException {
        try {
            return StructureMatching.prepare(MolImporter.importMol(row.smiles, "smiles").getAtomContainer());
        } catch (IOException e) {
            throw new SearchException("Cannot read the structure of row " + row.id + ": " + e.getMessage(), e);
        }
    }

    /**
     * Whether two prepared structures of the same constitution map onto each other with their
     * stereo configurations, each way.
     */
    private static boolean sameStereo(IAtomContainer a, IAtomContainer b) {
        return StructureMatching.identical(a).matches(b) && StructureMatching.identical(b).matches(a);
    }

    /**
     * The structure stored in the row, prepared for matching.
     */
    private IAtomContainer storedStructure(int id) throws SQLException, SearchException {
        try (PreparedStatement statement = connectionHandler.getConnection().prepareStatement(
                "SELECT \"cd_structure\" FROM " + structureTable + " WHERE \"cd_id\" = ?")) {
            statement.setInt(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return StructureMatching.prepare(UpdateHandler.prepare(UpdateHandler.importStructure(new String(rs.getBytes(1), StandardCharsets.UTF_8))));
            }
        } catch (CDKException e) {
            throw new SearchException("Cannot process the structure of row " + id + ": " + e.getMessage(), e);
        }
    }

    /**
     * Whether every bit of the part is set in the whole.
     */
    private static boolean contains(int[] whole, int[] part) {
        for (int i = 0; i < part.length; i++) {
            if ((part[i] & ~whole[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    private static float tanimoto(int[] a, int[] b) {
        int common = 0;
        int all = 0;
        for (int i = 0; i < a.length; i++) {
            common += Integer.bitCount(a[i] & b[i]);
            all += Integer.bitCount(a[i] | b[i]);
        }
        return all == 0 ? 1f : (float) common / all;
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
