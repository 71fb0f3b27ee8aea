/* Stand-in for the importer's unique name generator interface. */
package beldetia.jchem.importer.util;

import java.util.Collection;
import java.util.Map;

/**
 * Makes names unique against names already taken.
 */
public interface UniqueNameGenerator {

    /**
     * Maps each given name to a unique form of it, in the given order: it differs from every
     * existing name and from the names mapped before it. A repeated name keeps its first mapping;
     * a null name maps to null.
     */
    Map<String, String> createUniqueMapping(Collection<String> names, Collection<String> existingNames);
}
