package beldetia.jchem.ws2base.dto;

/**
 * A value computed on first request and kept afterwards. A failed computation is not kept, so the
 * next request tries again.
 */
public abstract class MemoizedValue<T> {

    private boolean calculated;

    private T value;

    /**
     * Computes the value; called at most once after a successful computation.
     */
    protected abstract T calculate() throws Exception;

    /**
     * The value, computed on the first call.
     */
    public synchronized T get() throws Exception {
        if (!calculated) {
            value = calculate();
            calculated = true;
        }
        return value;
    }
}
