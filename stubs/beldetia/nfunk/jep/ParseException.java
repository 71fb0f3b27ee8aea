/* Stand-in for the expression parser's parse exception. */
package beldetia.nfunk.jep;

/**
 * An expression (such as a chemical terms expression) could not be parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
