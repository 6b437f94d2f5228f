/*
 * After accrual bills are audited, sets the generated-accrual flag on the contract parameter tied
 * to each bill's related contract. Only bills with status C whose related contract has type B set
 * the flag. The fields read here are loaded through onPreparePropertys, and
 * UnivalentContractAccrualDeleteOptPlugin clears the same flag after deletes.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 单价合同计提 操作插件
 */
public class UnivalentContractAccrualOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("fxyz_contacttype");
        e.getFieldKeys().add("fxyz_relatedcontract");
        e.getFieldKeys().add("fxyz_isgenaccrual");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only the audit operation sets the flag.
        if (e.getOperationKey().equals("audit")) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // Status is read after the transaction, so a bill whose audit did not leave it at
                // C is skipped.
                String billstatus = bill.getString("billstatus");
                DynamicObject relatedcontract = bill.getDynamicObject("fxyz_relatedcontract");
                // The related contract must be set, because its type is read without a null check.
                String contacttype = relatedcontract.getString("fxyz_contacttype");
                // 当单据状态为已审核且合同类型为 B 时
                if (billstatus.equals("C") && contacttype.equals("B")) {
                    // The related contract's id also serves as the contract parameter's id. That
                    // parameter must exist, since set is called on the loaded object directly.
                    long relatedcontractid = bill.getLong("fxyz_relatedcontract.id");
                    QFilter qFilter = new QFilter("id", "=", relatedcontractid);
                    DynamicObject contractParameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_isgenaccrual", new QFilter[]{qFilter});
                    contractParameter.set("fxyz_isgenaccrual",true);
                    SaveServiceHelper.update(contractParameter);
                }
            }
        }
    }
}
