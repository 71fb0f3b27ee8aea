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

    /**
     * The definition is not kept, as no molecule is ever standardized with it.
     */
    public Standardizer(String definition) {
    }

    /**
     * Checks the licence before touching the molecule; the check always fails.
     */
    public void standardize(Molecule molecule) throws LicenseException {
        LicenseHandler.getInstance().checkLicense(LICENSE_NAME);
    }
}
