// Stand-in for the platform's DecimalProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String displayName, Object defaultValue) {
        super(name, displayName, "decimal", defaultValue);
    }
}
