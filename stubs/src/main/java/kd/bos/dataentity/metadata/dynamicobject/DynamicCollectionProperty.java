// Stand-in for the platform's DynamicCollectionProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding a collection of rows (an entry, or the rows of a multi-select field). */
public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String displayName, String kind, DynamicObjectType itemType) {
        super(name, displayName, kind, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
