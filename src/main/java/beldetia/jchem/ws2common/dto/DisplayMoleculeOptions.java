package beldetia.jchem.ws2common.dto;

/**
 * How a search hit is shown on a result molecule: whether it is coloured, its colour (hex RGB
 * without "#") and how the molecule is aligned to the query.
 */
public class DisplayMoleculeOptions {

    /**
     * Alignment of a result molecule to the query.
     */
    public enum Alignment {
        OFF,
        ROTATE,
        PARTIAL_CLEAN
    }

    private boolean coloringEnabled = true;

    private String hitColor = "FF0000";

    private Alignment alignment;

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public String getHitColor() {
        return hitColor;
    }

    /**
     * Null keeps the default alignment.
     */
    public Alignment getAlignment() {
        return alignment;
    }
}
