/*
 * Adjusts daily loan bills when a reversal bill is submitted or its submission is withdrawn. For
 * each reversal row, the loan bill named in the row is loaded by bill number. Its returned, used
 * and balance totals, and the expense row whose id matches the row's source id, are moved by the
 * reversal amount. Submit and unsubmit apply the same amounts with opposite signs, so an unsubmit
 * undoes a prior submit.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReverseLoanAmountOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Declares the reversal fields so the operation loads them; the loan bill fields are read from
     * a separate full load instead.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_combofield");//单据类型
        e.getFieldKeys().add("fxyz_contractnum");//合同编号
        e.getFieldKeys().add("fxyz_loanreversalentry");//冲减日常融资额
        e.getFieldKeys().add("fxyz_feeapplicationno");//日常费用申请单号
        e.getFieldKeys().add("fxyz_accloanamount");//冲减金额
        e.getFieldKeys().add("fxyz_aftercurrloan");//冲减后当前在贷余额
        e.getFieldKeys().add("fxyz_loanno");//借款单号
        e.getFieldKeys().add("fxyz_srcid");//原日常局部明细内码
    }

    //提交/撤销提交时，按冲减金额更新借款单及其对应费用明细的已使用、还款和余额金额
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        // Only submit and unsubmit change amounts; any other operation key leaves loan bills
        // untouched.
        if (operationKey.equals("submit") || operationKey.equals("unsubmit")) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection loanreversalentrys = bill.getDynamicObjectCollection("fxyz_loanreversalentry");
                // Each reversal row loads, changes and saves its loan bill on its own, so two rows
                // naming the same loan bill each see the other's saved totals.
                for (DynamicObject loanreversalentry : loanreversalentrys) {
                    //获取冲减单据的冲减金额,原日常内码,借款单号
                    final BigDecimal accloanamount = loanreversalentry.getBigDecimal("fxyz_accloanamount");
                    final String srcid = loanreversalentry.getString("fxyz_srcid");
                    final String loanno = loanreversalentry.getString("fxyz_loanno");
                    //获取借款单(日常费用详细)数据
                    QFilter q1 = new QFilter("billno", "=", loanno);
                    // Loads the loan bill with the single bill-number filter and no field list.
                    DynamicObject erDailyloanbill = BusinessDataServiceHelper.loadSingle("er_dailyloanbill", new QFilter[]{q1});
                    final BigDecimal srcusedamount = erDailyloanbill.getBigDecimal("usedamount");
                    final BigDecimal srcbalanceamount = erDailyloanbill.getBigDecimal("balanceamount");
                    final BigDecimal srcreturnedamount = erDailyloanbill.getBigDecimal("returnedamount");
                    // Example: balance 1000, used 0, returned 0, reversal 200. Submit gives
                    // balance 800, used 200 and returned 200; unsubmit restores 1000, 0 and 0.
                    switch (operationKey) {
                        case "submit":
                            erDailyloanbill.set("returnedamount", srcreturnedamount.add(accloanamount));
                            erDailyloanbill.set("usedamount", srcusedamount.add(accloanamount));
                            erDailyloanbill.set("balanceamount", srcbalanceamount.subtract(accloanamount));
                            break;
                        case "unsubmit":
                            erDailyloanbill.set("returnedamount", srcreturnedamount.subtract(accloanamount));
                            erDailyloanbill.set("usedamount", srcusedamount.subtract(accloanamount));
                            erDailyloanbill.set("balanceamount", srcbalanceamount.add(accloanamount));
                            break;
                        default:
                            break;
                    }
                    DynamicObjectCollection expenseentryentity = erDailyloanbill.getDynamicObjectCollection("expenseentryentity");
                    for (DynamicObject dynamicObject : expenseentryentity) {
                        final String id = String.valueOf(dynamicObject.getLong("id"));
                        // The expense row is matched by its long id rendered as text against the
                        // reversal row's source id; rows that do not match are left unchanged.
                        if (id.equals(srcid)) {
                            BigDecimal srcorgiexpebalanceamount = dynamicObject.getBigDecimal("orgiexpebalanceamount");
                            BigDecimal srcexpebalanceamount = dynamicObject.getBigDecimal("expebalanceamount");
                            //日常融资-原始费用申请单已使用金额，申请使用金额，原始还款金额，申请还款金额
                            BigDecimal srcexporiusedamount = dynamicObject.getBigDecimal("exporiusedamount");
                            BigDecimal srcexpusedamount = dynamicObject.getBigDecimal("expusedamount");
                            BigDecimal srcexpeorirepayamount = dynamicObject.getBigDecimal("expeorirepayamount");
                            BigDecimal srcexperepayamount = dynamicObject.getBigDecimal("experepayamount");
                            switch (operationKey) {
                                case "submit":
                                    // Submit lowers both expense balances by the reversal amount
                                    // and raises both used amounts and both repaid amounts by it.
                                    dynamicObject.set("orgiexpebalanceamount", srcorgiexpebalanceamount.subtract(accloanamount));
                                    dynamicObject.set("expebalanceamount", srcexpebalanceamount.subtract(accloanamount));
                                    dynamicObject.set("exporiusedamount", srcexporiusedamount.add(accloanamount));
                                    dynamicObject.set("expusedamount", srcexpusedamount.add(accloanamount));
                                    dynamicObject.set("expeorirepayamount", srcexpeorirepayamount.add(accloanamount));
                                    dynamicObject.set("experepayamount", srcexperepayamount.add(accloanamount));
                                    final BigDecimal subexpebalanceamount = dynamicObject.getBigDecimal("expebalanceamount");
                                    // The status becomes "I" only when the expense balance lands
                                    // exactly on zero; a negative result leaves the status
                                    // unchanged.
                                    if (subexpebalanceamount.compareTo(BigDecimal.ZERO) == 0) {
                                        dynamicObject.set("expebillstatus", "I");
                                    }
                                    break;
                                case "unsubmit":
                                    dynamicObject.set("orgiexpebalanceamount", srcorgiexpebalanceamount.add(accloanamount));
                                    dynamicObject.set("expebalanceamount", srcexpebalanceamount.add(accloanamount));
                                    dynamicObject.set("exporiusedamount", srcexporiusedamount.subtract(accloanamount));
                                    dynamicObject.set("expusedamount", srcexpusedamount.subtract(accloanamount));
                                    dynamicObject.set("expeorirepayamount", srcexpeorirepayamount.subtract(accloanamount));
                                    dynamicObject.set("experepayamount", srcexperepayamount.subtract(accloanamount));
                                    final BigDecimal unsubexpebalanceamount = dynamicObject.getBigDecimal("expebalanceamount");
                                    // After an unsubmit, any positive expense balance sets the
                                    // status back to "G"; zero or negative leaves it as it was.
                                    if (unsubexpebalanceamount.compareTo(BigDecimal.ZERO) > 0) {
                                        dynamicObject.set("expebillstatus", "G");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            erDailyloanbill.set("expenseentryentity", expenseentryentity);
                        }
                    }
                    // The header and expense changes of this reversal row are saved together in
                    // one call.
                    SaveServiceHelper.save(new DynamicObject[]{erDailyloanbill});
                }
            }
        }
    }
}
