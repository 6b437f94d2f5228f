/*
 * After accrual bills are deleted, sets the contract parameter's generated-accrual flag back to
 * false once no accrual bill still refers to the deleted bill's related contract. It runs after
 * the delete transaction, so the deleted bills no longer count.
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
 * @Description: 单价合同计提 操作插件（删除）
 */

public class UnivalentContractAccrualDeleteOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The related contract is requested because its id is still read from each bill after
        // deletion.
        e.getFieldKeys().add("fxyz_relatedcontract");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("delete".equals(e.getOperationKey())){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // 反写字段---合同参数单据是否已生成单价合同计提
                long relatedcontractid = bill.getLong("fxyz_relatedcontract.id");
                // The related contract's id is also used as the id of the contract parameter.
                QFilter qFilter1 = new QFilter("id", "=", relatedcontractid);
                DynamicObject contractParameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_isgenaccrual", new QFilter[]{qFilter1});
                // 获取单价合同计提中 签订合同为当前操作合同的所有单据
                DynamicObject[] accruals = BusinessDataServiceHelper.load("fxyz_accrual", "fxyz_relatedcontract", new QFilter[]{new QFilter("fxyz_relatedcontract.id", "=", relatedcontractid)});
                // The flag is cleared only when the parameter exists and no accrual remains; e.g.
                // with two accruals on a contract, deleting one leaves the flag set, and deleting
                // both clears it.
                if (contractParameter != null && accruals.length == 0){
                    contractParameter.set("fxyz_isgenaccrual",false);
                    SaveServiceHelper.update(contractParameter);
                }
            }
        }
    }
}
