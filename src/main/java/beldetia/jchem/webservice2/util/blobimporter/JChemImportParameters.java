/*
 * Adapts an ImportParameters DTO to the CommonImportParameters interface used by the import
 * workflow. Every getter reads the wrapped object at call time, so replacing it through the setter
 * changes all later results.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.PropertyMapping;

import java.util.List;

public class JChemImportParameters implements CommonImportParameters {
    private ImportParameters importParameters;

    public JChemImportParameters(ImportParameters importParameters) {
        this.importParameters = importParameters;
    }

    public ImportParameters getImportParameters() {
        return importParameters;
    }

    public void setImportParameters(ImportParameters importParameters) {
        this.importParameters = importParameters;
    }

    public String getMonitorId() {
        return importParameters.getMonitorId();
    }

    /**
     * The format the caller provided is the DTO's input format, under a different name.
     */
    public String getProvidedInputFormat() {
        return importParameters.getInputFormat();
    }

    public Integer getLookAheadBufferSize() {
        return importParameters.getLookAheadBufferSize();
    }

    /**
     * The property mappings the workflow asks for are the DTO's column mappings.
     */
    public List<PropertyMapping> getPropertyMappings() {
        return importParameters.getColumnMappings();
    }

    public boolean fragmentStructures() {
        return importParameters.isFragmented();
    }
}
