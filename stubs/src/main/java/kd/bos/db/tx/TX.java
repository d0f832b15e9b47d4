// Stand-in for the platform's TX, written from its callers.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.standin.DataStore;

/**
 * Transactions over the in-memory store. A transaction takes a snapshot of the store when it
 * starts; an exception inside it restores the snapshot. Commit listeners are told after the
 * transaction has ended (committed: false, rolled back: true), outside of it.
 */
public final class TX {

    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

    private static final class Transaction {
        private final Object snapshot = DataStore.snapshot();
        private final List<CommitListener> listeners = new ArrayList<>();
    }

    private TX() {
    }

    /** @throws IllegalStateException when no transaction is active on this thread */
    public static void addCommitListener(CommitListener listener) {
        Transaction tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active.");
        }
        tx.listeners.add(listener);
    }

    /** Stand-in: runs the work in a transaction; inside an active one it joins that one. */
    public static void required(Runnable work) {
        call(() -> {
            work.run();
            return null;
        });
    }

    /**
     * Stand-in: runs the work in a transaction and returns its value; inside an active one it joins
     * that one, so a failure rolls back the outer transaction as a whole.
     */
    public static <T> T call(Supplier<T> work) {
        if (CURRENT.get() != null) {
            return work.get();
        }
        Transaction tx = new Transaction();
        CURRENT.set(tx);
        T value;
        try {
            value = work.get();
        } catch (RuntimeException | Error ex) {
            CURRENT.remove();
            DataStore.restore(tx.snapshot);
            fire(tx, true);
            throw ex;
        }
        CURRENT.remove();
        fire(tx, false);
        return value;
    }

    private static void fire(Transaction tx, boolean rollbacked) {
        for (CommitListener listener : tx.listeners) {
            listener.onEnded(rollbacked);
        }
    }
}
