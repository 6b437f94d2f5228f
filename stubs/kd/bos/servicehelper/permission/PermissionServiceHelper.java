// Stand-in for the host platform's permission service: a user may use the orgs of their departments (bos_user entryentity.dept) and the orgs below them;
// a user with bos_user allorgperm true may use all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Orgs;
import standin.Store;

public class PermissionServiceHelper {
    /** With includeSub the orgs below the user's departments are included too. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null && user.getBoolean("allorgperm")) {
            return new HasPermOrgResult(orgs, true);
        }
        for (DynamicObject row : Orgs.deptRows(userId)) {
            List<Long> ids = new ArrayList<>();
            ids.add(row.getLong("dept"));
            if (includeSub) {
                ids.addAll(Orgs.subordinates(row.getLong("dept")));
            }
            for (Long id : ids) {
                if (!orgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return new HasPermOrgResult(orgs);
    }
}
