// Stand-in for the host platform's delete service: removes the matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Query.find(entity, filters)) {
            if (Store.delete(entity, obj.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
