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

    private final int type;

    /**
     * The query prepared for matching, or null.
     */
    private final IAtomContainer query;

    /**
     * @param coloringOptions how hits are coloured
     * @param searchOptions the search type that defines a hit
     * @param query the query molecule; null gives no hits
     * @param template the molecule hits would be aligned to; not used, as no layout is done
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions coloringOptions, MolSearchOptions searchOptions, Molecule query,
                          Molecule template) {
        this.coloringOptions = coloringOptions;
        this.type = searchOptions.getSearchType();
        this.query = query == null ? null : StructureMatching.prepare(query.clone().getAtomContainer());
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
     * @param template not used, as no layout is done
     */
    public Molecule[] getHits(Molecule target, Molecule template, int n) throws SearchException, SupergraphException {
        if (query == null || n < 1) {
            return new Molecule[0];
        }
        IAtomContainer t = StructureMatching.prepare(target.clone().getAtomContainer());
        if (StructureMatching.isQuery(query) && type != MolSearchOptions.SUBSTRUCTURE) {
            throw new SearchException("A query with query features can only be searched as substructure");
        }
        List<Molecule> hits = new ArrayList<>();
        if (type == MolSearchOptions.SUPERSTRUCTURE) {
            if (StructureMatching.substructure(t).matches(query)) {
                Molecule hit = target.clone();
                color(hit.getAtomContainer().atoms());
                color(hit.getAtomContainer().bonds());
                hits.add(hit);
            }
        } else if (type != MolSearchOptions.SIMILARITY) {
            Pattern pattern = type == MolSearchOptions.SUBSTRUCTURE ? StructureMatching.substructure(query) : StructureMatching.identical(query);
            for (int[] mapping : pattern.matchAll(t).uniqueAtoms().limit(n)) {
                Molecule hit = target.clone();
                IAtomContainer h = hit.getAtomContainer();
                List<IChemObject> parts = new ArrayList<>();
                for (int index : mapping) {
                    parts.add(h.getAtom(index));
                }
                for (IBond bond : query.bonds()) {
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
