// Stand-in for the platform's DynamicObjectType, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The shape of a data object. A type read from metadata is strict (an unknown field is an error);
 * the ad hoc type of a flat query row takes any name.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final boolean strict;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean strict) {
        this.name = name;
        this.strict = strict;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isStrict() {
        return strict;
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** This type's own property, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties.values()) {
            result.add(p);
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
