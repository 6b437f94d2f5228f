// Stand-in for the host platform's permission service: a user may use the orgs of their departments (bos_user entryentity.dept) and the orgs below them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Orgs;

public class PermissionServiceHelper {
    /** With includeSub the orgs below the user's departments are included too. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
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
