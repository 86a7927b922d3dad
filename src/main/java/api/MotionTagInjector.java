/*
 * Hands the controller to the given instance through its setter; the private constructor leaves
 * only this static method to use.
 */
package api;

import de.solvaren.tracker.internal.SolvaRenImpl;

/**
 * Fills SolvaRenImpl.
 */
public final class MotionTagInjector {
    private MotionTagInjector() {
    }

    public static void injectSolvaRenController(SolvaRenImpl instance, MotionTagController value) {
        instance.setSolvaRenController(value);
    }
}
