/* Stand-in helper of the chemistry toolkit's structure search: the matching shared by the database search and the hit display, handed on to CDK. */
package beldetia.sss.search;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * Matches a query in targets with CDK. Molecules are compared by element and bond order, an aromatic
 * bond matching only an aromatic bond; a query with query features (SMARTS) matches by its own
 * expressions.
 */
public final class StructureMatching {

    private StructureMatching() {
    }

    /**
     * Whether the structure has query features, i.e. was read from SMARTS.
     */
    public static boolean isQuery(IAtomContainer structure) {
        for (IAtom atom : structure.atoms()) {
            if (atom instanceof IQueryAtom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perceives rings and aromaticity of a molecule in place, so that Kekulé and aromatic forms
     * match alike; a query is left as it is.
     */
    public static IAtomContainer prepare(IAtomContainer structure) {
        if (!isQuery(structure)) {
            SmartsPattern.prepare(structure);
        }
        return structure;
    }

    /**
     * Finds the prepared query in prepared targets.
     */
    public static Pattern substructure(IAtomContainer query) {
        return isQuery(query)
                ? VentoFoggia.findSubstructure(query, AtomMatcher.forQuery(), BondMatcher.forQuery())
                : VentoFoggia.findSubstructure(query, AtomMatcher.forElement(), BondMatcher.forStrictOrder());
    }

    /**
     * Finds prepared targets that are the prepared molecule, atom for atom.
     */
    public static Pattern identical(IAtomContainer molecule) {
        return VentoFoggia.findIdentical(molecule, AtomMatcher.forElement(), BondMatcher.forStrictOrder());
    }
}
