/*
 * Dagger factory for the JwtDecoder binding: each get returns a new decoder built with no
 * arguments, and create only wraps the constructor.
 */
package json;

import dagger.internal.Factory;
import javax.inject.Provider;
import jwt.JwtDecoder;

/**
 * Reads the user token's JSON claims.
 */
public final class JsonConverterFactory implements Factory<JwtDecoder> {
    private final Provider<JsonConverter> serializer;

    public JsonConverterFactory(Provider<JsonConverter> serializer) {
        this.serializer = serializer;
    }

    @Override
    public JwtDecoder get() {
        return new JwtDecoder();
    }

    public static JsonConverterFactory create(Provider<JsonConverter> serializer) {
        return new JsonConverterFactory(serializer);
    }
}
