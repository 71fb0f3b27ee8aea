/* Stand-in for the importer's plain unique name generator. */
package beldetia.jchem.importer.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Keeps names as they are (trimmed) and makes a taken name unique with a number: "Name" becomes
 * "Name (2)", then "Name (3)". Names are compared exactly. Subclasses change the form of the
 * names and the comparison.
 */
public class SimpleUniqueNameGenerator implements UniqueNameGenerator {
    /**
     * Used for a name that is empty after normalizing.
     */
    private static final String DEFAULT_NAME = "unnamed";

    @Override
    public Map<String, String> createUniqueMapping(Collection<String> names, Collection<String> existingNames) {
        Set<String> taken = Sets.newHashSet();
        for (String existing : existingNames) {
            if (existing != null) {
                taken.add(compareKey(existing));
            }
        }
        Map<String, String> result = Maps.newLinkedHashMap();
        for (String name : names) {
            if (result.containsKey(name)) {
                continue;
            }
            if (name == null) {
                result.put(null, null);
                continue;
            }
            String base = normalize(name);
            if (base.isEmpty()) {
                base = normalize(DEFAULT_NAME);
            }
            String unique = base;
            for (int n = 2; taken.contains(compareKey(unique)); n++) {
                unique = withNumber(base, n);
            }
            taken.add(compareKey(unique));
            result.put(name, unique);
        }
        return result;
    }

    protected String normalize(String name) {
        return name.trim();
    }

    protected String withNumber(String base, int number) {
        return base + " (" + number + ")";
    }

    /**
     * The form in which names are compared.
     */
    protected String compareKey(String name) {
        return name;
    }
}
