/* Stand-in for the toolkit's licence exception. */
package beldetia.license;

/**
 * A licensed feature was asked for without a licence.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
