// Stand-in for the host platform's user service: the current user and their departments, from bos_user/bos_org records (see standin.Orgs).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Orgs;
import standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The current user's departments as bos_org rows holding the selected properties
     * (comma-separated). With onlyMain, just the main department.
     */
    public static DynamicObjectCollection getCurrentUserDepts(String selectProps, boolean onlyMain) {
        long userId = getCurrentUserId();
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("bos_org"), null);
        List<Long> ids = new ArrayList<>();
        if (onlyMain) {
            if (Orgs.mainOrg(userId) != 0) {
                ids.add(Orgs.mainOrg(userId));
            }
        } else {
            for (DynamicObject row : Orgs.deptRows(userId)) {
                if (!ids.contains(row.getLong("dept"))) {
                    ids.add(row.getLong("dept"));
                }
            }
        }
        for (Long id : ids) {
            DynamicObject org = Store.load("bos_org", id);
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", id);
            for (String prop : (selectProps == null ? "id" : selectProps).split(",")) {
                String p = prop.trim();
                if (!p.isEmpty() && !"id".equals(p)) {
                    row.set(p, org == null ? null : Store.path(org, p));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static long getUserMainOrgId(long userId) {
        return Orgs.mainOrg(userId);
    }

    public static List<Long> getUserMainOrgIds(List<Long> userIds) {
        List<Long> list = new ArrayList<>();
        for (Long userId : userIds) {
            long org = Orgs.mainOrg(userId);
            if (org != 0 && !list.contains(org)) {
                list.add(org);
            }
        }
        return list;
    }

    /** User id to the id of the user's company. */
    public static Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
        Map<Long, Long> map = new HashMap<>();
        for (Long userId : userIds) {
            long company = Orgs.company(userId);
            if (company != 0) {
                map.put(userId, company);
            }
        }
        return map;
    }
}
