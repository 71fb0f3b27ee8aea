/* Stand-in for the importer's unique name generator for names used in URLs. */
package beldetia.jchem.importer.util;

import java.util.Locale;

/**
 * Makes names that can stand in a URL path: every run of characters other than ASCII letters,
 * digits, '_' and '-' becomes one '_' ("Mol weight (g/mol)" becomes "Mol_weight_g_mol_"). A taken
 * name gets "_2", "_3"... Names are compared ignoring case.
 */
public class UrlFriendlyUniqueNameGenerator extends SimpleUniqueNameGenerator {

    @Override
    protected String normalize(String name) {
        return name.trim().replaceAll("[^A-Za-z0-9_-]+", "_");
    }

    @Override
    protected String withNumber(String base, int number) {
        return base + "_" + number;
    }

    @Override
    protected String compareKey(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
