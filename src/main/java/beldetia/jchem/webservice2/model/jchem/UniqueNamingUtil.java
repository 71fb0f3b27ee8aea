/*
 * Gives each provided UniqueNameTuple a unique label, a URL-friendly name and a SQL name. Each
 * value is made unique by its own generator against its own collection of existing values. Names
 * and SQL names fall back to the label when absent. The tuples are updated in place and returned
 * in a map under their original label and, when present, their original name and SQL name. The
 * existing collections start out empty and are replaced through the setters.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.SimpleUniqueNameGenerator;
import beldetia.jchem.importer.util.UniqueNameGenerator;
import beldetia.jchem.importer.util.UrlFriendlyUniqueNameGenerator;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

class UniqueNamingUtil {

    /**
     * Labels, names and SQL names each use a different generator; the SQL one comes from the
     * importer's format information.
     */
    private static final UniqueNameGenerator SIMPLE_ID_UTIL = new SimpleUniqueNameGenerator();
    private static final UniqueNameGenerator URL_SAFE_NAME_UTIL = new UrlFriendlyUniqueNameGenerator();
    private static final UniqueNameGenerator SQL_ID_UTIL = ImportFormatInformation.JCHEM_SQL_UNIQUE_NAME_GENERATOR;

    private Collection<String> existingLabels = Lists.newArrayList();
    private Collection<String> existingNames = Lists.newArrayList();
    private Collection<String> existingSqlNames = Lists.newArrayList();

    public Collection<String> getExistingLabels() {
        return existingLabels;
    }

    public void setExistingLabels(Collection<String> existingLabels) {
        this.existingLabels = existingLabels;
    }


    public Collection<String> getExistingNames() {
        return existingNames;
    }

    public void setExistingNames(Collection<String> existingNames) {
        this.existingNames = existingNames;
    }


    public Collection<String> getExistingSqlNames() {
        return existingSqlNames;
    }

    public void setExistingSqlNames(Collection<String> existingSqlNames) {
        this.existingSqlNames = existingSqlNames;
    }


    /**
     * Single-tuple form. The result is looked up by original label, which getUniquePropertiesMap
     * always uses as a key.
     */
    public UniqueNameTuple getUniqueProperties(UniqueNameTuple providedProperties) throws Exception {
        Collection<UniqueNameTuple> providedPropertiesCollection = Lists.newArrayList();
        providedPropertiesCollection.add(providedProperties);

        return getUniquePropertiesMap(providedPropertiesCollection).get(providedProperties.getOriginalLabel());
    }

    public Map<String, UniqueNameTuple> getUniquePropertiesMap(Collection<UniqueNameTuple> providedPropertiesCollection) throws Exception {
        // Each mapping goes from an original string to its unique form, and the loop below reads
        // them back by those same original strings.
        Map<String, String> uniqueLabelMapping = SIMPLE_ID_UTIL.createUniqueMapping(Collections2.transform(providedPropertiesCollection, UniqueNameTuple::getOriginalLabel),
                                                                                    existingLabels);
        // A missing name falls back to the label. The SQL name below falls back the same way.
        Map<String, String> uniqueNameMapping = URL_SAFE_NAME_UTIL.createUniqueMapping(Collections2.transform(providedPropertiesCollection, tuple -> Optional.fromNullable(tuple.getOriginalName()).or(Optional.fromNullable(tuple.getOriginalLabel())).orNull()),
                                                                                       existingNames);
        Map<String, String> uniqueSqlNameMapping = SQL_ID_UTIL.createUniqueMapping(Collections2.transform(providedPropertiesCollection, tuple -> Optional.fromNullable(tuple.getOriginalSqlName()).or(Optional.fromNullable(tuple.getOriginalLabel())).orNull()),
                                                                                   existingSqlNames);

        Map<String, UniqueNameTuple> result = Maps.newHashMap();
        for (UniqueNameTuple provided : providedPropertiesCollection) {
            provided.setLabel(uniqueLabelMapping.get(provided.getOriginalLabel()));
            // The same tuple may sit under up to three keys, and if one tuple's original name
            // equals another tuple's label, the later put wins. Example: label "Mass", no name and
            // SQL name "MASS_COL" give the keys "Mass" and "MASS_COL", and the name is taken from
            // the mapping of "Mass".
            result.put(provided.getOriginalLabel(), provided);

            if (provided.getOriginalName() != null) {
                provided.setName(uniqueNameMapping.get(provided.getOriginalName()));
                result.put(provided.getOriginalName(), provided);
            } else {
                // Matches the fallback used when the name mapping was built, so the label is a key
                // there.
                provided.setName(uniqueNameMapping.get(provided.getOriginalLabel()));
            }

            if (provided.getOriginalSqlName() != null) {
                provided.setSqlName(uniqueSqlNameMapping.get(provided.getOriginalSqlName()));
                result.put(provided.getOriginalSqlName(), provided);
            } else {
                provided.setSqlName(uniqueSqlNameMapping.get(provided.getOriginalLabel()));
            }
        }

        return result;
    }

}
