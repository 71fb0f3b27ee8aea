package beldetia.jchem.ws2base.mapping.converters.base;

import beldetia.jchem.ws2base.mapping.converters.MolConverter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base of the factories that give the converters named by an enum. Each converter is created once,
 * on first request, and wired by the application context (its dependencies injected and its
 * initialization callbacks run) before it is handed out.
 *
 * @param <E> the enum naming the converters
 */
public abstract class AbstractCachingMolConverterFactory<E extends Enum<E>> {

    private final ConfigurableApplicationContext applicationContext;

    /**
     * Created converters by type; a type without a converter is kept with null. Guarded by this.
     */
    private final Map<E, MolConverter<?>> converters = Maps.newHashMap();

    protected AbstractCachingMolConverterFactory(ConfigurableApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The enum of the converter types this factory knows.
     */
    protected abstract Class<E> getConverterTypes();

    /**
     * Creates a new converter of the type, or returns null when there is none.
     */
    protected abstract MolConverter<?> createConverter(E converterType);

    /**
     * Returns the converter of the type, or null when the type has none.
     */
    public synchronized MolConverter<?> getConverter(E converterType) {
        if (!converters.containsKey(converterType)) {
            MolConverter<?> converter = createConverter(converterType);
            if (converter != null) {
                AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
                beanFactory.autowireBean(converter);
                converter = (MolConverter<?>) beanFactory.initializeBean(converter, converterType.name());
            }
            converters.put(converterType, converter);
        }
        return converters.get(converterType);
    }

    /**
     * Returns the converter named by the enum constant of the name, or null when that constant has
     * none.
     *
     * @throws IllegalArgumentException for a name that is no constant of the enum
     */
    public MolConverter<?> getConverter(String converterName) {
        return getConverter(Enum.valueOf(getConverterTypes(), converterName));
    }
}
