/*
 * Guards the push operation on a payment request bill form and cancels it, with a tip, when the
 * bill may not be pushed to a payment bill. The check applies only when fxyz_combofield is "0" or
 * "1". The bill must then be in status "C", and a bill with a zero unpaid amount is blocked. The
 * message differs depending on whether fxyz_suloanreversal is zero or positive.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * @description：支付申请
 */
public class CheckNotAmountBillPlugin extends AbstractBillPlugIn {
    public static final String operate = "push";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source=(FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Operations other than the push key named by operate pass through without checks.
        if(StringUtils.equals(operate,operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String pushType = dataEntity.getString("fxyz_combofield");
            if("0".equals(pushType) || "1".equals(pushType)){
                String billstatus = dataEntity.getString("billstatus");
                if (billstatus.equals("C")) {
                    BigDecimal unpaidamount = dataEntity.getBigDecimal("fxyz_unpaidamount");
                    BigDecimal suloanreversal = dataEntity.getBigDecimal("fxyz_suloanreversal");
                    // Example: unpaid 0 and loan reversal 0 cancels with the fully-paid message;
                    // unpaid 0 and reversal 50 cancels with the fully-written-off-by-loan message;
                    // any nonzero unpaid amount lets the push continue.
                    if (suloanreversal.compareTo(BigDecimal.ZERO) == 0 && unpaidamount.compareTo(BigDecimal.ZERO) == 0) {
                        args.setCancel(true);
                        this.getView().showTipNotification("该单据已完全付款，不能下推付款单");
                    }
                    if (suloanreversal.compareTo(BigDecimal.ZERO) > 0 && unpaidamount.compareTo(BigDecimal.ZERO) == 0) {
                        args.setCancel(true);
                        this.getView().showTipNotification("该单据已被借款完全冲销，不能下推付款单");
                    }
                } else {
                    args.setCancel(true);
                    this.getView().showTipNotification("单据未审核，不能进行付款操作");

                }
            }
        }
    }
}
