/*
 * For contracts of type "A", checks on submit that the tax-inclusive requested amounts of the
 * subject-matter rows add up to the same total as the tax-inclusive allocation amounts, and
 * cancels the submit if they do not. When they agree, it works out the difference between the
 * summed tax-exclusive requested amounts and the summed tax-exclusive allocation amounts. That
 * difference is added to the allocation row whose seq equals the row count, so the tax-exclusive
 * totals also agree. It runs before the operation's transaction, so the adjusted amount is part of
 * the bill the operation processes.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description 校验申请金额（含税）和分摊金额（含税）合计值是否相同
 */
public class ContractCheckOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_bdw");
        e.getFieldKeys().add("fxyz_requestedamounta");
        e.getFieldKeys().add("fxyz_requestedamountb");
        e.getFieldKeys().add("fxyz_budgetallocat");
        e.getFieldKeys().add("fxyz_apportamounttax");
        e.getFieldKeys().add("fxyz_apportamount");
        // The allocation entry's seq is loaded so that the last row can be located when the
        // difference is applied.
        e.getFieldKeys().add("fxyz_budgetallocat.seq");
        e.getFieldKeys().add("fxyz_contacttype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("submit",operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            // Bills are checked one at a time, but setCancel belongs to the operation args, so one
            // mismatching bill cancels the submit for the whole batch.
            for (DynamicObject bill : bills) {
                //标的物明细申请金额（含税）合计需等于预算科目分摊金额（含税）合计
                String contacttype = bill.getString("fxyz_contacttype");
                // 合同类型为“A”
                if("A".equals(contacttype)){
                    DynamicObjectCollection bdw = bill.getDynamicObjectCollection("fxyz_bdw");
                    ArrayList<BigDecimal> requestedAmount = new ArrayList<>();
                    ArrayList<BigDecimal> requestedAmountnotax = new ArrayList<>();
                    for(DynamicObject dynamicObject : bdw){
                        BigDecimal requestedamounta = dynamicObject.getBigDecimal("fxyz_requestedamounta");  //申请金额（含税）
                        BigDecimal requestedamountb = dynamicObject.getBigDecimal("fxyz_requestedamountb");  //申请金额（不含税）
                        requestedAmount.add(requestedamounta);
                        requestedAmountnotax.add(requestedamountb);
                    }
                    //申请金额（含税）
                    BigDecimal requestedSum = requestedAmount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //申请金额（不含税）
                    BigDecimal requestedSumnotax = requestedAmountnotax.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //预算科目分摊合计值
                    DynamicObjectCollection budgetallocat = bill.getDynamicObjectCollection("fxyz_budgetallocat");
                    ArrayList<BigDecimal> shareamounttax = new ArrayList<>();
                    ArrayList<BigDecimal> shareamount = new ArrayList<>();
                    for(DynamicObject dynamicObject : budgetallocat){
                        BigDecimal apportamounttax = dynamicObject.getBigDecimal("fxyz_apportamounttax");  //分摊金额（含税）
                        BigDecimal apportamount = dynamicObject.getBigDecimal("fxyz_apportamount");//分摊金额（不含税）
                        shareamounttax.add(apportamounttax);
                        shareamount.add(apportamount);
                    }
                    BigDecimal sharetax = shareamounttax.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //分摊金额（不含税）
                    BigDecimal sharenotax = shareamount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);

                    // compareTo ignores scale, so 100.0 and 100.00 are treated as equal.
                    if(requestedSum.compareTo(sharetax) != 0) {
                        e.setCancel(true);
                        e.setCancelMessage("标的物明细页签中“申请金额（含税）”与预算科目分摊页签中“分摊金额（含税）”合计值不相等，不允许提交");
                    }else{
                        //差值
                        BigDecimal dvalue = requestedSumnotax.subtract(sharenotax);
                        //将不含税差值补到预算科目分摊的最后一行
                        for(DynamicObject dynamicObject : budgetallocat){
                            int seq = dynamicObject.getInt("seq");
                            // Relies on seq running from 1 to n so that this picks the final row.
                            // An empty allocation entry leaves nothing to adjust and the
                            // difference is dropped.
                            if(seq == budgetallocat.size()){
                                BigDecimal srcapportamount = dynamicObject.getBigDecimal("fxyz_apportamount");
                                dynamicObject.set("fxyz_apportamount",srcapportamount.add(dvalue));
                            }
                        }
                        // Puts the same collection back on the bill after its last row was changed
                        // in place.
                        bill.set("fxyz_budgetallocat", budgetallocat);
                    }
                }
            }

        }
    }
}
