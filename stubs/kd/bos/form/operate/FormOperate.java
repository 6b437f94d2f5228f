// Stand-in for the host platform's page operation: beforeDoOperation on the page's plug-ins, the entity
// operation, then afterDoOperation.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class FormOperate extends AbstractOperate {
    /** Runs the operation; a cancelled one gives an unsuccessful result and runs nothing further. */
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        standin.Page page = (standin.Page) getView();
        result = page.runEntityOperation(this);
        page.afterDoOperation(this, result);
        return result;
    }

    /** The page's checks before the operation: its plug-ins' beforeDoOperation; false when one cancels. */
    protected boolean beforeInvokeOperation(OperationResult result) {
        return ((standin.Page) getView()).beforeDoOperation(this);
    }
}
