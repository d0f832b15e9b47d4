// Stand-in for the platform's MainEntityType, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** An entity, form or report read from {@code metadata/<key>.json}. */
public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;
    private final Map<String, Object> json;

    public MainEntityType(String name, String displayName, Map<String, Object> json) {
        super(name, true);
        this.displayName = new LocaleString(displayName);
        this.json = json;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The kind from the metadata: bill, basedata, form, report or list. */
    public String getKind() {
        return (String) json.getOrDefault("kind", "bill");
    }

    /** True when the primary key is the String number of the row (entity objects). */
    public boolean isStringPk() {
        return "string".equals(json.get("pk"));
    }

    /** A header field, else a field of one of the entries. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty prop = getProperty(name);
        if (prop != null) {
            return prop;
        }
        for (String entryKey : getEntryKeys()) {
            prop = getEntryType(entryKey).getProperty(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

    public List<String> getEntryKeys() {
        List<String> keys = new ArrayList<>();
        for (Object p : getProperties()) {
            if (p instanceof EntryProp) {
                keys.add(((EntryProp) p).getName());
            }
        }
        return keys;
    }

    public DynamicObjectType getEntryType(String entryKey) {
        return ((EntryProp) getProperty(entryKey)).getDynamicCollectionItemPropertyType();
    }

    /** Operation key to its definition ({@code type}, {@code plugins}). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getOperations() {
        return (Map<String, Map<String, Object>>) json.getOrDefault("operations", Collections.emptyMap());
    }

    /** The raw metadata, for keys that only one part of the stand-in reads. */
    public Map<String, Object> getJson() {
        return json;
    }
}
