// Stand-in platform: reads the entities, forms and reports from metadata/<key>.json on the classpath.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> REGISTRIES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The entity of that key; an error when no metadata names it. */
    public static MainEntityType get(String key) {
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = parse(key, readJson("metadata/" + key + ".json"));
            TYPES.put(key, type);
        }
        return type;
    }

    /** A JSON resource of the metadata folder as maps and lists, or null when it is absent. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readJsonOrNull(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : MAPPER.readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** A name-to-class map of the metadata folder (mq.json, services.json), read once; empty when absent. */
    public static Map<String, Object> registry(String resource) {
        return REGISTRIES.computeIfAbsent(resource, r -> {
            Map<String, Object> json = readJsonOrNull(r);
            return json == null ? Collections.emptyMap() : json;
        });
    }

    public static Map<String, Object> readJson(String resource) {
        Map<String, Object> json = readJsonOrNull(resource);
        if (json == null) {
            throw new IllegalArgumentException("no metadata: " + resource);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType parse(String key, Map<String, Object> json) {
        String name = (String) json.getOrDefault("name", key);
        MainEntityType type = "bill".equals(json.getOrDefault("kind", "bill"))
                ? new BillEntityType(key, name, json) : new MainEntityType(key, name, json);
        type.registerProperty(new DynamicProperty("id", "ID", "string".equals(json.get("pk")) ? "text" : "long", null));
        addFields(type, (Map<String, Object>) json.getOrDefault("fields", Collections.emptyMap()));
        Map<String, Object> entries = (Map<String, Object>) json.getOrDefault("entries", Collections.emptyMap());
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Map<String, Object> entry = (Map<String, Object>) e.getValue();
            DynamicObjectType entryType = new DynamicObjectType(e.getKey(), true);
            entryType.registerProperty(new DynamicProperty("id", "ID", "long", null));
            entryType.registerProperty(new DynamicProperty("seq", "序号", "integer", null));
            addFields(entryType, (Map<String, Object>) entry.getOrDefault("fields", Collections.emptyMap()));
            type.registerProperty(new EntryProp(e.getKey(), (String) entry.get("name"), entryType));
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Map<String, Object> def = (Map<String, Object>) f.getValue();
            String kind = (String) def.getOrDefault("type", "text");
            String display = (String) def.get("name");
            Object dflt = def.get("default");
            DynamicProperty prop;
            switch (kind) {
                case "basedata": prop = new BasedataProp(f.getKey(), display, (String) def.get("ref")); break;
                case "mulbasedata": prop = new MulBasedataProp(f.getKey(), display, (String) def.get("ref")); break;
                case "decimal": prop = new DecimalProp(f.getKey(), display, dflt); break;
                case "boolean": prop = new BooleanProp(f.getKey(), display, dflt); break;
                default: prop = new DynamicProperty(f.getKey(), display, kind, dflt);
            }
            type.registerProperty(prop);
        }
    }
}
