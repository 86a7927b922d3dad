/*
 * Dagger factory whose get() returns the literal "solvaren_database_key", so the key is looked up
 * under the same name on every run.
 */
package di;

import dagger.internal.Factory;

/**
 * The alias the database key is kept under.
 */
public final class KeyAliasFactory implements Factory<String> {
    private final AppModule module;

    public KeyAliasFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return "solvaren_database_key";
    }

    public static KeyAliasFactory create(AppModule module) {
        return new KeyAliasFactory(module);
    }
}
