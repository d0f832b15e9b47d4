// Stand-in for the platform's ExtendedDataEntity, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill handed to a validator or a convert plug-in, with its position in the batch.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
