package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.PropertyMapping;

import java.util.List;

/**
 * Parameters that every import needs, whatever it imports into.
 */
public interface CommonImportParameters {

    /**
     * Id of the monitor that reports the import's progress, or null.
     */
    String getMonitorId();

    /**
     * Input format named by the client, or null to detect it.
     */
    String getProvidedInputFormat();

    /**
     * Number of records read ahead to detect the properties and their types, or null for the
     * default.
     */
    Integer getLookAheadBufferSize();

    /**
     * How properties map to columns, or null.
     */
    List<PropertyMapping> getPropertyMappings();

    /**
     * Whether each fragment of a structure is imported as its own record.
     */
    boolean fragmentStructures();
}
