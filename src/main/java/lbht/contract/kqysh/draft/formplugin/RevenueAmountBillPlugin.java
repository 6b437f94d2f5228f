/*
 * Controls the revenue amount field on a single payment request bill. After data is bound, the
 * field is shown only when the bill needs a revenue amount. A submit evaluates that need again: it
 * hides the field when it is not needed, and cancels the submit when it is needed but zero. Both
 * paths rely on needsRevenueAmount, which queries the status "C" revenue expense items anew on
 * every call and compares them with the allocation rows in the current model.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RevenueAmountBillPlugin extends AbstractBillPlugIn {

    public static final String incomeamount = "fxyz_revamount"; // 收入金额字段标识
    public static final String operate = "submit";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding because needsRevenueAmount reads the push type and allocation rows
        // from the model.
        this.getView().setVisible(needsRevenueAmount() == 1, new String[]{"fxyz_revamount"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate ope = (FormOperate) args.getSource();
        // 仅当操作标识为submit工作流（提交） 操作时才执行校验
        if (StringUtils.equals(ope.getOperateKey(), operate)) {
            // 获取收入金额字段值
            BigDecimal revamount = (BigDecimal) this.getModel().getValue(incomeamount);
            // A zero revenue amount blocks submit only when needsRevenueAmount() returns 1.
            if (needsRevenueAmount() == 0) {
                // The need is re-evaluated at submit, so the field is hidden if the push type or
                // allocation rows changed after binding; the submit then goes ahead with any
                // amount.
                this.getView().setVisible(false, new String[]{"fxyz_revamount"});

            } else {
                // Zero is tested with compareTo, so 0.00 blocks the submit just like 0.
                this.getView().setVisible(true, new String[]{"fxyz_revamount"});
                // 校验收入金额是否为零
                if (revamount.compareTo(BigDecimal.ZERO) == 0) {
                    // 校验失败提示
                    this.getView().showErrorNotification("请填写收入金额");
                    // 关键：设置操作取消标识
                    args.setCancel(true);
                }
            }
        }
    }


    /**
     * Returns 1 only when the push type is "1", there is at least one allocation row, and every
     * row's account number is among the revenue item numbers; any other case gives 0. For example,
     * accounts A and B against revenue items {A, B, C} give 1.
     */
    private Integer needsRevenueAmount() {
        DynamicObjectCollection revenueItems = QueryServiceHelper.query("fxyz_expenseitemrevexp", "number", new QFilter[]{new QFilter("status", "=", "C")});
        Set<String> revenueNumbers = new HashSet<>();
        for (DynamicObject revenueItem : revenueItems) {
            String value = revenueItem.getString("number");
            revenueNumbers.add(value);
        }

        BillModel model = (BillModel) this.getModel();
        List<String> accountNumbers = new ArrayList<>();//勾选费用项目编号
        String type = (String) this.getModel().getValue("fxyz_combofield");
        // A bill with no push type selected never needs a revenue amount.
        if (type != null) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("fxyz_accountalentry");
            if (type.equals("1")) {
                for (DynamicObject entry : entryEntity) {
                    DynamicObject account = entry.getDynamicObject("fxyz_allocationaccount");
                    // A row with no account has no revenue account, so no amount is required.
                    accountNumbers.add(account == null ? null : account.getString("number"));
                }
                if (revenueNumbers.containsAll(accountNumbers)) {
                    // The size test is needed because containsAll on an empty list is always true,
                    // which would otherwise demand an amount for a bill with no allocation rows.
                    return entryEntity.size() == 0 ? 0 : 1;
                }

            }
        }

        return 0;
    }
}
