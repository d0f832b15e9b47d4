// Stand-in for the platform's operation extension points (write-back and the like), written from its callers.
package kd.bos.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Platform services that act on an operation's own work register a hook here (the push stand-in's
 * write-back does so for save and delete). OperationServiceHelper calls every hook inside the
 * operation's transaction, just before and just after the operation's own work, with the bills that
 * passed validation; a hook's exception rolls the operation back.
 */
public final class OperationHooks {

    public interface Hook {

        /** Before the work: for delete the bills are still stored, for save the stored version is the old one. */
        default void beforeWork(String entity, String opType, DynamicObject[] bills) {
        }

        /** After the work: saved bills carry their ids; deleted ones are gone from the store. */
        default void afterWork(String entity, String opType, DynamicObject[] bills) {
        }
    }

    private static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();

    private OperationHooks() {
    }

    /** Registers a hook once; registering the same hook again does nothing. */
    public static void register(Hook hook) {
        if (!HOOKS.contains(hook)) {
            HOOKS.add(hook);
        }
    }

    public static void unregister(Hook hook) {
        HOOKS.remove(hook);
    }

    public static void fireBefore(String entity, String opType, DynamicObject[] bills) {
        for (Hook hook : HOOKS) {
            hook.beforeWork(entity, opType, bills);
        }
    }

    public static void fireAfter(String entity, String opType, DynamicObject[] bills) {
        for (Hook hook : HOOKS) {
            hook.afterWork(entity, opType, bills);
        }
    }
}
