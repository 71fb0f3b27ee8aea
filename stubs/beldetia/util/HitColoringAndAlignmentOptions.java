/* Stand-in for the chemistry toolkit's hit colouring and alignment options. */
package beldetia.util;

import java.awt.Color;

/**
 * How a {@link HitDisplayTool} shows the query's hit in a target molecule: whether the hit atoms
 * and bonds are coloured and in which colour. The similarity score display and the alignment mode
 * are taken but not used, as the tool shows no score and does no layout.
 */
public class HitColoringAndAlignmentOptions {

    private boolean coloringEnabled = true;

    private Color hitColor = Color.RED;

    public void setSimilarityScoreDisplay(int similarityScoreDisplay) {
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

    public void setAlignmentMode(int alignmentMode) {
    }
}
