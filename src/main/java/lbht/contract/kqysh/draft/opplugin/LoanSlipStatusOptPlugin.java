/*
 * After a payment bill's audit or unaudit commits, takes each row of the bill's loan-reversal
 * entry, loads the er_dailyloanbill whose billno equals the row's loan number, and writes back to
 * that loan bill and to the payment bill. Audit leaves the loan amounts as loaded: it sets the
 * loan status to "I" when the balance is zero and derives the bill's payment status. Unaudit
 * returns the row's accumulated loan amount to the loan's balances, both on the header and on the
 * expense row matching the row's source id, and resets the payment status.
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

/**
 * 付款单审核/反审核时回写借款单金额及状态，并修改付款单付款状态
 */
public class LoanSlipStatusOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Registers the bill fields this plugin reads, so the operation loads them onto the data
     * entities it later passes to afterExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The loan-reversal entry collection; the keys fxyz_loanno, fxyz_accloanamount and
        // fxyz_srcid below are fields of its rows.
        e.getFieldKeys().add("fxyz_loanreversalentry");
        // 借款单号
        e.getFieldKeys().add("fxyz_loanno");
        // 未付金额
        e.getFieldKeys().add("fxyz_unpaidamount");
        // 单据状态
        e.getFieldKeys().add("billstatus");
        // 待付金额
        e.getFieldKeys().add("fxyz_amountpayables");
        // 付款状态
        e.getFieldKeys().add("fxyz_paymentstatus");
        // 关联借款类型
        e.getFieldKeys().add("fxyz_combofield");
        // 合同编号
        e.getFieldKeys().add("fxyz_contractnum");
        // 费用申请单编号
        e.getFieldKeys().add("fxyz_feeapplicationno");
        // 累计本次借款金额
        e.getFieldKeys().add("fxyz_accloanamount");
        // 累计本次付款后借款单余额
        e.getFieldKeys().add("fxyz_aftercurrloan");
        // 累计本次付款分录内码
        e.getFieldKeys().add("fxyz_srcid");
        // 累计本次实付金额
        e.getFieldKeys().add("fxyz_accpaidamount");

    }

    /**
     * Runs per bill and then per loan-reversal row, so the loan lookup, the write-back and both
     * saves happen once for each row.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (e.getOperationKey().equals("audit") || e.getOperationKey().equals("unaudit")) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // 借款分录
                DynamicObjectCollection loanreversalentrys = bill.getDynamicObjectCollection("fxyz_loanreversalentry");
                // 累计本次实付金额
                BigDecimal accpaidamount = bill.getBigDecimal("fxyz_accpaidamount");
                // 待付金额
                BigDecimal amountpayables = bill.getBigDecimal("fxyz_amountpayables");

                // A bill with no loan-reversal rows is neither changed nor saved here.
                for (DynamicObject loanreversalentry : loanreversalentrys) {
                    // 累计本次借款金额
                    BigDecimal accloanamount = loanreversalentry.getBigDecimal("fxyz_accloanamount");
                    // 累计本次付款分录内码
                    String srcid = loanreversalentry.getString("fxyz_srcid");
                    // 借款单号
                    String loanno = loanreversalentry.getString("fxyz_loanno");
                    // 查询字段
                    QFilter q1 = new QFilter("billno", "=", loanno);
                    // 加载借款单数据
                    DynamicObject erDailyloanbill = BusinessDataServiceHelper.loadSingle("er_dailyloanbill",
                            new QFilter[]{q1});
                    // When no loan bill has that number, only the loan part is skipped; the
                    // payment bill is still saved below.
                    if (erDailyloanbill != null) {
                        BigDecimal srcreturnedamount = erDailyloanbill.getBigDecimal("returnedamount");
                        BigDecimal srcusedamount = erDailyloanbill.getBigDecimal("usedamount");
                        BigDecimal srcbalanceamount = erDailyloanbill.getBigDecimal("balanceamount");
                        switch (e.getOperationKey()) {
                            case "audit":

                                // The zero test uses the balance as loaded from the loan bill,
                                // since audit changes none of its amounts.
                                if (srcbalanceamount.compareTo(BigDecimal.ZERO) == 0) {
                                    erDailyloanbill.set("billstatus", "I");
                                }

                                // The three payment-status checks run in order, and a later match
                                // overwrites an earlier one. Accumulated paid 0 with payable 200
                                // gives "0". Paid 300 with payable 200 gives "1". Payable 0 gives
                                // "2" even when paid is also 0.
                                if (accpaidamount.compareTo(BigDecimal.ZERO) == 0) {
                                    bill.set("fxyz_paymentstatus", "0");
                                }

                                if (accpaidamount.compareTo(BigDecimal.ZERO) > 0 && amountpayables.compareTo(BigDecimal.ZERO) > 0) {
                                    bill.set("fxyz_paymentstatus", "1");
                                }

                                if (amountpayables.compareTo(BigDecimal.ZERO) == 0) {
                                    bill.set("fxyz_paymentstatus", "2");
                                }

                                break;
                            case "unaudit":
                                // Worked example with an accumulated loan amount of 200: returned
                                // 500 becomes 300, used 500 becomes 300, and balance 0 becomes
                                // 200.
                                erDailyloanbill.set("returnedamount", srcreturnedamount.subtract(accloanamount));
                                erDailyloanbill.set("usedamount", srcusedamount.subtract(accloanamount));
                                erDailyloanbill.set("balanceamount", srcbalanceamount.add(accloanamount));
                                DynamicObjectCollection expenseentryentity = erDailyloanbill.getDynamicObjectCollection("expenseentryentity");
                                // Only the expense row whose id, turned into a string, equals the
                                // entry row's fxyz_srcid is adjusted; with no match, the expense
                                // rows stay as loaded.
                                for (DynamicObject dynamicObject : expenseentryentity) {
                                    String id = String.valueOf(dynamicObject.getLong("id"));
                                    if (id.equals(srcid)) {
                                        BigDecimal srcorgiexpebalanceamount = dynamicObject.getBigDecimal("orgiexpebalanceamount");
                                        BigDecimal srcexpebalanceamount = dynamicObject.getBigDecimal("expebalanceamount");
                                        BigDecimal srcexporiusedamount = dynamicObject.getBigDecimal("exporiusedamount");
                                        BigDecimal srcexpusedamount = dynamicObject.getBigDecimal("expusedamount");
                                        BigDecimal srcexpeorirepayamount = dynamicObject.getBigDecimal("expeorirepayamount");
                                        BigDecimal srcexperepayamount = dynamicObject.getBigDecimal("experepayamount");
                                        // Both balance fields rise by the accumulated loan amount
                                        // while the used and repay fields fall by it, in the same
                                        // direction as the header changes above.
                                        dynamicObject.set("orgiexpebalanceamount", srcorgiexpebalanceamount.add(accloanamount));
                                        dynamicObject.set("expebalanceamount", srcexpebalanceamount.add(accloanamount));
                                        dynamicObject.set("exporiusedamount", srcexporiusedamount.subtract(accloanamount));
                                        dynamicObject.set("expusedamount", srcexpusedamount.subtract(accloanamount));
                                        dynamicObject.set("expeorirepayamount", srcexpeorirepayamount.subtract(accloanamount));
                                        dynamicObject.set("experepayamount", srcexperepayamount.subtract(accloanamount));
                                        // 现金余额
                                        BigDecimal nowexpebalanceamount = dynamicObject.getBigDecimal("expebalanceamount");
                                        // Reads back the balance just set, so an expense row whose
                                        // balance was 0 before a 200 return is marked "G"; a zero
                                        // or negative result leaves its status unchanged.
                                        if (nowexpebalanceamount.compareTo(BigDecimal.ZERO) > 0) {
                                            dynamicObject.set("expebillstatus", "G");
                                        }
                                    }
                                }
                                // This is the balance after the add above, not the loaded one.
                                BigDecimal nowbalanceamount = erDailyloanbill.getBigDecimal("balanceamount");
                                if (nowbalanceamount.compareTo(BigDecimal.ZERO) > 0) {
                                    erDailyloanbill.set("billstatus", "G");
                                }
                                erDailyloanbill.set("expenseentryentity", expenseentryentity);
                                // Unaudit resets the payment status to "0" whatever the amounts
                                // are.
                                bill.set("fxyz_paymentstatus", "0");
                                break;
                            default:
                                break;
                        }
                        SaveServiceHelper.save(new DynamicObject[]{erDailyloanbill});
                    }
                    // Saved once per loan-reversal row, so a bill with three rows is saved three
                    // times.
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
            }
        }
    }
}
