/* Stand-in for the chemistry toolkit's hit display tool. */
package beldetia.util;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureMatching;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.isomorphism.Pattern;

/**
 * Finds the hits of a query in target molecules and returns copies of the targets with the hit
 * shown: its atoms and bonds get the hit colour (property {@link Molecule#COLOR}) when colouring is
 * enabled. A substructure hit is one placement of the query's atoms, an exact or duplicate hit the
 * whole target when it is the query, a superstructure hit the whole target when the query contains
 * it; a similarity search has no atoms to show, so no hits. The targets keep their coordinates
 * (this stand-in does no 2D layout, whatever the alignment mode) and are left unchanged.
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
        Molecule[] hits = getHits(target, null, 1);
        return hits.length == 0 ? null : hits[0];
    }

    /**
     * Copies of the target, one per hit of the query in it, up to {@code n}, in hit order; an empty
     * array when there is no hit.
     *
     * @param template the molecule hits are aligned to in this call; null uses the tool's
     */
    public Molecule[] getHits(Molecule target, Molecule template, int n) throws SearchException, SupergraphException {
        if (query == null || n < 1) {
            return new Molecule[0];
        }
        IAtomContainer q = StructureMatching.prepare(query.clone().getAtomContainer());
        IAtomContainer t = StructureMatching.prepare(target.clone().getAtomContainer());
        int type = searchOptions.getSearchType();
        if (StructureMatching.isQuery(q) && type != MolSearchOptions.SUBSTRUCTURE) {
            throw new SearchException("A query with query features can only be searched as substructure");
        }
        List<Molecule> hits = new ArrayList<>();
        if (type == MolSearchOptions.SUPERSTRUCTURE) {
            if (StructureMatching.substructure(t).matches(q)) {
                Molecule hit = target.clone();
                color(hit.getAtomContainer().atoms());
                color(hit.getAtomContainer().bonds());
                hits.add(hit);
            }
        } else if (type != MolSearchOptions.SIMILARITY) {
            Pattern pattern = type == MolSearchOptions.SUBSTRUCTURE ? StructureMatching.substructure(q) : StructureMatching.identical(q);
            for (int[] mapping : pattern.matchAll(t).uniqueAtoms().limit(n)) {
                Molecule hit = target.clone();
                IAtomContainer h = hit.getAtomContainer();
                List<IChemObject> parts = new ArrayList<>();
                for (int index : mapping) {
                    parts.add(h.getAtom(index));
                }
                for (IBond bond : q.bonds()) {
                    parts.add(h.getBond(h.getAtom(mapping[bond.getBegin().getIndex()]), h.getAtom(mapping[bond.getEnd().getIndex()])));
                }
                color(parts);
                hits.add(hit);
            }
        }
        return hits.toArray(new Molecule[0]);
    }

    private void color(Iterable<? extends IChemObject> parts) {
        if (coloringOptions.isColoringEnabled()) {
            for (IChemObject part : parts) {
                part.setProperty(Molecule.COLOR, coloringOptions.getHitColor());
            }
        }
    }
}
