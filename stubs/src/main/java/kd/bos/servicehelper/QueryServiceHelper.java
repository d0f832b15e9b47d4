// Stand-in for the platform's QueryServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.QueryEngine;

/** Flat rows: one per entry row when an entry field is named, columns named by alias or by the path text. */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = QueryEngine.query(entity, select, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (QueryEngine.Column c : QueryEngine.columns(select)) {
            // Every column is registered with type "any", so values keep whatever type the store
            // holds, where the platform types each column by its field.
            rowType.registerProperty(new DynamicProperty(c.alias, c.alias, "any", null));
        }
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    /**
     * algoKey is dropped, so this returns the same rows as the four-argument query.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return ListDataSet.cursor(QueryEngine.query(entity, select, filters, orderBy, top));
    }

    /** The primary keys of the matching objects, once each; {@code top} -1 for all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : QueryEngine.objects(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return new ArrayList<>(new LinkedHashSet<>(pks));
    }
}
