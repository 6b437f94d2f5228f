/*
 * For change agreements (nature "0"), checks on submit that the post-change tax-inclusive amounts
 * of the subject-matter rows add up to the same total as the post-change tax-inclusive allocation
 * amounts, and cancels the submit if they differ. When they match, it works out the gap between
 * the summed tax-exclusive change amounts and the summed tax-exclusive allocation amounts. That
 * gap is added to the allocation row whose sequence number equals the row count, so the
 * tax-exclusive totals agree. This runs before the operation's transaction, so the adjustment is
 * made on the in-memory bill that the operation goes on to process.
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
 * @Description 校验变更后申请金额（含税）和变更后分摊金额（含税）合计值是否相同
 */
public class ContractChangeCheckOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_bdw");
        e.getFieldKeys().add("fxyz_requestedamounta");
        e.getFieldKeys().add("fxyz_changeamountnotax");
        e.getFieldKeys().add("fxyz_budgetallocat");
        e.getFieldKeys().add("fxyz_apportamounttax");
        e.getFieldKeys().add("fxyz_shareamountnotax");
        // The allocation entry's seq is loaded so that the last allocation row can be found below.
        e.getFieldKeys().add("fxyz_budgetallocat.seq");
        e.getFieldKeys().add("fxyz_natureofcontract");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("submit",operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                //合同性质为“0-变更协议”
                String natureofcontract = bill.getString("fxyz_natureofcontract");
                //01、标的物明细变更后申请金额（含税）合计需等于预算科目分摊变更后分摊金额（含税）合计
                if ("0".equals(natureofcontract)) {
                    DynamicObjectCollection bdw = bill.getDynamicObjectCollection("fxyz_bdw");
                    ArrayList<BigDecimal> afterChangeAmount = new ArrayList<>();
                    ArrayList<BigDecimal> changeAmountnotax = new ArrayList<>();
                    for(DynamicObject dynamicObject : bdw){
                        BigDecimal requestedamounta = dynamicObject.getBigDecimal("fxyz_requestedamounta");  //变更后申请金额（含税）
                        BigDecimal changeamountnotax = dynamicObject.getBigDecimal("fxyz_changeamountnotax");  //本次变更金额（不含税）
                        afterChangeAmount.add(requestedamounta);
                        changeAmountnotax.add(changeamountnotax);
                    }
                    //变更后含税总价
                    BigDecimal afterSum = afterChangeAmount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //本次变更金额（不含税）
                    BigDecimal afterchangesum = changeAmountnotax.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //变更后分摊金额（含税）合计值
                    DynamicObjectCollection budgetallocat = bill.getDynamicObjectCollection("fxyz_budgetallocat");
                    ArrayList<BigDecimal> afterShareAmount = new ArrayList<>();
                    ArrayList<BigDecimal> shareamount = new ArrayList<>();
                    for(DynamicObject dynamicObject : budgetallocat){
                        BigDecimal apportamounttax = dynamicObject.getBigDecimal("fxyz_apportamounttax");
                        BigDecimal shareamountnotax = dynamicObject.getBigDecimal("fxyz_shareamountnotax");
                        afterShareAmount.add(apportamounttax);
                        shareamount.add(shareamountnotax);
                    }
                    BigDecimal afterShare = afterShareAmount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
                    //分摊金额（不含税）
                    BigDecimal sharenotax = shareamount.stream().reduce(BigDecimal.ZERO,BigDecimal::add);

                    // compareTo ignores scale, so 100.0 and 100.00 count as equal here, which
                    // BigDecimal.equals would not.
                    if(afterSum.compareTo(afterShare) != 0) {
                        // Cancelling leaves the tax-exclusive amounts untouched, since the
                        // adjustment happens only in the else branch.
                        e.setCancel(true);
                        e.setCancelMessage("标的物明细页签中“变更后申请金额（含税）”与预算科目分摊页签中“变更后分摊金额（含税）”合计值不相等，不允许提交");
                    }else{
                        //差值
                        BigDecimal dvalue = afterchangesum.subtract(sharenotax);
                        //将不含税差值补到预算科目分摊的最后一行
                        for(DynamicObject dynamicObject : budgetallocat){
                            int seq = dynamicObject.getInt("seq");
                            // Relies on seq running from 1 to n, so the row whose seq equals the
                            // size is the final one. With an empty allocation entry nothing is
                            // adjusted and the gap is dropped.
                            if(seq == budgetallocat.size()){
                                BigDecimal srcshareamountnotax = dynamicObject.getBigDecimal("fxyz_shareamountnotax");
                                dynamicObject.set("fxyz_shareamountnotax",srcshareamountnotax.add(dvalue));
                            }
                        }
                        // Sets the same collection back on the bill after its rows were changed in
                        // place.
                        bill.set("fxyz_budgetallocat", budgetallocat);
                    }
                }
            }

        }
    }
}
