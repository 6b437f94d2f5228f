/*
 * Guards the submission of payment requests against budget apportionment. On "submit", bills with
 * push type "0" are checked. The amount requested on the bill plus the amount already requested on
 * the audited contract must not exceed the sum of budget-subject apportionment rows up to the
 * current year. If the check fails, the whole operation is cancelled with a message that shows the
 * year's total and the excess. After submit or unsubmit succeeds, bills with push type "0" or "1"
 * get fxyz_doesitexist set to true or false. That flag is then written through a separate save
 * operation. onPreparePropertys loads every field that both steps read.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 本部收方金额分录分摊年度校验OP
 */
public class AmountOfAllocationYearCheckOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_totalamount");
        e.getFieldKeys().add("fxyz_combofield");
        e.getFieldKeys().add("fxyz_accountalentry");//收方预算科目分摊分录
        e.getFieldKeys().add("fxyz_apportimonth");//分摊月份
        e.getFieldKeys().add("fxyz_apportamounttax");//分摊金额（含税）
        e.getFieldKeys().add("fxyz_contractnum");//合同编号
        e.getFieldKeys().add("fxyz_requestedamount");//按合同申请金额（含税）(本次申请)
        e.getFieldKeys().add("fxyz_apportidamount");//按合同申请金额（不含税）(本次申请)
        e.getFieldKeys().add("fxyz_doesitexist");//付款申请单类型为支付预算内付款(在执行中)
    }

    /**
     * 提交付款申请单时校验合同申请金额之和，不能超过分摊科目截止本年的分摊金额之和
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Only "submit" is checked here, and every other operation key passes through.
        switch (e.getOperationKey()) {
            case "submit":
                for (DynamicObject bill : bills) {
                    String pushType = bill.getString("fxyz_combofield");
                    // The push type must be present. Bills with any value other than "0" skip the
                    // budget check.
                    if (pushType.equals("0")) {
                        BigDecimal reqAmount = bill.getBigDecimal("fxyz_totalamount");
                        BigDecimal requestnotax = bill.getBigDecimal("fxyz_requestedamount");
                        String number = bill.getDynamicObject("fxyz_contractnum").getString("fxyz_contractno");
                        QFilter q1 = new QFilter("fxyz_contractno", "=", number);
                        QFilter q2 = new QFilter("billstatus", "=", "C");
                        // Looks up the contract with the same contract number in status "C". Its
                        // fxyz_requestedamount serves as the amount already requested on the
                        // contract and its fxyz_taxrate as a fractional tax rate. A match is
                        // required, because its fields are read without a null check.
                        DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "fxyz_contractno,billstatus,fxyz_requestedamount,fxyz_taxrate", new QFilter[]{q1, q2});
                        BigDecimal requestedamount = conventionalcontract.getBigDecimal("fxyz_requestedamount");
                        Calendar calendar = Calendar.getInstance();
                        // The current year comes from the system clock. The same Calendar is then
                        // reused to read each row's apportionment year.
                        int nowYear = calendar.get(Calendar.YEAR);
                        DynamicObjectCollection budgetallocats = bill.getDynamicObjectCollection("fxyz_accountalentry");
                        ArrayList<BigDecimal> shareAmount = new ArrayList<>();
                        ArrayList<BigDecimal> shareAmountnotax = new ArrayList<>();
                        if (budgetallocats.size() != 0) {
                            for (DynamicObject budgetallocat : budgetallocats) {
                                Date apportmonth = budgetallocat.getDate("fxyz_apportimonth");
                                calendar.setTime(apportmonth);
                                int shareYear = calendar.get(Calendar.YEAR);
                                // Rows for the current or an earlier year are counted, and rows
                                // for any later year are left out.
                                if (nowYear >= shareYear) {
                                    //分摊年份<=当前年份
                                    BigDecimal apportamounttax = budgetallocat.getBigDecimal("fxyz_apportamounttax");//含税
                                    BigDecimal reqamountunrax = budgetallocat.getBigDecimal("fxyz_apportidamount");//不含税
                                    shareAmount.add(apportamounttax);
                                    shareAmountnotax.add(reqamountunrax);
                                }
                            }
                            // An empty list reduces to zero, which sends the check to the
                            // tax-exclusive branch below.
                            BigDecimal shareAmounts = shareAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                            BigDecimal shareAmountnotaxs = shareAmountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                            // A nonzero tax-inclusive total selects the tax-inclusive comparison.
                            // For example, 600 already requested plus 500 on this bill makes 1100.
                            // Against 1000 apportioned, that cancels with an excess of 100.00.
                            if (shareAmounts.compareTo(BigDecimal.ZERO) != 0) {
                                BigDecimal sumReqAmount = requestedamount.add(reqAmount);
                                if (sumReqAmount.compareTo(shareAmounts) > 0) {
                                    BigDecimal subtract = sumReqAmount.subtract(shareAmounts);
                                    e.setCancelMessage("收款方信息分录中的”按合同申请金额（含税）”+“合同累计已申请金额（含税）”的合计值，超过预算科目分摊中截止本年“分摊金额（含税）”合计！请结合实际业务数据，检查合同登记单上合同总金额、累计已申请金额、预算科目分摊金额截止本年合计值数据问题\n提示：本年度分摊金额（含税）合计值为："+shareAmounts.setScale(2, RoundingMode.HALF_UP)+"元，超额："+subtract.setScale(2, RoundingMode.HALF_UP)+"元。");
                                    // setCancel(true) stops the operation, so no bill in the batch
                                    // is submitted.
                                    e.setCancel(true);
                                }
                            } else {
                                BigDecimal reqnotax = BigDecimal.ZERO;
                                BigDecimal taxrate = conventionalcontract.getBigDecimal("fxyz_taxrate");
                                // Without a tax rate, the contract's requested amount is taken as
                                // already tax-exclusive. With a rate of 0.13, 1130 becomes 1130 /
                                // 1.13 = 1000.0000 at four decimals.
                                if (taxrate == null) {
                                    reqnotax = requestedamount;
                                } else {
                                    reqnotax = requestedamount.divide(new BigDecimal(1).add(taxrate), 4, RoundingMode.HALF_UP);
                                }
                                BigDecimal notaxamount = reqnotax.add(requestnotax);
                                BigDecimal subtract = notaxamount.subtract(shareAmountnotaxs);
                                // A small tolerance absorbs rounding from the division. An excess
                                // of 0.05 passes, while 0.10 cancels.
                                if (subtract.compareTo(BigDecimal.ZERO) > 0 && subtract.compareTo(new BigDecimal("0.09")) > 0) {
                                    e.setCancelMessage("收款方信息分录中的”按合同申请金额（不含税）”+“合同累计已申请金额（不含税）”的合计值，超过预算科目分摊中截止本年“分摊金额（不含税）”合计！请结合实际业务数据，检查合同登记单上合同总金额、累计已申请金额、预算科目分摊金额截止本年合计值数据问题\n提示：本年度分摊金额（不含税）合计值为："+shareAmountnotaxs.setScale(2, RoundingMode.HALF_UP)+"元，超额："+subtract.setScale(2, RoundingMode.HALF_UP)+"元。");
                                    e.setCancel(true);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Submit and unsubmit both maintain the same flag, so bills with other push types are
            // left untouched.
            if ("submit".equals(e.getOperationKey()) || "unsubmit".equals(e.getOperationKey())) {
                String pushType = bill.getString("fxyz_combofield");
                if (pushType.equals("0") || pushType.equals("1")) {
                    switch (e.getOperationKey()) {
                        case "submit":
                            bill.set("fxyz_doesitexist", true);
                            break;
                        case "unsubmit":
                            bill.set("fxyz_doesitexist", false);
                            break;
                        default:
                            break;
                    }
                    // This event runs after the operation's own save, so the changed flag is
                    // written by a separate save operation on the payment request form.
                    OperationServiceHelper.executeOperate("save", "fxyz_paymentreq", new DynamicObject[]{bill}, OperateOption.create());

                }
            }
        }

    }


}
