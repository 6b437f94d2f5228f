/*
 * Stops an accrual bill from being unaudited while a payment request under the same contract
 * refers to it in a write-off row. The contract number from the bill's related contract selects
 * the payment requests. Each write-off row's reversal bill number is then compared with this
 * bill's number. onPreparePropertys loads the bill number and related contract that this check
 * reads.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 权责计提单反审核检测
 * 判断当前权责计提单是否被同一合同的付款申请单核销分录引用，如果存在引用，则禁止反审核
 */

public class WithDeletControlOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_relatedcontract");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only unaudit is checked.
        if ("unaudit".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String billno = bill.getString("billno");
                // The related contract must be set, since its contract number is read directly.
                String contractno = bill.getDynamicObject("fxyz_relatedcontract").getString("fxyz_contractno");
                // Loads every payment request whose contract number matches, along with its
                // write-off rows and their reversal bills.
                DynamicObject[] payBills = BusinessDataServiceHelper.load("fxyz_paymentreq", "fxyz_writeoff,fxyz_reversalbill", new QFilter[]{new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractno)});
                // Counts matching write-off rows across all requests; e.g. two requests with one
                // matching row each give 2.
                int count = 0;
                for (DynamicObject payBill : payBills) {
                    DynamicObjectCollection writeoff = payBill.getDynamicObjectCollection("fxyz_writeoff");
                    for (DynamicObject dynamicObject : writeoff) {
                        DynamicObject reversalbill = dynamicObject.getDynamicObject("fxyz_reversalbill");
                        // Write-off rows without a reversal bill cannot match and are skipped.
                        if (reversalbill != null){
                            String withBillno = reversalbill.getString("billno");
                            if (billno.equals(withBillno)){
                                count++;
                            }
                        }
                    }
                }
                // Any match cancels the whole unaudit operation with a prompt.
                if (count > 0){
                    e.setCancel(true);
                    e.setCancelMessage("权责计提单已被引用，无法反审核！");
                }
            }
        }
    }
}
