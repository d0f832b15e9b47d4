// Stand-in for the platform's ExtendedDataEntitySet, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bills grouped by entity key, as a convert run hands its targets to the plug-ins.
 */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byEntityKey = new LinkedHashMap<>();

    /** Stand-in: adds a bill under its entity key and returns its wrapper. */
    public ExtendedDataEntity add(String entityKey, DynamicObject dataEntity) {
        List<ExtendedDataEntity> list = byEntityKey.computeIfAbsent(entityKey, k -> new ArrayList<>());
        ExtendedDataEntity extended = new ExtendedDataEntity(dataEntity);
        list.add(extended);
        return extended;
    }

    /** The bills of the entity, in the order they were added; empty when there are none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = byEntityKey.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
