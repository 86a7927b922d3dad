package de.solvaren.tracker.internal.receivers;

import debug.Debugger;

/**
 * Fills the boot and app update receiver.
 */
public final class BootAppUpdateReceiver_MembersInjector {
    private BootAppUpdateReceiver_MembersInjector() {
    }

    public static void injectDebugger(BootAppUpdateReceiver instance, Debugger value) {
        instance.setDebugger(value);
    }
}
