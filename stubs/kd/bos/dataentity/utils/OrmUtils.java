// Stand-in for the host platform's record utilities: clone gives a deep copy of the record.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    /** The two flags are accepted as the callers pass them; the copy is always deep and keeps the id. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return obj == null ? null : obj.copy();
    }
}
