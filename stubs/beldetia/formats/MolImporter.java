/* Stand-in for the chemistry toolkit's molecule importer: a small working replacement backed by CDK. */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads one molecule from text.
 * <p>
 * Formats (case does not matter, options after a ":" are ignored): {@code smiles}/{@code
 * smi}/{@code cxsmiles}, {@code smarts}/{@code cxsmarts} (a query molecule), {@code mol}/{@code
 * mdl}/{@code molfile}/{@code sdf}/{@code sd} (V2000 or V3000, the first record of an SD file with
 * its properties) and {@code mrv} (the toolkit's XML document). Without a format the text is
 * recognised: XML is {@code mrv}, text with a connection table is a molfile, one line is SMILES, or
 * SMARTS when it does not read as SMILES.
 */
public final class MolImporter {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private MolImporter() {
        // utility class
    }

    /**
     * Reads a molecule, recognising its format.
     *
     * @throws IOException if the text is empty or cannot be read as a molecule
     */
    public static Molecule importMol(String structure) throws IOException {
        return importMol(structure, null);
    }

    /**
     * Reads a molecule in the given format; a null or blank format recognises it.
     *
     * @throws IOException if the text is empty, the format unknown or the text cannot be read in it
     */
    public static Molecule importMol(String structure, String format) throws IOException {
        if (structure == null || structure.trim().isEmpty()) {
            throw new IOException("Empty structure");
        }
        String name = format == null || format.trim().isEmpty() ? detectFormat(structure) : normalizeFormat(format);
        switch (name) {
            case "smiles":
            case "smi":
            case "cxsmiles":
                return new Molecule(readSmiles(structure.trim()));
            case "smarts":
            case "cxsmarts":
                return new Molecule(readSmarts(structure.trim()));
            case "mol":
            case "mdl":
            case "molfile":
            case "sdf":
            case "sd":
                return new Molecule(readMolfile(structure));
            case "mrv":
                return new Molecule(readMrv(structure));
            case "auto":
                // one line that is neither molfile nor XML
                try {
                    return new Molecule(readSmiles(structure.trim()));
                } catch (IOException e) {
                    return new Molecule(readSmarts(structure.trim()));
                }
            default:
                throw new IOException("Unsupported molecule format: " + format);
        }
    }

    private static String normalizeFormat(String format) {
        String name = format.trim().toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    private static String detectFormat(String structure) {
        String text = structure.trim();
        if (text.startsWith("<")) {
            return "mrv";
        }
        if (structure.contains("M  END") || structure.contains("V2000") || structure.contains("V3000")) {
            return "molfile";
        }
        return "auto";
    }

    private static IAtomContainer readSmiles(String smiles) throws IOException {
        try {
            return new SmilesParser(BUILDER).parseSmiles(smiles);
        } catch (CDKException e) {
            throw new IOException("Cannot read SMILES: " + e.getMessage(), e);
        }
    }

    private static IAtomContainer readSmarts(String smarts) throws IOException {
        IAtomContainer query = BUILDER.newAtomContainer();
        if (!Smarts.parse(query, smarts)) {
            throw new IOException("Cannot read SMARTS: " + Smarts.getLastErrorMesg());
        }
        return query;
    }

    private static IAtomContainer readMolfile(String molfile) throws IOException {
        try (IteratingSDFReader reader = new IteratingSDFReader(new StringReader(molfile), BUILDER)) {
            if (!reader.hasNext()) {
                throw new IOException("Cannot read molfile");
            }
            return reader.next();
        }
    }

    /**
     * Reads the first molecule of the XML document: atoms given one element each or as arrays of
     * the atomArray, and bonds of order 1, 2, 3 or A (aromatic). Atoms without a hydrogen count get
     * implicit hydrogens from default valences.
     */
    private static IAtomContainer readMrv(String xml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            document = documentBuilder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read mrv: " + e.getMessage(), e);
        }
        NodeList molecules = document.getElementsByTagName("molecule");
        if (molecules.getLength() == 0) {
            throw new IOException("Cannot read mrv: no molecule");
        }
        Element molecule = (Element) molecules.item(0);
        IAtomContainer container = BUILDER.newAtomContainer();
        Map<String, IAtom> atomsById = new HashMap<>();
        boolean hydrogenCountsGiven = true;
        NodeList atomArrays = molecule.getElementsByTagName("atomArray");
        for (int a = 0; a < atomArrays.getLength(); a++) {
            Element atomArray = (Element) atomArrays.item(a);
            if (atomArray.hasAttribute("atomID")) {
                String[] ids = split(atomArray.getAttribute("atomID"));
                for (int i = 0; i < ids.length; i++) {
                    IAtom atom = newAtom(item(atomArray, "elementType", i), item(atomArray, "formalCharge", i),
                        item(atomArray, "isotope", i), item(atomArray, "hydrogenCount", i),
                        item(atomArray, "x2", i), item(atomArray, "y2", i),
                        item(atomArray, "x3", i), item(atomArray, "y3", i), item(atomArray, "z3", i));
                    hydrogenCountsGiven &= atom.getImplicitHydrogenCount() != null;
                    container.addAtom(atom);
                    atomsById.put(ids[i], container.getAtom(container.getAtomCount() - 1));
                }
            }
        }
        NodeList atoms = molecule.getElementsByTagName("atom");
        for (int i = 0; i < atoms.getLength(); i++) {
            Element e = (Element) atoms.item(i);
            IAtom atom = newAtom(attr(e, "elementType"), attr(e, "formalCharge"), attr(e, "isotope"),
                attr(e, "hydrogenCount"), attr(e, "x2"), attr(e, "y2"), attr(e, "x3"), attr(e, "y3"), attr(e, "z3"));
            hydrogenCountsGiven &= atom.getImplicitHydrogenCount() != null;
            container.addAtom(atom);
            atomsById.put(e.getAttribute("id"), container.getAtom(container.getAtomCount() - 1));
        }
        NodeList bonds = molecule.getElementsByTagName("bond");
        for (int i = 0; i < bonds.getLength(); i++) {
            Element e = (Element) bonds.item(i);
            String[] refs = split(e.getAttribute("atomRefs2"));
            if (refs.length != 2 || !atomsById.containsKey(refs[0]) || !atomsById.containsKey(refs[1])) {
                throw new IOException("Cannot read mrv: bad bond " + e.getAttribute("atomRefs2"));
            }
            IBond bond = BUILDER.newInstance(IBond.class, atomsById.get(refs[0]), atomsById.get(refs[1]));
            String order = e.getAttribute("order");
            switch (order) {
                case "2":
                    bond.setOrder(IBond.Order.DOUBLE);
                    break;
                case "3":
                    bond.setOrder(IBond.Order.TRIPLE);
                    break;
                case "A":
                    bond.setOrder(IBond.Order.UNSET);
                    bond.setIsAromatic(true);
                    bond.getBegin().setIsAromatic(true);
                    bond.getEnd().setIsAromatic(true);
                    break;
                default:
                    bond.setOrder(IBond.Order.SINGLE);
            }
            container.addBond(bond);
        }
        if (!hydrogenCountsGiven) {
            addImplicitHydrogens(container);
        }
        return container;
    }

    /**
     * Gives each atom the hydrogens that fill its lowest default valence (charge taken into account)
     * not below its bond order sum, an aromatic bond counting as 1.5; atoms of other elements get
     * none.
     */
    private static void addImplicitHydrogens(IAtomContainer container) {
        for (IAtom atom : container.atoms()) {
            if (atom.getImplicitHydrogenCount() != null) {
                continue;
            }
            double orderSum = 0;
            for (IBond bond : container.getConnectedBondsList(atom)) {
                orderSum += bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET ? 1.5 : bond.getOrder().numeric();
            }
            int bonded = (int) Math.ceil(orderSum);
            int hydrogens = 0;
            for (int valence : defaultValences(atom)) {
                if (valence >= bonded) {
                    hydrogens = valence - bonded;
                    break;
                }
            }
            atom.setImplicitHydrogenCount(hydrogens);
        }
    }

    private static int[] defaultValences(IAtom atom) {
        int charge = atom.getFormalCharge() == null ? 0 : atom.getFormalCharge();
        int number = atom.getAtomicNumber() == null ? 0 : atom.getAtomicNumber();
        switch (number) {
            case 5:
                return new int[] {3 - charge};
            case 6:
                return new int[] {4 - Math.abs(charge)};
            case 7:
            case 15:
                return new int[] {3 + charge, 5 + charge};
            case 8:
            case 16:
            case 34:
                return new int[] {2 + charge, 4 + charge, 6 + charge};
            case 9:
            case 17:
            case 35:
            case 53:
                return new int[] {1 + charge, 3 + charge, 5 + charge, 7 + charge};
            default:
                return new int[0];
        }
    }

    private static IAtom newAtom(String symbol, String charge, String isotope, String hydrogenCount,
                                 String x2, String y2, String x3, String y3, String z3) throws IOException {
        try {
            IAtom atom = BUILDER.newAtom();
            atom.setSymbol(symbol == null ? "R" : symbol);
            Elements element = Elements.ofString(atom.getSymbol());
            atom.setAtomicNumber(element.number());
            atom.setFormalCharge(charge == null ? 0 : Integer.parseInt(charge));
            if (isotope != null) {
                atom.setMassNumber(Integer.parseInt(isotope));
            }
            if (hydrogenCount != null) {
                atom.setImplicitHydrogenCount(Integer.parseInt(hydrogenCount));
            }
            if (x2 != null && y2 != null) {
                atom.setPoint2d(new Point2d(Double.parseDouble(x2), Double.parseDouble(y2)));
            } else if (x3 != null && y3 != null && z3 != null) {
                atom.setPoint3d(new Point3d(Double.parseDouble(x3), Double.parseDouble(y3), Double.parseDouble(z3)));
            }
            return atom;
        } catch (NumberFormatException e) {
            throw new IOException("Cannot read mrv: " + e.getMessage(), e);
        }
    }

    private static String attr(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static String item(Element element, String name, int index) {
        String[] values = split(element.getAttribute(name));
        return index < values.length ? values[index] : null;
    }

    private static String[] split(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }
}
