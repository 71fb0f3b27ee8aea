/*
 * Converts values to UTF-8 JSON bytes for blob storage and parses such bytes back into a
 * JsonObject. One shared Gson, built when the nested holder class first loads, handles both
 * directions. It writes any Molecule as the serialized result of exporting it in "mrv" format
 * rather than field by field.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.serialization.DefaultGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BlobSerializer {
    /**
     * Utility class.
     */
    private BlobSerializer() {
        //utility class
    }

    private static class BlobSerializerGson extends WsGsonBuilder {

        private static final Logger LOG = LoggerFactory.getLogger(BlobSerializerGson.class);

        /**
         * Gson instances are thread-safe, so this one static instance serves every caller of
         * serialize and deserialize.
         */
        private static final Gson GSON = createGsonBuilder().create();

        public static Gson getGson() {
            return GSON;
        }

        private static GsonBuilder createGsonBuilder() {
            return DefaultGsonBuilder.createGsonDefaultBuilder()
                    .registerTypeHierarchyAdapter(Molecule.class, (JsonSerializer<Object>) (src, typeOfSrc, context) -> {
                        try {
                            return context.serialize(new ChMolecule((Molecule) src).exportToBinaryFormat("mrv"));
                        } catch (IOException e) {
                            LOG.warn(e.getMessage(), e);
                            return null;
                        }
                    });
        }
    }

    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /*
    Needs to be serialized because the serialized objects are stored in blob.
     */
    public static byte[] serialize(Object blob) {
        return BlobSerializerGson.getGson().toJson(blob).getBytes(CHARSET);
    }

    public static JsonObject deserialize(final byte[] serializedBlob) {
        final JsonElement json = BlobSerializerGson.getGson().fromJson(new String(serializedBlob, CHARSET), JsonElement.class);
        // Only a top-level object is accepted; for example, the bytes of [1,2] give an
        // IllegalStateException, while maps written by serialize come back as objects.
        if (!json.isJsonObject()) {
            throw new IllegalStateException("Invalid blob: " + json);
        }
        return json.getAsJsonObject();
    }
}
