// Stand-in for the host platform's org service: the root org and an org's superiors, from bos_org records (one org tree for every view).
package kd.bos.servicehelper.org;

import java.util.List;

import standin.Orgs;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return Orgs.root();
    }

    /** The org's superiors in the org tree, nearest first; the view number is not used. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return Orgs.superiors(orgId);
    }
}
