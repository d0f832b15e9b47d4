// Stand-in for the platform's BooleanProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String displayName, Object defaultValue) {
        super(name, displayName, "boolean", defaultValue);
    }
}
