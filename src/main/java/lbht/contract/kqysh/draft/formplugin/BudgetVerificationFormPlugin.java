/*
 * Blocks the push operation on selected contracts whose budget check reports an overrun that
 * prior-year allocations do not cover. For each distinct selected primary key, it loads the
 * fxyz_conventionalcontract record and asks BudgetIsBeyondHelper.isbeyond for a flag per budget
 * name. For each flagged name, it compares the contract's requested amount with the sum of its
 * allocation rows dated before the current year. A failing comparison cancels the operation and
 * shows a tip naming the budget. Later names and contracts are still checked, so several tips can
 * appear.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.kqysh.draft.business.BudgetIsBeyondHelper;

public class BudgetVerificationFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (StringUtils.equals("push", operateKey)) {
            //获取用户已选中源单据数据
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            //获取合同
            Set<Long> contractIds = new HashSet<Long>();
            // The set stops a contract that appears in several selected rows from being loaded and
            // checked twice.
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                Long primaryKeyValue = (Long)listSelectedDatum.getPrimaryKeyValue();
                contractIds.add(primaryKeyValue);
            }
            for (Long contractId : contractIds) {
                DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(contractId, "fxyz_conventionalcontract");
                String id = String.valueOf(contractBill.getLong("id"));
                //校验预算
                Map<String, Boolean> isbeyond = BudgetIsBeyondHelper.isbeyond("fxyz_conventionalcontract", id);
                Set<String> budgetNames = isbeyond.keySet();
                for (String budgetName : budgetNames) {
                    Boolean beyond = isbeyond.get(budgetName);
                    if (beyond == true) {

                        //申请不含税金额
                        BigDecimal requestedamount = contractBill.getBigDecimal("fxyz_requestedamount");
                        requestedamount = requestedamount == null ? BigDecimal.ZERO : requestedamount;
                        //累计往年分摊金额
                        BigDecimal sumBeforeYear = new BigDecimal(0);
                        DynamicObjectCollection budgetallocat = contractBill.getDynamicObjectCollection("fxyz_budgetallocat");
                        for (DynamicObject dynamicObject : budgetallocat) {
                            Calendar calendar = Calendar.getInstance();
                            // The current year comes from the default calendar at check time.
                            // Allocations dated in that year or later are left out of the sum.
                            int nowYear = calendar.get(Calendar.YEAR);
                            Date apportmonth = dynamicObject.getDate("fxyz_apportmonth");
                            calendar.setTime(apportmonth);
                            int year = calendar.get(Calendar.YEAR);
                            if (year < nowYear) {
                                sumBeforeYear = sumBeforeYear.add(dynamicObject.getBigDecimal("fxyz_apportamounttax"));
                            }
                        }

                        //申请金额 >= 往年累计分摊金额 时取消操作并提示
                        if (requestedamount.compareTo(sumBeforeYear) >= 0) {
                            // With prior-year allocations of 300 and 200, a requested amount of
                            // 1000 gives 1000 >= 500 and cancels. With no prior-year rows the sum
                            // is 0, so any non-negative request cancels.
                            args.setCancel(true);
                            this.getView().showTipNotification("预算科目分摊分录中”" + budgetName + "“的预算科目超预算，请先追加预算！");
                            // The loop moves on to the other budget names after a cancel.
                            // setCancel is never set back to false, so one failing name cancels
                            // the push even when the others pass.
                            continue;
                        }

                    }
                }

            }

        }
    }
}
