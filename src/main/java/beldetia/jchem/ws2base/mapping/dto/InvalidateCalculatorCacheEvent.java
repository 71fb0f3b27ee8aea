package beldetia.jchem.ws2base.mapping.dto;

import beldetia.jchem.ws2base.dto.ChMolecule;

/**
 * Event bus message: cached calculation results are out of date, for one changed molecule or,
 * without a molecule, for all of them.
 */
public class InvalidateCalculatorCacheEvent {

    private final ChMolecule molecule;

    /**
     * Every cached calculation result is out of date.
     */
    public InvalidateCalculatorCacheEvent() {
        this(null);
    }

    /**
     * Cached calculation results of this molecule (its row) are out of date.
     */
    public InvalidateCalculatorCacheEvent(ChMolecule molecule) {
        this.molecule = molecule;
    }

    /**
     * The changed molecule; null when all results are out of date.
     */
    public ChMolecule getMolecule() {
        return molecule;
    }
}
