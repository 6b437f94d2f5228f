// Stand-in for the host platform's workflow service: whether a bill is in a running process, from standin_wfinstance records.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** standin_wfinstance records: businesskey (the bill id as text), ended (boolean). */
public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        for (DynamicObject inst : Store.list("standin_wfinstance")) {
            if (businessKey != null && businessKey.equals(inst.getString("businesskey")) && !inst.getBoolean("ended")) {
                return true;
            }
        }
        return false;
    }
}
