/*
 * Blocks the submit of type "A" contracts whose amounts would fall below what has already been
 * requested. Before the submit transaction runs, each bill gets two checks. First, when the
 * current change amount is negative, the summed post-change requested amounts of the
 * subject-matter rows must not be less than the accumulated requested amount. Second, the
 * tax-inclusive allocation amounts dated before the year-end cutoff from getCurrYearLast must add
 * up to at least that accumulated amount. The field keys registered in onPreparePropertys are the
 * ones these checks read.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class CheckAccumulateReqAmountOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_conchangeamount");
        e.getFieldKeys().add("fxyz_bdw");
        e.getFieldKeys().add("fxyz_requestedamounta");
        e.getFieldKeys().add("fxyz_requestedamount");
        e.getFieldKeys().add("fxyz_sumrequestedam");
        e.getFieldKeys().add("fxyz_apportamounttax");
        e.getFieldKeys().add("fxyz_budgetallocat");
        e.getFieldKeys().add("fxyz_apportmonth");
        e.getFieldKeys().add("fxyz_contacttype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //若合同类型为“A”，提交时进行如下校验
        if (e.getOperationKey().equals("submit")) {
            DynamicObject[] bills = e.getDataEntities();
            // Computed once per operation and shared by every bill in the batch.
            Date currYearLast = this.getCurrYearLast();
            for (DynamicObject bill : bills) {
                //01、变更后申请金额（含税）合计不能小于累计已申请金额
                String contacttype = bill.getString("fxyz_contacttype");
                BigDecimal requestedamount = bill.getBigDecimal("fxyz_requestedamount"); //累计已申请金额
                BigDecimal conchangeamount = bill.getBigDecimal("fxyz_conchangeamount");  //合同本次变更金额
                // The second check below sits inside this branch too, so bills of other contract
                // types skip both checks.
                if ("A".equals(contacttype)) {
                    // 仅在本次变更金额为负数时校验
                    if(conchangeamount.compareTo(BigDecimal.ZERO) < 0){
                        DynamicObjectCollection bdw = bill.getDynamicObjectCollection("fxyz_bdw");
                        ArrayList<BigDecimal> amount = new ArrayList<>();
                        for(DynamicObject dynamicObject : bdw){
                            BigDecimal requestedamounta = dynamicObject.getBigDecimal("fxyz_requestedamounta");  //变更后申请金额（含税）
                            amount.add(requestedamounta);
                        }
                        //变更后申请金额（含税）合计
                        BigDecimal changeAmount = amount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                        // Cancels only when the accumulated amount is strictly greater. For
                        // example, accumulated 500 with rows of 300 and 150 (sum 450) cancels,
                        // while rows of 300 and 200 (sum 500) pass.
                        if(requestedamount.compareTo(changeAmount) > 0){
                            // setCancel is set on the operation args, not on a single bill, so one
                            // failing bill cancels the submit for the whole batch.
                            e.setCancel(true);
                            e.setCancelMessage("标的物明细分录“变更后申请金额（含税）”小于该合同“累计已申请金额”，不允许发起变更");
                        }
                    }

                    //02、截止当年的变更后分摊金额（含税）合计不能小于累计已申请金额
                    BigDecimal apportamounttax = BigDecimal.ZERO;
                    DynamicObjectCollection budgetallocats = bill.getDynamicObjectCollection("fxyz_budgetallocat");
                    for (DynamicObject budgetallocat : budgetallocats) {
                        Date apportmonth = budgetallocat.getDate("fxyz_apportmonth");
                        // before is strict, so a row dated exactly at the cutoff instant is left
                        // out of the sum.
                        if (apportmonth.before(currYearLast)) {
                            apportamounttax = apportamounttax.add(budgetallocat.getBigDecimal("fxyz_apportamounttax"));  //变更后分摊金额（含税）
                        }
                    }
                    // Runs whatever the sign of the change amount. An empty allocation entry sums
                    // to zero, so any positive accumulated amount cancels.
                    if (apportamounttax.compareTo(requestedamount) < 0) {
                        e.setCancel(true);
                        e.setCancelMessage("变更后截止当年预算科目分摊总额不能小于已发起付款申请总额！");
                    }
                }
            }
        }
    }

    /**
     * Clearing the calendar and setting only the year gives 1 January at 00:00:00. Rolling
     * DAY_OF_YEAR back by one wraps within the same year instead of moving into the previous one.
     * The result is therefore the last day of the current year at 00:00:00.
     */
    public Date getCurrYearLast() {
        Calendar currCal = Calendar.getInstance();
        int currentYear = currCal.get(Calendar.YEAR);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, currentYear);
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        Date currYearLast = calendar.getTime();
        return currYearLast;
    }

}
