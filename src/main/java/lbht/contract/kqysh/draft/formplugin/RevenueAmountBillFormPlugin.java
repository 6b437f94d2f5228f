/*
 * Guards submission from the payment request list. The department filter defaults to the current
 * user's departments. Before a submit, each selected bill is reloaded and checked. A bill of push
 * type "1" whose allocation rows all point to status "C" revenue expense items must carry a
 * non-zero revenue amount. Otherwise the submit is cancelled with an error naming that bill.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class RevenueAmountBillFormPlugin extends AbstractListPlugin {

    /**
     * Only an operation whose key equals this value triggers the revenue amount check in
     * beforeDoOperation.
     */
    public static final String operate = "submit";
    public static final String incomeamount = "fxyz_revamount"; // 收入金额字段标识
    /**
     * Combo field holding the push type; only the value "1" leads to the revenue check.
     */
    public static final String pushtype = "fxyz_combofield";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterColumn departmentfilter = args.getFilterColumn("fxyz_dept.name");
        Set<String> orgIds = new HashSet<>();
        // Department ids go into a set, so a department listed twice for the user appears once
        // among the filter defaults.
        DynamicObjectCollection userDepts = UserServiceHelper.getCurrentUserDepts("id", false);
        for (DynamicObject userDept : userDepts) {
            orgIds.add(userDept.getString("id"));
        }
        departmentfilter.setDefaultValues(orgIds.toArray());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate ope = (FormOperate) args.getSource();
        // 仅当操作标识为submit工作流（提交） 操作时才执行校验

        if (StringUtils.equals(ope.getOperateKey(), operate)) {
            // Queried once per submit rather than once per selected row, so every bill is compared
            // against the same set of numbers.
            DynamicObjectCollection revenueItems = QueryServiceHelper.query("fxyz_expenseitemrevexp", "number", new QFilter[]{new QFilter("status", "=", "C")});
            Set<String> revenueNumbers = new HashSet<>();
            for (DynamicObject revenueItem : revenueItems) {
                String value = revenueItem.getString("number");
                revenueNumbers.add(value);
            }
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // With nothing selected, the submit goes ahead without any check.
            if (selectedRows != null && selectedRows.size() > 0) {
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    // Each selected row is loaded again by its primary key, so the check sees the
                    // stored bill rather than the list columns.
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    // 按主键加载当前单据
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fxyz_paymentreq");
                    // 获取收入金额字段值
                    BigDecimal revamount = loadSingle.getBigDecimal(incomeamount);
                    String type = loadSingle.getString(pushtype);
                    // Bills of any other push type, or with no allocation rows, skip the check
                    // entirely.
                    if ("1".equals(type)) {
                        DynamicObjectCollection accountalentry = loadSingle.getDynamicObjectCollection("fxyz_accountalentry");
                        List<String> accountNumbers = new ArrayList<>();
                        if (accountalentry != null && accountalentry.size() > 0) {
                            for (DynamicObject entrydata : accountalentry) {
                                DynamicObject account = entrydata.getDynamicObject("fxyz_allocationaccount");
                                // A row with no account has no revenue account, so no amount is required.
                                accountNumbers.add(account == null ? null : account.getString("number"));
                            }
                            // Holds only when every allocation account number is a revenue item
                            // number. For example, accounts A and B pass against {A, B, C}, while
                            // a row with account D makes this bill skip the amount check.
                            if (revenueNumbers.containsAll(accountNumbers)) {
                                this.getView().setVisible(true, incomeamount);


                                // compareTo treats 0 and 0.00 alike as zero. Cancelling here stops
                                // the submit for all selected rows, yet the loop still goes on and
                                // reports any further failing bills.
                                if (revamount.compareTo(BigDecimal.ZERO) == 0) {
                                    // 校验失败提示
                                    this.getView().showErrorNotification("单据编号为" + listSelectedRow.getBillNo() + "的分录行没有请填写收入金额，不允许提交");
                                    // 关键：设置操作取消标识
                                    args.setCancel(true);
                                }

                            }
                        }
                    }

                }
            }

        }
    }
}
