/*
 * Runs the payment-request checks from the list view, before push or submit, on every selected
 * row. Each row is loaded as an fxyz_paymentreq bill by its primary key. When its fxyz_combofield
 * is "0" or "1", push applies the status "C" and unpaid-amount rules, while submit requires a
 * non-empty kq_auditmessage. A failing row cancels the whole operation, but the loop goes on
 * checking later rows, so several tips can appear.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description：支付申请列表校验
 */
public class CheckNotAmountListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate ope=(FormOperate)args.getSource();
        if(StringUtils.equals(ope.getOperateKey(),"push") || StringUtils.equals(ope.getOperateKey(),"submit")){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                Object primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
                // Each selected row costs one load of the full bill from storage.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fxyz_paymentreq");
                String billstatus = bill.getString("billstatus");
                String pushType = bill.getString("fxyz_combofield");
                if ("0".equals(pushType) || "1".equals(pushType)) {
                    // A row whose fxyz_combofield is neither "0" nor "1" is skipped for both
                    // operations.
                    switch (ope.getOperateKey()) {
                        case "push":
                            if (billstatus.equals("C")) {
                                BigDecimal unpaidamount = bill.getBigDecimal("fxyz_unpaidamount");
                                BigDecimal suloanreversal = bill.getBigDecimal("fxyz_suloanreversal");
                                // Example: unpaid 0 with loan reversal 0 reports fully paid;
                                // unpaid 0 with reversal above 0 reports fully written off by
                                // loans; a nonzero unpaid amount passes.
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
                            break;
                        case "submit":
                            String auditmessage = bill.getString("kq_auditmessage");
                            // Submit is blocked when the launch note is null or empty; the bill's
                            // status is not checked for submit.
                            if(auditmessage ==null || "".equals(auditmessage)){
                                args.setCancel(true);
                                this.getView().showTipNotification("请填写发起说明后进行提交");
                            }
                            break;
                    }
                }
            }

        }
    }
}
