package beldetia.jchem.ws2common.importer;

/**
 * Detects the type of one property value during import.
 */
public interface TypeResolver {

    /**
     * Returns the type that fits the given value of the property, or null when the value says
     * nothing about the type (for example a null value).
     */
    PropertyType resolve(String propertyName, Object value);
}
