/*
 * Checks contract-type "A" bills before a submit. Their header's settlement adjustment including
 * tax must equal the sum of the apportioned amounts including tax over the budget allocation rows,
 * or the operation is cancelled. When the two match, the gap between the header's tax-exclusive
 * settlement and the sum of the rows' tax-exclusive amounts goes onto the last row. The
 * tax-exclusive rows then add up to the header. Bills of any other type pass unchecked.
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

public class ContractEndCheckOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Loads the header amounts, the allocation entry with its row sequence and the type code,
     * which the submit check reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_settlementadjustment");
        e.getFieldKeys().add("fxyz_settlementnotax");
        e.getFieldKeys().add("fxyz_budgetallocat");
        e.getFieldKeys().add("fxyz_budgetallocat.seq");
        e.getFieldKeys().add("fxyz_apportamount");
        e.getFieldKeys().add("fxyz_apportnoamount");
        e.getFieldKeys().add("fxyz_contacttype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if(StringUtils.equals("submit",operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String contacttype = bill.getString("fxyz_contacttype");
                // Only type "A" is checked; any other code, including null, skips the whole block.
                if("A".equals(contacttype)){
                    BigDecimal settlementadjustment = bill.getBigDecimal("fxyz_settlementadjustment");
                    BigDecimal settlementnotax = bill.getBigDecimal("fxyz_settlementnotax");
                    DynamicObjectCollection budgetallocat = bill.getDynamicObjectCollection("fxyz_budgetallocat");
                    ArrayList<BigDecimal> changeamount = new ArrayList<>();
                    ArrayList<BigDecimal> changenotax = new ArrayList<>();
                    // Collects both apportioned amounts of every row so each list can be summed
                    // separately.
                    for (DynamicObject dynamicObject : budgetallocat) {
                        BigDecimal apportamount = dynamicObject.getBigDecimal("fxyz_apportamount");
                        BigDecimal apportnoamount = dynamicObject.getBigDecimal("fxyz_apportnoamount");
                        changeamount.add(apportamount);
                        changenotax.add(apportnoamount);
                    }
                    //分摊调整金额(含税)合计值
                    BigDecimal sumChange = changeamount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    //分摊调整金额(不含税)合计值
                    BigDecimal sumChangeNoTax = changenotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    // A null header adjustment counts as zero, so a bill with no allocation rows,
                    // whose sums are zero, passes this check.
                    settlementadjustment = settlementadjustment == null ? BigDecimal.ZERO :settlementadjustment;
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal; any other
                    // difference cancels.
                    if(settlementadjustment.compareTo(sumChange) != 0){
                        e.setCancel(true);
                        e.setCancelMessage("“本次结算调整(含税)”与预算科目分摊页签中“分摊调整金额(含税)”合计值不相等，不允许提交");
                    }else {
                        //不含税差值，补到最后一行分录
                        BigDecimal dvalue = settlementnotax.subtract(sumChangeNoTax);
                        // Only the row whose seq equals the row count takes the difference, so
                        // this relies on seq running from 1 to the number of rows. Example: header
                        // 1000.00 and rows 333.33 + 333.33 + 333.33 = 999.99 give a difference of
                        // 0.01, and the last row becomes 333.34.
                        for (DynamicObject dynamicObject : budgetallocat) {
                            int seq = dynamicObject.getInt("seq");
                            if(seq == budgetallocat.size()){
                                BigDecimal srcapportnoamount = dynamicObject.getBigDecimal("fxyz_apportnoamount");
                                dynamicObject.set("fxyz_apportnoamount",srcapportnoamount.add(dvalue));
                            }
                        }
                        // Puts the adjusted entry back on the bill, so the changed last row
                        // travels with the bill through the submit.
                        bill.set("fxyz_budgetallocat",budgetallocat);
                    }
                }

            }
        }

    }
}
