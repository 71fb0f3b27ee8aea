/* Stand-in for the chemistry toolkit's molecule class: a small working replacement backed by CDK. */
package beldetia.struc;

import beldetia.sss.search.StructureMatching;

import com.google.common.collect.Iterables;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * A molecule: a CDK atom container that can write itself in the formats the service uses.
 * <p>
 * Formats of {@link #toFormat(String)} (case does not matter, options after a ":" are ignored):
 * {@code smiles}/{@code smi}/{@code cxsmiles}, {@code smarts}/{@code cxsmarts}, {@code mol}/{@code
 * mdl}/{@code molfile}, {@code sdf}/{@code sd} (with the container's properties) and {@code mrv}
 * (the toolkit's XML document: atoms, coordinates, charges, isotopes, implicit hydrogen counts and
 * bonds, atoms and bonds with a {@link #COLOR} in coloured sets).
 */
public class Molecule {

    /**
     * Property of an atom or bond holding its {@link Color}; written to {@code mrv} as a coloured
     * atom or bond set.
     */
    public static final String COLOR = "beldetia.color";

    private final IAtomContainer atomContainer;

    public Molecule(IAtomContainer atomContainer) {
        this.atomContainer = atomContainer;
    }

    /**
     * The CDK atom container holding this molecule's atoms, bonds and properties.
     */
    public IAtomContainer getAtomContainer() {
        return atomContainer;
    }

    /**
     * Writes this molecule as text in the given format.
     *
     * @throws IllegalArgumentException if the format is unknown or the molecule cannot be written in
     * it (for example a SMARTS query as SMILES)
     */
    public String toFormat(String format) {
        try {
            switch (formatName(format)) {
                case "smiles":
                case "smi":
                    return new SmilesGenerator(SmiFlavor.Isomeric).create(atomContainer);
                case "cxsmiles":
                    return new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.CxSmiles).create(atomContainer);
                case "smarts":
                case "cxsmarts":
                    return toSmarts();
                case "mol":
                case "mdl":
                case "molfile":
                    return toMolfile();
                case "sdf":
                case "sd":
                    return toSdf();
                case "mrv":
                    return toMrv();
                default:
                    break;
            }
        } catch (CDKException | IOException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot write molecule as " + format + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Unsupported molecule format: " + format);
    }

    /**
     * A deep copy: changing the copy's atoms, bonds or properties leaves this molecule unchanged.
     */
    @Override
    public Molecule clone() {
        try {
            return new Molecule(atomContainer.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name of a format as given to {@link #toFormat(String)} or the molecule importer: lower
     * case, without its options (the part after a ":").
     */
    public static String formatName(String format) {
        String name = format.trim().toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    /**
     * A query keeps its own expressions. A plain molecule becomes its SMILES with aromatic symbols
     * (aromaticity perceived, so a Kekulé ring is written aromatic), which reads as a SMARTS matching
     * that structure.
     */
    private String toSmarts() throws CDKException {
        if (StructureMatching.isQuery(atomContainer)) {
            return Smarts.generate(atomContainer);
        }
        IAtomContainer copy = clone().atomContainer;
        new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(copy);
        return new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols).create(copy);
    }

    private String toMolfile() throws CDKException, IOException {
        StringWriter out = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
            writer.write(atomContainer);
        }
        return out.toString();
    }

    private String toSdf() throws CDKException, IOException {
        StringWriter out = new StringWriter();
        try (SDFWriter writer = new SDFWriter(out)) {
            writer.write(atomContainer);
        }
        return out.toString();
    }

    private String toMrv() {
        Map<Color, Integer> sets = new LinkedHashMap<>();
        StringBuilder rgb = new StringBuilder();
        for (IChemObject object : Iterables.concat(atomContainer.atoms(), atomContainer.bonds())) {
            Color color = object.getProperty(COLOR);
            if (color != null && !sets.containsKey(color)) {
                sets.put(color, sets.size() + 1);
                rgb.append(rgb.length() == 0 ? "" : ",").append(sets.size())
                    .append(String.format(":#%06x", color.getRGB() & 0xFFFFFF));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml><MDocument");
        if (rgb.length() > 0) {
            sb.append(" atomSetRGB=\"").append(rgb).append("\" bondSetRGB=\"").append(rgb).append('"');
        }
        sb.append("><MChemicalStruct>\n<molecule molID=\"m1\">\n<atomArray>\n");
        for (int i = 0; i < atomContainer.getAtomCount(); i++) {
            IAtom atom = atomContainer.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"")
                .append(escape(atom.getSymbol() == null ? "R" : atom.getSymbol())).append('"');
            appendSet(sb, sets, atom);
            if (atom.getFormalCharge() != null && atom.getFormalCharge() != 0) {
                sb.append(" formalCharge=\"").append(atom.getFormalCharge()).append('"');
            }
            if (atom.getMassNumber() != null) {
                sb.append(" isotope=\"").append(atom.getMassNumber()).append('"');
            }
            if (atom.getImplicitHydrogenCount() != null) {
                sb.append(" hydrogenCount=\"").append(atom.getImplicitHydrogenCount()).append('"');
            }
            Point2d p2 = atom.getPoint2d();
            Point3d p3 = atom.getPoint3d();
            if (p2 != null) {
                sb.append(" x2=\"").append(p2.x).append("\" y2=\"").append(p2.y).append('"');
            } else if (p3 != null) {
                sb.append(" x3=\"").append(p3.x).append("\" y3=\"").append(p3.y).append("\" z3=\"").append(p3.z).append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < atomContainer.getBondCount(); i++) {
            IBond bond = atomContainer.getBond(i);
            sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a")
                .append(atomContainer.indexOf(bond.getBegin()) + 1).append(" a")
                .append(atomContainer.indexOf(bond.getEnd()) + 1).append("\" order=\"")
                .append(bondOrder(bond)).append('"');
            appendSet(sb, sets, bond);
            sb.append("/>\n");
        }
        sb.append("</bondArray>\n</molecule>\n</MChemicalStruct></MDocument></cml>\n");
        return sb.toString();
    }

    private static void appendSet(StringBuilder sb, Map<Color, Integer> sets, IChemObject object) {
        Color color = object.getProperty(COLOR);
        if (color != null) {
            sb.append(" mrvSetSeq=\"").append(sets.get(color)).append('"');
        }
    }

    private static String bondOrder(IBond bond) {
        if (bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET) {
            return bond.isAromatic() ? "A" : "1";
        }
        return String.valueOf(bond.getOrder().numeric());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
