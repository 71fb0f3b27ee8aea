/* Stand-in for the connector library's JSON provider: gives the shared Gson instance. */
package com.beldetia.connect.common.jersey;

import com.beldetia.connect.common.serialization.DefaultGsonBuilder;
import com.google.gson.Gson;

/**
 * Holds the Gson instance used to read and write JSON. Gson is thread safe, so it is shared.
 */
public final class GsonJsonProvider {

    private static final Gson GSON = DefaultGsonBuilder.createGsonDefaultBuilder().create();

    private GsonJsonProvider() {
        //utility class
    }

    public static Gson getGson() {
        return GSON;
    }
}
