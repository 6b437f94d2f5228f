// Stand-in for the host platform's validation outcome of an operation: the validators' messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import standin.OpInfo;

public class ValidateResultCollection {
    private final List<IOperateInfo> infos = new ArrayList<>();

    public void add(IOperateInfo info) {
        infos.add(info);
    }

    /** True when no validator raised an Error. */
    public boolean isSuccess() {
        for (IOperateInfo info : infos) {
            if (info instanceof OpInfo && ((OpInfo) info).getLevel() == ErrorLevel.Error) {
                return false;
            }
        }
        return true;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }
}
