// Stand-in for the host platform's operation result: success, messages, validation errors, success pk ids.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private JSONArray successPkIds = new JSONArray();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
    }

    /** The pks of the bills the operation succeeded on; the list is a fastjson JSONArray. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        JSONArray copy = new JSONArray();
        if (ids != null) {
            copy.addAll(ids);
        }
        this.successPkIds = copy;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Operation errors (stand-in extra: added by the engine). */
    public void addError(IOperateInfo info) {
        errors.add(info);
    }

    /** The validation messages followed by the operation errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(errors);
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
