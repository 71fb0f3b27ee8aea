/*
 * Builds the MolConverter for each JChemConverter constant. The superclass is given the
 * application context and this enum class, and it drives creation and caches what createConverter
 * returns.
 */
package beldetia.jchem.webservice2.converters;

import beldetia.jchem.ws2base.mapping.converters.MolConverter;
import beldetia.jchem.ws2base.mapping.converters.base.AbstractCachingMolConverterFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Service that generates {@link MolConverter} instances.
 *
 * It creates the converters specified in {@link JChemConverter}. It is configured to cache the created converters.
 */
public final class JChemConverterFactory extends AbstractCachingMolConverterFactory<JChemConverter> {

    @Autowired
    protected JChemConverterFactory(ConfigurableApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected Class<JChemConverter> getConverterTypes() {
        return JChemConverter.class;
    }

    @Override
    protected MolConverter<?> createConverter(JChemConverter converterType) {
        MolConverter<?> converter = null;
        switch (converterType) {
            case highlight:
                converter = new MoleculeHighlighter();
                break;
            // Unmatched constants yield null; highlight is the only case that produces a
            // converter.
            default:
                break;
        }
        return converter;
    }

}
