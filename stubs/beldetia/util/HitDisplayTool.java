/* Stand-in for the chemistry toolkit's hit display tool. */
package beldetia.util;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * Finds the hits of a query in target molecules and returns copies of the targets with the hit
 * shown: its atoms and bonds coloured and the target aligned as the coloring options say. The
 * targets themselves are left unchanged.
 */
public class HitDisplayTool {

    private final HitColoringAndAlignmentOptions coloringOptions;

    private final MolSearchOptions searchOptions;

    private final Molecule query;

    private final Molecule template;

    /**
     * @param coloringOptions how hits are coloured and aligned
     * @param searchOptions the search type that defines a hit
     * @param query the query molecule; null gives no hits
     * @param template the molecule hits are aligned to; null aligns to the query
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions coloringOptions, MolSearchOptions searchOptions, Molecule query,
                          Molecule template) {
        this.coloringOptions = coloringOptions;
        this.searchOptions = searchOptions;
        this.query = query;
        this.template = template;
    }

    /**
     * The target with the query's first hit shown, or null when the query has no hit in it.
     */
    public Molecule getHit(Molecule target) throws SearchException, SupergraphException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }

    /**
     * Copies of the target, one per hit of the query in it, up to {@code n}, in hit order; an empty
     * array when there is no hit.
     *
     * @param template the molecule hits are aligned to in this call; null uses the tool's
     */
    public Molecule[] getHits(Molecule target, Molecule template, int n) throws SearchException, SupergraphException {
        throw new UnsupportedOperationException("TODO: issue 5");
    }
}
