package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.webservice2.util.blobimporter.JChemImportParameters;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Turns the column headers that come with imported properties into property mappings, so each
 * property goes into the column of the same name, label or database column.
 */
public final class PropertyStatistics2HeaderInfo {

    private PropertyStatistics2HeaderInfo() {
    }

    /**
     * One mapping per header, in header order: the key is the property name, and the header's
     * name, label and database column name name the column.
     */
    public static List<PropertyMapping> extractPropertyMapping(Map<String, HeaderInfo> headers) {
        List<PropertyMapping> result = Lists.newArrayList();
        for (Map.Entry<String, HeaderInfo> entry : headers.entrySet()) {
            PropertyMapping mapping = new PropertyMapping();
            mapping.setPropertyName(entry.getKey());
            HeaderInfo header = entry.getValue();
            mapping.setColumnName(header.getName());
            mapping.setColumnLabel(header.getLabel());
            mapping.setDbColumnName(header.getDbColumnName());
            result.add(mapping);
        }
        return result;
    }

    /**
     * Gives the parameters the mappings made from the headers, unless they already have
     * mappings. A null header map changes nothing.
     */
    public static void extractPropertyMapping(Map<String, HeaderInfo> headers, JChemImportParameters parameters) {
        if (headers == null) {
            return;
        }
        List<PropertyMapping> mappings = parameters.getPropertyMappings();
        if (mappings == null || mappings.isEmpty()) {
            parameters.getImportParameters().setColumnMappings(extractPropertyMapping(headers));
        }
    }
}
