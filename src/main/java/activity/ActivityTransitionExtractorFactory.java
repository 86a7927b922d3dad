/*
 * Dagger factory whose get() builds a new ActivityTransitionExtractor on every call; the extractor
 * needs no dependencies, so create() and the constructor take no arguments.
 */
package activity;

import dagger.internal.Factory;

/**
 * Reads activity transition broadcasts.
 */
public final class ActivityTransitionExtractorFactory implements Factory<ActivityTransitionExtractor> {
    public ActivityTransitionExtractorFactory() {
    }

    @Override
    public ActivityTransitionExtractor get() {
        return new ActivityTransitionExtractor();
    }

    public static ActivityTransitionExtractorFactory create() {
        return new ActivityTransitionExtractorFactory();
    }
}
