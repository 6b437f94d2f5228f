/*
 * Blocks submission of an automatically pushed payment request when its regular contract has a
 * budget subject flagged as over budget and the money already asked for exceeds the tax-inclusive
 * allocations of earlier years. onPreparePropertys asks for the contract reference, total amount
 * and push-type fields so they are loaded for the operation. beforeExecuteOperationTransaction
 * finds the regular contract by contract number and asks BudgetIsBeyondHelper which budget
 * subjects are over budget. It then hands that map to budgetHandle, which does the amount test and
 * cancels the operation with a message.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.kqysh.draft.business.BudgetIsBeyondHelper;

public class PaymentIsBudgetOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_contractnum");
        e.getFieldKeys().add("fxyz_totalamount");
        e.getFieldKeys().add("fxyz_combofield");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if(e.getOperationKey().equals("submit")){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String pushType = bill.getString("fxyz_combofield");
                DynamicObject contractnum = bill.getDynamicObject("fxyz_contractnum"); // 合同编号
                String number = contractnum == null ? null : contractnum.getString("fxyz_contractno"); //合同编号
                // Bills without a contract still run this lookup with a null number, but the check
                // below skips them because contractnum is null.
                QFilter q1 = new QFilter("fxyz_contractno", "=", number);
                DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", new QFilter[]{q1});
                if (contractnum != null && conventionalcontract != null) {//常规合同
                    String contractId = String.valueOf(conventionalcontract.getLong("id"));
                    String billId = String.valueOf(bill.getLong("id")); //付款申请单id
                    // Only a push-type value of "0" is checked; any other value submits without a
                    // budget test.
                    if ("0".equals(pushType)) {// 自动下推
                        //判断预算是否超预算
                        Map<String, Boolean> isbeyond = BudgetIsBeyondHelper.isbeyond("fxyz_conventionalcontract", contractId);
                        budgetHandle(e, bill, conventionalcontract, isbeyond);
                    }
                }
            }
        }


    }
    private void budgetHandle(BeforeOperationArgs e, DynamicObject bill, DynamicObject conventionalcontract,Map<String ,Boolean> isbeyond) {
        Set<String> budgetNames = isbeyond.keySet();
        for (String budgetName: budgetNames) {
            Boolean beyond = isbeyond.get(budgetName);
            // Only subjects mapped to true are tested, each with the same contract figures, so
            // when several fail the cancel message is overwritten and names the last one reached.
            if (beyond) {
                BigDecimal totalamount = bill.getBigDecimal("fxyz_totalamount"); //累计付款申请总金额
                BigDecimal requestedamount = conventionalcontract.getBigDecimal("fxyz_requestedamount"); //拟付款申请总金额
                requestedamount = requestedamount == null ? BigDecimal.ZERO : requestedamount;
                //预算科目分摊明细中分摊月份年份小于当前系统年份的含税金额合计
                BigDecimal pastAmount = new BigDecimal(0);
                DynamicObjectCollection budgetallocat = conventionalcontract.getDynamicObjectCollection("fxyz_budgetallocat");// 预算科目分摊明细
                for (DynamicObject dynamicObject : budgetallocat) {
                    // 判断日期年份和当前日期的年份 判断小于
                    Calendar calendar = Calendar.getInstance();
                    int nowYear = calendar.get(Calendar.YEAR); //系统当前年份
                    Date apportmonth = dynamicObject.getDate("fxyz_apportmonth");
                    calendar.setTime(apportmonth);
                    int year = calendar.get(Calendar.YEAR);
                    // Only allocation rows dated in a year before the current system year add to
                    // the past amount; rows of the current or later years are ignored.
                    if (year < nowYear) {
                        pastAmount = pastAmount.add(dynamicObject.getBigDecimal("fxyz_apportamounttax"));
                    }
                }
                // 判断拟付款总金额 + 累计付款申请总金额 比较
                if (requestedamount.add(totalamount).compareTo(pastAmount) > 0) {
                    e.setCancel(true);
                    e.setCancelMessage("预算科目分摊分录中”"+ budgetName +"“的预算科目超预算，请先追加预算！");
                }

            }
        }

    }

}
