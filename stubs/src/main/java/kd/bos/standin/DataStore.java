// Stand-in platform: the in-memory database, one table of stored objects per entity.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Stored objects are private copies: callers get copies, and their changes count only once saved.
 * Ids are generated Longs for bills and for entry rows.
 */
public final class DataStore {
    private static final long FIRST_ID = 1_000_000L;
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        NEXT_ID.set(FIRST_ID);
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores the object (and its entry rows), giving ids to those that have none; returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        if (!type.isStringPk() && obj.getLong("id") == 0L) {
            obj.set("id", newId());
            // The platform's create-date field: a new object's empty createtime gets the server time.
            if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
                obj.set("createtime", new java.util.Date());
            }
        } else if (!type.isStringPk()) {
            bumpPast(obj.getLong("id"));
        }
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(((EntryProp) p).getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", newId());
                    } else {
                        bumpPast(row.getLong("id"));
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
        table(type.getName()).put(obj.getPkValue(), obj.copy());
        return obj;
    }

    private static void bumpPast(long id) {
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = table(entity).get(normalize(entity, pk));
        return stored == null ? null : stored.copy();
    }

    /** Copies of all stored objects of the entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            result.add(stored.copy());
        }
        return result;
    }

    /** The stored objects themselves, for reading only (queries). */
    public static synchronized Collection<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(normalize(entity, pk)) != null;
    }

    /** What a reference field reads as: the referenced object, or an object with only the key when it is not stored. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject found = get(entity, pk);
        if (found == null) {
            found = new DynamicObject(Metadata.get(entity));
            found.set("id", pk);
        }
        return found;
    }

    private static Object normalize(String entity, Object pk) {
        if (pk instanceof Number && !Metadata.get(entity).isStringPk()) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && !Metadata.get(entity).isStringPk()) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    /** A copy of everything, for {@link #restore(Object)} when a transaction rolls back. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            t.getValue().forEach((pk, obj) -> rows.put(pk, obj.copy()));
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /** Fills a new object of the entity from JSON-like maps: references by key, lists for entries and multi-select. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(MainEntityType type, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, type, values);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty prop = type.getProperty(e.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) e.getValue()) {
                    fill(rows.addNew(), ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), (Map<String, Object>) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }
}
