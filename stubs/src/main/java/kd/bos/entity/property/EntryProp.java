// Stand-in for the platform's EntryProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A bill's entry: its rows have their own id and seq. */
public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, displayName, "entry", itemType);
    }
}
