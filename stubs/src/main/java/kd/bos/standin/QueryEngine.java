// Stand-in platform: evaluates selects, filters and orders on the stored objects.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * One context is a stored object, joined with one row of the entry (or multi-select field) that the
 * select, filters or order name; an object whose collection is empty gives one context without a row.
 */
public final class QueryEngine {
    private QueryEngine() {
    }

    /** A select item: the path read and the name of the column. */
    public static final class Column {
        public final String path;
        public final String alias;

        Column(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    private static final class Ctx {
        final DynamicObject obj;
        final DynamicObject row;

        Ctx(DynamicObject obj, DynamicObject row) {
            this.obj = obj;
            this.row = row;
        }
    }

    /** Splits {@code "a, b.c as d, e f"} into columns. */
    public static List<Column> columns(String select) {
        List<Column> cols = new ArrayList<>();
        if (select == null) {
            return cols;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length >= 3 && "as".equalsIgnoreCase(parts[1])) {
                cols.add(new Column(parts[0], parts[2]));
            } else if (parts.length == 2) {
                cols.add(new Column(parts[0], parts[1]));
            } else {
                cols.add(new Column(parts[0], parts[0]));
            }
        }
        return cols;
    }

    /** Flat rows (column name to value) of the matching contexts, ordered and cut to {@code top} (-1: all). */
    public static List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Metadata.get(entity);
        List<Column> cols = columns(select);
        List<String> paths = new ArrayList<>();
        cols.forEach(c -> paths.add(c.path));
        List<Ctx> ctxs = contexts(type, paths, filters, orderBy);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (Column c : cols) {
                row.put(c.alias, flat(type, c.path, resolve(type, ctx, c.path)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The stored objects that have a matching context, once each, in order. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.get(entity);
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Ctx ctx : contexts(type, new ArrayList<>(), filters, orderBy)) {
            found.putIfAbsent(ctx.obj.getPkValue(), ctx.obj);
        }
        return new ArrayList<>(found.values());
    }

    private static List<Ctx> contexts(MainEntityType type, List<String> paths, QFilter[] filters, String orderBy) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.paths());
                }
            }
        }
        List<String[]> orders = orders(orderBy);
        orders.forEach(o -> all.add(o[0]));
        String coll = null;
        for (String p : all) {
            String head = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
            if (type.getProperty(head) instanceof DynamicCollectionProperty) {
                coll = head;
                break;
            }
        }
        List<Ctx> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.rows(type.getName())) {
            Collection<DynamicObject> rows = coll == null ? null : obj.getDynamicObjectCollection(coll);
            List<Ctx> own = new ArrayList<>();
            if (rows == null || rows.isEmpty()) {
                own.add(new Ctx(obj, null));
            } else {
                rows.forEach(r -> own.add(new Ctx(obj, r)));
            }
            for (Ctx ctx : own) {
                if (matches(type, ctx, filters, coll)) {
                    result.add(ctx);
                }
            }
        }
        final String collKey = coll;
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] o = orders.get(i);
            Comparator<Ctx> cmp = (a, b) -> QFilter.compare(flatKey(resolve(type, a, o[0], collKey)), flatKey(resolve(type, b, o[0], collKey)));
            result.sort(o[1] == null ? cmp : cmp.reversed());
        }
        return result;
    }

    private static List<String[]> orders(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    orders.add(new String[]{parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? "desc" : null});
                }
            }
        }
        return orders;
    }

    private static boolean matches(MainEntityType type, Ctx ctx, QFilter[] filters, String coll) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> flatKey(resolve(type, ctx, path, coll)))) {
                return false;
            }
        }
        return true;
    }

    private static Object resolve(MainEntityType type, Ctx ctx, String path) {
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        return resolve(type, ctx, path, type.getProperty(head) instanceof DynamicCollectionProperty ? head : null);
    }

    private static Object resolve(MainEntityType type, Ctx ctx, String path, String coll) {
        if (coll != null && path.startsWith(coll + ".")) {
            return ctx.row == null ? null : ctx.row.get(path.substring(coll.length() + 1));
        }
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (type.getProperty(head) instanceof DynamicCollectionProperty && path.contains(".")) {
            // a second collection in one query: read its first row
            Collection<DynamicObject> rows = ctx.obj.getDynamicObjectCollection(head);
            return rows.isEmpty() ? null : rows.iterator().next().get(path.substring(head.length() + 1));
        }
        return ctx.obj.get(path);
    }

    private static Object flatKey(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A value as a flat row holds it: references as their key (0 when empty), other empty values as the field's default. */
    private static Object flat(MainEntityType type, String path, Object value) {
        value = flatKey(value);
        if (value != null) {
            return value;
        }
        DynamicProperty prop = propertyAt(type, path);
        if (prop instanceof BasedataProp) {
            return Metadata.get(((BasedataProp) prop).getBaseEntityId()).isStringPk() ? "" : 0L;
        }
        if (prop != null && "id".equals(prop.getName())) {
            return prop.getKind().equals("long") ? 0L : "";
        }
        return prop == null ? null : prop.getDefaultValue();
    }

    /** The field a path ends at, or null. */
    public static DynamicProperty propertyAt(MainEntityType type, String path) {
        DynamicObjectType current = type;
        DynamicProperty prop = null;
        for (String seg : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            prop = current.getProperty(seg);
            if (prop instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
            } else if (prop instanceof BasedataProp) {
                current = Metadata.get(((BasedataProp) prop).getBaseEntityId());
            } else {
                current = null;
            }
        }
        return prop;
    }
}
