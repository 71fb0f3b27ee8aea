package beldetia.jchem.ws2common.dto;

/**
 * A named standardizer configuration.
 */
public class Standardizer {

    private String name;
    private String definition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The standardizer configuration text.
     */
    public String getDefinition() {
        return definition;
    }
}
