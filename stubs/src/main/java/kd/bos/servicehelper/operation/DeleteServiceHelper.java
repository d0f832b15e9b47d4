// Stand-in for the platform's DeleteServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.QueryEngine;

/** Removes objects straight from the store, with no operation plug-ins. */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : QueryEngine.objects(entity, filters, null)) {
            if (DataStore.delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
