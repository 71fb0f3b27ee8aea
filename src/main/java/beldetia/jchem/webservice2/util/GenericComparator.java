/*
 * Orders arbitrary objects: numbers of any type compare by value as BigDecimal, and same-class
 * Comparables compare by their own order.
 */
package beldetia.jchem.webservice2.util;

import java.math.BigDecimal;
import java.util.Comparator;

public enum GenericComparator implements Comparator<Object> {
    INSTANCE;

    @Override
    public int compare(Object o1, Object o2) {
        Object c1 = o1 instanceof Number ? new BigDecimal(o1.toString()) : o1;
        Class<? extends Object> k1 = c1.getClass();
        Object c2 = o2 instanceof Number ? new BigDecimal(o2.toString()) : o2;
        Class<? extends Object> k2 = c2.getClass();
        if (k1.equals(k2) && c1 instanceof Comparable) {
            return ((Comparable) c1).compareTo(c2);
        } else {
            return k1.getName().compareTo(k2.getName());
        }
    }
}
