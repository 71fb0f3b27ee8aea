/* Stand-in for the chemistry toolkit's exception of supergraph (Markush) enumeration. */
package beldetia.enumeration.supergraph;

/**
 * A query with generic (Markush) features could not be expanded for a search.
 */
public class SupergraphException extends Exception {

    private static final long serialVersionUID = 1L;
}
