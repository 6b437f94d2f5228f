/*
 * Extends the shared termination plugin so that audit and unaudit of a termination agreement push
 * its outcome onto the source contract and its ledger record. Audit marks both as terminated,
 * copies the agreement's delivery date and sets the totals to the taxed and untaxed settlement
 * amounts. Unaudit writes back the status, date and amounts that the agreement holds for the state
 * before termination. The parent's handling runs first. When accrual business is on, the helper
 * then processes accrual bills not yet written off, for either operation.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.basic.business.operate.TerminationOfAgreementOpPlugin;
import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;
import lbht.contract.kqysh.draft.business.ContractBussinessConfigHelper;

/**
 * @类: KQYSHTerminationOfAgreementOpPlugin
 * @描述:协议终结
 */
public class KQYSHTerminationOfAgreementOpPlugin extends TerminationOfAgreementOpPlugin{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // fxyz_srcstatus, fxyz_srcdelidatee, fxyz_totalamount and fxyz_srcamount feed the unaudit
        // branches; the fxyz_consettle pair feeds audit.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_consettle");
        e.getFieldKeys().add("fxyz_consettleuntax");
        e.getFieldKeys().add("fxyz_srcstatus");
        e.getFieldKeys().add("fxyz_srcdelidatee");
        e.getFieldKeys().add("fxyz_totalamount");
        e.getFieldKeys().add("fxyz_srcamount");
        e.getFieldKeys().add("fxyz_settlementadjustment");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Both operations share one loop, and the switches below pick the values by operation key.
        if("audit".equals(e.getOperationKey()) || "unaudit".equals(e.getOperationKey())){
            if(e.getDataEntities() != null){
                DynamicObject[] bills = e.getDataEntities();
                for(int i = 0; i < bills.length; i++){
                    DynamicObject bill = bills[i];
                    // The id is read with getLong here, while the cancel and supplement plugins
                    // pass the raw value.
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("fxyz_srcbillid"), bill.getString("fxyz_srcbillentity"));
                    switch (e.getOperationKey()){
                        case  "audit":
                            srcBill.set("fxyz_filestatus", "A");
                            srcBill.set("fxyz_changestatus", "J");
                            srcBill.set("fxyz_status", "D");
                            srcBill.set("fxyz_delidatee", bill.getDate("fxyz_delidatee"));
                            // The taxed settlement becomes the contract total, and the untaxed
                            // settlement becomes its amount.
                            srcBill.set("fxyz_totalamount", bill.get("fxyz_consettle"));
                            srcBill.set("fxyz_amount", bill.get("fxyz_consettleuntax"));
                            break;
                        case  "unaudit":
                            srcBill.set("fxyz_filestatus", "B");
                            // The prior change status saved on the agreement is restored; the
                            // ledger's process status gets the same value below.
                            srcBill.set("fxyz_changestatus", bill.getString("fxyz_srcstatus"));
                            srcBill.set("fxyz_status", "B");
                            srcBill.set("fxyz_delidatee", bill.getDate("fxyz_srcdelidatee"));
                            srcBill.set("fxyz_totalamount", bill.getBigDecimal("fxyz_totalamount"));
                            srcBill.set("fxyz_amount", bill.getBigDecimal("fxyz_srcamount"));
                            break;
                        default:
                            break;
                    }
                    // The contract is written first, then its ledger is looked up by the contract
                    // id.
                    SaveServiceHelper.update(new DynamicObject[]{srcBill});
                    QFilter[] filters = new QFilter[] {new QFilter("fxyz_srcbillid", "=", srcBill.getString("id"))};
                    DynamicObject contractAccount = BusinessDataServiceHelper.loadSingleFromCache("fxyz_contractparameter", filters);
                    if(contractAccount != null){
                        switch (e.getOperationKey()){
                            case  "audit":
                                contractAccount.set("fxyz_processtatus", "J");
                                contractAccount.set("fxyz_status", "D");
                                // Audit clears the ledger archive flag and unaudit sets it, while
                                // the contract gets file status A on audit and B on unaudit.
                                contractAccount.set("fxyz_is_archive", false);
                                contractAccount.set("fxyz_delidatee", bill.getDate("fxyz_delidatee"));
                                contractAccount.set("fxyz_totalamount", bill.get("fxyz_consettle"));
                                contractAccount.set("fxyz_amount", bill.get("fxyz_consettleuntax"));
                                break;
                            case  "unaudit":
                                contractAccount.set("fxyz_processtatus", bill.getString("fxyz_srcstatus"));
                                contractAccount.set("fxyz_status", "B");
                                contractAccount.set("fxyz_is_archive", true);
                                contractAccount.set("fxyz_delidatee", bill.getDate("fxyz_srcdelidatee"));
                                // Unaudit restores the totals from the agreement's
                                // fxyz_totalamount and fxyz_srcamount, the same fields used for
                                // the contract above.
                                contractAccount.set("fxyz_totalamount", bill.getBigDecimal("fxyz_totalamount"));
                                contractAccount.set("fxyz_amount", bill.getBigDecimal("fxyz_srcamount"));
                                break;
                            default:
                                break;
                        }
                        SaveServiceHelper.update(new DynamicObject[]{contractAccount});
                    }
                    //联动处理未核销的计提单
                    if(ContractBussinessConfigHelper.isOpenAccrualBussiness()) {
                        // Runs on audit and unaudit alike, with the termination bill and mode 0;
                        // the cancel plugin uses mode 1.
                        ContractAccrualBussinessHelper.disenableNotWrittenOffAccrualBill(bill,0);
                    }
                }
            }
        }
    }
}
