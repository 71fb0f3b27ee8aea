/* Stand-in for the chemistry toolkit's structure search exception. */
package beldetia.sss.search;

/**
 * A structure search could not be done, for example with a query the search type cannot use.
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
