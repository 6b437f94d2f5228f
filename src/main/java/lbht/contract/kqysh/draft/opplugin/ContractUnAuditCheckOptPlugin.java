/*
 * On unaudit, cancels the operation when any payment request (fxyz_paymentreq) refers, through
 * fxyz_contractnum, to a contract with the same business contract number as a selected bill.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractUnAuditCheckOptPlugin extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_contractno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String contractno = bill.getString("fxyz_contractno");//业务合同编号
            // The operation key is tested inside the loop, so for other operations nothing is
            // queried.
            if (e.getOperationKey().equals("unaudit")){
                QFilter q1 = new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractno);
                // Only the filter field is loaded, because only whether any row exists matters.
                DynamicObject[] paymentreqs = BusinessDataServiceHelper.load("fxyz_paymentreq", "fxyz_contractnum.fxyz_contractno", new QFilter[]{q1});
                if (!(paymentreqs.length == 0)){
                    e.setCancel(true);
                    // The message is set, not appended, so it reads the same whichever bill or how
                    // many bills have downstream requests.
                    e.setCancelMessage("已存在下游业务，不允许反审核");
                }
            }
        }
    }
}
