package beldetia.jchem.ws2common.util.serializer;

import com.beldetia.connect.common.serialization.DefaultGsonBuilder;
import com.google.gson.Gson;

/**
 * Gson used by the web services. Subclasses may build their own Gson on the same defaults.
 */
public class WsGsonBuilder {

    private static final Gson GSON = DefaultGsonBuilder.createGsonDefaultBuilder().create();

    protected WsGsonBuilder() {
    }

    /**
     * The shared instance; Gson is thread-safe.
     */
    public static Gson getGson() {
        return GSON;
    }
}
