/* Stand-in for the toolkit's standardizer: a licensed feature, so it always refuses through the licence handler. */
package beldetia.standardizer;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

/**
 * Applies a standardizer definition to molecules. Standardizing is licensed, and this stand-in
 * holds no licence, so {@link #standardize(Molecule)} always throws {@link LicenseException}.
 */
public class Standardizer {

    private static final String LICENSE_NAME = "Standardizer";

    private final String definition;

    public Standardizer(String definition) {
        this.definition = definition;
    }

    /**
     * Checks the licence before touching the molecule; the check always fails.
     */
    public void standardize(Molecule molecule) throws LicenseException {
        LicenseHandler.getInstance().checkLicense(LICENSE_NAME);
        // Not reached: the licence check above never passes.
        throw new IllegalStateException("Cannot apply standardizer definition: " + definition);
    }
}
