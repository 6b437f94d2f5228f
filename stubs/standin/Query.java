// Stand-in for the host platform's query engine: selects properties of stored records by dotted path,
// one row per entry row when an entry field is selected, keyed as written ("a.b") or by alias ("x as y", "x y").
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored records of the entity that meet every filter (copies). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.list(entity)) {
            if (matches(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    /** The rows of a query: the select list is split into [path, key] pairs. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String part : select.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+(as\\s+)?", 2);
            fields.add(new String[] {words[0], words.length > 1 ? words[1].trim() : words[0]});
        }
        DynamicObjectType rowType = new DynamicObjectType("query:" + entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : Store.list(entity)) {
            if (!matches(obj, filters)) {
                continue;
            }
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && obj.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null || obj.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(obj);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    DynamicObject view = obj.copy();
                    DynamicObjectCollection one = view.getDynamicObjectCollection(entry);
                    one.clear();
                    one.add(row.copy());
                    if (matches(view, filters)) {
                        views.add(view);
                    }
                }
            }
            for (DynamicObject view : views) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    Object v = Store.path(view, f[0]);
                    row.getValues().put(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
        }
        return out;
    }
}
