/*
 * Keeps two fields of a bill form in step. Whenever fxyz_totalamount changes, its Chinese
 * uppercase text form is written to fxyz_amountlower. On a new bill, the contact type is set to
 * "C" and locked when the bill type's number is fxyz_strategicpurchase; otherwise the field stays
 * editable.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.annotation.PluginEvent;

import lbht.basic.common.MoneyUtil;

/**
 * 差异调整单
 * @className: DifferenceAdjustmentBillPlugin 
 */
public class DifferenceAdjustmentBillPlugin extends AbstractBillPlugIn{
    // 分摊金额
    private static final String apportamount = "fxyz_apportamount";
    // 金额
    private static final String totalamount = "fxyz_totalamount";

    @Override
    @PluginEvent(enableOverride = true)
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 监听表头字段变化
        String fieldkey = e.getProperty().getName();

        // 监听金额变化
        if (fieldkey.equals(totalamount)) {
            // Reads the total back from the model after the change, rather than taking it from the
            // event arguments.
            BigDecimal totalamount =  getModel().getDataEntity(true).getBigDecimal("fxyz_totalamount");
            // 使用工具类转为中文大写形式
            String amount = MoneyUtil.toChinese(totalamount.toString());

            // The text form is stored in fxyz_amountlower. A total of 0 or below keeps the null
            // that ConventionalContractPlugin, bound before this plug-in, sets.
            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                getModel().setValue("fxyz_amountlower", amount);
            }
        }
    }
    @Override
    @PluginEvent(enableOverride = true)
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject billtype  =  getModel().getDataEntity(true).getDynamicObject("fxyz_billtype");
        // A missing bill type falls through to the else branch, so the contact type stays
        // editable.
        if(billtype!=null && billtype.getString("number").equals("fxyz_strategicpurchase")){
            getModel().setValue("fxyz_contacttype","C");
            // Locking the field after setting it keeps the user from replacing the forced value.
            getView().setEnable(false,new String[] { "fxyz_contacttype"});
        }else{
            getView().setEnable(true,new String[] { "fxyz_contacttype"});
        }
    }
}
