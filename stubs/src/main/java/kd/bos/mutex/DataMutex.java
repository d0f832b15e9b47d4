// Stand-in for the platform's DataMutex, written from its callers.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data lock per (entity, data id), shared by the whole process. A lock is held by one operation
 * key; another require on the same data fails until it is released.
 */
public class DataMutex implements AutoCloseable {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock; false when the data is already locked. */
    public boolean require(String entityKey, String dataObjId, String operationKey) {
        return LOCKS.putIfAbsent(key(entityKey, dataObjId), operationKey) == null;
    }

    /** Frees the lock when it is held by the given operation key. */
    public boolean release(String entityKey, String dataObjId, String operationKey) {
        return LOCKS.remove(key(entityKey, dataObjId), operationKey);
    }

    @Override
    public void close() {
    }

    private static String key(String entityKey, String dataObjId) {
        return entityKey + "#" + dataObjId;
    }
}
