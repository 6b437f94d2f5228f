// Stand-in for the host platform's query engine: selects properties of stored records by dotted path,
// one row per entry row when an entry field is selected (rows of two entries joined), keyed as written ("a.b")
// or by alias ("x as y", "x y").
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
            // one view per combination of rows of the entries selected (rows of two entries join each other)
            List<DynamicObject> views = new ArrayList<>();
            views.add(obj);
            List<String> entries = new ArrayList<>();
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                String entry = dot > 0 ? f[0].substring(0, dot) : null;
                if (entry == null || entries.contains(entry) || !(obj.get(entry) instanceof DynamicObjectCollection)
                        || obj.getDynamicObjectCollection(entry).isEmpty()) {
                    continue;
                }
                entries.add(entry);
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject base : views) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                        DynamicObject view = base.copy();
                        DynamicObjectCollection one = view.getDynamicObjectCollection(entry);
                        one.clear();
                        one.add(row.copy());
                        next.add(view);
                    }
                }
                views = next;
            }
            if (!entries.isEmpty()) {
                views.removeIf(view -> !matches(view, filters));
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
