/*
 * Dagger factory that returns AppModule's JsonConverter on each get(); it takes no other inputs
 * and stores no converter.
 */
package di;

import dagger.internal.Factory;
import json.JsonConverter;

/**
 * The tracker's JSON format.
 */
public final class SerializerFactory implements Factory<JsonConverter> {
    private final AppModule module;

    public SerializerFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public JsonConverter get() {
        return module.provideJsonConverter();
    }

    public static SerializerFactory create(AppModule module) {
        return new SerializerFactory(module);
    }
}
