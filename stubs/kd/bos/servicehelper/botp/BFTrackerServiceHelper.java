// Stand-in for the host platform's push-link tracker: the source bills recorded by standin.Push per target.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import standin.Push;

public class BFTrackerServiceHelper {
    /** Source entity -> source bill ids of the given target bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return Push.findSourceBills(targetEntity, targetIds);
    }
}
