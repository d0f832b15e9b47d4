// Stand-in for the platform's ConvertMetaServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.Botp;

/** The tables that push links name by id: an entity's header and its entries. */
public class ConvertMetaServiceHelper {
    private ConvertMetaServiceHelper() {
    }

    public static TableDefine loadTableDefine(String entity, String entryKey) {
        return Botp.tableDefine(entity, entryKey);
    }

    /** The table of that id, or null when no table has it. */
    public static TableDefine loadTableDefine(Long tableId) {
        return Botp.tableDefine(tableId);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return Botp.tableDefine(entity, null);
    }
}
