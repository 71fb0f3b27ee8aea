/* Stand-in for the connector library's default Gson setup, written on Gson. */
package com.beldetia.connect.common.serialization;

import com.google.gson.GsonBuilder;

/**
 * Creates the Gson builder shared by the JSON provider and the blob serializer, so both write and
 * read values (dates, byte arrays, special numbers) the same way.
 */
public final class DefaultGsonBuilder {

    /**
     * ISO 8601 with milliseconds and zone offset, e.g. 2020-05-17T14:03:00.000+02:00.
     * DataTypeUtils reads this form back.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private DefaultGsonBuilder() {
        //utility class
    }

    /**
     * A new builder on each call, so callers can add their own adapters.
     */
    public static GsonBuilder createGsonDefaultBuilder() {
        return new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .serializeSpecialFloatingPointValues();
    }
}
