// Stand-in for the platform's MulBasedataProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A multi-select reference: rows that each hold one reference in {@code fbasedataid}. */
public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, "mulbasedata", itemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name, true);
        type.registerProperty(new BasedataProp("fbasedataid", name, baseEntityId));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
