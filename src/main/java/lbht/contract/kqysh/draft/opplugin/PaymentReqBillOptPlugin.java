/*
 * Keeps the accrual review bills named in a payment request's write-off entries in step with that
 * request's audit state. afterExecuteOperationTransaction runs only when
 * ContractBussinessConfigHelper reports the accrual business as open and the operation is audit or
 * unaudit, and calls reverseWriteOffAmount for each bill. That method loads each linked accrual
 * and moves the row's reversal amount between the written-off and not-written-off totals. It then
 * recomputes the tax-inclusive totals and write-off status and stamps user and time. All changed
 * accruals go through one save operation, and a failed result's message is put on this operation's
 * result.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.contract.kqysh.draft.business.ContractBussinessConfigHelper;

/***
 * 付款申请单审核、反审核时更新计提会审单的冲销金额和冲销状态
 */
public class PaymentReqBillOptPlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads the bill number, contract, amounts, push flag and write-off entry fields so the
     * handler after the transaction can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_contractnum");
        e.getFieldKeys().add("fxyz_amountpayables");
        e.getFieldKeys().add("fxyz_dynamicamount");
        // 自动下推标识
        e.getFieldKeys().add("fxyz_combofield");

        // 计提会审单计提冲销
        e.getFieldKeys().add("fxyz_reversalamount");
        e.getFieldKeys().add("fxyz_reversalbill");
        e.getFieldKeys().add("fxyz_requestedamount");//计提会审单的已计提应付款金额（含税）
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if(ContractBussinessConfigHelper.isOpenAccrualBussiness() && ("audit".equals(e.getOperationKey()) || "unaudit".equals(e.getOperationKey())) && e.getDataEntities() != null){
            DynamicObject[] bills = e.getDataEntities();
            for(int i = 0; i < bills.length; i++) {
                //计提会审单计提冲销
                OperationResult oraccrual = reverseWriteOffAmount(bills[i], e.getOperationKey());
                // A null result means no accrual was saved and is not treated as a failure.
                if (oraccrual != null && !oraccrual.isSuccess()) {
                    getOperationResult().setMessage("付款申请冲销预提失败:" + oraccrual.getMessage());
                }
            }
        }

    }

    /*
    * 计提会审单计提冲销：按冲销分录中关联的计提会审单更新冲销金额
    * */
    private OperationResult reverseWriteOffAmount(DynamicObject bill , String operationKey) {
        OperationResult oraccrual =null;
        List<DynamicObject> accruals = new ArrayList<>();
        for (DynamicObject writeoff: bill.getDynamicObjectCollection("fxyz_writeoff")) {
            // Write-off rows without a linked accrual bill are skipped.
            if(writeoff.getDynamicObject("fxyz_reversalbill") != null){
                //计提会审单
                DynamicObject accrual = BusinessDataServiceHelper.loadSingle(writeoff.getDynamicObject("fxyz_reversalbill").getLong("id"), "fxyz_accrual");
                if(accrual != null){

                    BigDecimal totalwriteoffam = BigDecimal.ZERO;
                    BigDecimal totalunwriteoffam = BigDecimal.ZERO;
                    // Audit moves the row's reversal amount from not written off to written off,
                    // and unaudit moves it back; e.g. totals of 300 and 200 with a reversal of 200
                    // become 500 and 0 on audit.
                    switch (operationKey) {
                        case "audit":
                            //累计已冲销金额  增加对应已动态付款金额
                            totalwriteoffam = accrual.getBigDecimal("fxyz_totalwriteoffam").add(writeoff.getBigDecimal("fxyz_reversalamount"));
                            //累计未冲销金额 减少对应已动态付款金额
                            totalunwriteoffam = accrual.getBigDecimal("fxyz_totalunwriteoffam").subtract(writeoff.getBigDecimal("fxyz_reversalamount"));
                            break;
                        case "unaudit":
                            //累计已冲销金额  减少对应已动态付款金额
                            totalwriteoffam = accrual.getBigDecimal("fxyz_totalwriteoffam").subtract(writeoff.getBigDecimal("fxyz_reversalamount"));
                            //累计未冲销金额 增加对应已动态付款金额
                            totalunwriteoffam = accrual.getBigDecimal("fxyz_totalunwriteoffam").add(writeoff.getBigDecimal("fxyz_reversalamount"));
                            break;
                        default:
                            break;
                    }
                    // The tax-inclusive totals multiply by one plus the accrual's new rate, so
                    // with 0.13 a written-off total of 500 gives 565.
                    accrual.set("fxyz_totalwriteoffam",totalwriteoffam);
                    accrual.set("fxyz_totalunwriteoffam",totalunwriteoffam);
                    //累计已冲销金额 * （1 + 工程会审单的新增计提税率）
                    accrual.set("fxyz_totalwriteoffamtax",totalwriteoffam.multiply(new BigDecimal(1).add(accrual.getBigDecimal("fxyz_taxratenew"))));
                    //累计未冲销金额 * （1 + 工程会审单的新增计提税率）
                    accrual.set("fxyz_totalunwriteoffamtax",totalunwriteoffam.multiply(new BigDecimal(1).add(accrual.getBigDecimal("fxyz_taxratenew"))));
                    // Both totals are rounded to two decimals and compared by absolute value with
                    // 0.09: a remainder within 0.09 means fully written off (C) and its totals are
                    // forced to zero, else a written-off amount within 0.09 means not written off
                    // (A), else partly written off (B); e.g. remainder 0.05 gives C, 0 written off
                    // with 500 left gives A, 300 and 200 give B.
                    if(totalunwriteoffam.setScale(2, RoundingMode.HALF_UP).abs().compareTo(BigDecimal.ZERO) >= 0 && totalunwriteoffam.setScale(2, RoundingMode.HALF_UP).abs().compareTo(new BigDecimal("0.09")) <= 0){
                        //冲销状态设置为完全冲销
                        accrual.set("fxyz_writeoffstatus", "C");
                        accrual.set("fxyz_totalunwriteoffamtax",BigDecimal.ZERO);
                        accrual.set("fxyz_totalunwriteoffam",BigDecimal.ZERO);

                    } else if (totalwriteoffam.setScale(2, RoundingMode.HALF_UP).abs().compareTo(BigDecimal.ZERO) >= 0 && totalwriteoffam.setScale(2, RoundingMode.HALF_UP).abs().compareTo(new BigDecimal("0.09")) <= 0) {
                        //冲销状态设置为未冲销
                        accrual.set("fxyz_writeoffstatus", "A");
                    }else{
                        //冲销状态设置为部分冲销
                        accrual.set("fxyz_writeoffstatus", "B");
                    }
                    //设置冲销人和冲销时间信息
                    accrual.set("fxyz_writeoffuser", RequestContext.get().getCurrUserId());
                    // Every accrual touched gets the current user and time, on unaudit as well as
                    // audit.
                    accrual.set("fxyz_writeoffdate", new Date());

                    accruals.add(accrual);
                }
            }
        }
        // When no row linked an existing accrual, nothing is saved and null is returned.
        if(accruals.size() > 0){
            OperateOption operateOption = OperateOption.create();
            // Flags this save with the option variable iswriteoff so the accrual save operation
            // can read it from its options.
            operateOption.setVariableValue("iswriteoff","true");
            // All accruals gathered from this bill go through one save operation, whose result is
            // returned to the caller.
            oraccrual = SaveServiceHelper.saveOperate("save", "fxyz_accrual", accruals.toArray(new DynamicObject[]{}), operateOption);
        }
        return oraccrual;
    }

}
