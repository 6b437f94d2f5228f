// Stand-in for the host platform's push service: runs the bound convert rule (standin.Push) and saves the targets.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import standin.Push;

public class ConvertServiceHelper {
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return Push.run(args, OperateOption.create(), true);
    }
}
