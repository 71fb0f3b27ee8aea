package beldetia.jchem.ws2common.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Statistics of the properties met during an import: for each property name, the type that fits
 * all of its values and the number of non-null values. Properties are listed in the order they
 * were first met, unless an order is set. All methods are thread-safe.
 */
public class PropertiesStatistics {

    private final Map<String, PropertyType> propertyTypes = Maps.newLinkedHashMap();
    private final Map<String, Integer> valueCounts = Maps.newLinkedHashMap();
    private List<String> orderOfProperties;

    /**
     * Records one value of a property. The property is listed even when the value is null, but
     * only non-null values are passed to the resolver and counted.
     */
    public synchronized void update(String key, Object value, TypeResolver typeResolver) {
        PropertyType detected = value == null ? null : typeResolver.resolve(key, value);
        PropertyType merged = PropertyType.merge(propertyTypes.get(key), detected);
        propertyTypes.put(key, merged == null ? new PropertyType() : merged);
        valueCounts.merge(key, value == null ? 0 : 1, Integer::sum);
    }

    /**
     * Records every value of one record.
     */
    public synchronized void updateAll(Map<String, Object> properties, TypeResolver typeResolver) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            update(entry.getKey(), entry.getValue(), typeResolver);
        }
    }

    /**
     * Names of the properties met. Names given to setOrderOfProperties come first in that order
     * (names never met are left out), then the others in the order they were first met.
     */
    public synchronized List<String> getPropertyList() {
        List<String> result = Lists.newArrayList();
        if (orderOfProperties != null) {
            for (String name : orderOfProperties) {
                if (name != null && propertyTypes.containsKey(name) && !result.contains(name)) {
                    result.add(name);
                }
            }
        }
        for (String name : propertyTypes.keySet()) {
            if (!result.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Returns null for a property never met, and a type without database type for a property
     * that only had null values.
     */
    public synchronized PropertyType getPropertyType(String propertyName) {
        return propertyTypes.get(propertyName);
    }

    /**
     * Number of non-null values recorded for the property.
     */
    public synchronized int getValueCount(String propertyName) {
        return valueCounts.getOrDefault(propertyName, 0);
    }

    public synchronized void setOrderOfProperties(List<String> orderOfProperties) {
        this.orderOfProperties = orderOfProperties == null ? null : Lists.newArrayList(orderOfProperties);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("PropertiesStatistics{");
        boolean first = true;
        for (String name : getPropertyList()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(name).append('=').append(propertyTypes.get(name)).append(" x").append(getValueCount(name));
        }
        return sb.append('}').toString();
    }
}
