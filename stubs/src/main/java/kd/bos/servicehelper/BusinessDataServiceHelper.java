// Stand-in for the platform's BusinessDataServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Metadata;
import kd.bos.standin.QueryEngine;

/** Whole objects (copies of the stored ones, with all their entries), whatever the select names. */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /**
     * The select text is never read, so every property of the stored object is copied, whereas the
     * platform's load fills only the fields the select names.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : QueryEngine.objects(entity, filters, orderBy)) {
            result.add(stored.copy());
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The objects of those keys that are stored, in the keys' order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        // Each result here is the stored instance itself, not a copy as in the filter load above,
        // so edits to it show in later reads without a save; the platform's load builds new
        // objects from the database.
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    /**
     * No cache is kept; each call reads the data store again.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, select, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Metadata.get(entity))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadRefence(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, null, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return DataStore.get(entity, pk);
    }

    /** A new, unsaved object of the entity with its fields' defaults. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.get(entity));
    }
}
