/*
 * After a payment request bill is submitted, unsubmitted, audited or unaudited, its amounts are
 * carried into two records that share the referenced contract's number. One is a contract record
 * (fxyz_conventionalcontract), which holds the running totals. The other is a ledger record
 * (fxyz_contractparameter), which copies the contract's values after each change. For that reason,
 * each contract field must be updated before the ledger reads it. Each reverse operation subtracts
 * what its forward counterpart added. The push type chooses which totals move, and both records
 * are then saved with separate calls, the contract first.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.basic.common.MoneyUtil;

public class ContractPayAmountSyncOptPlugin extends AbstractOperationServicePlugIn{

    /**
     * Loads the push type, the contract reference, the bill's amounts and its payment period so
     * the after-transaction handler can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_combofield");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_contractnum");
        e.getFieldKeys().add("fxyz_totalamount");
        e.getFieldKeys().add("fxyz_requestedamount");
        e.getFieldKeys().add("fxyz_deductions");
        e.getFieldKeys().add("fxyz_amountpayables");
        e.getFieldKeys().add("fxyz_accpaidamount");
        e.getFieldKeys().add("fxyz_unpaidamount");
        e.getFieldKeys().add("fxyz_sumtaxdeductiontax");
        e.getFieldKeys().add("fxyz_fksqdaterangestart");
        e.getFieldKeys().add("fxyz_fksqdaterangeend");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only these four operations do anything; submit and unsubmit, and audit and unaudit, form
        // pairs in which the second undoes the first.
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // Push type "1" changes the contract's totals; push type "0" only refreshes the
                // ledger's requested amount from the contract.
                String pushType = bill.getString("fxyz_combofield");
                DynamicObject contractnum = bill.getDynamicObject("fxyz_contractnum");
                // A bill without a contract reference is skipped and nothing is loaded or saved
                // for it.
                if (contractnum != null) {
                    // Both target records are matched on this contract number, one query per
                    // record type.
                    String contractno = contractnum.getString("fxyz_contractno");
                    //合同管理数据
                    DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", new QFilter[]{new QFilter("fxyz_contractno", "=", contractno)});
                    //付款申请台账数据
                    DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", new QFilter[]{new QFilter("fxyz_contractno", "=", contractno)});
                    //获取单据中的值
                    BigDecimal paytotalamount = bill.getBigDecimal("fxyz_totalamount");
                    BigDecimal requestedamount = bill.getBigDecimal("fxyz_requestedamount");
                    BigDecimal deductions = bill.getBigDecimal("fxyz_deductions");
                    BigDecimal accpaidamount = bill.getBigDecimal("fxyz_accpaidamount");
                    BigDecimal unpaidamount = bill.getBigDecimal("fxyz_unpaidamount");
                    BigDecimal sumtaxdeductiontax = bill.getBigDecimal("fxyz_sumtaxdeductiontax");
                    //资源方当前付款申请单时间段
                    Date startDate = bill.getDate("fxyz_fksqdaterangestart");
                    Date endDate = bill.getDate("fxyz_fksqdaterangeend");
                    // Any other push type skips the switch, yet both loaded records are still
                    // saved below without changes.
                    if ("0".equals(pushType) || "1".equals(pushType)) {
                        switch (operationKey) {
                            case "submit":
                                // On submit of a type "1" bill, the bill's total is added to the
                                // contract's requested amount, and its requested amount is added
                                // to fxyz_sumrequestedam. The ledger then copies the contract's
                                // new requested amount. Example: 5000 on the contract plus a bill
                                // of 1200 gives 6200 on both records.
                                if ("1".equals(pushType)) {
                                    conventionalcontract.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount").add(paytotalamount));
                                    conventionalcontract.set("fxyz_sumrequestedam", conventionalcontract.getBigDecimal("fxyz_sumrequestedam").add(requestedamount));
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                // Type "0" leaves the contract as it is and only copies its
                                // requested amount onto the ledger.
                                if ("0".equals(pushType)) {
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                break;
                            case "unsubmit":
                                // Subtracts the same bill values that submit added, so a submit
                                // followed by an unsubmit returns both requested amounts to where
                                // they were.
                                if ("1".equals(pushType)) {
                                    conventionalcontract.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount").subtract(paytotalamount));
                                    conventionalcontract.set("fxyz_sumrequestedam", conventionalcontract.getBigDecimal("fxyz_sumrequestedam").subtract(requestedamount));
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                if ("0".equals(pushType)) {
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                break;
                            case "audit":
                                // Audit of a type "1" bill raises the contract total by the bill
                                // total and then recomputes the amount in words, the tax-exclusive
                                // amount and the tax from that new total.
                                if ("1".equals(pushType)) {
                                    conventionalcontract.set("fxyz_totalamount", conventionalcontract.getBigDecimal("fxyz_totalamount").add(paytotalamount));
                                    BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                                    // The amount in words is only kept for a positive total; a
                                    // total of zero or less clears it on both records.
                                    if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                                        String amountlower = MoneyUtil.toChinese(totalamount.toString());
                                        conventionalcontract.set("fxyz_amountlower", amountlower);
                                        contractparameter.set("fxyz_amountlower", amountlower);
                                    } else {
                                        conventionalcontract.set("fxyz_amountlower", null);
                                        contractparameter.set("fxyz_amountlower", null);
                                    }
                                    // The tax-exclusive amount is total / (1 + fxyz_taxrate),
                                    // rounded half up to 4 decimals, and the tax is the remainder.
                                    // Example: a total of 1130 at a rate of 0.13 gives 1000.0000
                                    // and a tax of 130.0000.
                                    conventionalcontract.set("fxyz_amount", totalamount.divide(new BigDecimal(1).add(conventionalcontract.getBigDecimal("fxyz_taxrate")), 4, RoundingMode.HALF_UP));
                                    conventionalcontract.set("fxyz_amountfield1", conventionalcontract.getBigDecimal("fxyz_totalamount").subtract(conventionalcontract.getBigDecimal("fxyz_amount")));
                                    // The ledger takes the contract's new total, tax-exclusive
                                    // amount and tax, so the two records stay equal.
                                    contractparameter.set("fxyz_totalamount", totalamount);
                                    contractparameter.set("fxyz_amount", conventionalcontract.getBigDecimal("fxyz_amount"));
                                    contractparameter.set("fxyz_amountfield1", conventionalcontract.getBigDecimal("fxyz_amountfield1"));
                                }
                                // Paid totals, the paid proportion and the payment period only
                                // move when the bill's cumulative paid amount is positive.
                                if (accpaidamount.compareTo(BigDecimal.ZERO) > 0) {
                                    conventionalcontract.set("fxyz_sumamountpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid").add(accpaidamount));
                                    BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                                    // The proportion is cumulative paid over contract total at 4
                                    // decimals. Example: 500 paid of 1130 gives 0.4425. A zero
                                    // total gives a zero proportion, as in unaudit.
                                    if (totalamount.compareTo(BigDecimal.ZERO) == 0) {
                                        conventionalcontract.set("fxyz_paidproportion", BigDecimal.ZERO);
                                    } else {
                                        conventionalcontract.set("fxyz_paidproportion", conventionalcontract.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, RoundingMode.HALF_UP));
                                    }
                                    // The bill's unpaid amount is added to both fxyz_unpaidamount
                                    // and fxyz_paymentunpaid, but only fxyz_paymentunpaid is
                                    // copied to the ledger.
                                    conventionalcontract.set("fxyz_unpaidamount", conventionalcontract.getBigDecimal("fxyz_unpaidamount").add(unpaidamount));
                                    // Deductions grow by the bill's deductions plus its tax
                                    // deductions. Example: 50 and 6.5 add 56.5.
                                    conventionalcontract.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction").add(deductions).add(sumtaxdeductiontax));
                                    conventionalcontract.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid").add(unpaidamount));
                                    contractparameter.set("fxyz_sumamountpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid"));
                                    contractparameter.set("fxyz_paidproportion", conventionalcontract.getBigDecimal("fxyz_paidproportion"));
                                    contractparameter.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid"));
                                    contractparameter.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction"));

                                    // These are read before anything is overwritten, because they
                                    // become the backup that unaudit restores.
                                    Date contractparameterstart = contractparameter.getDate("fxyz_fksqdaterangestart");
                                    Date contractparameterend = contractparameter.getDate("fxyz_fksqdaterangeend");
                                    Date conventionstart = conventionalcontract.getDate("fxyz_fksqdaterangestart");
                                    Date conventionend = conventionalcontract.getDate("fxyz_fksqdaterangeend");

                                    //先备份原付款申请时间段，再写入当前单据的时间段
                                    contractparameter.set("fxyz_fydatestart", contractparameterstart);
                                    contractparameter.set("fxyz_fydateend", contractparameterend);
                                    conventionalcontract.set("fxyz_fydatestart", conventionstart);
                                    conventionalcontract.set("fxyz_fydateend", conventionend);

                                    // Only one earlier period is kept, so a second audit replaces
                                    // the backup with the period the first audit wrote.
                                    contractparameter.set("fxyz_fksqdaterangestart", startDate);
                                    contractparameter.set("fxyz_fksqdaterangeend", endDate);
                                    conventionalcontract.set("fxyz_fksqdaterangestart", startDate);
                                    conventionalcontract.set("fxyz_fksqdaterangeend", endDate);
                                } else {
                                    // With a paid amount of zero or less, only the unpaid amounts
                                    // and deductions are added; the paid total, the proportion and
                                    // the period stay as they are.
                                    conventionalcontract.set("fxyz_unpaidamount", conventionalcontract.getBigDecimal("fxyz_unpaidamount").add(unpaidamount));
                                    conventionalcontract.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction").add(deductions).add(sumtaxdeductiontax));
                                    conventionalcontract.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid").add(unpaidamount));
                                    contractparameter.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction"));
                                    contractparameter.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid"));
                                }
                                break;
                            case "unaudit":
                                // Unaudit of a type "1" bill subtracts the bill's total from the
                                // contract total and also takes the bill's values off both
                                // requested amounts. It then recomputes the amount in words, the
                                // tax-exclusive amount and the tax the same way audit does.
                                if ("1".equals(pushType)) {
                                    conventionalcontract.set("fxyz_totalamount", conventionalcontract.getBigDecimal("fxyz_totalamount").subtract(paytotalamount));
                                    BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                                    if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                                        String amountlower = MoneyUtil.toChinese(totalamount.toString());
                                        conventionalcontract.set("fxyz_amountlower", amountlower);
                                        contractparameter.set("fxyz_amountlower", amountlower);
                                    } else {
                                        conventionalcontract.set("fxyz_amountlower", null);
                                        contractparameter.set("fxyz_amountlower", null);
                                    }
                                    conventionalcontract.set("fxyz_amount", totalamount.divide(new BigDecimal(1).add(conventionalcontract.getBigDecimal("fxyz_taxrate")), 4, RoundingMode.HALF_UP));
                                    conventionalcontract.set("fxyz_amountfield1", conventionalcontract.getBigDecimal("fxyz_totalamount").subtract(conventionalcontract.getBigDecimal("fxyz_amount")));
                                    conventionalcontract.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount").subtract(paytotalamount));
                                    conventionalcontract.set("fxyz_sumrequestedam", conventionalcontract.getBigDecimal("fxyz_sumrequestedam").subtract(requestedamount));
                                    contractparameter.set("fxyz_totalamount", totalamount);
                                    contractparameter.set("fxyz_amount", conventionalcontract.getBigDecimal("fxyz_amount"));
                                    contractparameter.set("fxyz_amountfield1", conventionalcontract.getBigDecimal("fxyz_amountfield1"));
                                    // The ledger's requested amount follows the contract's value,
                                    // which has just been reduced.
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                // As on submit, type "0" only copies the contract's requested
                                // amount onto the ledger.
                                if ("0".equals(pushType)) {
                                    contractparameter.set("fxyz_requestedamount", conventionalcontract.getBigDecimal("fxyz_requestedamount"));
                                }
                                // Subtracts the paid amount that audit added under the same
                                // positive condition, then recomputes the proportion from the
                                // reduced paid total.
                                if (accpaidamount.compareTo(BigDecimal.ZERO) > 0) {
                                    conventionalcontract.set("fxyz_sumamountpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid").subtract(accpaidamount));
                                    BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                                    if (totalamount.compareTo(BigDecimal.ZERO) == 0) {
                                        conventionalcontract.set("fxyz_paidproportion", BigDecimal.ZERO);
                                    } else {
                                        conventionalcontract.set("fxyz_paidproportion", conventionalcontract.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, RoundingMode.HALF_UP));
                                    }
                                    // fxyz_unpaidamount is first reduced by the bill's unpaid
                                    // amount. The next statement then replaces it with requested
                                    // minus paid minus deductions, so the recomputed value is the
                                    // one saved. Example: 6200 requested, 3000 paid and 200 in
                                    // deductions give 3000.
                                    conventionalcontract.set("fxyz_unpaidamount", conventionalcontract.getBigDecimal("fxyz_unpaidamount").subtract(unpaidamount));
                                    conventionalcontract.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction").subtract(deductions).subtract(sumtaxdeductiontax));
                                    conventionalcontract.set("fxyz_unpaidamount", conventionalcontract.getBigDecimal("fxyz_requestedamount").subtract(conventionalcontract.getBigDecimal("fxyz_sumamountpaid")).subtract(conventionalcontract.getBigDecimal("fxyz_deduction")));
                                    // fxyz_paymentunpaid is only reduced by the bill's unpaid
                                    // amount and is not recomputed from the totals.
                                    conventionalcontract.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid").subtract(unpaidamount));
                                    contractparameter.set("fxyz_sumamountpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid"));
                                    contractparameter.set("fxyz_paidproportion", conventionalcontract.getBigDecimal("fxyz_paidproportion"));
                                    contractparameter.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid"));
                                    contractparameter.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction"));

                                    //恢复审核时备份的付款申请时间段
                                    Date tzfydatestart = contractparameter.getDate("fxyz_fydatestart");
                                    Date tzfydateend = contractparameter.getDate("fxyz_fydateend");
                                    Date htfydatestart = conventionalcontract.getDate("fxyz_fydatestart");
                                    Date htfydateend = conventionalcontract.getDate("fxyz_fydateend");
                                    // Puts back the period that the most recent audit backed up,
                                    // on the ledger and on the contract each from its own backup
                                    // fields.
                                    contractparameter.set("fxyz_fksqdaterangestart", tzfydatestart);
                                    contractparameter.set("fxyz_fksqdaterangeend", tzfydateend);
                                    conventionalcontract.set("fxyz_fksqdaterangestart", htfydatestart);
                                    conventionalcontract.set("fxyz_fksqdaterangeend", htfydateend);
                                } else {
                                    // Mirror of the audit branch for a paid amount of zero or
                                    // less: only the unpaid amounts and deductions are reduced.
                                    conventionalcontract.set("fxyz_unpaidamount", conventionalcontract.getBigDecimal("fxyz_unpaidamount").subtract(unpaidamount));
                                    conventionalcontract.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction").subtract(deductions).subtract(sumtaxdeductiontax));
                                    conventionalcontract.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid").subtract(unpaidamount));
                                    contractparameter.set("fxyz_deduction", conventionalcontract.getBigDecimal("fxyz_deduction"));
                                    contractparameter.set("fxyz_paymentunpaid", conventionalcontract.getBigDecimal("fxyz_paymentunpaid"));
                                }
                                break;
                        }
                    }
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                }
            }
        }

    }
}
