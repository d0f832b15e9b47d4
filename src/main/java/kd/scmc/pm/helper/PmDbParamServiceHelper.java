/*
 * Reads values from bos_dbparam by key and interprets them as integers. Absent or unusable values
 * become Integer.MAX_VALUE instead of null.
 */
package kd.scmc.pm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据库参数（bos_dbparam：参数标识 key、参数值 value）读取帮助类。
 */
public class PmDbParamServiceHelper {

    private static final String ENTITY_DBPARAM = "bos_dbparam";

    /**
     * Reads an integer parameter. A missing, blank or non-numeric value means "no limit" and gives
     * Integer.MAX_VALUE, so callers can use the result unchecked.
     */
    public static Integer getInteger(String key) {
        String value = getValue(key);
        if (value == null || value.trim().isEmpty()) {
            return Integer.MAX_VALUE;
        }
        try {
            // Trimming lets a value stored as " 200 " parse as 200.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // A value such as "abc", or one beyond int range, also counts as no limit.
            return Integer.MAX_VALUE;
        }
    }

    private static String getValue(String key) {
        DynamicObjectCollection params = QueryServiceHelper.query(ENTITY_DBPARAM, "key,value",
            new QFilter[] {new QFilter("key", "=", key)});
        if (params == null || params.isEmpty()) {
            return null;
        }
        // If several rows share the key, only the first one returned is read.
        DynamicObject param = params.get(0);
        return param.getString("value");
    }
}
