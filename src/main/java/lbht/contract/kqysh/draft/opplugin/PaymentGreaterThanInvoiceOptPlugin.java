/*
 * Before a payment bill's submit runs, each bill with invoice rows has its amount payable compared
 * with the sum of those rows' tax-inclusive amounts. A payable above that sum cancels the submit
 * with a message. Bills without invoice rows pass unchecked.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 付款单提交时，待付金额超出发票含税金额合计则阻止提交
 */
public class PaymentGreaterThanInvoiceOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 待付金额
        e.getFieldKeys().add("fxyz_amountpayables");
        // 发票分录
        e.getFieldKeys().add("fxyz_invoiceentry");
        // 开票金额（含税）
        e.getFieldKeys().add("fxyz_totaloftaxamount");
        // 累计冲回金额
        e.getFieldKeys().add("fxyz_suloanreversal");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 仅在提交时校验
        if (e.getOperationKey().equals("submit")) {
            DynamicObject[] data = e.getDataEntities();
            for (DynamicObject bill : data) {
            // 累计本次付款
            BigDecimal fxyzAmountpayables = bill.getBigDecimal("fxyz_amountpayables");
            // 累计冲回金额
            BigDecimal fxyzSuloanreversal = bill.getBigDecimal("fxyz_suloanreversal");
            // 发票信息分录
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("fxyz_invoiceentry");
            //  开票金额（含税）
            if (rows.size() != 0) {
                // The running total starts at zero and adds each row's fxyz_totaloftaxamount.
                BigDecimal invoiceTotal = new BigDecimal("0");
                for (DynamicObject row : rows) {
                    BigDecimal fxyzTotaloftaxamount = row.getBigDecimal("fxyz_totaloftaxamount");
                    invoiceTotal = invoiceTotal.add(fxyzTotaloftaxamount);
                }
                // Only a strictly greater payable cancels; a payable equal to the invoice total
                // passes.
                if (fxyzAmountpayables.compareTo(invoiceTotal) > 0) {
                    // The reported excess also adds the accumulated reversal amount. For example,
                    // payable 1200, invoices 500 and 400, and reversal 100 give 1200 > 900, and
                    // the message shows 400.00.
                    BigDecimal excess = fxyzSuloanreversal.add(fxyzAmountpayables).subtract(invoiceTotal);
                    // 取消操作并提示错误信息
                    e.setCancel(true);
                    // The amount is rounded half up to two decimals for the message only.
                    e.setCancelMessage("【收款信息列表】“按合同申请金额”超出发票金额:" + excess.setScale(2, BigDecimal.ROUND_HALF_UP) + "，请检查！");
                }
            }
            }
        }
    }
}
