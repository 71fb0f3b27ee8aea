package beldetia.jchem.ws2base.util;

import beldetia.jchem.db.ChemicalTermsEvaluator;
import beldetia.nfunk.jep.ParseException;

/**
 * Helpers for chemical terms expressions (calculated column definitions).
 */
public final class ChemicalTermsUtils {

    private ChemicalTermsUtils() {
        //utility class
    }

    /**
     * Returns the class of the values the expression evaluates to, or null when it cannot be told.
     *
     * @throws ParseException when the expression cannot be parsed
     */
    public static Class<?> guessChemicalTermsReturnType(String expression) throws ParseException {
        return ChemicalTermsEvaluator.returnType(expression);
    }
}
