/* Stand-in for the toolkit's licence handler: no licence is ever installed, so every check refuses. */
package beldetia.license;

/**
 * Checks licences of licensed features. This stand-in has no licence keys and no setting that
 * grants one, so every check fails with {@link LicenseException}.
 */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Always throws: no licence is available for any feature.
     *
     * @param feature name of the licensed feature, e.g. "ECFP/FCFP"
     */
    public void checkLicense(String feature) throws LicenseException {
        throw new LicenseException("No valid license for " + feature);
    }
}
