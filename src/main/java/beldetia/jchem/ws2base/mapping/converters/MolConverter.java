package beldetia.jchem.ws2base.mapping.converters;

import beldetia.jchem.ws2base.dto.ChMolecule;

import com.beldetia.connect.common.jersey.GsonJsonProvider;

/**
 * A named molecule conversion (for example hit highlighting) that takes parameters of its own
 * type. The parameters may also be given as JSON, which is read into the parameter class.
 *
 * @param <P> parameter type
 */
public abstract class MolConverter<P> {

    private final Class<P> paramsClass;

    protected MolConverter(Class<P> paramsClass) {
        this.paramsClass = paramsClass;
    }

    /**
     * Converts the molecule with the given parameters: an instance of the parameter class, a JSON
     * text of one, or null.
     *
     * @throws IllegalArgumentException when the parameters are of another type
     */
    public final ChMolecule apply(ChMolecule input, Object params) throws Exception {
        P typedParams;
        if (params == null || paramsClass.isInstance(params)) {
            typedParams = paramsClass.cast(params);
        } else if (params instanceof String) {
            typedParams = GsonJsonProvider.getGson().fromJson((String) params, paramsClass);
        } else {
            throw new IllegalArgumentException("Parameters of " + getClass().getSimpleName() + " must be "
                    + paramsClass.getName() + " or its JSON, not " + params.getClass().getName());
        }
        return convert(input, typedParams);
    }

    /**
     * Returns the converted molecule, or the input itself when there is nothing to change.
     */
    protected abstract ChMolecule convert(ChMolecule input, P params) throws Exception;
}
