/*
 * After a payment request is audited or unaudited, moves its payable amount into, or back out of,
 * the running payment totals of the matching regular contract and of the payment-parameter record
 * with the same contract number. onPreparePropertys loads the bill fields that are read later, and
 * afterExecuteOperationTransaction acts only on bills whose payable amount equals their
 * accumulated directly paid amount. Both records are loaded by contract number and their totals
 * are recomputed in memory. The payment-info row carrying this bill's number gets its paid amount
 * set or cleared, and the contract is written before the parameter record. Audit and unaudit use
 * mirrored formulas, so unaudit undoes audit only if the bill's amounts are unchanged in between.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PaymentLoanReversalOptPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds the payable, paid and deduction amounts, the bill number and the contract reference to
     * the loaded fields, since the handler below reads all of them from each bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_amountpayables");
        e.getFieldKeys().add("fxyz_accpaidamount");
        e.getFieldKeys().add("fxyz_deductions");
        e.getFieldKeys().add("fxyz_contractnum");// 合同编号

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Any other operation key passes through without touching contracts.
        if(StringUtils.equals("audit", operationKey) || StringUtils.equals("unaudit", operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                BigDecimal amountpayables = bill.getBigDecimal("fxyz_amountpayables"); //应付金额
                BigDecimal accpaidamount = bill.getBigDecimal("fxyz_accpaidamount"); //累计直接已付款（含税）
                BigDecimal deductions = bill.getBigDecimal("fxyz_deductions"); //累计应扣款金额

                // compareTo ignores scale, so 100 and 100.00 count as equal; bills with any other
                // paid amount leave both records unchanged.
                if(amountpayables.compareTo(accpaidamount) == 0){
                    DynamicObject contractnum = bill.getDynamicObject("fxyz_contractnum"); // 合同编号
                    if (contractnum != null) {
                        String contractno = contractnum.getString("fxyz_contractno");
                        QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
                        // Only the listed properties are requested; every contract field read or
                        // set below is among them.
                        DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
                                "fxyz_sumamountpaid,fxyz_paidproportion,fxyz_totalamount,fxyz_unpaidamount,fxyz_paymentunpaid,fxyz_deduction", new QFilter[]{q1});
                        if(conventionalcontract!=null){
                            QFilter q2 = new QFilter("fxyz_contractno", "=", contractno);
                            // The update happens only when both the contract and this parameter
                            // record exist; if either is missing, neither is changed.
                            DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
                                    "fxyz_paidamount,fxyz_paymentinfor,fxyz_payno,fxyz_sumamountpaid,fxyz_paidproportion,fxyz_paymentunpaid,fxyz_deduction",new QFilter[]{q2});
                            if(contractparameter!=null){
                                DynamicObjectCollection paymentinfor = contractparameter.getDynamicObjectCollection("fxyz_paymentinfor");
                                BigDecimal sumamountpaid = conventionalcontract.getBigDecimal("fxyz_sumamountpaid");
                                BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                                BigDecimal unpaidamount = conventionalcontract.getBigDecimal("fxyz_unpaidamount");

                                BigDecimal paymentunpaid = conventionalcontract.getBigDecimal("fxyz_paymentunpaid");
                                BigDecimal deduction = conventionalcontract.getBigDecimal("fxyz_deduction");


                                switch (operationKey){
                                    // Example: paid so far 200, payable 100, contract total 1000,
                                    // not yet requested 800, unpaid 800, contract deductions 10
                                    // and bill deductions 5 give 300, 0.3000, 700, 700 and 15.
                                    case "audit":
                                         //常规合同累计已付款金额 = 累计已付款金额 + 应付款金额
                                         BigDecimal newSumPaid = sumamountpaid.add(amountpayables);
                                         //常规合同累计已付款占比 = 累计已付款金额 / 累计合同总金额
                                         BigDecimal newPaidProportion = newSumPaid.divide(totalamount, 4, RoundingMode.HALF_UP);
                                        //常规合同未请款金额 = 未请款金额 - 应付款金额
                                         BigDecimal newUnpaidAmount = unpaidamount.subtract(amountpayables);
                                        //常规合同未付款金额 = 未付款金额 - 应付款金额
                                         BigDecimal newPaymentUnpaid = paymentunpaid.subtract(amountpayables);
                                         //常规合同累计扣款金额 = 累计扣款金额 + 累计应扣款金额
                                         BigDecimal newDeduction = deduction.add(deductions);

                                        //常规合同 累计已付款金额(不含税)、累计已付款金额占比、未请款金额、未付款金额（含税）累计扣款金额
                                        conventionalcontract.set("fxyz_sumamountpaid",newSumPaid);
                                        // The proportion keeps four decimals rounded half-up, so a
                                        // third of the total becomes 0.3333; a zero contract total
                                        // makes the divide throw before any field is set.
                                        conventionalcontract.set("fxyz_paidproportion",newPaidProportion);
                                        conventionalcontract.set("fxyz_unpaidamount",newUnpaidAmount);
                                        conventionalcontract.set("fxyz_paymentunpaid", newPaymentUnpaid);
                                        conventionalcontract.set("fxyz_deduction", newDeduction);
                                        //资金付款管理参数 累计已付款金额(不含税)、累计已付款占比、未付款金额（含税）、累计扣款金额
                                        contractparameter.set("fxyz_sumamountpaid",newSumPaid);
                                        // The parameter record mirrors the contract's new figures
                                        // except the not-yet-requested amount, which is kept only
                                        // on the contract.
                                        contractparameter.set("fxyz_paidproportion",newPaidProportion);
                                        contractparameter.set("fxyz_paymentunpaid", newPaymentUnpaid);
                                        contractparameter.set("fxyz_deduction", newDeduction);
                                        //付款信息 已付款金额
                                        for (DynamicObject dynamicObject : paymentinfor) {
                                            // Every payment-info row whose payment number equals
                                            // this bill's number gets the bill's accumulated paid
                                            // amount; rows of other bills keep theirs.
                                            String payno = dynamicObject.getString("fxyz_payno");
                                            if (payno.equals(bill.getString("billno"))) {
                                                dynamicObject.set("fxyz_paidamount", accpaidamount);
                                            }
                                        }

                                        break;
                                    // Unaudit applies each audit formula in reverse: from 300
                                    // paid, payable 100 and total 1000 it returns to 200 and
                                    // 0.2000, and the other totals move back by the same amounts.
                                    case "unaudit":
                                        //常规合同累计已付款金额 = 累计已付款金额 -应付金额
                                         BigDecimal revertedSumPaid = sumamountpaid.subtract(amountpayables);
                                        //累计已付款占比= 常规合同的累计已付款金额 / 常规合同的累计合同总金额
                                         BigDecimal revertedPaidProportion = revertedSumPaid.divide(totalamount, 4, RoundingMode.HALF_UP);
                                        //未请款金额 = 未请款金额 + 应付金额
                                         BigDecimal revertedUnpaidAmount = unpaidamount.add(amountpayables);
                                        // 未付款金额（含税）+= 应付金额
                                         BigDecimal revertedPaymentUnpaid = paymentunpaid.add(amountpayables);
                                        // 累计扣款金额= 累计扣款金额 – 累计应扣款金额
                                         BigDecimal revertedDeduction = deduction.subtract(deductions);

                                        //常规合同 累计已付款金额(不含税)、累计已付款金额占比、未请款金额、未付款金额（含税）累计扣款金额
                                        conventionalcontract.set("fxyz_sumamountpaid",revertedSumPaid);
                                        conventionalcontract.set("fxyz_paidproportion",revertedPaidProportion);
                                        conventionalcontract.set("fxyz_unpaidamount",revertedUnpaidAmount);
                                        conventionalcontract.set("fxyz_paymentunpaid", revertedPaymentUnpaid);
                                        conventionalcontract.set("fxyz_deduction", revertedDeduction);

                                        //资金付款管理参数 累计已付款金额(不含税)、累计已付款占比、未付款金额（含税）、累计扣款金额
                                        contractparameter.set("fxyz_sumamountpaid",revertedSumPaid);
                                        contractparameter.set("fxyz_paidproportion",revertedPaidProportion);
                                        contractparameter.set("fxyz_paymentunpaid", revertedPaymentUnpaid);
                                        contractparameter.set("fxyz_deduction", revertedDeduction);

                                        //付款信息 已付款金额
                                        for (DynamicObject dynamicObject : paymentinfor) {
                                            String payno = dynamicObject.getString("fxyz_payno");
                                            if (payno.equals(bill.getString("billno"))) {
                                                // The paid amount of this bill's row is cleared to
                                                // zero rather than restored to any earlier value.
                                                dynamicObject.set("fxyz_paidamount", BigDecimal.ZERO);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The contract and then the parameter record are each written with
                                // a separate SaveServiceHelper.update call.
                                SaveServiceHelper.update(new DynamicObject[] {conventionalcontract});
                                contractparameter.set("fxyz_paymentinfor", paymentinfor);
                                SaveServiceHelper.update(new DynamicObject[] {contractparameter});
                            }
                        }
                    }
                }
            }
        }
    }


}
