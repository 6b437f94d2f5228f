/*
 * When a new bill is created, sets fxyz_submitdepartment to the main organization of the current
 * user, so the submitting department starts out filled in.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.servicehelper.user.UserServiceHelper;

public class CarryingDepartmentBillPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        this.getModel().setValue("fxyz_submitdepartment",userMainOrgId);

    }
}
