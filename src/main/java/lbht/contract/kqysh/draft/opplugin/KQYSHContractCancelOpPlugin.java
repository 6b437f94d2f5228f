/*
 * Extends the shared cancellation plugin for the audit of a cancellation bill. It reverts the
 * source contract's change, contract and archive states, and applies a matching reset to the
 * contract's ledger record in fxyz_contractparameter when one exists. When accrual business is
 * switched on, it also hands the cancellation bill to ContractAccrualBussinessHelper to disable
 * accrual bills not yet written off.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.basic.business.operate.ContractCancelOpPlugin;
import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;
import lbht.contract.kqysh.draft.business.ContractBussinessConfigHelper;

/**
 * @类: KQYSHContractCancelOpPlugin
 * @描述:撤销回退
 */
public class KQYSHContractCancelOpPlugin extends ContractCancelOpPlugin{

    /**
     * super is not called, so this body replaces the parent's handling of this event.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if("audit".equals(e.getOperationKey())){
            if(e.getDataEntities() != null){
                DynamicObject[] bills = e.getDataEntities();
                for(int i = 0; i < bills.length; i++){
                    DynamicObject bill = bills[i];
                    // The source contract is located by the id and entity name stored on the
                    // cancellation bill.
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("fxyz_srcbillid"), bill.getString("fxyz_srcbillentity"));
                    srcBill.set("fxyz_changestatus", "F");
                    srcBill.set("fxyz_status", "D");
                    srcBill.set("fxyz_filestatus", "A");
                    SaveServiceHelper.update(new DynamicObject[] {srcBill});
                    //修改合同台账的流程状态、合同状态、归档状态
                    QFilter[] filters = new QFilter[] {new QFilter("fxyz_srcbillid", "=", srcBill.getString("id"))};
                    // The ledger is found by the source contract id, not by the cancellation bill
                    // id.
                    DynamicObject contractAccount = BusinessDataServiceHelper.loadSingleFromCache("fxyz_contractparameter", filters);
                    if(contractAccount != null){
                        contractAccount.set("fxyz_processtatus", "F");
                        contractAccount.set("fxyz_status", "D");
                        contractAccount.set("fxyz_is_archive", false);
                        SaveServiceHelper.update(new DynamicObject[]{contractAccount});
                    }
                    if(ContractBussinessConfigHelper.isOpenAccrualBussiness()){
                        // Mode 1 is used here, while the termination plugin passes 0.
                        ContractAccrualBussinessHelper.disenableNotWrittenOffAccrualBill(bill, 1);
                    }

                }
            }
        }
    }
}
