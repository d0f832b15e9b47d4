// Stand-in for the platform's CommitListener, written from its callers.
package kd.bos.db.tx;

/**
 * Told when the transaction it was added to has ended.
 */
public interface CommitListener {

    /** @param rollbacked true when the transaction was rolled back, false after a commit */
    void onEnded(boolean rollbacked);
}
