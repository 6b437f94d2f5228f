/*
 * Recomputes the header totals each time a row is deleted from the fxyz_bdw entry, branching on
 * the contract type in fxyz_contacttype. For type "A" it sums the taxed amount, untaxed amount and
 * tax of the remaining rows into the header total fields, and derives the header tax rate from
 * them. When no row is left, it writes zeros. For type "B" it copies the first remaining row's tax
 * rate, as a fraction, into fxyz_taxrate, or writes zero. Any other type leaves the header
 * untouched.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ContractDeleteRowsFormPlugin extends AbstractFormPlugin {
    //合同对账单
    private static final String BDW_ENTRY = "fxyz_bdw";

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deletions in any other entry are ignored; only fxyz_bdw drives these totals.
        String name = e.getEntryProp().getName();
        if (name.equals(BDW_ENTRY)) {
            // This is read after the deletion, so the fxyz_bdw collection below holds only the
            // rows that remain.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            //合同类型
            String contacttype = dataEntity.getString("fxyz_contacttype");
            //收款/抵扣
            if("A".equals(contacttype)){
                //合同对账单 分录
                DynamicObjectCollection bdws = dataEntity.getDynamicObjectCollection("fxyz_bdw");
                // The two size checks exclude each other: a non-empty entry recomputes from its
                // rows, and an empty one resets every total to zero.
                if(bdws.size()!= 0){
                    //最终合计
                    ArrayList<BigDecimal> amounta = new ArrayList<>();//价税合计
                    ArrayList<BigDecimal> amountb = new ArrayList<>();//不含税金额
                    ArrayList<BigDecimal> amountc = new ArrayList<>();//税额
                    for (DynamicObject bdw : bdws) {
                        //集合 循环取值
                        //应请款（价税合计）
                        BigDecimal requestedamounta = bdw.getBigDecimal("fxyz_requestedamounta");
                        //应请款（不含税）
                        BigDecimal requestedamountb = bdw.getBigDecimal("fxyz_requestedamountb");
                        //税额
                        BigDecimal amountfield = bdw.getBigDecimal("fxyz_amountfield");
                        //加入集合
                        amounta.add(requestedamounta);
                        amountb.add(requestedamountb);
                        amountc.add(amountfield);
                    }
                    // Each list is folded starting from BigDecimal.ZERO, so two rows of 53.00
                    // taxed give suma 106.00.
                    BigDecimal suma = amounta.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal sumb = amountb.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal sumc = amountc.stream().reduce(BigDecimal.ZERO, BigDecimal::add);

                    //填值
                    //申请合计金额
                    getModel().setValue("fxyz_totalamount",suma);
                    //本次合计金额
                    getModel().setValue("fxyz_amount",sumb);
                    // The dynamic amount fields mirror the taxed and untaxed totals just written.
                    getModel().setValue("fxyz_dynamicamount",suma);
                    getModel().setValue("fxyz_dynamicamounts",sumb);
                    // The rate written next is the tax sum divided by the untaxed sum, rounded up
                    // at the tax sum's scale. So 6.00 over 100.00 gives 0.06, and 6.50 over 100.00
                    // gives 0.07. A zero untaxed sum yields zero instead of a division error.
                    getModel().setValue("fxyz_amountfield1",sumc);

                    //行税率和合计税率（不含税合计为零时税率为零）
                    getModel().setValue("fxyz_taxrate",sumb.signum() == 0 ? BigDecimal.ZERO : sumc.divide(sumb, RoundingMode.CEILING));
                }
                if(bdws.size()== 0){
                    getModel().setValue("fxyz_totalamount",BigDecimal.ZERO);
                    //本次合计金额
                    getModel().setValue("fxyz_amount",BigDecimal.ZERO);
                    getModel().setValue("fxyz_dynamicamount",BigDecimal.ZERO);
                    getModel().setValue("fxyz_dynamicamounts",BigDecimal.ZERO);
                    getModel().setValue("fxyz_amountfield1",BigDecimal.ZERO);
                    //行税率和合计税率
                    getModel().setValue("fxyz_taxrate",BigDecimal.ZERO);
                }
            }
            //支出/应付
            if("B".equals(contacttype)){
                //合同对账单 分录
                DynamicObjectCollection bdw = dataEntity.getDynamicObjectCollection("fxyz_bdw");
                if(bdw.size()!= 0){
                    //第一行 税率字段
                    DynamicObject rowrate = (DynamicObject)getModel().getValue("fxyz_rowrate",0);
                    // A null rate gives zero. Otherwise the percentage in the basedata's taxrate
                    // is divided by 100, so 13 becomes 0.13.
                    if (rowrate == null){
                        getModel().setValue("fxyz_taxrate",BigDecimal.ZERO);
                    }else {
                        //税率
                        BigDecimal taxrate = rowrate.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100));
                        //填值
                        getModel().setValue("fxyz_taxrate",taxrate);
                    }
                }
                // With no rows left, the header rate falls back to zero.
                if(bdw.size() == 0){
                    getModel().setValue("fxyz_taxrate",BigDecimal.ZERO);
                }
            }

        }

    }
}
