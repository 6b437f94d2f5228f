/*
 * On submit, checks every bill that is not a change contract and whose contract category is "A",
 * and cancels the operation when a check fails. The checks sum "申请金额（含税）" over the subject-matter
 * entry and compare the total with the payable amount, and also with the write-off amount when
 * push type is "0". They also require a payment time on each payment plan row. onPreparePropertys
 * lists every field these checks read. Each failure appends its message through earlierMessages,
 * so one cancel message can gather failures from several bills.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class ContractTypeAmountCheckOptPlugin extends AbstractOperationServicePlugIn {
    static final String submit = "submit";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // Fields the later event reads must be listed here to be loaded on the bills passed to
        // beforeExecuteOperationTransaction.
        e.getFieldKeys().add("fxyz_contacttype");//合同分类
        e.getFieldKeys().add("fxyz_combofield");//推送类型
        e.getFieldKeys().add("billno");//合同编号
        e.getFieldKeys().add("fxyz_amountfield4");//应付金额（含税）
        e.getFieldKeys().add("fxyz_amountfield5");//申请金额(含税)

        e.getFieldKeys().add("fxyz_bdw");//标的物信息分录
        e.getFieldKeys().add("fxyz_requestedamounta");//申请金额（含税）

        e.getFieldKeys().add("fxyz_thetemplatentry");//付款计划分录
        e.getFieldKeys().add("fxyz_paymenttime");//付款时间

        e.getFieldKeys().add("fxyz_changecontract");//是否为变更合同
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Only the submit operation is checked; any other operation key passes through untouched.
        if (operationKey.equals(submit)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                boolean changecontract = bill.getBoolean("fxyz_changecontract");
                // Change contracts skip every check below.
                if (!changecontract) {
                    String contactType = bill.getString("fxyz_contacttype");//合同分类
                    String pushType = bill.getString("fxyz_combofield");//推送类型
                    String billno = bill.getString("billno");//合同单据
                    BigDecimal yfamount = bill.getBigDecimal("fxyz_amountfield4");//合同附拆单-金额
                    BigDecimal cxamount = bill.getBigDecimal("fxyz_amountfield5");//付款申请金额(含税)
                    //标的物信息分录
                    DynamicObjectCollection bdws = bill.getDynamicObjectCollection("fxyz_bdw");
                    ArrayList<BigDecimal> requestedAmounts = new ArrayList<>();
                    for (DynamicObject bdw : bdws) {
                        BigDecimal requestedamounta = bdw.getBigDecimal("fxyz_requestedamounta");//申请金额（含税）
                        requestedAmounts.add(requestedamounta);
                    }
                    // The reduce starts from ZERO, so an empty entry gives a total of 0. For
                    // example, rows of 100.00 and 50.5 give 150.50.
                    BigDecimal requestedamountas = requestedAmounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add);//申请金额（含税）合计

                    if ("A".equals(contactType) && "0".equals(pushType)) {//下拉推送合同
                        // compareTo ignores scale, so 150.5 and 150.50 count as equal, where
                        // BigDecimal.equals would not.
                        if (requestedamountas.compareTo(cxamount) != 0) {
                            e.setCancel(true);
                            e.setCancelMessage(earlierMessages(e) + "单据编号为" + billno + "的合同，标的物明细分录的“申请金额（含税）”合计与费用申请分录的“冲销金额”合计不相等，不允许提交");
                        }
                        // For push type "0", both comparisons run, so one bill can add two
                        // messages.
                        checkPayableAmount(e, billno, yfamount, requestedamountas);
                    }

                    if ("A".equals(contactType) && "1".equals(pushType)) {//按计划合同拆分
                        checkPayableAmount(e, billno, yfamount, requestedamountas);
                    }
                    // This check covers category "A" under any push type, including types other
                    // than "0" and "1".
                    if ("A".equals(contactType)) {//付款计划分录付款时间不能为空
                        DynamicObjectCollection thetemplatentrys = bill.getDynamicObjectCollection("fxyz_thetemplatentry");
                        for (DynamicObject thetemplatentry : thetemplatentrys) {
                            Date paymenttime = thetemplatentry.getDate("fxyz_paymenttime");
                            if (paymenttime == null) {
                                e.setCancel(true);
                                e.setCancelMessage(earlierMessages(e) + "单据编号为" + billno + "的合同,付款计划分录中“付款时间”为空，不允许提交");
                                // Stops at the first empty row, so a bill adds at most one
                                // payment-time message however many rows are empty.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by both push types: cancels when the requested-amount total differs in value from the
     * payable amount read from fxyz_amountfield4.
     */
    private void checkPayableAmount(BeforeOperationArgs e, String billno, BigDecimal yfamount, BigDecimal requestedamountas) {
        if (requestedamountas.compareTo(yfamount) != 0) {
            e.setCancel(true);
            e.setCancelMessage(earlierMessages(e) + "单据编号为" + billno + "的合同，标的物明细分录的“申请金额（含税）”合计与付款计划分录中的“应付金额”合计不相等，不允许提交！");
        }
    }

    /** The messages already set by this submit, each followed by a line break, so every failure is shown. */
    private String earlierMessages(BeforeOperationArgs e) {
        return e.getCancelMessage() == null ? "" : e.getCancelMessage() + "\n";
    }
}
