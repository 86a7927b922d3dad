/*
 * Supplies BuildVersionChecks through one shared factory instance, but each get() still returns a
 * new object.
 */
package app.exit;

import dagger.internal.Factory;

public final class BuildVersionFactory implements Factory<BuildVersionChecks> {

    /**
     * Lazy holder: the JVM builds the instance once, on the first getInstance call.
     */
    private abstract static class SingletonHolder {
        private static final BuildVersionFactory instance = new BuildVersionFactory();
    }

    @Override
    public BuildVersionChecks get() {
        return new BuildVersionChecks();
    }

    public static BuildVersionFactory getInstance() {
        return SingletonHolder.instance;
    }

    public static BuildVersionFactory create() {
        return getInstance();
    }
}
