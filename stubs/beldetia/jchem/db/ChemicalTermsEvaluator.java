/* Stand-in for the engine's chemical terms evaluator: a few functions of the molecule computed with CDK. */
package beldetia.jchem.db;

import beldetia.nfunk.jep.ParseException;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Evaluates a chemical terms expression, a call of one function without arguments, e.g.
 * "mass()": mass, exactMass, formula, atomCount (hydrogens included), heavyAtomCount, ringCount.
 */
public final class ChemicalTermsEvaluator {

    private static final Pattern CALL = Pattern.compile("\\s*([A-Za-z]\\w*)\\s*\\(\\s*\\)\\s*");

    /**
     * The functions, named as they are called.
     */
    private enum Term {
        mass(Double.class, c -> MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(c),
                MolecularFormulaManipulator.MolWeight)),
        exactMass(Double.class, c -> MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(c),
                MolecularFormulaManipulator.MonoIsotopic)),
        formula(String.class, c -> MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(c))),
        atomCount(Integer.class, c -> MolecularFormulaManipulator.getAtomCount(MolecularFormulaManipulator.getMolecularFormula(c))),
        heavyAtomCount(Integer.class, c -> AtomContainerManipulator.getHeavyAtoms(c).size()),
        ringCount(Integer.class, c -> Cycles.sssr(c).numberOfCycles());

        private final Class<?> type;
        private final Function<IAtomContainer, Object> function;

        Term(Class<?> type, Function<IAtomContainer, Object> function) {
            this.type = type;
            this.function = function;
        }
    }

    private ChemicalTermsEvaluator() {
    }

    /**
     * The class of the values the expression yields: Double, String or Integer.
     *
     * @throws ParseException when the expression is not a call of a known function
     */
    public static Class<?> returnType(String expression) throws ParseException {
        return term(expression).type;
    }

    /**
     * The value of the expression for a molecule prepared as {@link UpdateHandler#prepare} makes it.
     */
    static Object evaluate(String expression, IAtomContainer prepared) throws ParseException {
        return term(expression).function.apply(prepared);
    }

    private static Term term(String expression) throws ParseException {
        Matcher matcher = CALL.matcher(expression);
        if (!matcher.matches()) {
            throw new ParseException("Cannot parse chemical terms expression: " + expression);
        }
        for (Term term : Term.values()) {
            if (term.name().equals(matcher.group(1))) {
                return term;
            }
        }
        throw new ParseException("Unknown function: " + matcher.group(1));
    }
}
