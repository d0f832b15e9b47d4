// Stand-in for the platform's ExtendedDataEntity, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill handed to a validator or a convert plug-in,.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
