/* Stand-in for the chemistry toolkit's hit colouring and alignment options. */
package beldetia.util;

import java.awt.Color;

/**
 * How a {@link HitDisplayTool} shows the query's hit in a target molecule: whether the hit atoms
 * and bonds are coloured and in which colour, how the target is aligned to the query, and whether a
 * similarity score is shown.
 */
public class HitColoringAndAlignmentOptions {

    private int similarityScoreDisplay;

    private boolean coloringEnabled = true;

    private Color hitColor = Color.RED;

    private int alignmentMode;

    public int getSimilarityScoreDisplay() {
        return similarityScoreDisplay;
    }

    /**
     * 0 shows no similarity score, 1 shows it.
     */
    public void setSimilarityScoreDisplay(int similarityScoreDisplay) {
        this.similarityScoreDisplay = similarityScoreDisplay;
    }

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }

    public Color getHitColor() {
        return hitColor;
    }

    public void setHitColor(Color hitColor) {
        this.hitColor = hitColor;
    }

    public int getAlignmentMode() {
        return alignmentMode;
    }

    /**
     * 0 keeps the target's coordinates, 1 rotates the target to the query's orientation, 2 also
     * places the hit atoms at the query's coordinates (partial clean).
     */
    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }
}
