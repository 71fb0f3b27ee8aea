package beldetia.jchem.webservice2.converters;

/**
 * Converters that handle JChem related logic.
 */
public enum JChemConverter {

    /**
     * The constant name selects the converter in JChemConverterFactory.
     */
    highlight

}
