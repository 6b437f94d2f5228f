// Stand-in for the host platform's push result: success, message, the saved target ids (and the targets).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private boolean success = true;
    private String message = "";
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<DynamicObject> targets = new ArrayList<>();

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

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** Stand-in extra: the target records built by the push. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
