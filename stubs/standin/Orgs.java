// Stand-in engine for the host's user and org services: reads bos_user and bos_org records from the store.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * bos_org: id, number, name, parent (reference to the parent bos_org; none for the root),
 * iscompany (boolean). bos_user: id, number, name, username, and an entry "entryentity" of the
 * user's departments: dept (reference to bos_org), ispartjob (boolean; the main department is the
 * first row that is not a part-time job, else the first row).
 */
public class Orgs {
    public static long parent(long orgId) {
        DynamicObject org = Store.load("bos_org", orgId);
        return org == null ? 0L : org.getLong("parent");
    }

    /** The org's superiors, nearest first, not the org itself. */
    public static List<Long> superiors(long orgId) {
        List<Long> list = new ArrayList<>();
        for (long p = parent(orgId); p != 0 && !list.contains(p); p = parent(p)) {
            list.add(p);
        }
        return list;
    }

    /** The orgs below the org, at any depth, not the org itself. */
    public static List<Long> subordinates(long orgId) {
        List<Long> list = new ArrayList<>();
        List<DynamicObject> all = Store.list("bos_org");
        List<Long> todo = new ArrayList<>();
        todo.add(orgId);
        while (!todo.isEmpty()) {
            long current = todo.remove(0);
            for (DynamicObject org : all) {
                long id = org.getLong("id");
                if (org.getLong("parent") == current && id != orgId && !list.contains(id)) {
                    list.add(id);
                    todo.add(id);
                }
            }
        }
        return list;
    }

    /** The root org: one without a parent, the lowest id; 0 when there is none. */
    public static long root() {
        long root = 0;
        for (DynamicObject org : Store.list("bos_org")) {
            long id = org.getLong("id");
            if (org.getLong("parent") == 0 && (root == 0 || id < root)) {
                root = id;
            }
        }
        return root;
    }

    /** The user's department rows (entry "entryentity"), empty for an unknown user. */
    public static List<DynamicObject> deptRows(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        List<DynamicObject> rows = new ArrayList<>();
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("dept") != 0) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static long mainOrg(long userId) {
        List<DynamicObject> rows = deptRows(userId);
        for (DynamicObject row : rows) {
            if (!row.getBoolean("ispartjob")) {
                return row.getLong("dept");
            }
        }
        return rows.isEmpty() ? 0L : rows.get(0).getLong("dept");
    }

    /** The company of the user: the main department or its nearest superior with iscompany, else the top org. */
    public static long company(long userId) {
        long org = mainOrg(userId);
        long top = org;
        List<Long> chain = new ArrayList<>();
        chain.add(org);
        chain.addAll(superiors(org));
        for (long id : chain) {
            DynamicObject o = Store.load("bos_org", id);
            if (o != null && o.getBoolean("iscompany")) {
                return id;
            }
            top = id;
        }
        return top;
    }
}
