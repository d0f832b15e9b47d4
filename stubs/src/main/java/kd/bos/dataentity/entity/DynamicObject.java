// Stand-in for the platform's DynamicObject, written from its callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.DataStore;

/**
 * A data object: a bill, an entry row, a base data row or a flat query row. A reference field keeps
 * either the referenced object or its primary key; reading it gives the object, loaded from the store
 * when only the key is held. Getters take dotted paths through references ({@code material.masterid.id}).
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The raw slot: a reference's primary key or object, a collection, or a plain value; no defaults. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        if (type.getProperty(name) != null || values.containsKey(name) || name.indexOf('.') < 0) {
            return getLocal(name);
        }
        int dot = name.indexOf('.');
        Object head = getLocal(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) head;
            if ("id".equals(rest)) {
                return ref.getPkValue();
            }
            return ref.get(rest);
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private Object getLocal(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return pkOf(values.get(name.substring(0, name.length() - 3)));
            }
            if (type.isStrict() && !values.containsKey(name)) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
            }
            return values.get(name);
        }
        Object value = values.get(name);
        if (prop instanceof DynamicCollectionProperty) {
            if (value == null) {
                value = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), this);
                values.put(name, value);
            }
            return value;
        }
        if (prop instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            return DataStore.reference(((BasedataProp) prop).getBaseEntityId(), value);
        }
        return value == null ? prop.getDefaultValue() : value;
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            if (type.isStrict()) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
            }
            values.put(name, value);
            return;
        }
        if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType(), this);
            if (value instanceof Object[]) {
                value = java.util.Arrays.asList((Object[]) value);
            }
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    Object ref = item;
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        ref = ((DynamicObject) item).getRaw("fbasedataid");
                    }
                    rows.addNew().set("fbasedataid", ref);
                }
            }
            values.put(name, rows);
        } else if (prop instanceof DynamicCollectionProperty) {
            values.put(name, value);
        } else if (prop instanceof BasedataProp) {
            values.put(name, value instanceof DynamicObject ? value : normalizePk(value));
        } else {
            values.put(name, prop.convert(value));
        }
    }

    private static Object normalizePk(Object pk) {
        if (pk instanceof Number) {
            long id = ((Number) pk).longValue();
            return id == 0L ? null : id;
        }
        if (pk instanceof String && ((String) pk).isEmpty()) {
            return null;
        }
        return pk;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy: plain values and entries are copied, references are kept as primary keys. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copyInto(copy);
        return copy;
    }

    private void copyInto(DynamicObject copy) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    DynamicObject r = new DynamicObject(row.type);
                    r.parent = copy;
                    row.copyInto(r);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject && type.getProperty(e.getKey()) instanceof BasedataProp) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.values.put(e.getKey(), v);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
